package app.calendar.view;

/**
 * A lunar date: converted is 1 once set, then the month and the day of the month; all zero until
 * assigned.
 */
public class SlotSpan {
	
	public int  converted	=0;
	public int  month		=0;
	public int day = 0;
}
