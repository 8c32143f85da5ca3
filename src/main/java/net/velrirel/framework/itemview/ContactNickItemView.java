/*
 * Renders a nickname row with a check mark, title, subtitle, round avatar and an optional close
 * icon. prepareItemView caches the children and wires the close icon to toggle the bound item's
 * check flag and report the whole row to the item's itemBridge. In setObject, drawableId drives
 * the close icon rather than an avatar fallback. The avatar comes from NickImageLoader via the
 * item's tasker.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.graphics.Bitmap;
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

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.RoundImageView;
import net.velrirel.framework.items.ContactNickItem;
import net.velrirel.story.recorder.R;

public class ContactNickItemView extends RelativeLayout implements ItemView{

    private TextView mTextView;
    private TextView mSubtitleView;
    private ImageView mCheckbox;
	private RoundImageView mImageView;	
    private ImageView mCloseView;
    private ContactNickItem itemObject;
    
    private ItemCallback itemBridge;

    public ContactNickItemView(Context context) {
        this(context, null);
    }

    public ContactNickItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ContactNickItemView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);    	 	
    }   

    /**
     * Inside the anonymous click listener `this` refers to the listener, so this helper is what
     * hands the row itself to the callback.
     */
    private View getView(){
    	return this;
    }
    
    @Override
    public ContactNickItem getObject() {
        return this.itemObject;
    }
    
    @Override
    public void prepareItemView() {
    	
    	Log.d( "..............", String.format( "PREPARE %d", 0 ) );

    	mCheckbox = (ImageView) findViewById(R.id.gd_check);
      	mImageView = (RoundImageView) findViewById( R.id.gd_image );
        mTextView = (TextView) findViewById(R.id.gd_text);
        mSubtitleView = (TextView) findViewById(R.id.gd_subtitle);        
        mCloseView = (ImageView) findViewById( R.id.close_image );
        mCloseView.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing happens unless an item with a bridge has been bound. The check flag is
				// flipped without redrawing the check image, and selectView receives the row with
				// the extra argument 1.
				if( itemBridge != null){
					itemObject.check = !itemObject.check;
					itemBridge.selectView( getView(), 1 );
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
        ContactNickItem item = (ContactNickItem) object;
        itemObject = item;
        mCheckbox.setImageResource(item.check ? R.drawable.gd_segment_checkmark_on : R.drawable.gd_segment_checkmark_off);
        mCheckbox.setVisibility( item.checkVisible );   
        mTextView.setText(item.text);
        mSubtitleView.setText(item.subtitle);
        // A drawableId of 0 hides the close icon with GONE, freeing its space; any other value
        // shows the icon with that image.
        if( item.drawableId == 0 )
        	mCloseView.setVisibility( View.GONE );
        else{
        	mCloseView.setVisibility( View.VISIBLE );
        	mCloseView.setImageResource(item.drawableId);
        }
        Log.d( "..............", String.format( "....DRAWBLEID %d", item.drawableId ) );
    	// The avatar is not cleared first, so a null bitmap leaves whatever image the reused view
    	// already held. A null tasker leaves both the image and its visibility as they were.
    	if( item.tasker != null ){
    		item.tasker.imageView = mImageView;
    		NickImageLoader loader = new NickImageLoader( item.tasker , false );
    		Bitmap nickImage = item.tasker.index > 0 ?
    				loader.loadNickImage( item.tasker.key , item.tasker.index , item.tasker.url)
    				:
    				loader.loadNickImageByName( item.tasker.key , item.tasker.url);
    		if( nickImage != null ){
    			mImageView.setImageBitmap( nickImage );
    		}
    		mImageView.setVisibility( View.VISIBLE );
    		// This extra log fires only for keys that contain CommonVariables.m_szNickName.
    		if( item.tasker.key.contains( CommonVariables.m_szNickName) )
    			Log.d( "..........", String.format("UPDATE IMAGE ADD .. %s -> %d", nickImage == null ? "null" : "not null", item.tasker.index) );
    	}
        itemBridge = item.itemBridge;
        itemObject = item;
    }
}
