/*
 * Shows a photo thumbnail loaded from a local file path through Universal Image Loader, with a
 * selection badge and an order number on top. prepareItemView must run first to find the child
 * views, and setObject then starts the image load and draws the badge from the item's order.
 * setChecked and setRelease change the checked flag and order of the item already bound and bind
 * it again, so they need an earlier setObject. GetRotateCheckBitmap is a separate helper that
 * turns a bitmap upright from its file's EXIF orientation.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;

import java.io.File;
import java.io.IOException;

import net.velrirel.framework.items.GalleryItem;
import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class GalleryItemView extends RelativeLayout implements ItemView {
		private ImageView photoView;
		private ItemCallback itemBridge;
		private GalleryItem itemObject;
		private TextView orderView;
		private ImageView checkImage;
		private Handler handler;

		public GalleryItemView(Context context) {
			this(context, null);
		}

		public GalleryItemView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public GalleryItemView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		/**
		 * Returns a new bitmap rotated by degree with filtering on, then recycles the source, so
		 * callers must not use bmp afterwards. For 90 or 270 degrees width and height swap, so
		 * 400x300 becomes 300x400.
		 */
		private Bitmap imgRotate(Bitmap bmp, int degree) {
				int w = bmp.getWidth();
				int h = bmp.getHeight();

				Matrix matrix = new Matrix();
				matrix.postRotate(degree);

				Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
				bmp.recycle();
				
				return resizeBmp;
		}
		
		/**
		 * A null bitmap leaves the current image in place.
		 */
		private void loadBitmapView(Bitmap bm)
		{
			if (bm != null)photoView.setImageBitmap(bm);
		}

		/**
		 * Reads the EXIF orientation of fileName and rotates the bitmap by 90, 180 or 270 degrees
		 * for the matching tag; any other value, including a missing tag read as
		 * ORIENTATION_NORMAL, leaves the bitmap as it is. An IOException while reading EXIF
		 * returns null, while other exceptions are logged and the bitmap held at that point is
		 * returned.
		 */
		public Bitmap GetRotateCheckBitmap(String fileName, Bitmap bitmap) {
				final int rotationAngle = -1;
				if(!(new File(fileName)).exists())Log.d("#############", String.format("....ATTACHMENT DEGREE (%s) ...-> %d", fileName, rotationAngle));
				
				try {
					int rotationAngle2 = 0; 
					try {
							ExifInterface exif = new ExifInterface(fileName);
							int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
							switch (orientation) {
							case ExifInterface.ORIENTATION_ROTATE_90: rotationAngle2 = 90; break;
							case ExifInterface.ORIENTATION_ROTATE_180: rotationAngle2 = 180; break;
							case ExifInterface.ORIENTATION_ROTATE_270:rotationAngle2 = 270; break;
							}
							
							if (rotationAngle2 > 0) {
								bitmap = this.imgRotate(bitmap, rotationAngle2);
							}
							
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
					
					Log.d("#############", String.format("ATTACHMENT DEGREE (%s) ...-> %d", fileName, rotationAngle2));
					
			} catch (Exception e) {
					Log.d("Exception", e.getMessage()); 
			}
				
				return bitmap;
		}
		
		@Override
		public CellTemplate getObject() {
			return itemObject;
		}

		@Override
		public void prepareItemView() {
			photoView = (ImageView) findViewById(WithNoteResourceIds.photo_view);
			checkImage = (ImageView) findViewById(WithNoteResourceIds.check_image);
			orderView = (TextView) findViewById(WithNoteResourceIds.order_text);
			handler = new Handler();
		}
		
		public void setChecked(int value)
		{
			// Flags the bound item as checked with the given order and binds it again so the badge
			// refreshes. With value 0 it is flagged checked yet still drawn unselected, because
			// setObject looks only at order.
			GalleryItem item = itemObject;
			item.checked = true; 
			item.order = value;
			setObject(item);
		}
		
		@Override
		public void setObject(CellTemplate object) {
			GalleryItem item = (GalleryItem) object;
			// Memory cache on, disk cache off, and EXIF orientation applied by the loader itself.
			DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
			optionsBuilder.cacheInMemory(true);
			optionsBuilder.cacheOnDisk(false);
			optionsBuilder.considerExifParams(true);
			DisplayImageOptions imageOptions = optionsBuilder.build();
			// The path becomes a file URI string for the loader, which may fill photoView after
			// this method has returned.
			File file = new File(item.filename);
			Uri uri = Uri.fromFile(file);
			
			Log.d("..............", String.format("HOLDER URL : %s %s", item.filename, uri.toString()));
			
			ImageLoader.getInstance().displayImage(uri.toString(), photoView, imageOptions);
			
			// An order above 0 shows its number, so order 3 shows "3", and the selected drawable;
			// 0 or less hides the number with INVISIBLE, keeping its space, and shows the
			// unselected drawable.
			if (item.order > 0) {
				orderView.setText(String.format("%d", item.order));
				orderView.setVisibility(View.VISIBLE);
				checkImage.setBackgroundResource(R.drawable.gd_action_bar_todo);
			} else {
				orderView.setVisibility(View.INVISIBLE);
				checkImage.setBackgroundResource(R.drawable.gd_action_bar_not_todo);
			}
			
			itemObject = item;
		}
		
		public void setRelease() {
			// Clears the flag, sets order to 0 and binds again, which hides the number.
			GalleryItem item = itemObject;
			item.checked = false;
			item.order = 0;
			setObject(item);
		}
	}
