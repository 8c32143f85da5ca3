/*
 * Renders a contact row in a list. prepareItemView caches the child views and wires the "more"
 * icon, then setObject binds a ContactSuffixItem's check state, title, avatar, role mark and
 * callback. The row keeps the bound item and its itemBridge, which the click handler and setCheck
 * both read, so setObject must run before either is used. The avatar comes from NickImageLoader
 * through the item's tasker, with the item's drawableId as a fallback.
 */
package net.velrirel.framework.itemview;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;
import app.file.NickImageLoader;
import activesync.contacts.Contact;
import app.util.StringUtils;

import java.io.IOException;

import net.velrirel.framework.controls.RoundImageView;
import net.velrirel.framework.controls.ShapeIcon;
import net.velrirel.framework.items.ContactSuffixItem;
import net.velrirel.story.recorder.R;

public class ContactCircleSuffixItemView extends RelativeLayout implements ItemView{

    private TextView mTextView;
	private ImageView mCheckbox;
	private ShapeIcon mMoreIcon;
	private ImageView markView;
	private RoundImageView mImageView;	
    private ContactSuffixItem itemObject;
    
    private ItemCallback itemBridge;

    public ContactCircleSuffixItemView(Context context) {
        this(context, null);
    }

    public ContactCircleSuffixItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ContactCircleSuffixItemView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);    	 	
    }  

    /**
     * Decodes the photo on the calling thread through the ContentResolver. An empty URI, a null
     * bitmap or an IOException leaves isdraw false. In that case only a positive drawableId
     * replaces the image; otherwise the current image stays.
     */
    private void  contactPhoto(String contactPhotoUri){
    	boolean isdraw = false;
    	if( !StringUtils.isEmpty( contactPhotoUri ) ){
    		ContentResolver cr = this.getContext().getContentResolver();
			try {
				Bitmap contactPhoto = MediaStore.Images.Media.getBitmap( cr, Uri.parse(contactPhotoUri) );
				if( contactPhoto != null ){
					mImageView.setImageBitmap(contactPhoto);
					isdraw = true;
				} 
			} catch (IOException e) {		
			} 
    	}
    	if( !isdraw && itemObject.drawableId > 0 )
    		mImageView.setImageResource(itemObject.drawableId);
    }
    
    @Override
    public ContactSuffixItem getObject() {
        return this.itemObject;
    }
    
    @Override
    public void prepareItemView() {
    	mCheckbox = (ImageView) findViewById(R.id.gd_check);
      	mImageView = (RoundImageView) findViewById( R.id.gd_image );
        markView = (ImageView) findViewById( R.id.gd_champion_view );
        mTextView = (TextView) findViewById(R.id.gd_text);
        mMoreIcon = (ShapeIcon) findViewById(R.id.more_icon);     
        mMoreIcon.setImageResource(R.drawable.gd_action_bar_more_blue);
        mMoreIcon.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if( itemBridge != null){
					// Flips the item's check flag without redrawing mCheckbox, and tags the icon
					// with the item's tag so the callback can tell which contact was picked. The
					// tag is cast to Contact for the log line, so it must be one.
					itemObject.check = !itemObject.check;
					mMoreIcon.setTag( itemObject.getTag() );
					Log.d( "........", String.format( "MEMBER : %s", ((Contact)mMoreIcon.getTag()).m_key.serverId ) );
					itemBridge.selectView( mMoreIcon );
				}
			}
		});
    }
 
	public void setCheck() {
		itemObject.check = !itemObject.check;
        mCheckbox.setImageResource(itemObject.check ? R.drawable.gd_segment_checkmark_on : R.drawable.gd_segment_checkmark_off);
	}
	
	public void setCheckVisible( int visible ) {		
		mCheckbox.setVisibility( visible );
	}

    @Override
    public void setObject(CellTemplate object) {
        ContactSuffixItem item = (ContactSuffixItem) object;
        itemObject = item;
        mCheckbox.setImageResource(item.check ? R.drawable.gd_segment_checkmark_on : R.drawable.gd_segment_checkmark_off);
        mCheckbox.setVisibility( item.checkVisible );   
        mTextView.setText(item.text);
        
    	// Because the image is cleared before the load, a null tasker leaves this row with no
    	// avatar at all.
    	mImageView.setImageDrawable(null);
    	if( item.tasker != null ){
    		item.tasker.imageView = mImageView;
    		NickImageLoader loader = new NickImageLoader( item.tasker , false );
    		// An index above 0, say 3, loads by key, index and url; an index of 0 or below loads
    		// by key and url only.
    		Bitmap nickImage = item.tasker.index > 0 ?
    				loader.loadNickImage( item.tasker.key , item.tasker.index , item.tasker.url)
    				:
    				loader.loadNickImageByName( item.tasker.key , item.tasker.url);
    		// With no bitmap and no positive drawableId, the view stays cleared.
    		if( nickImage != null ){
    			mImageView.setImageBitmap( nickImage );
    		} else if( item.drawableId > 0 )
    			mImageView.setImageResource( item.drawableId );
    	}
    	
    	mMoreIcon.setVisibility( item.moreVisible );

    	// A positive drawableRoleId shows the role mark. Otherwise the mark is made INVISIBLE,
    	// which keeps its space in the layout so the text does not shift.
    	if( item.drawableRoleId > 0 ){
    		markView.setImageResource( item.drawableRoleId );
    		markView.setVisibility( View.VISIBLE );
    	} else
    		markView.setVisibility( View.INVISIBLE );
        // A null itemBridge makes the more icon's click do nothing.
        itemBridge = item.itemBridge;
        itemObject = item;
    }
}
