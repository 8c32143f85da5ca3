/*
 * Three plain constants describing an appointment's edges, carrying no data or behaviour.
 */
package app.calendar.view;

public enum AppointmentEdges {
	APPOINTMENT_FULL,
	LEFT_CONTINUE,	
	RIGHT_CONTINUE
}
