/*
 * Binds a grid cell for a saved drawing: a thumbnail, an optional share badge and the subject
 * title. prepareItemView must run before setObject, because it looks up the three children and
 * sets the thumbnail to crop and fill. setObject then sizes the thumbnail from its layout width
 * and asks SimpleDrawingView to load the drawing from the item's paths and uid. Last, it keeps the
 * item and its callback.
 */
package net.velrirel.framework.eboard.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;

import net.velrirel.eboard.SimpleDrawingView;
import net.velrirel.framework.eboard.items.DrawingItemData;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class DrawingItemView extends RelativeLayout implements ItemView {
	private SimpleDrawingView drawView;
	private TextView titleView;
	private ImageView shareView;

	private ItemCallback itemBridge;
	private DrawingItemData itemObject;
	
	public DrawingItemView(Context context) {
		this(context, null);
	}

	public DrawingItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public DrawingItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public CellTemplate getObject()							{ return itemObject; }

	public void prepareItemView() {
		drawView = (SimpleDrawingView)findViewById(WithNoteResourceIds.draw_image);
		shareView = (ImageView)findViewById(WithNoteResourceIds.tag_image);
		titleView = (TextView)findViewById(WithNoteResourceIds.gd_subject);
		
		drawView.setAdjustViewBounds(false);
		drawView.setCropToPadding(true);
		drawView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	public void setObject(CellTemplate object) {
		DrawingItemData drawingItem = (DrawingItemData)object;
		
		// The layout params are changed in place. For example, a width of 90 gives 90*4/3 = 120,
		// and a width of 60 gives 80, which is raised to 100. A MATCH_PARENT width of -1 gives
		// -4/3 = -1 under integer division, so it also ends at 100.
		ViewGroup.LayoutParams lp = drawView.getLayoutParams();

		// portrait 3:4 thumbnail, at least 100px tall
		lp.height = Math.max(lp.width * 4 / 3, 100);
		
		String.format("%s/%s.%s", 
			drawingItem.drawingPath, drawingItem.uid, "pad");
		// When loadDrawing reports failure, the same drawableId is shown as the empty image, so
		// the cell never keeps the previous item's picture.
		if (!drawView.loadDrawing(drawingItem.drawingPath, drawingItem.thumbnailPath,
				drawingItem.uid, drawingItem.thumbwidth, drawingItem.thumbheight, drawingItem.drawableId)) {
			drawView.showEmptyImage(drawingItem.drawableId);
		}
		// A sharedId of 0 means no badge, and GONE frees its space. Any other value is used
		// directly as an image resource id.
		if (drawingItem.sharedId == 0)
			shareView.setVisibility(View.GONE);
		else {
			shareView.setVisibility(View.VISIBLE);
			shareView.setImageResource(drawingItem.sharedId);
		} 
		titleView.setText(drawingItem.subject);
		
		itemBridge = drawingItem.itemBridge;
		itemObject = drawingItem;
	}
}
