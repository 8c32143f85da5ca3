/*
 * Carries one feed entry on top of DefaultItem: the text, date and category go to the base
 * constructor, and this class adds view type, icon, list position, score and reply counts, a
 * parent id, a file name, an owner flag and two loaders. Both constructors read tasker.url for
 * logging and syncTasker.imagePath to decide imageExist, so both loaders must be non-null.
 * setDefaultItem later refreshes the text fields and reply count in place, and newView inflates
 * the feed layout.
 */
package net.velrirel.framework.withnote.cells;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import app.file.AttachmentItem;
import app.file.LoadRequest;
import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;
import app.util.StringUtils;

import net.velrirel.framework.items.DefaultItem;
import net.velrirel.story.recorder.R;

public class FeedItem extends DefaultItem {
	public int drawableId;
	public int contentType;
	public int position;
	public int nReplyCount;
	public int nTotalScore;
	public int nScorePaticiant;
	public int nScore;
	public long nParentId;
	
	public String filename;
	public AttachmentItem syncTasker;
	public LoadRequest tasker;
	public boolean bOwner = false;
	/**
	 * Set true only in a constructor, from a non-empty syncTasker.imagePath; setDefaultItem never
	 * changes it.
	 */
	public boolean imageExist = false;
	
	public ItemCallback    itemBridge;

	public FeedItem() {
		
	}
	
	/**
	 * Full form; description, date, category and nTag are passed to DefaultItem unchanged, and the
	 * rest are stored here.
	 */
	public FeedItem(String description,
					String date,
					String category,					
					int    nTag,
					int    viewType,
					int    drawableId,
					int    pos,
					int    totalscore,
					int    scorePaticiant,
					int    score,
					int    replyCount,
					long   parentId,
					String filename,
					boolean bOwner,
					LoadRequest tasker,
					AttachmentItem syncTasker) {
		super(description, date, category, nTag);
		this.contentType = viewType;
		this.drawableId = drawableId;
		this.position = pos;
		this.filename = filename;
		this.tasker = tasker;
		this.syncTasker = syncTasker;
		
		this.nTotalScore = totalscore;
		this.nScorePaticiant = scorePaticiant;
		this.nScore = score;
		this.nReplyCount = replyCount;
		this.nParentId = parentId;
		this.bOwner = bOwner;
		
		Log.d("**************", String.format("ATTACHMENT FEEDITEM -> %s", tasker.url));
		
		// A non-empty imagePath marks an image as present; an empty one leaves imageExist false
		// from its initializer.
		if (!StringUtils.isEmpty(this.syncTasker.imagePath))
			imageExist = true;
	}

	/**
	 * Short form; the score and reply counts and parentId stay 0, and bOwner stays false.
	 */
	public FeedItem(String description,
					String date,
					String category,					
					int    nTag,
					int    viewType,
					int    drawableId,
					int    pos,
					String filename,
					LoadRequest tasker,
					AttachmentItem syncTasker) {
		super(description, date, category, nTag);
		this.contentType = viewType;
		this.drawableId = drawableId;
		this.position = pos;
		this.filename = filename;
		this.tasker = tasker;
		this.syncTasker = syncTasker;
		
		Log.d("**************", String.format("ATTACHMENT FEEDITEM -> %s", tasker.url));
		
		if (!StringUtils.isEmpty(this.syncTasker.imagePath))
			imageExist = true;
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return CellTemplate.createCellFromXml(context, R.layout.with_feed_item_view,
                parent);
	 }
	
	/**
	 * Writes the inherited fields directly, so category lands in subtitle and description in text.
	 * The view type, loaders and imageExist are left untouched.
	 */
	public void setDefaultItem(String description,
			  				   String date,
			  				   String category,					
			  				   int replyCount) {
		this.text = description;
		this.date = date;
		this.subtitle = category;
		
		this.nReplyCount = replyCount;
	}
	
	public void setBridge(ItemCallback bridge) {
		this.itemBridge = bridge;	
	}
}
