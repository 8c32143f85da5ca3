package net.velrirel.framework.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.file.BitmapUtils;
import app.file.FileUtils;
import app.file.ItemCallback;
import net.velrirel.story.recorder.R;

/**
 * The preview of a file about to be sent with a comment: the picture itself, or an icon and the
 * file's name. url is where the file will be uploaded; the preview shows the local file only.
 */
public class AttachmentView extends LinearLayout {

	/** Sent to the callback with the image view when the picture can't be read. */
	public static final int NOT_FOUND = 404;

	private ImageView imageView;
	private TextView nameView;

	public AttachmentView(Context context) {
		this(context, null);
	}

	public AttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater inflater =
			(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.with_attachment_view, this, true);
		imageView = (ImageView) findViewById(R.id.attach_image);
		nameView = (TextView) findViewById(R.id.attach_name);
	}

	/** An image file: shows the picture. */
	public void createView(String pathname, String url, ItemCallback callback) {
		nameView.setVisibility(View.GONE);
		Bitmap bitmap = pathname == null ? null : BitmapUtils.loadBitmap(pathname);
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		else if (callback != null)
			callback.selectView(imageView, NOT_FOUND);
	}

	/** Any other file: a file icon and the name. */
	public void createExtent(String pathname, String url, ItemCallback callback) {
		createResource(pathname, url, callback, android.R.drawable.ic_menu_agenda);
	}

	/** A file shown by the given icon and its name. */
	public void createResource(String pathname, String url, ItemCallback callback, int nResId) {
		imageView.setImageResource(nResId);
		nameView.setText(FileUtils.getFileName(pathname));
		nameView.setVisibility(View.VISIBLE);
	}
}
