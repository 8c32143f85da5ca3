package net.velrirel.eboard.controls;

/**
 * Message what codes shared by the controls' handlers. The fields are not final, and no constant
 * has the value 6 or 19.
 */
public class MenuCommand {
	public static int NONE = -1;
	public static int PAUSE = 0;
	public static int COMMAND_1 = 1;
	public static int COMMAND_2 = 2;
	public static int COMMAND_3 = 3;
	public static int PLAY = 4;
	public static int PLAY_STOPPED = 5;
	public static int COMMAND_7 = 7;
	public static int COMMAND_8 = 8;
	public static int COMMAND_9 = 9;
	public static int COMMAND_10 = 10;
	public static int COMMAND_11 = 11;
	public static int COMMAND_12 = 12;
	public static int CONTENT_CHANGED = 13;
	public static int COMMAND_14 = 14;
	public static int COMMAND_15 = 15;
	public static int COMMAND_16 = 16;
	public static int COMMAND_17 = 17;
	public static int COMMAND_18 = 18;
	public static int COMMAND_20 = 20;
	public static int COMMAND_21 = 21;
	public static int COMMAND_22 = 22;
}
