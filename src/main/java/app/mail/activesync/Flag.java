/*
 * Holds follow-up flag data: a status, plain and utc-prefixed dates, reminder settings, sort order
 * and text. The constructor stores FlagStatus.CLEAR's ordinal, 0, in status, titles the flag
 * "Follow up", and leaves the reminder off and sortOrder at 0.
 */
package app.mail.activesync;

import java.util.Date;

public class Flag
{
	public int status;
	public String title;
	public Date startDate;
	public Date dueDate;
	public Date completeTime;
	public Date utcStartDate;
	public Date utcDueDate;
	public Date reminderTime;
	public Date utcReminderTime;
	public Date dateCompleted;
	public Date utcDateCompleted;
	public Date ordinalDate;
	public Date subOrdinalDate;
	public Date utcEndDate;
	public String subject;
	public String flagType;
	public String contentClass;
	public int nativeBodyType;
	public boolean reminderSet;
	public int sortOrder;
	public String note;

	public Flag()
	{
		status = FlagStatus.CLEAR.ordinal();
		title = "Follow up";
		reminderSet = false;
		sortOrder = 0;
	}
}
