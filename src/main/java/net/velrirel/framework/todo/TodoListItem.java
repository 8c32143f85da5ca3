package net.velrirel.framework.todo;

import android.content.Context;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;

import net.velrirel.framework.items.TextItem;
import net.velrirel.story.recorder.R;

/**
 * A single to-do row holding its check and expand state and an optional
 * bridge to external data.
 */

public class TodoListItem extends TextItem 
{
	public ItemCallback itemBridge;

	protected int drawableId;

	protected int count;
	
	public boolean bExpand = false;
	public boolean bCheck = false;
	public boolean bParent = false;
	public boolean bReverseCheck = false;
	public boolean bOwner = false;
	
    public TodoListItem() 
    {
    }

     /**
      * The item acts as a parent only with a positive icon resource; resId 0 forces bParent to
      * false. The pending check starts equal to bCheck, so no toggle is pending.
      */
     public TodoListItem(final String text, final boolean bCheck, final boolean bParent, final boolean bOwner, final int resId,
    final ItemCallback bridge) 
	{
		super(text);

		drawableId = resId;

		if(resId > 0) {
			this.bParent = bParent;
		}
		else {
			this.bParent = false;
		}
		this.bExpand = false;
		this.bCheck = bCheck;
		this.bOwner = bOwner;
		this.itemBridge = bridge;

		this.bReverseCheck = this.bCheck;
	}

	@Override
	public boolean IsChecked()
	{
		return bCheck;
	}

	public boolean IsExpand()
	{
		return bExpand;
	}
	
	public void SetExpand(boolean bExpand)
	{
		this.bExpand = bExpand;
	}

	public void ReverseCheck(boolean bReverseCheck)
	{
		this.bReverseCheck = bReverseCheck;		
	}

	public boolean IsReverseCheck()
	{
		return bReverseCheck;
	}

	/**
	 * bReverseCheck holds the pending toggled state. This returns true when it differs from the
	 * committed bCheck.
	 */
	public boolean IsCompareChecked()
	{
		boolean bFlag = false;
		if(bCheck != bReverseCheck) bFlag = true;
		
		return bFlag;
	}

	/**
	 * Flips the pending state and reports whether it now differs. For example, with committed
	 * true, one flip gives true and a second flip gives false.
	 */
	public boolean ReverseCheckAndCompare()
	{
		   bReverseCheck = !bReverseCheck;		
			boolean bFlag = false;
			if(bCheck != bReverseCheck) bFlag = true;
			
			return bFlag;
		}

	
	/**
	 * Commits a new check state and clears any pending toggle.
	 */
	public void ResetCheck(boolean bCheck)
	{
		this.bCheck = bCheck;
		this.bReverseCheck = this.bCheck;
	}
	
	/**
	 * Sets the text of this item.
	 * 
	 * @param string
	 *            the text to set.
	 */
	public void setText(final String string) {
		text = string;
	}

	/**
	 * Sets a bridge between this {@link TodoListItem} and external data.
	 * 
	 * @param bridge
	 *            the {@link ItemCallback} to set.
	 */
	public void setBridge(final ItemCallback bridge) {
		itemBridge = bridge;
	}

	/**
	 * Sets the current count of this item.
	 * 
	 * @param count
	 *            the current count.
	 */
	public void setCount(final int count) {
		this.count = count;
	}

	@Override
	public ItemView newView(final Context context, final ViewGroup parent) 
	{
		return CellTemplate.createCellFromXml(context, R.layout.with_todo_item_view, parent);
	}

}
