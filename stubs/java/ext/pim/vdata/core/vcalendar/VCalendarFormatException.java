// Stand-in for the vData (vCard/vCalendar/vTodo) reader library that TodoPopupView calls; no registry serves it.
package ext.pim.vdata.core.vcalendar;

public class VCalendarFormatException extends Exception {
	public VCalendarFormatException(String message) {
		super(message);
	}
}
