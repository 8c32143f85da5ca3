package app.calendar.view;

/**
 * Start and end slot indexes, all zero until assigned.
 */
public class SlotSpan {
	
	public int  startSlot	=0;
	public int  endSlot		=0;
	public int originalStart = 0;
}
