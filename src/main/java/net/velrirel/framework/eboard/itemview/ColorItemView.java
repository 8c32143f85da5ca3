/*
 * Binds one cell that shows a colour swatch with an optional check mark. prepareItemView must run
 * first, after the layout is inflated, because it looks up the image and checkbox children.
 * setObject, which uses those children, then paints the swatch from the item's color and reflects
 * its check flag.
 */
package net.velrirel.framework.eboard.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.file.CellTemplate;
import app.file.ItemView;

import net.velrirel.framework.eboard.items.ColorItemData;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class ColorItemView extends FrameLayout implements ItemView {
	private ImageView imageView;
	private CheckBox checkBox;

	private ColorItemData itemObject;
	
	public ColorItemView(Context context) {
		this(context, null);
	}

	public ColorItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ColorItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public ColorItemData getObject()							{ return itemObject; }
	
	public void prepareItemView() {
		imageView = (ImageView)findViewById(WithNoteResourceIds.image_view);
		checkBox = (CheckBox)findViewById(WithNoteResourceIds.checkbox);
	}

	/**
	 * Casts the cell to ColorItemData, so any other CellTemplate type throws ClassCastException.
	 * The item is stored before the views are touched, so getObject returns it even if a later
	 * line fails.
	 */
	public void setObject(CellTemplate object) {
		itemObject = (ColorItemData)object;
		
		imageView.setBackgroundColor(itemObject.color);
		checkBox.setChecked(itemObject.check);
		// An unchecked item hides the box with INVISIBLE rather than GONE, so the box keeps its
		// space and the swatch does not shift between checked and unchecked cells.
		if (itemObject.check)
			checkBox.setVisibility(View.VISIBLE);
		else
			checkBox.setVisibility(View.INVISIBLE);
	}
}
