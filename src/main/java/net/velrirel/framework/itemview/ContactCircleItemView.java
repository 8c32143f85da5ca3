/*
 * Binds a ContactCircleItem to a row with a round image, a check mark and a title. prepareItemView
 * looks up the child views, and setObject needs them. setObject sets the check mark and title and
 * clears the image. When the item carries a load request, setObject gives that request the image
 * view, asks a NickImageLoader for a bitmap and falls back to the item's drawable id. setCheck
 * toggles the item's flag together with its mark. contactPhoto reads a bitmap from a content URI
 * with the same drawable fallback.
 */
package net.velrirel.framework.itemview;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;
import app.file.LoadRequest;
import app.file.NickImageLoader;
import app.util.StringUtils;

import java.io.IOException;

import net.velrirel.framework.controls.RoundImageView;
import net.velrirel.framework.items.ContactCircleItem;
import net.velrirel.story.recorder.R;

public class ContactCircleItemView extends RelativeLayout implements ItemView {

    private RoundImageView mImageView;

    private ImageView mCheckbox;
    private TextView mTextView;

    private ContactCircleItem itemObject;
    private ItemCallback itemBridge;

    public ContactCircleItemView(Context context) {
        this(context, null);
    }

    public ContactCircleItemView(Context context,
                                 AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactCircleItemView(Context context,
                                 AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A uri that StringUtils treats as empty skips the lookup. A read that throws IOException is
     * swallowed and leaves bmp null, so the drawable fallback below runs in both cases.
     */
    private void contactPhoto(String uri) {
        Bitmap bmp = null;
        if (!StringUtils.isEmpty(uri)) {
            ContentResolver resolver = getContext().getContentResolver();
            try {
                bmp = MediaStore.Images.Media.getBitmap(resolver,
                                             Uri.parse(uri));
                if (bmp != null) {
                    mImageView.setImageBitmap(bmp);
                }
            }
            catch (IOException e) {
            }
        }
        // fall back to the item's placeholder drawable
        if (bmp == null) {
            int iid = itemObject.drawableId;
            // Only positive ids are applied; 0 or a negative id leaves whatever image the view
            // already had.
            if (iid > 0) {
                mImageView.setImageResource(iid);
            }
        }
    }

    @Override
    public ContactCircleItem getObject() {
        return itemObject;
    }

    @Override
    public void prepareItemView() {
        mCheckbox = (ImageView) findViewById(R.id.gd_check);

        mImageView = (RoundImageView) findViewById(R.id.gd_image);
        mTextView = (TextView) findViewById(R.id.gd_text);

    }

    /**
     * Flips the stored flag and shows the matching mark, e.g. a checked item becomes unchecked
     * with the "off" image, then stores the new value on the item.
     */
    public void setCheck() {
        boolean bcheck = itemObject.check;
        bcheck = !bcheck;
        mCheckbox.setImageResource(bcheck ? R.drawable.gd_segment_checkmark_on
                : R.drawable.gd_segment_checkmark_off);
        itemObject.check = bcheck;
    }

    public void setCheckVisible(int visible) {
        mCheckbox.setVisibility(visible);
    }

    @Override
    public void setObject(CellTemplate cellItem) {

        ContactCircleItem item = (ContactCircleItem) cellItem;
        itemObject = (ContactCircleItem) cellItem;

        mCheckbox.setImageResource(item.check ? R.drawable.gd_segment_checkmark_on
                : R.drawable.gd_segment_checkmark_off);
        mCheckbox.setVisibility(item.checkVisible);

        mTextView.setText(item.text);

        // Clearing first keeps a recycled row from showing the previous item's picture when no new
        // bitmap or drawable gets set.
        mImageView.setImageDrawable(null);
        LoadRequest tasker = item.tasker;
        if (tasker != null) {
            // The request is pointed at this row's image view before the loader is built from it.
            tasker.imageView = mImageView;

            NickImageLoader nickLoader = new NickImageLoader(tasker,false);

            // A positive index selects the lookup by key and index, and 0 or below loads by name.
            // For example, index 3 calls loadNickImage(key, 3, url), while index 0 calls
            // loadNickImageByName(key, url).
            Bitmap bmp = tasker.index > 0 ? nickLoader.loadNickImage(tasker.key,tasker.index, tasker.url) : nickLoader.loadNickImageByName(tasker.key,tasker.url);
            if (bmp != null) {
                mImageView.setImageBitmap(bmp);
            }
            else {
                // With no bitmap and no positive drawable id, the image view stays cleared;
                // with no request it stays cleared as well.
                int iid = item.drawableId;
                if (iid > 0) {
                mImageView.setImageResource(iid);
                }
            }

        }
        itemBridge = item.itemBridge;
        itemObject = item;
    }
}
