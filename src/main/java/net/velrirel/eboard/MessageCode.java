package net.velrirel.eboard;

/**
 * Message what codes that the board's views send to their hosts' handlers.
 */
public class MessageCode {
    public static final int CHECK_TOUCH = 1003;
    public static final int MORE_CLICK = 1004;
    public static final int EXPAND_CLICK = 1005;
    public static final int PAGING_ENABLE = 1006;
    public static final int PAGING_DISABLE = 1007;
    public static final int PAGER_RELEASE = 1010;
    public static final int PAGE_BOUNCE = 1011;
    public static final int SCALE_CHANGED = 1012;
    public static final int SCALE_VISIBLE_FOR_READ = 1013;
    public static final int SCALE_VISIBLE_FOR_WRITE = 1014;
    public static final int MESSAGE_DRAW = 1015;
    public static final int MESSAGE_SHAPE = 1016;
    public static final int MESSAGE_PATH = 1017;
    public static final int DRAW_PATH = 1018;
    public static final int RELOAD_PLAYER = 1021;
    public static final int LINK_PREVIEW = 1022;
    public static final int SET_CHECK = 1024;
    public static final int REMOVE_COMMENT_LIST = 1025;
    public static final int DEFAULT = 1026;
    public static final int DEFAULT_CODE = 1027;
    public static final int messagePageReset = 1028;

    // the pager's host reads what the pages send under other names
    public static final int BEGIN = PAGING_DISABLE;
    public static final int PAGER_HIDE = PAGING_DISABLE;
    public static final int END = PAGING_ENABLE;
    public static final int PAGER_SHOW = PAGING_ENABLE;
    // the board's replay thread reports to handlers that test the MESSAGE_ codes
    public static final int DRAW_DONE = MESSAGE_DRAW;
    public static final int SHAPE_SELECT = MESSAGE_SHAPE;
    // the editors' handlers crawl what DetectEditText sends on paste
    public static final int PASTED_TEXT = LINK_PREVIEW;
}
