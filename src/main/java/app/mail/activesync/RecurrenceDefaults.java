/*
 * Holds no state; its constructor only reads the weekly recurrence pattern's ordinal.
 */
package app.mail.activesync;

import app.activesync.calendar.RecurrencePattern;

public class RecurrenceDefaults {

	public RecurrenceDefaults() {
		RecurrencePattern nDefRecur = RecurrencePattern._WEEKLY;
		nDefRecur.ordinal();
	}
}
