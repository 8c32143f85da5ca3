/*
 * Holds one shared drawing entry: sender, subject and date, the commenter, comment and comment
 * date, an attachment id, a count and an image source. The image is given either as a drawable id
 * or through a LoadRequest, and newView inflates its cell layout.
 */
package net.velrirel.framework.eboard.items;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;
import app.file.LoadRequest;

import java.util.Date;

import net.velrirel.story.recorder.R;

public class DrawingShareItemData extends CellTemplate {

    public LoadRequest tasker;
    public String uid;
    public String subject;

    public String from;
    public Date date;
    public String commenter;
    public String comment;
    public Date dateComment;

    public int count;
    /**
     * Field initialisers run before constructor bodies, so this default stays unless a constructor
     * or caller sets drawableId.
     */
    public int drawableId = R.drawable.withboard_empty;
    public ItemCallback itemBridge;
	public int attachmentId;
	public String imageUrl;

    public DrawingShareItemData() {
    }

    /**
     * revId is stored as attachmentId and revCount as count, and the resId argument replaces the
     * default drawable.
     */
    public DrawingShareItemData(String strSender, String strSubject, Date dtRev, String strOwner, String strMemo, Date dtMemo, int revId, int revCount, String strUid, int resId) {
        this.from = strSender;
        this.subject = strSubject;
        this.date = dtRev;

        this.commenter = strOwner;
        this.comment = strMemo;
        this.dateComment = dtMemo;

        this.count = revCount;
        this.uid = strUid;
        this.drawableId = resId;
	    this.attachmentId = revId;
    }

    public DrawingShareItemData(String strSender, String strSubject, Date dtRev, String strOwner, String strMemo, Date dtMemo, int revId, int revCount, String strUid, LoadRequest task) {
        this.from = strSender;
        this.subject = strSubject;
        this.date = dtRev;

        this.commenter = strOwner;
        this.comment = strMemo;
        this.dateComment = dtMemo;

        this.attachmentId = revId;
        this.count = revCount;
        this.uid = strUid;
        this.tasker = task;

        Log.d(".........", String.format("1COMMENT %s", dtRev));

        // With no task, drawableId keeps the withboard_empty default; otherwise it takes the
        // task's resId.
        if(task != null) {
            this.drawableId = task.resId;
        }
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        return CellTemplate.createCellFromXml(context, R.layout.with_eboard_draw_share_item_layout, parent);
    }

	public void setImageUrl(String url) {
		this.imageUrl = url;
	}

    public void setBridge(ItemCallback bridge) {
        itemBridge = bridge;
    }

    public void setSubject(String from, String subject, Date date) {
        this.from = from;
        this.subject = subject;
        this.date = date;
    }

    /**
     * Replaces the comment fields together with attachmentId and count, and leaves the sender and
     * subject unchanged.
     */
    public void setCommentItem(String strOwner, String strMemo, Date dtMemo, int revId, int revCount) {
        this.commenter = strOwner;
        this.comment = strMemo;
        this.dateComment = dtMemo;

        this.attachmentId = revId;
        this.count = revCount;
    }
}
