package net.velrirel.eboard;

/**
 * Message what codes that the board's views send to their hosts' handlers; all distinct.
 */
public class MessageCode {
    public static final int BEGIN = 1001;
    public static final int END = 1002;
    public static final int CHECK_TOUCH = 1003;
    public static final int MORE_CLICK = 1004;
    public static final int EXPAND_CLICK = 1005;
    public static final int PAGING_ENABLE = 1006;
    public static final int PAGING_DISABLE = 1007;
    public static final int PAGER_SHOW = 1008;
    public static final int PAGER_HIDE = 1009;
    public static final int PAGER_RELEASE = 1010;
    public static final int PAGE_BOUNCE = 1011;
    public static final int SCALE_CHANGED = 1012;
    public static final int SCALE_VISIBLE_FOR_READ = 1013;
    public static final int SCALE_VISIBLE_FOR_WRITE = 1014;
    public static final int MESSAGE_DRAW = 1015;
    public static final int MESSAGE_SHAPE = 1016;
    public static final int MESSAGE_PATH = 1017;
    public static final int DRAW_PATH = 1018;
    public static final int DRAW_DONE = 1019;
    public static final int SHAPE_SELECT = 1020;
    public static final int RELOAD_PLAYER = 1021;
    public static final int LINK_PREVIEW = 1022;
    public static final int PASTED_TEXT = 1023;
    public static final int SET_CHECK = 1024;
    public static final int REMOVE_COMMENT_LIST = 1025;
    public static final int DEFAULT = 1026;
    public static final int DEFAULT_CODE = 1027;
    public static final int messagePageReset = 1028;
}
