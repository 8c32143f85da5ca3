/*
 * List cell showing a title and subtitle with an icon resource id, an optional LoadRequest, a
 * callback bridge and a bitmap. When a LoadRequest is given, its resId becomes the icon. The item
 * inflates the with_user_item_view layout.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;
import app.file.LoadRequest;
import net.velrirel.story.recorder.R;

public class TaskItem extends SubtitleItem  {

    public int drawableId;
    public LoadRequest tasker;

    public ItemCallback itemBridge;

    public Bitmap bitmap;

    public TaskItem() {
    }

    /**
     * When tasker is null, drawableId stays 0.
     */
    public TaskItem(String text, String subtitle, LoadRequest tasker) {

        super(text, subtitle);

        this.tasker = tasker;

        if (this.tasker != null)
            this.drawableId = this.tasker.resId;
    }

    public TaskItem(String text, String subtitle, int drawableId) {

        super(text, subtitle);

        this.drawableId = drawableId;
        this.subtitle = subtitle;
    }

    /**
     * Refills a reused item; a null tasker clears the tasker but keeps the previous drawableId.
     */
    public void SetItem(String text, String subtitle, LoadRequest tasker) {

        this.text = text;
        this.subtitle = subtitle;

        this.tasker = tasker;

        if (this.tasker != null)
            this.drawableId = tasker.resId;
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {

        return CellTemplate.createCellFromXml(context,
                R.layout.with_user_item_view,
                parent);
    }

    /**
     * Only stores the callback; nothing in this class calls it.
     */
    public void setBridge(ItemCallback bridge) {
        this.itemBridge = bridge;
    }

}
