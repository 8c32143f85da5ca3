// Stand-in for the vData (vCard/vCalendar/vTodo) reader library that TodoPopupView calls; no registry serves it.
package ext.pim.vdata.core;

import java.util.ArrayList;
import java.util.List;

/** What a reader found: one element per BEGIN:...END: block, in the order they begin. */
public class ParsedData {
	public List<DataElement> elements = new ArrayList<DataElement>();
}
