package activesync.folder;

/**
 * Mutable statics; any assignment changes the value for every reader.
 */
public class SyncConstants
{
	public static int zeroValue = 0;
	public static int threeValue = 3;
	public static int fourValue = 4;
}
