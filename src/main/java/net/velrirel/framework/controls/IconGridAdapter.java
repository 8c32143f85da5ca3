package net.velrirel.framework.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.velrirel.story.recorder.R;

/**
 * The cells of an icon grid: an icon over its caption, each cell nIconWidth by nIconHeight
 * pixels (0 leaves the size to the layout).
 */
public class IconGridAdapter extends BaseAdapter {

	public int nIconWidth = 0;
	public int nIconHeight = 0;

	private final Context context;
	private final int[] resourceIds;
	private final String[] resourceTexts;

	public IconGridAdapter(Context context, int[] resourceIds, String[] resourceTexts) {
		this.context = context;
		this.resourceIds = resourceIds;
		this.resourceTexts = resourceTexts;
	}

	public int getCount() {
		return resourceIds.length;
	}

	public Object getItem(int position) {
		return resourceTexts[position];
	}

	public long getItemId(int position) {
		return resourceIds[position];
	}

	/** The command a cell stands for: its index in the arrays given to the constructor. */
	public int getPosition(int index) {
		return index;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.with_icon_grid_item, parent, false);
		if (nIconWidth > 0 && nIconHeight > 0)
			view.setLayoutParams(new AbsListView.LayoutParams(nIconWidth, nIconHeight));
		((ImageView) view.findViewById(R.id.icon)).setImageResource(resourceIds[position]);
		((TextView) view.findViewById(R.id.text)).setText(resourceTexts[position]);
		return view;
	}
}
