// Stand-in for the vData (vCard/vCalendar/vTodo) reader library that TodoPopupView calls; no registry serves it.
package ext.pim.vdata.core.vcard;

public class VCardFormatException extends Exception {
	public VCardFormatException(String message) {
		super(message);
	}
}
