/*
 * A plain holder for one feed entry: its sender, subject, content, dates, comment details and
 * counters, plus the LoadRequest objects used to fetch its images. drawableId starts as the
 * withnote drawable and takes tasker.resId whenever a non-null tasker is given. The constructors
 * and the matching setFeedItem overloads assign the same fields, and the short forms leave the
 * content, date and comment fields as they are. setTag and getTag attach a SyncRecord, and
 * setBridge attaches an ItemCallback.
 */
package net.velrirel.framework.withnote;

import android.util.Log;

import net.velrirel.story.recorder.R;

import app.file.ItemCallback;
import app.file.LoadRequest;
import app.util.SyncRecord;

import java.util.Date;

public class FeedRecord {

	public String imageUrl;
	/**
	 * Changed only when a non-null tasker arrives, so a null tasker keeps whatever image id was
	 * there before.
	 */
	public int drawableId = R.drawable.withnote;
	public LoadRequest tasker;
	public LoadRequest nickTasker;
	public boolean enabled = false;

	private SyncRecord record;

	public String from;
	public String subject;
	public String content;
	public Date date;
	public Date duration;
	public String commenter;
	public String comment;
	public Date dateComment;
	public long unread;
	public int views;
	public int likes;
	public int comments;
	public int score;
	public String uid;
	public int attachmentId;

	public ItemCallback itemBridge;

	public FeedRecord() {
	}

	/**
	 * Short form: content, the dates, the comment fields, comments and attachmentId keep their
	 * default values.
	 */
	public FeedRecord(String from, String subject, long unread, int views, int likes, int score, String uid, LoadRequest tasker, LoadRequest nickTasker) {
		this.from = from;
		this.subject = subject;
		this.unread = unread;
		this.views = views;
		this.likes = likes;
		this.score = score;
		this.uid = uid;
		this.tasker = tasker;
		this.nickTasker = nickTasker;
		Log.d(".........", String.format("1COMMENT KEY (%d) %s", unread, date));
		if (tasker != null) {
			this.drawableId = tasker.resId;
		}
	}

	public FeedRecord(String from, String subject, String content, Date date, Date duration, String commenter, String comment, Date dateComment, long unread, int comments, int views, int likes, int score, int attachmentId, String uid, LoadRequest tasker, LoadRequest nickTasker) {
		this.from = from;
		this.subject = subject;
		this.content = content;
		this.date = date;
		this.duration = duration;
		this.commenter = commenter;
		this.comment = comment;
		this.dateComment = dateComment;
		this.unread = unread;
		this.attachmentId = attachmentId;
		this.comments = comments;
		this.views = views;
		this.likes = likes;
		this.score = score;
		this.uid = uid;
		this.tasker = tasker;
		this.nickTasker = nickTasker;
		Log.d(".........", String.format("1COMMENT KEY (%d) %s", unread, this.date));
		if (tasker != null) {
			this.drawableId = tasker.resId;
		}
	}

	public SyncRecord getTag() {
		return record;
	}

	public void setBridge(ItemCallback itemBridge) {
		this.itemBridge = itemBridge;
	}

	/**
	 * Updates the same fields as the short constructor, except unread, which keeps its current
	 * value; the log prints that stored value.
	 */
	public void setFeedItem(String from, String subject, long unread, int views, int likes, int score, String uid, LoadRequest tasker, LoadRequest nickTasker) {
		this.from = from;
		this.subject = subject;
		this.views = views;
		this.likes = likes;
		this.score = score;
		this.uid = uid;
		this.tasker = tasker;
		this.nickTasker = nickTasker;
		Log.d(".........", String.format("2COMMENT KEY (%d) %s", this.unread, date));
		if (tasker != null) {
			this.drawableId = tasker.resId;
		}
	}

	/**
	 * Same assignments as the long constructor, except unread, which is left as it is.
	 */
	public void setFeedItem(String from, String subject, String content, Date date, Date duration, String commenter, String comment, Date dateComment, long unread, int comments, int views, int likes, int score, int attachmentId, String uid, LoadRequest tasker, LoadRequest nickTasker) {
		this.from = from;
		this.subject = subject;
		this.content = content;
		this.date = date;
		this.duration = duration;
		this.commenter = commenter;
		this.comment = comment;
		this.dateComment = dateComment;
		this.attachmentId = attachmentId;
		this.comments = comments;
		this.views = views;
		this.likes = likes;
		this.score = score;
		this.uid = uid;
		this.tasker = tasker;
		this.nickTasker = nickTasker;
		Log.d(".........", String.format("2COMMENT KEY (%d) %s", this.unread, this.date));
		if (tasker != null) {
			this.drawableId = tasker.resId;
		}
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setTag(SyncRecord tag) {
		this.record = tag;
	}
}
