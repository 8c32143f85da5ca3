// Stand-in for the vData (vCard/vCalendar/vTodo) reader library that TodoPopupView calls; no registry serves it.
package ext.pim.vdata.core.vtodo;

import ext.pim.vdata.core.DataReader;
import ext.pim.vdata.core.ParsedData;

/** Reads VTodo text into data (see DataReader); the text must hold a BEGIN:VTODO block. */
public class VTodoReader {
	public void parse(String text, String charset, ParsedData data) throws VTodoFormatException {
		String error = DataReader.read(text, charset, "VTODO", data);
		if (error != null) {
			throw new VTodoFormatException(error);
		}
	}
}
