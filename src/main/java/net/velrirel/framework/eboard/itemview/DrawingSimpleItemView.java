/*
 * Binds a small cell showing a drawing's thumbnail and how long the drawing took. prepareItemView
 * must run before setObject, because it looks up the thumbnail and time views and sets the
 * thumbnail to crop and fill. setObject sizes the thumbnail and writes the duration text from
 * dtDuration. It then loads the drawing from the item's paths, falling back to the item's
 * drawableId image, and keeps the item and its callback.
 */
package net.velrirel.framework.eboard.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;
import app.util.DateUtil;

import net.velrirel.eboard.SimpleDrawingView;
import net.velrirel.framework.eboard.items.DrawingSimpleItemData;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class DrawingSimpleItemView extends RelativeLayout implements ItemView {
	private SimpleDrawingView drawView;
	private TextView timeView;

	private ItemCallback itemBridge;
	private DrawingSimpleItemData itemObject;
	
	public DrawingSimpleItemView(Context context) {
		this(context, null);
	}

	public DrawingSimpleItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public DrawingSimpleItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public CellTemplate getObject()							{ return itemObject; }
	
	public void prepareItemView() {
		drawView = (SimpleDrawingView)findViewById(WithNoteResourceIds.draw_image);
		timeView = (TextView)findViewById(WithNoteResourceIds.gd_time);
		
		drawView.setAdjustViewBounds(false);
		drawView.setCropToPadding(true);
		drawView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	public void setObject(CellTemplate object) {
		DrawingSimpleItemData drawingItem = (DrawingSimpleItemData)object;
		
		// With a layout width of 150, the height becomes 150*4/3 = 200. Any width under 75 gives
		// less than 100, so the height is held at 100.
		ViewGroup.LayoutParams lp = drawView.getLayoutParams();

		// portrait 3:4 thumbnail, at least 100px tall
		lp.height = Math.max(lp.width * 4 / 3, 100);
		
		// The text comes from DateUtil.formatDuration applied to the item's dtDuration.
		timeView.setText(DateUtil.formatDuration(drawingItem.dtDuration));
		Log.d(".........", String.format("SIMPLE DRAWING VIEW: (%s) -> %s", 
			drawingItem.dtDuration, 
			DateUtil.formatDateNoLocale(drawingItem.dtDuration, "HH:mm:ss")));
		
		String.format("%s/%s.%s", 
			drawingItem.drawingPath, drawingItem.uid, "pad");
		// If loadDrawing returns false, showEmptyImage fills the thumbnail with the drawableId
		// image, so a reused cell never keeps an earlier drawing.
		if (!drawView.loadDrawing(drawingItem.drawingPath, drawingItem.thumbnailPath,
				drawingItem.uid, drawingItem.thumbwidth, drawingItem.thumbheight, drawingItem.drawableId)) {
			drawView.showEmptyImage(drawingItem.drawableId);
		}
		itemBridge = drawingItem.itemBridge;
		itemObject = drawingItem;
	}
}
