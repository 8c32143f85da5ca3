/*
 * Fixed integer view IDs gathered in one final class so other code can refer to them by name. The
 * values are written out as literals, so nothing ties them to a resource table at build time and
 * they stay exactly as listed. Most are compile-time constants, while content, content_box,
 * dismiss_button and title are assigned in static initialisers, which changes how Java treats
 * them.
 */
package showcase;

/**
 * View resource IDs.
 */
public final class ViewIds {

    /**
     * Compile-time constants: javac copies these values into every class that uses them, so
     * callers must be recompiled to see a change, and the values may serve as switch case labels.
     */
    public static final int action_bar = 2131296306;
    public static final int action_bar_activity_content = 2131296307;
    public static final int action_bar_container = 2131296308;
    public static final int action_bar_root = 2131296312;
    public static final int action_bar_spinner = 2131296313;
    public static final int action_bar_subtitle = 2131296314;
    public static final int action_bar_title = 2131296315;

    public static final int action_container = 2131296321;
    public static final int action_context_bar = 2131296324;
    public static final int action_divider = 2131296327;
    public static final int action_image = 2131296330;
    public static final int action_menu_divider = 2131296332;

    public static final int action_menu_presenter = 2131296333;
    public static final int action_mode_bar = 2131296334;
    public static final int action_mode_bar_stub = 2131296335;
    public static final int action_mode_close_button = 2131296336;

    public static final int action_text = 2131296352;
    public static final int actions = 2131296361;
    public static final int activity_chooser_view_content = 2131296362;
    public static final int add = 2131296368;
    public static final int alertTitle = 2131296377;
    public static final int async = 2131296404;
    public static final int blocking = 2131296423;
    public static final int bottom = 2131296430;
    public static final int buttonPanel = 2131296455;
    public static final int checkbox = 2131296506;
    public static final int chronometer = 2131296508;
    public static final int contentPanel = 2131296575;
    public static final int custom = 2131296597;
    public static final int customPanel = 2131296598;
    public static final int decor_content_parent = 2131296605;
    public static final int default_activity_button = 2131296606;
    public static final int edit_query = 2131296658;
    public static final int end = 2131296668;
    public static final int expand_activities_button = 2131296686;
    public static final int expanded_menu = 2131296692;
    public static final int forever = 2131296714;
    public static final int home = 2131296787;
    public static final int icon = 2131296795;
    public static final int icon_group = 2131296798;
    public static final int image = 2131296804;
    public static final int info = 2131296814;
    public static final int italic = 2131296825;
    public static final int left = 2131296842;
    public static final int line1 = 2131296847;
    public static final int line3 = 2131296848;
    public static final int listMode = 2131296855;
    public static final int list_item = 2131296856;
    public static final int message = 2131296887;
    public static final int multiply = 2131296946;
    public static final int none = 2131296963;
    public static final int normal = 2131296964;
    public static final int notification_background = 2131296965;
    public static final int notification_main_column = 2131296966;
    public static final int notification_main_column_container = 2131296967;
    public static final int parentPanel = 2131297003;
    public static final int progress_circular = 2131297054;
    public static final int progress_horizontal = 2131297056;
    public static final int radio = 2131297078;
    public static final int right = 2131297106;
    public static final int right_icon = 2131297108;
    public static final int right_side = 2131297109;
    public static final int screen = 2131297129;
    public static final int scrollIndicatorDown = 2131297132;
    public static final int scrollIndicatorUp = 2131297133;
    public static final int scrollView = 2131297134;
    public static final int search_badge = 2131297139;
    public static final int search_bar = 2131297140;
    public static final int search_button = 2131297141;
    public static final int search_close_btn = 2131297142;
    public static final int search_edit_frame = 2131297144;
    public static final int search_go_btn = 2131297145;
    public static final int search_mag_icon = 2131297147;
    public static final int search_plate = 2131297149;
    public static final int search_src_text = 2131297150;
    public static final int search_voice_btn = 2131297151;
    public static final int select_dialog_listview = 2131297157;
    public static final int shortcut = 2131297176;
    public static final int spacer = 2131297194;
    public static final int split_action_bar = 2131297197;
    public static final int src_atop = 2131297200;
    public static final int src_in = 2131297201;
    public static final int src_over = 2131297202;
    public static final int start = 2131297205;
    public static final int submenuarrow = 2131297240;
    public static final int submit_area = 2131297241;
    public static final int tabMode = 2131297248;
    public static final int tag_transition_group = 2131297257;
    public static final int text = 2131297264;
    public static final int text2 = 2131297266;
    public static final int textSpacerNoButtons = 2131297269;
    public static final int textSpacerNoTitle = 2131297270;
    public static final int time = 2131297289;
    public static final int titleDividerNoCustom = 2131297293;
    public static final int title_template = 2131297298;
    public static final int top = 2131297311;
    public static final int topPanel = 2131297312;
    public static final int uniform = 2131297328;
    public static final int up = 2131297332;
    public static final int wrap_content = 2131297375;

    /**
     * A blank final assigned in a static block is not a constant expression: callers read it at
     * run time once ViewIds is initialised, it cannot be a switch case label, and a change here
     * reaches callers without recompiling them.
     */
    public static final int content;

    static {
        content = 2131296573;
    }

    /**
     * Initialised like content, with the same run-time read and switch restriction.
     */
    public static final int content_box;

    static {
        content_box = 2131296577;
    }

    /**
     * Same run-time initialisation as content.
     */
    public static final int dismiss_button;

    static {
        dismiss_button = 2131296630;
    }

    /**
     * Same run-time initialisation as content.
     */
    public static final int title;

    static {
        title = 2131297292;
    }

}
