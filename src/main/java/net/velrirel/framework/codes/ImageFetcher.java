package net.velrirel.framework.codes;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads a picture from a URL on a worker thread and shows it in an ImageView.
 */
public class ImageFetcher
{
	public Drawable fetchDrawable(String urlString)
	{
		try (InputStream is = new URL(urlString).openStream())
		{
			return Drawable.createFromStream(is, "src");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The view keeps its picture when the download fails.
	 */
	public void fetchDrawableOnThread(final String urlString, final ImageView imageView)
	{
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Drawable drawable = fetchDrawable(urlString);
				if (drawable != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageDrawable(drawable);
						}
					});
			}
		}).start();
	}
}
