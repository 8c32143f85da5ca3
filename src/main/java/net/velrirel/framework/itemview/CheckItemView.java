/*
 * Shows a CheckItem as a row with a check-mark image, an optional image, a title and a subtitle.
 * prepareItemView finds the four child views and attaches the check-mark click listener. setObject
 * depends on those views: it copies the item's state into them and keeps the item and its bridge
 * for later clicks. setCheck flips the item's check flag and redraws the mark to match.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;

import net.velrirel.framework.items.CheckItem;
import net.velrirel.story.recorder.R;

/**
 * List row with a check mark, an optional image, a title and a subtitle.
 */
public class CheckItemView extends RelativeLayout implements ItemView{

    private ImageView mCheckbox;

    private ImageView mImageView;
    private TextView mTextView;
    private TextView mSubtitleView;
    private CheckItem itemObject;
    private ItemCallback itemBridge;

    public CheckItemView(Context context) {
        this(context, null);
    }

    public CheckItemView(Context context,
                         AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckItemView(Context context,
                         AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public CheckItem getObject() {
        return itemObject;
    }

    @Override
    public void prepareItemView() {
        Log.d("..............",String.format ("PREPARE %d",0));
        mCheckbox = (ImageView) findViewById(R.id.gd_check);

        mCheckbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips only when a bridge is bound, and the bridge then receives the
                // check-mark view; this listener does not change the mark image itself.
                if (itemBridge != null) {
                    itemObject.check = !itemObject.check;
                    itemBridge.selectView(mCheckbox);
                }
            }
        });

        mImageView = (ImageView) findViewById(R.id.gd_image);
        mTextView = (TextView) findViewById(R.id.gd_text);
        mSubtitleView = (TextView) findViewById(R.id.gd_subtitle);
    }

    /**
     * Inverts the stored flag and shows the matching image, e.g. an unchecked item becomes checked
     * and gets the "on" checkmark, then writes the new value back to the item.
     */
    public void setCheck() {
        boolean bcheck = itemObject.check;

        bcheck = !bcheck;
        mCheckbox.setImageResource(bcheck ? R.drawable.gd_segment_checkmark_on
                : R.drawable.gd_segment_checkmark_off);
        itemObject.check = bcheck;
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE.
     */
    public void setCheckVisible(int visible) {
        mCheckbox.setVisibility(visible);
    }

    @Override
    public void setObject(CellTemplate cellItem) {
        CheckItem item = (CheckItem) cellItem;
        itemObject = (CheckItem) cellItem;

        mCheckbox.setImageResource(item.check ? R.drawable.gd_segment_checkmark_on
                : R.drawable.gd_segment_checkmark_off);
        // checkVisible is passed straight to setVisibility, so it holds a View visibility constant
        // rather than a boolean.
        mCheckbox.setVisibility(item.checkVisible);

        mTextView.setText(item.text);
        mSubtitleView.setText(item.subtitle);
        // A drawable id of 0 means no image: the view is set to GONE so it takes no layout space.
        // Any other id is made visible and shown.
        if (item.drawableId == 0) {
            mImageView.setVisibility(GONE);
        } else {
            mImageView.setVisibility(VISIBLE);
            mImageView.setImageResource(item.drawableId);
        }
        itemBridge = item.itemBridge;
        itemObject = item;
    }


}
