/*
 * Integer codes sent as Message.what values and menu commands between the drawing controls and
 * their handlers; the controls here send PAUSE, PLAY, PLAY_STOPPED and CONTENT_CHANGED.
 */
package net.velrirel.eboard.controls;

public class MenuCommand {
	/**
	 * The fields are public static but not final, so they are not compile-time constants: they
	 * cannot be switch case labels, and a reassignment anywhere changes the value every sender and
	 * receiver sees.
	 */
	public static int NONE = -1;
	public static int PAUSE = 0;
	/**
	 * Numbered codes run 1 to 22 with no 6 or 19; among them 4 is PLAY, 5 PLAY_STOPPED and 13
	 * CONTENT_CHANGED.
	 */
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
	/**
	 * Named codes from here rise by one up to nMenu at 139, so no value in the class repeats.
	 */
	public static int CAPTURE_FRAME = 100;
	public static int CHANGE_MODE = 101;
	public static int CLEAR = 102;
	public static int CLOSE = 103;
	public static int CMD_DOWNLOAD_COMPLETE = 104;
	public static int COMPLETE = 105;
	public static int DRAWING_MODE = 106;
	public static int ERASE = 107;
	public static int ERASE_SELECTED = 108;
	public static int IDLE = 109;
	public static int MENU_RESULT = 110;
	public static int MENU_SENDSMS = 111;
	public static int MERGE_WAIT = 112;
	public static int MESSAGE_WHAT = 113;
	public static int MSG_MENU_SELECT = 114;
	public static int NO_OP = 115;
	public static int PAGE_COMMAND = 116;
	public static int PEN_COLOR = 117;
	public static int PEN_SELECTED = 118;
	public static int PEN_STYLE = 119;
	public static int PEN_WIDTH = 120;
	public static int PLAYING = 121;
	public static int PLAY_PAUSED = 122;
	public static int RECORDER_PAUSED = 123;
	public static int RECORDING = 124;
	public static int RECORD_PAUSED = 125;
	public static int RESULT_INITIAL = 126;
	public static int SELECT_COLOR = 127;
	public static int SELECT_PAGE = 128;
	public static int SELECT_THUMBNAIL = 129;
	public static int SHAPE_SELECTED = 130;
	public static int START = 131;
	public static int STATUS_DRAW = 132;
	public static int STATUS_IDLE = 133;
	public static int STATUS_LOCATION = 134;
	public static int STATUS_MEDIA = 135;
	public static int THUMBNAIL_ACTION_BAR_RESTORE = 136;
	public static int THUMBNAIL_MORE = 137;
	public static int TRANSFER_RESULT = 138;
	public static int nMenu = 139;
}
