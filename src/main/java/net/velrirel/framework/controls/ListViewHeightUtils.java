package net.velrirel.framework.controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sets a list's height to the sum of its rows, for lists inside a scrolling page, so they show
 * every row without scrolling themselves.
 */
public class ListViewHeightUtils {

	/** Each row counts at least nBaseChildHeight pixels. */
	public static void setListViewHeightBasedOnChildren(ListView listView, int nBaseChildHeight) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		setHeight(listView, adapter.getCount(), nBaseChildHeight);
	}

	/** With bItemRemove the last row is left out (it is being removed). */
	public static void setListViewHeightBasedOnChildren(ListView listView, boolean bItemRemove) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		setHeight(listView, adapter.getCount() - (bItemRemove ? 1 : 0), 0);
	}

	private static void setHeight(ListView listView, int nCount, int nMinHeight) {
		ListAdapter adapter = listView.getAdapter();
		int widthSpec = listView.getWidth() > 0
				? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		for (int i = 0; i < nCount; i++) {
			View view = adapter.getView(i, null, listView);
			if (view.getLayoutParams() == null)
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += Math.max(view.getMeasuredHeight(), nMinHeight);
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * Math.max(nCount - 1, 0);
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
