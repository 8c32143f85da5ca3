package activesync.folder;

/**
 * Mutable statics; any assignment changes the value for every reader.
 */
public class SyncConstants
{
	public static int zeroValue = 0;
	public static int threeValue = 3;
	public static int fourValue = 4;

	// option bits of the account (HasOption): no direct REST search, internal service search
	public static final int NO_DIRECT_SYNC = 0x1;
	public static final int INTERNAL_SYNC = 0x2;
}
