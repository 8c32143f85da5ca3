/*
 * Shows a device contact row. prepareItemView caches the check image, the round avatar and the
 * title, and setObject binds a LocalContactItem and loads its photo from the item's uri. The
 * avatar is read straight from a content URI through MediaStore rather than through
 * NickImageLoader. The bound item is kept so that setCheck and the photo fallback can read it.
 */
package net.velrirel.framework.itemview;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;
import app.util.StringUtils;

import java.io.IOException;

import net.velrirel.framework.controls.RoundImageView;
import net.velrirel.framework.items.LocalContactItem;
import net.velrirel.story.recorder.R;

public class ContactLocalItemView extends RelativeLayout implements ItemView{

    private TextView mTextView;
	private ImageView mCheckbox;
	private RoundImageView mImageView;	
    private LocalContactItem itemObject;
    
    private ItemCallback itemBridge;

    public ContactLocalItemView(Context context) {
        this(context, null);
    }

    public ContactLocalItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ContactLocalItemView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);    	 	
    }  

    /**
     * An empty URI, a null bitmap or an IOException falls back to itemObject.drawableId when it is
     * positive. Failures are dropped silently; with no fallback the image is cleared.
     */
    private void  contactPhoto(String contactPhotoUri){
    	boolean isdraw = false;
    	if( !StringUtils.isEmpty( contactPhotoUri ) ){
    		ContentResolver cr = this.getContext().getContentResolver();
			try {
				// getBitmap opens and decodes the image on the calling thread. Only IOException is
				// caught, so other exceptions from the resolver reach the caller.
				Bitmap contactPhoto = MediaStore.Images.Media.getBitmap( cr, Uri.parse(contactPhotoUri) );
				if( contactPhoto != null ){
					mImageView.setImageBitmap(contactPhoto);
					isdraw = true;
				} 
			} catch (IOException e) {		
			} 
    	}
    	// The final clear is what stops a reused row from keeping the previous contact's photo
    	// when this contact has neither a photo nor a fallback.
    	if( !isdraw && itemObject.drawableId > 0 )
    		mImageView.setImageResource(itemObject.drawableId);
    	else if( !isdraw )
    		mImageView.setImageDrawable(null);
    }
    
    @Override
    public LocalContactItem getObject() {
        return this.itemObject;
    }
    
    @Override
    public void prepareItemView() {
    	mCheckbox = (ImageView) findViewById(R.id.gd_check);
      	mImageView = (RoundImageView) findViewById( R.id.gd_image );
        mTextView = (TextView) findViewById(R.id.gd_text);
    }
 
	/**
	 * Toggles the bound item's flag and redraws the check image; calling it before setObject fails
	 * on the null itemObject.
	 */
	public void setCheck() {
		itemObject.check = !itemObject.check;
        mCheckbox.setImageResource(itemObject.check ? R.drawable.gd_segment_checkmark_on : R.drawable.gd_segment_checkmark_off);
	}
	
	public void setCheckVisible( int visible ) {		
		mCheckbox.setVisibility( visible );
	}

    @Override
    public void setObject(CellTemplate object) {
        LocalContactItem item = (LocalContactItem) object;
        // itemObject is set before contactPhoto runs, because contactPhoto reads
        // itemObject.drawableId for its fallback.
        itemObject = item;
        mCheckbox.setImageResource(item.check ? R.drawable.gd_segment_checkmark_on : R.drawable.gd_segment_checkmark_off);
        mCheckbox.setVisibility( item.checkVisible );   
        mTextView.setText(item.text);
        contactPhoto( item.uri );
        itemBridge = item.itemBridge;
        itemObject = item;
    }
}
