package activesync.folder;

/**
 * A workgroup's service type (the root kinds a list opens with; 0 is the top level) and the
 * service bits a workgroup offers.
 */
public class ServiceTypes
{
	public static final int DEFAULT = 1;
	public static final int SECONDARY = 2;
	public static final int TERTIARY = 3;

	public static final int DEFAULT_SERVICE = DEFAULT;
	public static final int ROOT_SERVICE = SECONDARY;
	public static final int EXTENDED_ROOT_SERVICE = TERTIARY;

	public static final int DEFAULT_ROOT = DEFAULT;
	public static final int PRIMARY_ROOT = SECONDARY;
	public static final int SECONDARY_ROOT = TERTIARY;

	public static final int DEFAULT_TYPE = DEFAULT;
	public static final int defaultType = DEFAULT;

	public static final int BULLETIN = 0x01;
	public static final int VOTE = 0x02;
	public static final int BOOKMARK = 0x04;
	public static final int SCHEDULE = 0x08;
	public static final int SHARED = 0x10;
	public static final int ALL = BULLETIN | VOTE | BOOKMARK | SCHEDULE | SHARED;
}
