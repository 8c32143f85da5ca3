/*
 * Describes one video cell: a uid that names both the video and its thumbnail file, the folders
 * holding them, a subject, a revision date, a thumbnail width and two icon ids. VideoItemView
 * builds drawingPath/uid.mp4 and thumbnailPath/uid.jpg from these fields, so uid and both paths
 * must be set before binding. setSubject updates the caption and date in place.
 */
package net.velrirel.framework.withnote.cells;

import android.content.Context;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;

import java.util.Date;

import net.velrirel.story.recorder.R;

public class VideoItem extends CellTemplate {
	public int drawableId;
	public int sharedId;
	public String uid;
	public String drawingPath;
	public String thumbnailPath;
	
	public String subject;
	
	public Date   dtRevision;
	/**
	 * Width in pixels of the thumbnail box; the view sets its height to 9/16 of this.
	 */
	public int    thumbsize;
	
	public ItemCallback    itemBridge;
	
	public VideoItem() {
		
	}
	
	public VideoItem(String 	 subject,
	                 String 	 uid,
			 		 String  	 drawingPath,
			 		 String  	 thumnailPath,
			 		 Date    	 dtRevision,
			 		 int     	 thumbsize,
			 		 int     	 drawableId,
			 		 int     	 sharedId) {
		
		this.drawableId = drawableId;
		this.sharedId = sharedId;
		this.uid = uid;
		this.drawingPath = drawingPath;
		this.thumbnailPath = thumnailPath;
		this.subject = subject;
		this.dtRevision = dtRevision;
		this.thumbsize = thumbsize;
		
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return CellTemplate.createCellFromXml(context, R.layout.with_video_item_view,
	            parent);
	 }
	
	/**
	 * Changes only the subject and revision date; the paths and size stay as they are.
	 */
	public void setSubject(String subject, Date dtRevision) {
		this.subject = subject;
		this.dtRevision = dtRevision;
	}
	
	public void setBridge(ItemCallback bridge) {
		this.itemBridge = bridge;
	}
}
