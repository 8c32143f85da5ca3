/*
 * Three plain constants naming appointment actions, carrying no data or behaviour.
 */
package app.calendar.view;

public enum AppointmentAction {
    NONE,
	APPOINTMENT_INSERT,
	APPOINTMENT_MODIFY
}
