// Stand-in for the vData (vCard/vCalendar/vTodo) reader library that TodoPopupView calls; no registry serves it.
package ext.pim.vdata.core;

/** One content line: name (upper case, parameters dropped) and its unescaped value. */
public class DataProperty {
	public String name;
	public String value;

	public DataProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
