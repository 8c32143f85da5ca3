/*
 * Holds a status code and a list of category names; the constructor sets status to 0 and creates
 * the list empty.
 */
package app.mail.activesync;

import app.activesync.calendar.FreeBusyStatus;
import app.activesync.calendar.Sensitivity;

import java.util.ArrayList;
import java.util.Date;

public class Categories {
	public int status;
	public ArrayList<String> names;

	public Categories() {
		new Date();
		RecurrenceType.SINGLE.ordinal();
		Sensitivity.NORMAL.ordinal();
		FreeBusyStatus.BUSY_FREE.ordinal();
		new Date();

		status = 0;
		names = new ArrayList<String>();
	}

}
