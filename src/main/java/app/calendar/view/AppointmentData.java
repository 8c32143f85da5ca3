package app.calendar.view;

/**
 * Where one appointment view sits in its grid: its first and last slot (hour slot or day), the row
 * or track it was given among overlapping ones, its AppointmentAction flags, the slots it had before
 * a drag, and the offset the drag began at.
 */
public class AppointmentData {
	public int startSlot;
	public int endSlot;
	public int row;
	public int flags;
	public int originalStart;
	public int originalEnd;
	public int dragSource;
}
