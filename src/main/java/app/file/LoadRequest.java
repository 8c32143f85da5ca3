/*
 * Holds one image request: the view to fill, a key and index, the context and placeholder resource
 * id used for fallbacks, the download URL, and whether downloading is allowed.
 */
package app.file;

import android.content.Context;
import android.widget.ImageView;

public class LoadRequest {
    public ImageView imageView;
    public boolean allowDownload = false;
    public String key;
    public int index = 0;
    public Context context;
    public int resId;
    public String url;

    public LoadRequest(String url, String key, int index, ImageView imageView, Context context, int resId, boolean allowDownload) {
        this.imageView = imageView;
        this.key = key;
        this.index = index;
        this.context = context;
        this.resId = resId;
        this.url = url;
        this.allowDownload = allowDownload;
    }
}
