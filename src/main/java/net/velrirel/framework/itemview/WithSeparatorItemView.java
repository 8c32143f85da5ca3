/*
 * Binds a SeparatorItem2 to a draggable row that shows only its text. prepareItemView styles the
 * text view once, and setObject then fills in the text for each bound item.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemView;

import net.velrirel.framework.dragndrop.DragItemView;
import net.velrirel.framework.items.SeparatorItem2;
import net.velrirel.story.recorder.R;

public class WithSeparatorItemView extends DragItemView implements
		ItemView {

	private TextView mTextView;

	private SeparatorItem2 itemObject;
	
	public WithSeparatorItemView(Context context) {
		super(context);
	}

	public WithSeparatorItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public SeparatorItem2 getObject() {
		return itemObject;
	}

	@Override
	public void prepareItemView() {
		mTextView = (TextView) findViewById(R.id.gd_text);
		mTextView.setGravity(Gravity.CENTER_VERTICAL);
		// With a single float argument, setTextSize is interpreted as scaled pixels (sp).
		mTextView.setTextSize(15);

		// These are LinearLayout params, so the text view's parent is expected to be a
		// LinearLayout.
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are raw pixels: left 10, top 5, right 0, bottom 5.
		layout.setMargins(10, 5, 0, 5);
		mTextView.setLayoutParams(layout);
	}

	@Override
	public void setObject(CellTemplate anObject) {
		// The chained assignment casts once and keeps the item for getObject; a non-SeparatorItem2
		// throws ClassCastException.
		SeparatorItem2 item = itemObject = (SeparatorItem2) anObject;
		mTextView.setText(item.text);
	}
}
