/*
 * Binds a FeedRecord to a video card showing a thumbnail, a title and an optional duration. The
 * thumbnail is read from the local file named by the record's tasker key through ImageLoader,
 * cached in memory only. One constructor inflates the card itself; the other takes a view and a
 * width and sets the thumbnail height to a 16:9 ratio, which refreshItem can later update. Clicks
 * pass the holder's adapter position to the ItemCallback of the record bound last, so setItem must
 * run before clicks reach anyone.
 */
package net.velrirel.framework.withnote.framework;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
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

import net.velrirel.framework.withnote.FeedRecord;

import java.io.File;

import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class VideoPreviewHolder extends RecyclerView.ViewHolder {
    public ImageView drawView;
    private ImageView shareView;
    private TextView titleView;
    private TextView durationView;
    private ItemCallback itemBridge;

    public VideoPreviewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.with_item_video_preview_card, parent, false));
        this.drawView = (ImageView) this.itemView.findViewById(R.id.draw_image);
        this.shareView = (ImageView) this.itemView.findViewById(R.id.tag_image);
        this.titleView = (TextView) this.itemView.findViewById(R.id.gd_subject);
        this.durationView = (TextView) this.itemView.findViewById(R.id.gd_time);
        // The listener reads itemBridge at click time, so before the first setItem a click is only
        // logged.
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getContext();
                // RecyclerView returns NO_POSITION (-1) here when the holder has no adapter
                // position, and that value is passed on unchanged.
                int index = getAdapterPosition();
                if (itemBridge != null) {
                    Log.d("........", String.format("..CLICK : %d", index));
                    itemBridge.selectView(null, index);
                }
                Log.d("........", String.format("CLICK : %d", index));
            }
        });
        Log.d("........", String.format("HOLDER SIZE : %d %d", parent.getMeasuredWidth(), this.itemView.getMeasuredWidth()));
    }

    public VideoPreviewHolder(View view, int width) {
        super(view);
        this.drawView = (ImageView) this.itemView.findViewById(R.id.draw_image);
        this.shareView = (ImageView) this.itemView.findViewById(R.id.tag_image);
        this.titleView = (TextView) this.itemView.findViewById(R.id.gd_subject);
        this.durationView = (TextView) this.itemView.findViewById(R.id.gd_time);

        ViewGroup.LayoutParams params = drawView.getLayoutParams();
        // Height follows a 16:9 ratio, e.g. width 640 gives 360; no positive check here, so a
        // width of 0 gives height 0.
        params.height = 9 * (width) / 16;
        drawView.setLayoutParams(params);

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
        Log.d("........", String.format("HOLDER SIZE : %d %d %d", view.getMeasuredWidth(), view.getMeasuredHeight(), this.itemView.getMeasuredWidth()));
    }

    public void refreshItem(int itemWidth) {
        if(itemWidth>0 && drawView!=null) {
            ViewGroup.LayoutParams params = drawView.getLayoutParams();
            int height = 9 * (itemWidth) / 16;
            // Layout params are reset only when the height really changes, avoiding a needless
            // layout request.
            if(height!=params.height) {
                params.height = height;
                drawView.setLayoutParams(params);
            }
        }
    }

    public void setItem(FeedRecord data) {
        GlobalVelrirel.getStorageFilename("Video");
        String boxPath = GlobalVelrirel.getStorageFilename("Outbox");
        ImageView imageView = this.drawView;
        String imageUrl = String.format("%s/vnote.%s.%s", boxPath, data.uid, "jpg");
        Log.d("..............", String.format("HOLDER URL : %s", imageUrl));
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        DisplayImageOptions options = builder.build();
        // The tasker key is taken as a local file path; a null tasker throws here.
        Uri imgUri = Uri.fromFile(new File(data.tasker.key));
        Log.d("..............", String.format("HOLDER URL : %s %s", imageUrl, imgUri.toString()));
        // Memory cache on and disk cache off, since the source is already a local file.
        ImageLoader.getInstance().displayImage(imgUri.toString(), imageView, options);
        // The share icon is dimmed to 40 percent opacity on every bind.
        this.shareView.setAlpha((float) 0.4);
        this.titleView.setText(data.subject);
        if(data.duration!=null) {
            this.durationView.setText(DateUtil.formatDuration(data.duration));
            this.durationView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the field's space, so cards with and without a duration line up the
            // same.
            this.durationView.setVisibility(View.INVISIBLE);
        }
        // Replaced on each bind so a recycled holder reports clicks to its new record's callback.
        this.itemBridge = data.itemBridge;
    }
}
