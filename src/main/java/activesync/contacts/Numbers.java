package activesync.contacts;

public class Numbers {

	public static int deleteAccess = 4;
	public static int modifyAccess = 8;
	public static int fullAccess = 15;

	/**
	 * Unlike the other fields, noAccess has no initializer and starts at 0.
	 */
	public static int noAccess;
}
