/*
 * Shows one FeedRecord as a card with its image, duration, subject and relative date, and passes
 * clicks on the card to the record's ItemCallback together with the adapter position. One
 * constructor inflates the card layout itself. The other wraps a given view and sets the image
 * height to 16:9 of a column width. setItem loads the image and fills the text fields, and it is
 * also what attaches the callback, so clicks only log until setItem has run. refreshItem applies
 * the 16:9 height again for a new width.
 */
package net.velrirel.framework.withnote.framework;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;



import app.file.ItemCallback;
import app.file.LoadRequest;
import app.util.DateUtil;
import app.util.StringUtils;

import net.velrirel.framework.withnote.FeedRecord;

import java.util.Date;

import net.velrirel.story.recorder.R;

public class BasicPreviewHolder extends RecyclerView.ViewHolder {
    private ImageView imageView;
    private TextView timeView;
    private TextView subjectView;
    private TextView datetimeView;
    /**
     * Set only in setItem from the bound record, so each click goes to the callback of the record
     * shown at that moment.
     */
    private ItemCallback itemBridge;

    /**
     * Inflates with attachToRoot false so that RecyclerView can add the view itself; this
     * constructor never resizes the image.
     */
    public BasicPreviewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.with_item_basic_preview_card, parent, false));
        imageView = (ImageView) itemView.findViewById(R.id.gd_image);
        timeView = (TextView) itemView.findViewById(R.id.gd_time);
        subjectView = (TextView) itemView.findViewById(R.id.gd_subject);
        datetimeView = (TextView) itemView.findViewById(R.id.gd_datetime);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.getContext();
                // Read when the click happens, so the index matches the adapter's current order
                // rather than the order at bind time.
                int position = getAdapterPosition();

                if ( itemBridge != null ) {
                    Log.d("........", String.format("..CLICK : %d", position));
                    // The callback gets a null view and only the position, so it has to look the
                    // record up by index.
                    itemBridge.selectView(null, position);
                }
                Log.d("........", String.format("CLICK : %d", position));
            }
        });
    }

    /**
     * width is the column width in pixels; zero or less keeps the height from the layout.
     */
    public BasicPreviewHolder(View view, int width) {
        super(view);
        imageView = (ImageView) itemView.findViewById(R.id.gd_image);
        timeView = (TextView) itemView.findViewById(R.id.gd_time);
        subjectView = (TextView) itemView.findViewById(R.id.gd_subject);
        datetimeView = (TextView) itemView.findViewById(R.id.gd_datetime);

        if ( width > 0 )
        {
            // Keep the preview image at a 16:9 ratio of the column width.
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // For example, a width of 360 gives 9 * 360 / 16 = 3240 / 16 = 202 after integer
            // division.
            int nHeight = 9 * width / 16;
            params.height = nHeight;
            imageView.setLayoutParams(params);
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.getContext();
                int position = getAdapterPosition();

                if ( itemBridge != null ) {
                    Log.d("........", String.format("..CLICK : %d", position));
                    itemBridge.selectView(null, position);
                }
                Log.d("........", String.format("CLICK : %d", position));
            }
        });
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Uses the same 16:9 rule as the constructor, but only sets the layout params when the height
     * really changes, which avoids a needless layout pass; for example, width 720 gives 405.
     */
    public void refreshItem(int width) {
        if ( width > 0 && imageView != null )
        {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            int nHeight = 9 * width / 16;
            if ( nHeight != params.height ) {
                params.height = nHeight;
                imageView.setLayoutParams(params);
            }
        }
    }

    /**
     * Takes one of two image paths: an empty imageUrl falls back to the record's LoadRequest,
     * shown through ImageLoader with memory and disk caching, and any other value goes to
     * UrlImageViewHelper; when the url is empty and there is no tasker, nothing is loaded.
     */
    public void setItem(FeedRecord record) {
        ImageView imageView = this.imageView;
        if ( StringUtils.isEmpty(record.imageUrl)) {
            LoadRequest tasker = record.tasker;
            if (tasker != null) {
                // The request keeps a reference to the view it feeds.
                tasker.imageView = imageView;
                {
                    Log.d("..........", String.format("TASKER URL : %s", tasker.url));
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.cacheInMemory(true);
                    builder.cacheOnDisk(true);

                    DisplayImageOptions options = builder.build();
                    ImageLoader.getInstance().displayImage(record.tasker.url, imageView, options);
                }
            }
        }
        else {
            // The callback is empty; the helper sets the drawable on the view itself.
            UrlImageViewHelper.setUrlDrawable(imageView, record.imageUrl, new UrlImageViewCallback() {
                @Override
                public void onLoaded(ImageView view, Bitmap bitmap, String url, boolean fromCache) {
                }
            });
        }
        Date duration = record.duration;
        if ( duration != null ) {
            timeView.setText(DateUtil.formatDuration(duration));
            timeView.setVisibility(View.VISIBLE);
        }else
        {
            // INVISIBLE rather than GONE keeps the label's space, so cards with and without a
            // duration keep the same layout.
            timeView.setVisibility(View.INVISIBLE);
        }
        subjectView.setText(record.subject);
        datetimeView.setText(DateUtil.formatRelative(record.date));
        // Must happen on every bind, because recycled holders would otherwise send clicks to the
        // callback of a previous record.
        this.itemBridge = record.itemBridge;
    }
}
