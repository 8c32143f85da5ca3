/*
 * Plain record carrying the values PushDeviceSettings writes into a PushDevice request.
 */
package activesync.settings;

import app.util.SyncRecord;

public class PushDeviceData extends SyncRecord {
	
	public String deviceId;
	public int 	 setType;
	public boolean pushNotification = false;
	public String currentMessageId;
	
}
