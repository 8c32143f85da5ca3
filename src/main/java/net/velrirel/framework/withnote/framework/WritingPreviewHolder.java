/*
 * Binds a FeedRecord to the writing card that RecordFeedAdapter creates for each non-null record.
 * The image comes from one of three sources in order: a non-empty imageUrl loaded through
 * UrlImageViewHelper, else the local file named by the tasker key through ImageLoader with no
 * caching, else nothing. The width constructor sets a 16:9 image height only for a positive width,
 * and the adapter calls refreshItem on recycle to apply a later column width. Clicks pass the
 * adapter position to the ItemCallback stored by the last setItem.
 */
package net.velrirel.framework.withnote.framework;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import app.file.ItemCallback;
import app.util.DateUtil;
import app.util.StringUtils;

import java.io.File;

import net.velrirel.framework.withnote.FeedRecord;
import net.velrirel.story.recorder.R;

public class WritingPreviewHolder extends RecyclerView.ViewHolder {
    private TextView subjectView;
    private TextView durationView;
    private ImageView imageView;
    private ItemCallback itemBridge;

    public WritingPreviewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.with_item_writing_preview_card, parent, false));
        this.imageView = (ImageView) this.itemView.findViewById(R.id.gd_image);
        this.subjectView = (TextView) this.itemView.findViewById(R.id.gd_subject);
        this.durationView = (TextView) this.itemView.findViewById(R.id.gd_time);
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getContext();
                int index = getAdapterPosition();
                if (itemBridge != null) {
                    Log.d("........", String.format("..CLICK : %d", index));
                    itemBridge.selectView(null, index);
                }
                Log.d("........", String.format("CLICK : %d", index));
            }
        });
    }

    public WritingPreviewHolder(View view, int width) {
        super(view);
        this.imageView = (ImageView) this.itemView.findViewById(R.id.gd_image);
        this.subjectView = (TextView) this.itemView.findViewById(R.id.gd_subject);
        this.durationView = (TextView) this.itemView.findViewById(R.id.gd_time);

        // A width of 0, as the adapter passes before setSpanCount, keeps the layout's own image
        // height.
        if(width>0) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.height = 9 * (width) / 16;
            imageView.setLayoutParams(params);
        }
        Log.d("..............", String.format("HOLDER ITEM WIDTH : %d", width));
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getContext();
                int index = getAdapterPosition();
                if (itemBridge != null) {
                    Log.d("........", String.format("..CLICK : %d", index));
                    itemBridge.selectView(null, index);
                }
                Log.d("........", String.format("CLICK : %d", index));
            }
        });
    }

    /**
     * e.g. itemWidth 540 gives 9*540/16 = 303 by integer division.
     */
    public void refreshItem(int itemWidth) {
        if(itemWidth>0 && imageView!=null) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            int height = 9 * (itemWidth) / 16;
            if(height!=params.height) {
                params.height = height;
                imageView.setLayoutParams(params);
            }
            Log.d("..............", String.format("HOLDER ITEM REFRESH : %d", itemWidth));
        }
    }

    public void setItem(FeedRecord data) {
        ImageView imageView = this.imageView;
        if(!StringUtils.isEmpty(data.imageUrl)) {
            // The callback does nothing; the helper sets the drawable itself.
            UrlImageViewHelper.setUrlDrawable(imageView, data.imageUrl, new UrlImageViewCallback() {
                @Override
                public void onLoaded(ImageView image, Bitmap bitmap, String url, boolean loaded) {

                }
            });
        } else if(data.tasker!=null) {
            // The tasker keeps a reference to this holder's ImageView, and after recycling the
            // same view may also be stored on another record's tasker.
            data.tasker.imageView = imageView;
            Log.d("..............", String.format("HOLDER URL : %s", data.tasker.key));
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            // Neither cache is used, so each bind reads the file again, unlike the video card
            // which caches in memory.
            builder.cacheInMemory(false);
            builder.cacheOnDisk(false);
            DisplayImageOptions options = builder.build();
            Uri imgUri = Uri.fromFile(new File(data.tasker.key));
            Log.d("..............", String.format("HOLDER URL : %s %s", data.tasker.key, imgUri.toString()));
            ImageLoader.getInstance().displayImage(imgUri.toString(), imageView, options);
        } else {
            // Cleared so a recycled holder does not keep showing the previous record's image.
            imageView.setImageDrawable(null);
        }
        this.subjectView.setText(data.subject);
        if(data.duration!=null) {
            this.durationView.setText(DateUtil.formatDuration(data.duration));
            this.durationView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the card layout stable.
            this.durationView.setVisibility(View.INVISIBLE);
        }
        // Replaced on each bind so clicks reach the current record's callback.
        this.itemBridge = data.itemBridge;
    }
}
