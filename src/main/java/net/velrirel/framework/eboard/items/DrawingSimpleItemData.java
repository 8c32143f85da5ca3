/*
 * Holds one drawing entry like DrawingItemData: identifiers, drawing and thumbnail paths,
 * thumbnail size, subject and revision date, plus a second date in dtDuration. newView inflates
 * its own simple cell layout.
 */
package net.velrirel.framework.eboard.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;

import java.util.Date;

import net.velrirel.story.recorder.R;

public class DrawingSimpleItemData extends CellTemplate {

    public String uid;
    public String drawingPath;
    public int thumbwidth;
    public int thumbheight;
    public String subject;
    public Date dtRevision;
    public Date dtDuration;
    public int drawableId;
    public ItemCallback itemBridge;
	public String thumbnailPath;
    public int sharedId;

    public DrawingSimpleItemData() {
    }

    /**
     * width and height fill thumbwidth and thumbheight, resId fills drawableId and shared_id fills
     * sharedId; dtDuration is the last date argument.
     */
    public DrawingSimpleItemData(String subject, String uid, String drawingPath, String thumbnailPath, Date dtRevision, Date dtDuration, int width, int height, int resId, int shared_id) {
        this.drawableId = resId;
        this.sharedId = shared_id;
        this.uid = uid;
		this.drawingPath = drawingPath;
        this.thumbnailPath = thumbnailPath;
        this.subject = subject;
        this.dtRevision = dtRevision;
        this.thumbwidth = width;
        this.thumbheight = height;
        this.dtDuration = dtDuration;
    }

    /**
     * Updates the subject and both dates at once and leaves the paths and ids unchanged.
     */
    public void setSubject(String subject, Date dtRevision, Date dtDuration) {
        this.subject = subject;
        this.dtRevision = dtRevision;
        this.dtDuration = dtDuration;
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        return CellTemplate.createCellFromXml(context, R.layout.with_eboard_draw_simple_item_view, parent);
    }

	public void setBridge(ItemCallback bridge) {
        itemBridge = bridge;
    }
}
