// Stand-in for the vData (vCard/vCalendar/vTodo) reader library that TodoPopupView calls; no registry serves it.
package ext.pim.vdata.core.vcalendar;

import ext.pim.vdata.core.DataReader;
import ext.pim.vdata.core.ParsedData;

/** Reads VCalendar text into data (see DataReader); the text must hold a BEGIN:VEVENT block. */
public class VCalendarReader {
	public void parse(String text, String charset, ParsedData data) throws VCalendarFormatException {
		String error = DataReader.read(text, charset, "VEVENT", data);
		if (error != null) {
			throw new VCalendarFormatException(error);
		}
	}
}
