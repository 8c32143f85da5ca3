package app.file;

import android.content.Context;
import android.widget.ImageView;

/**
 * A row's attachment: where it is fetched from, the local path of its cached preview (which also
 * keys the thumbnail cache), the type icon shown instead of a picture (0 for a picture), the view
 * it is drawn in and who hears its clicks.
 */
public class AttachmentItem {
    public String fileUrl;
    public String imagePath;
    public String cacheKey;
    public Context context;
    public ImageView targetView;
    public int iconId;
    public ItemCallback selectListener;

    public AttachmentItem(String fileUrl, String imagePath, Context context, ImageView targetView, int iconId,
                          ItemCallback selectListener) {
        this.fileUrl = fileUrl;
        this.imagePath = imagePath;
        this.cacheKey = imagePath;
        this.context = context;
        this.targetView = targetView;
        this.iconId = iconId;
        this.selectListener = selectListener;
    }
}
