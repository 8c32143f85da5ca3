/*
 * Renders a PreviewSimpleItem. prepareItemView runs once before any bind to find the icon, title
 * and close views and wire the close tap; setObject then shows the item's icon, text and close
 * state. A tap on the close control passes the last bound item to its callback through
 * setChecked(item, true).
 */
package net.velrirel.framework.withnote.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;

import net.velrirel.framework.withnote.cells.PreviewSimpleItem;
import net.velrirel.story.recorder.R;

public class PreviewSimpleItemView extends RelativeLayout implements ItemView {
	private PreviewSimpleItem itemObject;

	private ImageView postImage;
	private TextView   closeView;
	private TextView   titleView;
	
	private ItemCallback	   itemBridge;

    public PreviewSimpleItemView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public PreviewSimpleItemView(Context context) {
        this(context, null);
    }
    
    public PreviewSimpleItemView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }
    
	public ImageView getImageButton() {
		return postImage;
	}
    
    @Override
	public CellTemplate getObject() {
		return itemObject;
	}

	@Override
	public void prepareItemView() {
		closeView = (TextView) findViewById(R.id.close_content);
		// Reads itemObject and itemBridge at tap time, so it follows the most recent bind; with no
		// bridge the tap only logs.
		closeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.d("..........", String.format("LINK CLOSE %s", itemObject.text));
					if (itemBridge != null) {	
						itemBridge.setChecked(itemObject, true);						
					}
				}
			});
			
		titleView = (TextView) findViewById(R.id.title);
		postImage = (ImageView) findViewById(R.id.image_post);
	}

	@Override
	public void setObject(CellTemplate obj) {
		PreviewSimpleItem item = (PreviewSimpleItem) obj;
		
		itemObject = item;

		// drawableId is applied as an image resource id.
		postImage.setImageResource(itemObject.drawableId);
		titleView.setText(item.text);
		// INVISIBLE hides the control but keeps its space in the layout.
		closeView.setVisibility(item.bCheck ? VISIBLE : INVISIBLE);
		
		itemBridge = item.itemBridge;
	}
}
