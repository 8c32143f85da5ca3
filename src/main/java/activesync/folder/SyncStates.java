/*
 * Two mutable int codes for sync state: 0 for none, 1 for ready.
 */
package activesync.folder;

public class SyncStates
{
	public static int stateNone = 0;
	public static int stateReady = 1;
}
