// Stand-in for the vData (vCard/vCalendar/vTodo) reader library that TodoPopupView calls; no registry serves it.
package ext.pim.vdata.core.vcard;

import ext.pim.vdata.core.DataReader;
import ext.pim.vdata.core.ParsedData;

/** Reads VCard text into data (see DataReader); the text must hold a BEGIN:VCARD block. */
public class VCardReader {
	public void parse(String text, String charset, ParsedData data) throws VCardFormatException, java.io.IOException {
		String error = DataReader.read(text, charset, "VCARD", data);
		if (error != null) {
			throw new VCardFormatException(error);
		}
	}
}
