/*
 * Shows a thumbnail decoded from a local video file and reports taps to an ItemCallback.
 * createView stores the file path, the video URL and the callback, and decodes the frame at once.
 * On a tap, the image view, tagged with that URL, is handed to the callback's selectView. Taps
 * before createView, or with a null callback, do nothing.
 */
package net.velrirel.framework.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.file.ItemCallback;
import net.velrirel.story.recorder.R;

public class VideoThumbnailView extends LinearLayout {

    private ImageView 		imageView;
    public ItemCallback	itemBridge;
    private ImageView 		palyImage;
    private String      	szUrl;
    private String      	filename;
    
    public VideoThumbnailView(Context context) {
        super(context);
        init();
    }
    
    public VideoThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void createView(String szPath, String szVideoUrl, ItemCallback callback) 
    {
    	szUrl=szVideoUrl;
    	filename=szPath;
    	itemBridge=callback;
    	
        // The decode runs on the calling thread. When ThumbnailUtils returns null, for example for
        // an unreadable file, the image keeps whatever it showed before.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(szPath, Thumbnails.MINI_KIND);
        if(bitmap!=null) {
            imageView.setImageBitmap(bitmap);
        }
    }
    
    protected void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.with_video_thumbnail_layout, this, true);
        
        Log.d("..........", String.format("INIT %d", Thumbnails.MINI_KIND));
        imageView=(ImageView)findViewById(R.id.gd_image);
        imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(itemBridge!=null) {
					// The URL rides on the view's tag, so the callback can read it from the view
					// it receives.
					v.setTag(szUrl);
					itemBridge.selectView(v);
				}
			}
        	
        });
        palyImage=(ImageView)findViewById(R.id.play_image);
    }
}
