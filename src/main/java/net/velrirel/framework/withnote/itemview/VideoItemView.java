/*
 * Binds a VideoItem to a cell showing a thumbnail, a dimmed share icon and the subject. The
 * thumbnail is read from a cached JPEG, or, when that is missing, taken from the matching MP4 and
 * written back so later binds find the file. prepareItemView must run before setObject, which
 * sizes the image to a 16:9 box and loads files within the bind call itself.
 */
package net.velrirel.framework.withnote.itemview;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.BitmapUtils;
import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;

import net.velrirel.framework.withnote.cells.VideoItem;
import net.velrirel.story.recorder.R;

public class VideoItemView extends RelativeLayout implements ItemView {
	private VideoItem itemObject;

	private ImageView drawView;
	private ImageView shareView;
	
	private TextView   titleView;
	
	private ItemCallback	   itemBridge;
	
    public VideoItemView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public VideoItemView(Context context) {
        this(context, null);
    }
    
    public VideoItemView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }
    
    @Override
	public CellTemplate getObject() {
		return itemObject;
	}

	@Override
	public void prepareItemView() {
		drawView = (ImageView) findViewById(R.id.draw_image);
		shareView = (ImageView) findViewById(R.id.tag_image);
		
		titleView = (TextView) findViewById(R.id.gd_subject);
	}

	@Override
	public void setObject(CellTemplate obj) {
		VideoItem item = (VideoItem) obj;
		
		// Width is thumbsize and height thumbsize*9/16 with integer division; for example, 320
		// gives 180 and 100 gives 56.
		drawView.getLayoutParams().width = item.thumbsize;
		drawView.getLayoutParams().height = item.thumbsize*9/16;
		
		// For example, thumbnailPath "/t" and uid "a1" give "/t/a1.jpg".
		String filePath = String.format("%s/%s.%s", item.thumbnailPath, item.uid, "jpg");
		Bitmap bitmap = BitmapUtils.loadBitmap(filePath);
		
		Log.d("...........", String.format("VIDEO BITMAP %s", filePath));
		
		// No cached file, so a full-screen frame is taken from drawingPath/uid.mp4.
		if (bitmap == null) { 
			bitmap = ThumbnailUtils.createVideoThumbnail(String.format("%s/%s.%s", item.drawingPath, item.uid, "mp4"), Thumbnails.FULL_SCREEN_KIND);
			// The result is saved only when a frame was obtained; if both steps fail, a null
			// bitmap is set and the image shows nothing.
			if (bitmap != null) {
				Log.d("........", String.format("VIDEO BITMAP (%s) %d %d", filePath, bitmap.getWidth(), bitmap.getHeight()));
				BitmapUtils.saveBitmap(bitmap, filePath);
			}
		}
		
		drawView.setImageBitmap(bitmap);
		
		Log.d("........", String.format("VIDEO BITMAP (%s)", filePath));		
		// The share icon is dimmed to 40% opacity on every bind.
		shareView.setAlpha(0.4f);
		
		titleView.setText(item.subject);

		itemBridge = item.itemBridge;
		// Assigned last, so getObject returns the new item only after its views are filled.
		itemObject = item;
	}
	
}
