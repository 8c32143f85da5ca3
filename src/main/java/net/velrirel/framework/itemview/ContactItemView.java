/*
 * Binds a ContactItem into a list row with a check mark, a title, two subtitles and an avatar.
 * prepareItemView looks up the child views once and must run before setObject. setObject casts the
 * item, fills the texts and loads the avatar through NickImageLoader from the item's tasker.
 * setCheck and setCheckVisible act on the bound item's check flag and the check image, so they
 * need setObject to have run first.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;
import app.file.NickImageLoader;

import net.velrirel.framework.items.ContactItem;
import net.velrirel.story.recorder.R;

public class ContactItemView extends RelativeLayout implements ItemView{

    private TextView mTextView;
	private TextView mSubtitleView;
    private TextView mSubtitleView2;
	private ImageView mCheckbox;
	private ImageView mImageView;	
    private ContactItem itemObject;
    
    private ItemCallback itemBridge;

    public ContactItemView(Context context) {
        this(context, null);
    }

    public ContactItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ContactItemView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);    	 	
    }    
    
    @Override
    public ContactItem getObject() {
        return this.itemObject;
    }
    
    @Override
    public void prepareItemView() {
    	
    	Log.d( "..............", String.format( "PREPARE %d", 0 ) );

    	mCheckbox = (ImageView) findViewById(R.id.gd_check);
      	mImageView = (ImageView) findViewById( R.id.gd_image );
        mTextView = (TextView) findViewById(R.id.gd_text);
        mSubtitleView = (TextView) findViewById(R.id.gd_subtitle);
        mSubtitleView2 = (TextView) findViewById( R.id.gd_subtitle2 );
    }
 
	/**
	 * Toggles the flag on the bound item and redraws the check image from the new value, so the
	 * view and the item stay in step.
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
        ContactItem item = (ContactItem) object;
        itemObject = item;
        // The check image and its visibility both come from the item on every bind, because a
        // reused row would otherwise show the previous item's state.
        mCheckbox.setImageResource(item.check ? R.drawable.gd_segment_checkmark_on : R.drawable.gd_segment_checkmark_off);
        mCheckbox.setVisibility( item.checkVisible );   
        mTextView.setText(item.text);
        mSubtitleView.setText(item.subtitle);
        mSubtitleView2.setText(item.subtitle2);        
    	// Cleared first, so a reused row never keeps the previous contact's avatar.
    	mImageView.setImageDrawable(null);
    	// With a null tasker the avatar stays cleared. The loader uses the numbered lookup only
    	// when index is above 0, for example index 2, and the name lookup for 0 or below. A null
    	// bitmap falls back to a positive drawableId.
    	if( item.tasker != null ){
    		item.tasker.imageView = mImageView;
    		NickImageLoader loader = new NickImageLoader( item.tasker , false );
    		Bitmap nickImage = item.tasker.index > 0 ?
    				loader.loadNickImage( item.tasker.key , item.tasker.index , item.tasker.url)
    				:
    				loader.loadNickImageByName( item.tasker.key , item.tasker.url);
    		if( nickImage != null ){
    			mImageView.setImageBitmap( nickImage );
    		} else if( item.drawableId > 0 )
    			mImageView.setImageResource(item.drawableId);
    	}
        itemBridge = item.itemBridge;
        itemObject = item;
    }
}
