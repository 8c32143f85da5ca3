/*
 * Contract for passing on one sync record with a size and an action.
 */
package app.transfer;

import app.util.SyncAction;
import app.util.SyncRecord;

public interface RecordSender {
	public abstract void sendRecord(SyncRecord record, int size, SyncAction action);
}
