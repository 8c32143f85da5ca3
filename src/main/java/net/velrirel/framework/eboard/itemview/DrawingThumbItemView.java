/*
 * Binds a draggable page thumbnail, built on DragItemView. prepareItemView must run first, because
 * it finds the SimpleDrawingView and sets it to crop and fill. setObject then starts drawing the
 * page at the item's thumbnail size and keeps the item. setCheck writes into that item, so it
 * needs setObject first. setDrawingAction forwards to the drawing view, and cleanup releases its
 * bitmap.
 */
package net.velrirel.framework.eboard.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;

import net.velrirel.eboard.SimpleDrawingView;
import net.velrirel.framework.dragndrop.DragItemView;
import net.velrirel.framework.eboard.items.DrawingThumbItemData;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class DrawingThumbItemView extends DragItemView implements ItemView {
	private SimpleDrawingView drawView;
	private ItemCallback itemBridge;
	private DrawingThumbItemData itemObject;
	
	public DrawingThumbItemView(Context context) {
		this(context, null);
	}

	/**
	 * Unlike the other item views, there is no defStyle overload; attributes go straight to
	 * DragItemView.
	 */
	public DrawingThumbItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void cleanup()											{ drawView.releaseBitmap();	}
	public CellTemplate getObject()									{ return itemObject; }

	public void prepareItemView() {
		drawView = (SimpleDrawingView)findViewById(WithNoteResourceIds.draw_image);
		drawView.setAdjustViewBounds(false);
		drawView.setCropToPadding(true);
		drawView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * The flag is written only to the bound data object; nothing in this view is redrawn by the
	 * call.
	 */
	public void setCheck(boolean bChecked)							{ itemObject.bChecked = bChecked; }
	public void setDrawingAction(int nAction)						{ drawView.setDrawingAction(nAction);}
	public void setObject(CellTemplate object) {
		DrawingThumbItemData page = (DrawingThumbItemData)object;
		// The int casts drop any fraction of the thumbnail size. For example, a thumbWidth of
		// 120.7 starts the drawing at 120 pixels wide.
		drawView.startDrawing(page.page, (int)page.thumbWidth, (int)page.thumbHeight);
		
		itemBridge = page.itemBridge;
		itemObject = page;
	}
}
