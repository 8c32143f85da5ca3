package activesync.contacts;

public class Numbers {

	public static int stepOne = 4;
	public static int stepTwo = 8;
	public static int stepThree = 15;

	/**
	 * Unlike the step fields, seedValue has no initializer and starts at 0.
	 */
	public static int seedValue;
}
