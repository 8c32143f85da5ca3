/*
 * Subclasses RestSyncClient without adding state or overriding any behaviour.
 */
package activesync.folder;

import app.util.RestSyncClient;

public class SyncItem extends RestSyncClient
{
	public SyncItem()
	{
	}

}
