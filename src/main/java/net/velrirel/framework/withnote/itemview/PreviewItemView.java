/*
 * Renders a PreviewItem as a list cell. prepareItemView must run once after inflation to find the
 * child views and wire the close listener; after that, setObject runs for each item bound and
 * writes into those views. Binding copies the item's texts, starts an asynchronous image load
 * through UrlImageViewHelper, and stores the item and its callback, so a later tap on the close
 * control reports that item as checked.
 */
package net.velrirel.framework.withnote.itemview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;
import app.util.StringUtils;

import net.velrirel.framework.withnote.cells.PreviewItem;
import net.velrirel.story.recorder.R;

public class PreviewItemView extends RelativeLayout implements ItemView {
	private PreviewItem itemObject;

	private ImageView postImage;
	private TextView   postView;
	private TextView   closeView;
	private TextView   titleView;
	private TextView   urlView;
	private TextView   descriptionView;
	
	private ItemCallback	   itemBridge;

    public PreviewItemView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public PreviewItemView(Context context) {
        this(context, null);
    }
    
    public PreviewItemView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }
    
	/**
	 * Returns the view found in prepareItemView, or null before that call.
	 */
	public ImageView getImageButton() {
		return postImage;
	}
    
    @Override
	public CellTemplate getObject() {
		return itemObject;
	}

	@Override
	public void prepareItemView() {
		postView = (TextView) findViewById(R.id.post_content);
		
		closeView = (TextView) findViewById(R.id.close_content);
		// The listener reads itemObject and itemBridge when tapped, so it acts on whichever item
		// was bound last; without a bridge a tap only logs.
		closeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.d("..........", String.format("LINK CLOSE %s", itemObject.szLinkUrl));
					if (itemBridge != null) {
						Log.d("..........", String.format("LINK CLOSE %s", itemObject.szLinkUrl));	
						itemBridge.setChecked(itemObject, true);						
					}
				}
			});
			
		// GONE removes post_content from the layout, although setObject still writes the link text
		// into it.
		postView.setVisibility(View.GONE);
			
		titleView = (TextView) findViewById(R.id.title);
		urlView = (TextView) findViewById(R.id.url);
		descriptionView = (TextView) findViewById(R.id.description);
		postImage = (ImageView) findViewById(R.id.image_post);
	}

	@Override
	public void setObject(CellTemplate obj) {
		// Throws ClassCastException for any CellTemplate that isn't a PreviewItem.
		PreviewItem item = (PreviewItem) obj;
		itemObject = item;

		postView.setText(item.szLinkUrl);
		titleView.setText(item.text);
		descriptionView.setText(item.subtitle);
		urlView.setText(item.szUrl);
		
		// 썸네일
		if (!StringUtils.isEmpty(item.szImageUrl)) {
			// A load starts only for a non-empty image URL. Otherwise postImage is cleared.
			// The listener ignores the result.
			UrlImageViewHelper.setUrlDrawable(postImage, item.szImageUrl, 
					new UrlImageViewCallback() {
				
					@Override
					public void onLoaded(ImageView imageView, Bitmap loadedBitmap, 
							             String url, boolean loadedFromCache) {
					}
				});
		} else {
			// Clears the image so the view doesn't keep a picture from an earlier bind.
			postImage.setImageDrawable(null);
		}
		
		
		// INVISIBLE keeps the control's space, so the layout is the same for checked and unchecked
		// items.
		closeView.setVisibility(item.bCheck ? VISIBLE : INVISIBLE);
		
		// Stored so the close listener can reach this item's callback.
		itemBridge = item.itemBridge;
	}
}
