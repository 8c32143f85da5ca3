/*
 * Four recurrence kinds in fixed ordinal order, starting with SINGLE.
 */
package app.mail.activesync;

public enum RecurrenceType {
	SINGLE,
	RECURRENCE,
	SINGLE_RECURRENCE,
	EXCEPTION_RECURRENCE,
}
