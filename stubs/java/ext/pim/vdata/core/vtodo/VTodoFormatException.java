// Stand-in for the vData (vCard/vCalendar/vTodo) reader library that TodoPopupView calls; no registry serves it.
package ext.pim.vdata.core.vtodo;

public class VTodoFormatException extends Exception {
	public VTodoFormatException(String message) {
		super(message);
	}
}
