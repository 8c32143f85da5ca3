/*
 * Holds one typed value with label, flags and two ids; value starts empty, and copy returns a new
 * entry carrying all six fields.
 */
package activesync.contacts;

public class PhoneEntry {

	public int type;
	public String value;
	public int label;
	public int flags;
	public int id;
	public int matchedId;

	public PhoneEntry() {
		type = 0;
		value = "";
		label = 0;
		flags = 0;
	}

	public PhoneEntry copy() {
		PhoneEntry p;
		p = new PhoneEntry();
		p.type = type;
		p.value = value;
		p.label = label;
		p.flags = flags;
		p.id = id;
		p.matchedId = matchedId;
		return p;
	}

}
