/*
 * Callbacks through which calendar views report a command, an appointment tap or a chosen date.
 */
package app.calendar.view;

import android.view.View;

import java.util.Date;

public interface AppointmentListener {
	public abstract void actionCommand(View view, int command);

	public abstract void selectAppointment(View view, int command);

	public abstract void selectDate(Date date);
}
