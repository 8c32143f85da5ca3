package app.util;

public class ValueRecord extends SyncRecord {
	
	public String value;       //  id value
	
	public ValueRecord() {
		value = "";
	}

}
