package app.util;

public class MoveRecord extends SyncRecord {
	
	public String srcFieldId;
	public String dstFieldId;
	
	public MoveRecord() {
		super();
	}
}
