/*
 * Holds the data for one drawing entry in a list: identifiers, drawing and thumbnail paths,
 * thumbnail size, subject, revision date and an ItemCallback. newView inflates its cell layout.
 */
package net.velrirel.framework.eboard.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;

import java.util.Date;

import net.velrirel.story.recorder.R;

public class DrawingItemData extends CellTemplate {

    public String uid;
    public String drawingPath;
    public int thumbwidth;
    public int thumbheight;
    public String subject;
    public Date dtRevision;
    public int drawableId;
    public ItemCallback itemBridge;
	public String thumbnailPath;
    public int sharedId;

    public DrawingItemData() {
    }

    /**
     * The argument order differs from the field order: width and height go to thumbwidth and
     * thumbheight, resId to drawableId and shared_id to sharedId.
     */
    public DrawingItemData(String subject, String uid, String drawingPath, String thumbnailPath, Date dtRevision, int width, int height, int resId, int shared_id) {
        this.drawableId = resId;
        this.sharedId = shared_id;
        this.uid = uid;
		this.drawingPath = drawingPath;
        this.thumbnailPath = thumbnailPath;
        this.subject = subject;
        this.dtRevision = dtRevision;
        this.thumbwidth = width;
        this.thumbheight = height;
    }

    /**
     * Changes the subject and revision date together and leaves the other fields as they were.
     */
    public void setSubject(String subject, Date dtRevision) {
        this.subject = subject;
        this.dtRevision = dtRevision;
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        return CellTemplate.createCellFromXml(context, R.layout.with_eboard_draw_item_view, parent);
    }

	public void setBridge(ItemCallback bridge) {

        itemBridge = bridge;

    }
}
