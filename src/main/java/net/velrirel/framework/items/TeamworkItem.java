/*
 * Holds a team list cell with text, subtitle, icon and navigation ids, depth and three badge
 * counts for bulletin, poll and schedule. A count of -1 means no value has been set since the last
 * reset. The setters and clearCount work through the bReset flag: after a clear, the first setter
 * resets all three counts to -1 before storing its own value. The later setters then keep what
 * earlier setters stored.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.ItemView;
import app.file.LoadRequest;
import net.velrirel.story.recorder.R;

public class TeamworkItem extends SubtitleItem {
	public int drawableId;
	public int navigateId;
	public int depth;
	
	/**
	 * Starts at -1 in the constructors that take no counts, the same value resetCount writes.
	 */
	public int bulletin;
	public int poll;
	public int schedule;
	/**
	 * True once resetCount has run since construction or the last clearCount. It keeps later
	 * setters from wiping counts stored by earlier ones.
	 */
	public boolean bReset;
	public LoadRequest tasker;
	
	public TeamworkItem() {

	}
	
	public TeamworkItem(String text, String subtitle, int drawableId, int navigateId) {
		super(text, subtitle);
		
		this.drawableId = drawableId;
		this.navigateId = navigateId;
		
		this.bulletin = -1;
		this.poll = -1;
		this.schedule = -1;
		this.bReset = false;
		this.depth = 0;
	}
	
	public TeamworkItem(String text, String subtitle, int drawableId, int navigateId, int depth) {
		super(text, subtitle);
		
		this.drawableId = drawableId;
		this.navigateId = navigateId;
		
		this.bulletin = -1;
		this.poll = -1;
		this.schedule = -1;
		this.bReset = false;
		this.depth = depth;
	}	
	
	/**
	 * The count arguments come in bulletin, schedule, poll order, but the assignments below use
	 * poll before schedule. Named arguments have to follow the parameter list.
	 */
	public TeamworkItem(String text, String subtitle, int drawableId, int navigateId, int bulletin, int schedule, int poll, LoadRequest task) {
		super(text, subtitle);
		
		this.drawableId = drawableId;
		this.navigateId = navigateId;
		
		this.bulletin = bulletin;
		this.poll = poll;
		this.schedule = schedule;
		this.bReset = false;
		
		this.tasker = task;
		this.depth = 0;
	}
	
	public TeamworkItem(String text, String subtitle, int drawableId, int navigateId, int bulletin, int schedule, int poll, LoadRequest task, int depth) {
		super(text, subtitle);
		
		this.drawableId = drawableId;
		this.navigateId = navigateId;
		
		this.bulletin = bulletin;
		this.poll = poll;
		this.schedule = schedule;
		this.bReset = false;
		
		this.tasker = task;
		this.depth = depth;
	}

	/**
	 * Sets positive counts to 0 but keeps -1 and 0 as they are, then clears bReset so the next
	 * setter resets all three again. For example, counts of bulletin 3, poll 2 and schedule -1
	 * become 0, 0 and -1.
	 */
	public void clearCount() {
		bReset = false;
		
		if (bulletin > 0)
			bulletin = 0;
		
		if (poll > 0)
			poll = 0;
		
		if (schedule > 0)
			schedule = 0;
	}

	public int getBulletinCount() {
		return bulletin;
	}

	public int getPollCount() {
		return poll;
	}

	public int getScheduleCount() {
		return schedule;
	}

	/**
	 * Runs only once per cycle. For example, with counts 0, 0 and -1 and bReset false,
	 * setPollCount(5) first sets all three to -1 and then poll to 5. A following
	 * setBulletinCount(1) skips the reset, so bulletin ends at 1 and poll stays 5.
	 */
	public void resetCount() {
		if (bReset)
			return;
		
		bReset = true;
		schedule = -1;
		poll = -1;
		bulletin = -1;
	}

	/**
	 * The reset runs before the assignment, so the new count survives even when this setter is the
	 * one that triggers the reset.
	 */
	public void setBulletinCount(int cnt) {
		resetCount();
		bulletin = cnt;
	}

	public void setPollCount(int cnt) {
		resetCount();
		poll = cnt;
	}

	public void setScheduleCount(int cnt) {
		resetCount();
		schedule = cnt;
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_teamwork_item_view, parent);
	}
}
