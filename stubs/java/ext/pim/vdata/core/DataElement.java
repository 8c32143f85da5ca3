// Stand-in for the vData (vCard/vCalendar/vTodo) reader library that TodoPopupView calls; no registry serves it.
package ext.pim.vdata.core;

import java.util.ArrayList;
import java.util.List;

/** One BEGIN:name ... END:name block and the properties written directly inside it. */
public class DataElement {
	public String name;
	public List<DataProperty> properties = new ArrayList<DataProperty>();

	public DataElement(String name) {
		this.name = name;
	}
}
