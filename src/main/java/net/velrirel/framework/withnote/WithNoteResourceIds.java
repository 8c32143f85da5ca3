/*
 * Holds a flat table of named int constants and nothing else: no state, no methods, and no call
 * order to respect, since callers only read fields. Every value shares the 0x7f09 upper half, so
 * two entries differ only in their low 16 bits. Each field is a static final int set from a
 * literal, which makes it a compile-time constant that javac copies into every class reading it. A
 * changed value therefore reaches a reader only after that reader is recompiled, and the same rule
 * lets any field serve as a case label in an int switch.
 */
package net.velrirel.framework.withnote;

/**
 * Marked final and given only static members, so the class works purely as a namespace; no
 * subclass can extend it or hide its fields behind new ones.
 */
public final class WithNoteResourceIds {
    /**
     * The private constructor stops other classes from creating an instance, which would hold
     * nothing the static fields do not already give; nothing in this class calls it.
     */
    private WithNoteResourceIds() {}

    /**
     * Each value reads in the Android resource ID layout: bits 31 to 24 hold the package byte,
     * bits 23 to 16 the type byte, and bits 15 to 0 the entry index. For 0x7f090002, id >>> 24 is
     * 0x7f (127), (id >> 16) & 0xff is 9, and id & 0xffff is 2. As a decimal int it is 2131296258,
     * positive because 0x7f leaves the sign bit clear.
     */
    public static final int CropImageView = 0x7f090002;
    /**
     * Sitting one entry above CropImageView (3 against 2) is a fact of these two literals, not a
     * rule to compute with: ImageView_image on the next line is 5, not 4.
     */
    public static final int CropOverlayView = 0x7f090003;
    public static final int ImageView_image = 0x7f090005;
    /**
     * In this capitalised run the values follow ASCII order of the names, where 'A' to 'Z' sort
     * before 'a', so these names hold the lowest entries; Redo, Redo_Clear and Redo_Eraze take the
     * consecutive entries 7, 8 and 9.
     */
    public static final int Redo = 0x7f090007;
    public static final int Redo_Clear = 0x7f090008;
    public static final int Redo_Eraze = 0x7f090009;
    /**
     * Undo at 0x0c (12) closes the capitalised names, and the first lower-case name follows
     * straight on at 0x0d (13).
     */
    public static final int Undo = 0x7f09000c;
    public static final int accessibility_action_clickable_span = 0x7f09000d;
    /**
     * The numbered names sort as text, not as numbers, and the values keep that text order: _0 is
     * 0x0e, _1 is 0x0f, _10 is 0x10 and _19 is 0x19, while _2 only arrives at 0x1a. Adding n to
     * the value of _0 to reach action n gives the wrong field for every n from 2 to 31 (n = 2
     * lands on _10), so pick the field by name.
     */
    public static final int accessibility_custom_action_0 = 0x7f09000e;
    public static final int accessibility_custom_action_1 = 0x7f09000f;
    public static final int accessibility_custom_action_10 = 0x7f090010;
    public static final int accessibility_custom_action_11 = 0x7f090011;
    public static final int accessibility_custom_action_12 = 0x7f090012;
    public static final int accessibility_custom_action_13 = 0x7f090013;
    public static final int accessibility_custom_action_14 = 0x7f090014;
    public static final int accessibility_custom_action_15 = 0x7f090015;
    public static final int accessibility_custom_action_16 = 0x7f090016;
    public static final int accessibility_custom_action_17 = 0x7f090017;
    public static final int accessibility_custom_action_18 = 0x7f090018;
    public static final int accessibility_custom_action_19 = 0x7f090019;
    /**
     * Tracing the text order: 0x1a is 26 and _0 is 14, so _2 sits 12 places after _0, behind _0,
     * _1 and the ten names _10 to _19.
     */
    public static final int accessibility_custom_action_2 = 0x7f09001a;
    public static final int accessibility_custom_action_20 = 0x7f09001b;
    public static final int accessibility_custom_action_21 = 0x7f09001c;
    public static final int accessibility_custom_action_22 = 0x7f09001d;
    public static final int accessibility_custom_action_23 = 0x7f09001e;
    public static final int accessibility_custom_action_24 = 0x7f09001f;
    public static final int accessibility_custom_action_25 = 0x7f090020;
    public static final int accessibility_custom_action_26 = 0x7f090021;
    public static final int accessibility_custom_action_27 = 0x7f090022;
    public static final int accessibility_custom_action_28 = 0x7f090023;
    public static final int accessibility_custom_action_29 = 0x7f090024;
    /**
     * _3 is 0x25 (37), 23 places after _0, because the ten names _20 to _29 come first; _30 and
     * _31 then take 0x26 and 0x27, ahead of _4.
     */
    public static final int accessibility_custom_action_3 = 0x7f090025;
    public static final int accessibility_custom_action_30 = 0x7f090026;
    public static final int accessibility_custom_action_31 = 0x7f090027;
    public static final int accessibility_custom_action_4 = 0x7f090028;
    public static final int accessibility_custom_action_5 = 0x7f090029;
    public static final int accessibility_custom_action_6 = 0x7f09002a;
    public static final int accessibility_custom_action_7 = 0x7f09002b;
    public static final int accessibility_custom_action_8 = 0x7f09002c;
    /**
     * _9 at 0x2d (45) ends the run: 0x2d - 0x0e + 1 = 32 entries, one per name from _0 to _31,
     * with no gap inside the run.
     */
    public static final int accessibility_custom_action_9 = 0x7f09002d;
    /**
     * action0 sorts ahead of action_add since '0' (0x30) is below '_' (0x5f) in ASCII; its value
     * 0x2f is two past _9, so neighbouring values do not always differ by one.
     */
    public static final int action0 = 0x7f09002f;
    public static final int action_add = 0x7f090030;
    /**
     * The eleven action_bar names fill 0x32 to 0x3c without a gap; nothing in the class groups
     * them, so code testing for any of them has to name each field.
     */
    public static final int action_bar = 0x7f090032;
    public static final int action_bar_activity_content = 0x7f090033;
    public static final int action_bar_container = 0x7f090034;
    public static final int action_bar_export = 0x7f090035;
    public static final int action_bar_locate = 0x7f090036;
    public static final int action_bar_refresh = 0x7f090037;
    public static final int action_bar_root = 0x7f090038;
    public static final int action_bar_spinner = 0x7f090039;
    public static final int action_bar_subtitle = 0x7f09003a;
    public static final int action_bar_title = 0x7f09003b;
    public static final int action_bar_view_info = 0x7f09003c;
    public static final int action_circle = 0x7f09003e;
    public static final int action_color = 0x7f090040;
    public static final int action_container = 0x7f090041;
    public static final int action_context_bar = 0x7f090044;
    public static final int action_convert_stop = 0x7f090045;
    public static final int action_divider = 0x7f090047;
    public static final int action_image = 0x7f09004a;
    public static final int action_line = 0x7f09004b;
    public static final int action_menu_divider = 0x7f09004c;
    public static final int action_menu_presenter = 0x7f09004d;
    public static final int action_mode_bar = 0x7f09004e;
    public static final int action_mode_bar_stub = 0x7f09004f;
    public static final int action_mode_close_button = 0x7f090050;
    public static final int action_more = 0x7f090051;
    public static final int action_picture_crop = 0x7f090052;
    public static final int action_polygon = 0x7f090053;
    public static final int action_presentation = 0x7f090054;
    public static final int action_save = 0x7f090055;
    /**
     * action_settings is 0x7f09005c, which as a decimal int is 2131296256 plus entry 0x5c (92),
     * giving 2131296348.
     */
    public static final int action_settings = 0x7f09005c;
    public static final int action_share = 0x7f09005d;
    public static final int action_showcase_reset = 0x7f09005e;
    public static final int action_text = 0x7f090060;
    public static final int action_thumbnail = 0x7f090061;
    public static final int action_trash = 0x7f090062;
    public static final int action_upload = 0x7f090064;
    public static final int action_video = 0x7f090065;
    public static final int action_video_convert = 0x7f090066;
    public static final int actions = 0x7f090069;
    public static final int activity_chooser_view_content = 0x7f09006a;
    /**
     * ad_container through ad_label take four consecutive entries, 0x6c to 0x6f, in name order.
     */
    public static final int ad_container = 0x7f09006c;
    public static final int ad_image_view = 0x7f09006d;
    public static final int ad_in_progress_label = 0x7f09006e;
    public static final int ad_label = 0x7f09006f;
    /**
     * add (0x70) comes before add_icon (0x72) because a name that is a prefix of another sorts
     * first.
     */
    public static final int add = 0x7f090070;
    public static final int add_icon = 0x7f090072;
    public static final int adjust_height = 0x7f090074;
    public static final int adjust_width = 0x7f090075;
    public static final int alertTitle = 0x7f090079;
    /**
     * The thirteen ambilwarna_ names run from 0x7d to 0x89 with no gap, so within this run only, a
     * value minus 0x7d gives its position in the list.
     */
    public static final int ambilwarna_alphaCheckered = 0x7f09007d;
    public static final int ambilwarna_alphaCursor = 0x7f09007e;
    public static final int ambilwarna_cursor = 0x7f09007f;
    public static final int ambilwarna_dialogView = 0x7f090080;
    public static final int ambilwarna_newColor = 0x7f090081;
    public static final int ambilwarna_oldColor = 0x7f090082;
    public static final int ambilwarna_overlay = 0x7f090083;
    public static final int ambilwarna_pref_widget_box = 0x7f090084;
    public static final int ambilwarna_state = 0x7f090085;
    public static final int ambilwarna_target = 0x7f090086;
    public static final int ambilwarna_viewContainer = 0x7f090087;
    public static final int ambilwarna_viewHue = 0x7f090088;
    public static final int ambilwarna_viewSatBri = 0x7f090089;
    public static final int android_pay = 0x7f09008a;
    public static final int android_pay_dark = 0x7f09008b;
    public static final int android_pay_light = 0x7f09008c;
    public static final int android_pay_light_with_border = 0x7f09008d;
    /**
     * arrow_down is 0x90 and arrow_up is 0x93; the difference of three is simply what the two
     * literals hold.
     */
    public static final int arrow_down = 0x7f090090;
    public static final int arrow_up = 0x7f090093;
    public static final int async = 0x7f090094;
    public static final int audio_layout = 0x7f09009a;
    public static final int audio_list_view = 0x7f09009b;
    public static final int audio_tool = 0x7f09009c;
    public static final int auto = 0x7f09009d;
    /**
     * auto_recovery_checkbox (0x9f) and auto_temporary_checkbox (0xa0) are adjacent; the carry
     * from 0x9f to 0xa0 is ordinary hex and leaves the 0x7f09 upper half untouched.
     */
    public static final int auto_recovery_checkbox = 0x7f09009f;
    public static final int auto_temporary_checkbox = 0x7f0900a0;
    /**
     * The background_ trio holds 0xa2 to 0xa4 in a row, in name order: image_view, layout,
     * place_holder_image_view.
     */
    public static final int background_image_view = 0x7f0900a2;
    public static final int background_layout = 0x7f0900a3;
    public static final int background_place_holder_image_view = 0x7f0900a4;
    public static final int blocking = 0x7f0900a7;
    public static final int blurred_background_image_view = 0x7f0900a8;
    public static final int book_now = 0x7f0900aa;
    public static final int bottom = 0x7f0900ae;
    public static final int bottom_toolbar = 0x7f0900b0;
    /**
     * button (0xc5) comes before buttonPanel (0xc7), and buttonPanel before button_0, because 'P'
     * (0x50) is below '_' (0x5f) in ASCII.
     */
    public static final int button = 0x7f0900c5;
    public static final int buttonPanel = 0x7f0900c7;
    /**
     * button_0 to button_3 are 0xc8 to 0xcb, so here button_n equals button_0 + n for n from 0 to
     * 3; that holds only because of how these four literals are written.
     */
    public static final int button_0 = 0x7f0900c8;
    public static final int button_1 = 0x7f0900c9;
    public static final int button_2 = 0x7f0900ca;
    public static final int button_3 = 0x7f0900cb;
    public static final int button_play_pause_toggle = 0x7f0900cf;
    public static final int buyButton = 0x7f0900d4;
    public static final int buy_now = 0x7f0900d5;
    public static final int buy_with = 0x7f0900d6;
    public static final int buy_with_google = 0x7f0900d7;
    public static final int cancel_action = 0x7f0900db;
    public static final int cancel_button = 0x7f0900dc;
    /**
     * The nine cast_button_type_ names fill 0xe2 to 0xea in a row; _forward_30_seconds and
     * _rewind_30_seconds sit apart because the values follow name order, not any pairing of
     * meaning.
     */
    public static final int cast_button_type_closed_caption = 0x7f0900e2;
    public static final int cast_button_type_custom = 0x7f0900e3;
    public static final int cast_button_type_empty = 0x7f0900e4;
    public static final int cast_button_type_forward_30_seconds = 0x7f0900e5;
    public static final int cast_button_type_mute_toggle = 0x7f0900e6;
    public static final int cast_button_type_play_pause_toggle = 0x7f0900e7;
    public static final int cast_button_type_rewind_30_seconds = 0x7f0900e8;
    public static final int cast_button_type_skip_next = 0x7f0900e9;
    public static final int cast_button_type_skip_previous = 0x7f0900ea;
    public static final int cast_featurehighlight_help_text_body_view = 0x7f0900eb;
    public static final int cast_featurehighlight_help_text_header_view = 0x7f0900ec;
    public static final int cast_featurehighlight_view = 0x7f0900ed;
    public static final int cast_notification_id = 0x7f0900ee;
    /**
     * center is entry 0xf2 (242); as a full int that is 2131296256 + 242 = 2131296498.
     */
    public static final int center = 0x7f0900f2;
    public static final int check_image = 0x7f0900f9;
    public static final int checkbox = 0x7f0900fa;
    public static final int checked = 0x7f0900fb;
    public static final int chronometer = 0x7f0900fc;
    public static final int circle_indicator = 0x7f0900fd;
    public static final int circle_progress = 0x7f0900fe;
    /**
     * circularProgressBar, progressBar, progress_bar and progress_circular are four separate
     * fields with four different values (0xff, 0x31c, 0x31d, 0x31e); similar names never share a
     * value here.
     */
    public static final int circularProgressBar = 0x7f0900ff;
    public static final int classic = 0x7f090102;
    public static final int clear_button = 0x7f090103;
    public static final int clear_caption = 0x7f090104;
    public static final int clear_icon = 0x7f090105;
    public static final int clear_layout = 0x7f090106;
    public static final int clickRemove = 0x7f090107;
    public static final int click_sound_checkbox = 0x7f090108;
    public static final int close_icon = 0x7f09010d;
    public static final int color_button = 0x7f090110;
    public static final int color_caption = 0x7f090111;
    public static final int color_icon = 0x7f090112;
    public static final int color_layout = 0x7f090113;
    public static final int color_title = 0x7f090114;
    public static final int color_view = 0x7f090115;
    public static final int command_cut = 0x7f090120;
    public static final int confirm_button = 0x7f09012e;
    public static final int confirm_checkbox = 0x7f09012f;
    public static final int confirm_icon = 0x7f090131;
    public static final int contact = 0x7f090138;
    /**
     * container_all and container_current follow container at 0x13b and 0x13c, consecutive with it
     * in name order.
     */
    public static final int container = 0x7f09013a;
    public static final int container_all = 0x7f09013b;
    public static final int container_current = 0x7f09013c;
    public static final int content = 0x7f09013d;
    /**
     * contentLayout (0x13e) and content_layout (0x144) differ only in case and one underscore, yet
     * they are separate fields with different values, so writing one for the other compiles and
     * quietly yields the other ID.
     */
    public static final int contentLayout = 0x7f09013e;
    public static final int contentPanel = 0x7f09013f;
    public static final int content_accesary_title = 0x7f090140;
    public static final int content_box = 0x7f090141;
    public static final int content_frame = 0x7f090143;
    public static final int content_layout = 0x7f090144;
    public static final int content_root_layout = 0x7f090146;
    /**
     * content_touch_canvas (0x148) and content_touch_image (0x149) are adjacent entries; entry
     * 0x148 is 328, giving 2131296584 as a full int.
     */
    public static final int content_touch_canvas = 0x7f090148;
    public static final int content_touch_image = 0x7f090149;
    public static final int contents_layout = 0x7f09014b;
    public static final int controllers = 0x7f09014d;
    public static final int convert_bottom_title = 0x7f09014e;
    public static final int convert_top_title = 0x7f09014f;
    public static final int coordinator = 0x7f090150;
    public static final int crash_reporting_present = 0x7f090152;
    public static final int crosspath_checkbox = 0x7f090153;
    public static final int currentView = 0x7f090154;
    public static final int custom = 0x7f090155;
    public static final int customPanel = 0x7f090156;
    public static final int dark = 0x7f090157;
    public static final int date = 0x7f090158;
    public static final int decor_content_parent = 0x7f09015d;
    public static final int default_activity_button = 0x7f09015e;
    public static final int demote_common_words = 0x7f090163;
    public static final int demote_rfc822_hostnames = 0x7f090164;
    /**
     * The five design_ names hold 0x168 to 0x16c with no gap; design_menu_item_action_area_stub
     * follows design_menu_item_action_area because a prefix sorts first.
     */
    public static final int design_bottom_sheet = 0x7f090168;
    public static final int design_menu_item_action_area = 0x7f090169;
    public static final int design_menu_item_action_area_stub = 0x7f09016a;
    public static final int design_menu_item_text = 0x7f09016b;
    public static final int design_navigation_view = 0x7f09016c;
    public static final int dialog_button = 0x7f090171;
    public static final int dismiss_button = 0x7f090176;
    public static final int divideView = 0x7f090178;
    public static final int donate_with = 0x7f09017a;
    public static final int donate_with_google = 0x7f09017b;
    public static final int done_icon = 0x7f09017c;
    public static final int drag_handle = 0x7f09017e;
    public static final int draw_image = 0x7f09017f;
    public static final int drawer_image = 0x7f090182;
    public static final int drawer_layout = 0x7f090183;
    public static final int drawing_canvas = 0x7f090184;
    public static final int drawing_icon = 0x7f090185;
    public static final int durationView = 0x7f090188;
    public static final int edit_cancel_icon = 0x7f09018a;
    public static final int edit_cut_icon = 0x7f09018c;
    public static final int edit_icon = 0x7f09018d;
    public static final int edit_layout = 0x7f09018e;
    public static final int edit_page_icon = 0x7f090190;
    public static final int edit_paly_icon = 0x7f090191;
    public static final int edit_query = 0x7f090192;
    public static final int edit_record_icon = 0x7f090193;
    public static final int edit_trash_icon = 0x7f090195;
    public static final int email = 0x7f090198;
    /**
     * end, end_angle_label, end_angle_layout and end_angle_seek take 0x19c to 0x19f, and
     * end_padder follows at 0x1a0, so five entries run in a row.
     */
    public static final int end = 0x7f09019c;
    public static final int end_angle_label = 0x7f09019d;
    public static final int end_angle_layout = 0x7f09019e;
    public static final int end_angle_seek = 0x7f09019f;
    public static final int end_padder = 0x7f0901a0;
    public static final int end_text = 0x7f0901a2;
    public static final int endmarker = 0x7f0901a4;
    /**
     * The four eraze_ names are 0x1a7 to 0x1aa, consecutive, and unrelated by value to Redo_Eraze
     * at 0x09.
     */
    public static final int eraze_caption = 0x7f0901a7;
    public static final int eraze_checkbox = 0x7f0901a8;
    public static final int eraze_icon = 0x7f0901a9;
    public static final int eraze_layout = 0x7f0901aa;
    public static final int expand_activities_button = 0x7f0901ae;
    public static final int expand_icon = 0x7f0901af;
    public static final int expand_menu = 0x7f0901b1;
    public static final int expanded_controller_layout = 0x7f0901b3;
    public static final int expanded_menu = 0x7f0901b4;
    public static final int file_transfer_control = 0x7f0901bb;
    /**
     * fill (0x1bc) and fill_checkbox (0x1bd) are adjacent, while fill_color_button and
     * fill_color_label continue at 0x1be and 0x1bf and fill_layout steps to 0x1c1.
     */
    public static final int fill = 0x7f0901bc;
    public static final int fill_checkbox = 0x7f0901bd;
    public static final int fill_color_button = 0x7f0901be;
    public static final int fill_color_label = 0x7f0901bf;
    public static final int fill_layout = 0x7f0901c1;
    public static final int filled = 0x7f0901c3;
    public static final int fixed = 0x7f0901c5;
    public static final int fl_inner = 0x7f0901c6;
    public static final int flingRemove = 0x7f0901c7;
    public static final int float_menu = 0x7f0901c9;
    public static final int forever = 0x7f0901ca;
    public static final int fragment_container = 0x7f0901cc;
    public static final int frame_layout = 0x7f0901cd;
    public static final int frmQueue = 0x7f0901d5;
    /**
     * The gd_ values are not consecutive (0x1d9, 0x1dd, 0x1de, 0x1e0, 0x1e1 and so on), so no
     * fixed offset from gd_attach reaches another gd_ field.
     */
    public static final int gd_attach = 0x7f0901d9;
    public static final int gd_comment = 0x7f0901dd;
    public static final int gd_comment_date = 0x7f0901de;
    public static final int gd_count = 0x7f0901e0;
    public static final int gd_date = 0x7f0901e1;
    public static final int gd_editor = 0x7f0901e4;
    public static final int gd_image = 0x7f0901e9;
    public static final int gd_message = 0x7f0901ed;
    public static final int gd_size = 0x7f0901f2;
    public static final int gd_subject = 0x7f0901f3;
    public static final int gd_subtitle = 0x7f0901f5;
    public static final int gd_text = 0x7f0901f7;
    public static final int gd_time = 0x7f0901f8;
    public static final int ghost_view = 0x7f0901f9;
    public static final int googleMaterial2 = 0x7f0901fb;
    public static final int google_wallet_classic = 0x7f0901fd;
    public static final int google_wallet_grayscale = 0x7f0901fe;
    public static final int google_wallet_monochrome = 0x7f0901ff;
    public static final int grayscale = 0x7f090200;
    /**
     * grid_view (0x201) and gridview (0x202) are distinct fields; an underscore alone separates
     * the names, and each yields its own value.
     */
    public static final int grid_view = 0x7f090201;
    public static final int gridview = 0x7f090202;
    public static final int group_divider = 0x7f090204;
    /**
     * height_label, height_layout and height_seek hold 0x20d to 0x20f in label, layout, seek
     * order, the same pattern the width_ triple follows at 0x458 to 0x45a.
     */
    public static final int height_label = 0x7f09020d;
    public static final int height_layout = 0x7f09020e;
    public static final int height_seek = 0x7f09020f;
    public static final int holo_dark = 0x7f090211;
    public static final int holo_light = 0x7f090212;
    public static final int home = 0x7f090213;
    public static final int horizontal = 0x7f090215;
    public static final int html = 0x7f090219;
    public static final int hybrid = 0x7f09021a;
    public static final int icon = 0x7f09021b;
    public static final int icon_group = 0x7f09021e;
    public static final int icon_only = 0x7f09021f;
    public static final int icon_uri = 0x7f090221;
    public static final int icon_view = 0x7f090222;
    public static final int image = 0x7f090224;
    public static final int image_view = 0x7f090227;
    public static final int index_entity_types = 0x7f09022a;
    public static final int info = 0x7f09022e;
    public static final int instant_message = 0x7f090232;
    /**
     * The five intent_ names run from 0x233 to 0x237 with no gap; intent_data_id follows
     * intent_data since a prefix sorts first.
     */
    public static final int intent_action = 0x7f090233;
    public static final int intent_activity = 0x7f090234;
    public static final int intent_data = 0x7f090235;
    public static final int intent_data_id = 0x7f090236;
    public static final int intent_extra_data = 0x7f090237;
    public static final int italic = 0x7f090239;
    public static final int item_touch_helper_previous_elevation = 0x7f09023e;
    public static final int labeled = 0x7f090244;
    public static final int largeLabel = 0x7f090247;
    public static final int large_icon_uri = 0x7f090248;
    public static final int layout = 0x7f090249;
    public static final int left = 0x7f09024a;
    public static final int lesson_menu = 0x7f09024c;
    public static final int light = 0x7f09024d;
    /**
     * line1 (0x24f) and line3 (0x250) are adjacent values even though the digits in their names
     * skip 2; a digit inside a name says nothing about the value.
     */
    public static final int line1 = 0x7f09024f;
    public static final int line3 = 0x7f090250;
    public static final int line_icon = 0x7f090251;
    public static final int line_layout = 0x7f090252;
    public static final int line_select_layout = 0x7f090253;
    public static final int linear_layout = 0x7f090254;
    public static final int list = 0x7f090256;
    public static final int listMode = 0x7f090257;
    public static final int list_item = 0x7f090258;
    public static final int live_stream_indicator = 0x7f09025a;
    public static final int live_stream_seek_bar = 0x7f09025b;
    public static final int loading_indicator = 0x7f09025c;
    public static final int logo_only = 0x7f090262;
    public static final int main_layout = 0x7f090265;
    public static final int masked = 0x7f090269;
    public static final int match_global_nicknames = 0x7f09026a;
    public static final int match_parent = 0x7f09026b;
    public static final int material = 0x7f09026c;
    public static final int media_actions = 0x7f09026e;
    public static final int menu_layout = 0x7f090275;
    public static final int message = 0x7f090277;
    public static final int mini = 0x7f09027d;
    public static final int monochrome = 0x7f09027e;
    public static final int more_icon = 0x7f090280;
    public static final int mtrl_child_content_container = 0x7f0902af;
    public static final int mtrl_internal_children_alpha_tag = 0x7f0902b0;
    public static final int multiply = 0x7f0902b2;
    public static final int navigation_header_container = 0x7f0902b6;
    public static final int next_icon = 0x7f0902ba;
    public static final int next_page_icon = 0x7f0902bb;
    public static final int nick_edit = 0x7f0902bd;
    public static final int none = 0x7f0902c3;
    public static final int normal = 0x7f0902c4;
    /**
     * The three notification_ names take 0x2c5 to 0x2c7 in a row;
     * notification_main_column_container follows notification_main_column because a prefix sorts
     * first.
     */
    public static final int notification_background = 0x7f0902c5;
    public static final int notification_main_column = 0x7f0902c6;
    public static final int notification_main_column_container = 0x7f0902c7;
    public static final int object_icon = 0x7f0902c9;
    public static final int off = 0x7f0902ca;
    public static final int omnibox_title_section = 0x7f0902cb;
    public static final int omnibox_url_section = 0x7f0902cc;
    public static final int on = 0x7f0902cd;
    /**
     * onDown, onLongPress, onMove and onTouch hold 0x2ce to 0x2d1 consecutively, and opacity_bar
     * continues straight on at 0x2d2.
     */
    public static final int onDown = 0x7f0902ce;
    public static final int onLongPress = 0x7f0902cf;
    public static final int onMove = 0x7f0902d0;
    public static final int onTouch = 0x7f0902d1;
    public static final int opacity_bar = 0x7f0902d2;
    public static final int opacity_layout = 0x7f0902d3;
    public static final int opacity_line_icon = 0x7f0902d4;
    public static final int option_drawer = 0x7f0902d6;
    public static final int option_layout = 0x7f0902d7;
    public static final int option_touch = 0x7f0902d8;
    public static final int order_text = 0x7f0902d9;
    public static final int outline = 0x7f0902da;
    /**
     * page_control_layout through page_menu_layout fill 0x2de to 0x2e3 in a row, six entries;
     * page_seek_bar then steps to 0x2e5.
     */
    public static final int page_control_layout = 0x7f0902de;
    public static final int page_divideView = 0x7f0902df;
    public static final int page_expand_icon = 0x7f0902e0;
    public static final int page_frame_layout = 0x7f0902e1;
    public static final int page_icon = 0x7f0902e2;
    public static final int page_menu_layout = 0x7f0902e3;
    public static final int page_seek_bar = 0x7f0902e5;
    public static final int page_thumnail_icon = 0x7f0902e6;
    public static final int pager = 0x7f0902e7;
    public static final int palyer_progress = 0x7f0902e8;
    public static final int parallax = 0x7f0902e9;
    public static final int parentPanel = 0x7f0902eb;
    public static final int parent_matrix = 0x7f0902ec;
    public static final int password_edit = 0x7f0902ef;
    public static final int pause_checkbox = 0x7f0902f0;
    public static final int pen_caption = 0x7f0902f1;
    public static final int pen_mode_layout = 0x7f0902f2;
    public static final int pen_opacity_text = 0x7f0902f3;
    public static final int pen_width_caption = 0x7f0902f4;
    public static final int photo_view = 0x7f0902f9;
    public static final int picture_icon = 0x7f0902fa;
    public static final int pin = 0x7f0902fb;
    /**
     * The eight place_autocomplete_ names fill 0x2fc to 0x303 with no gap; the step from 0x2ff to
     * 0x300 carries into the third hex digit without touching the 0x7f09 half.
     */
    public static final int place_autocomplete_clear_button = 0x7f0902fc;
    public static final int place_autocomplete_powered_by_google = 0x7f0902fd;
    public static final int place_autocomplete_prediction_primary_text = 0x7f0902fe;
    public static final int place_autocomplete_prediction_secondary_text = 0x7f0902ff;
    public static final int place_autocomplete_progress = 0x7f090300;
    public static final int place_autocomplete_search_button = 0x7f090301;
    public static final int place_autocomplete_search_input = 0x7f090302;
    public static final int place_autocomplete_separator = 0x7f090303;
    public static final int plain = 0x7f090304;
    public static final int play_frame_layout = 0x7f090305;
    public static final int play_icon = 0x7f090306;
    public static final int play_layout = 0x7f090308;
    public static final int player_command_layout = 0x7f090309;
    public static final int player_control = 0x7f09030a;
    public static final int prev_icon = 0x7f090315;
    public static final int prev_page_icon = 0x7f090316;
    /**
     * production through progress_layout take eight consecutive entries, 0x31a to 0x321;
     * progressBar sorts ahead of progress_bar because 'B' (0x42) is below '_' (0x5f).
     */
    public static final int production = 0x7f09031a;
    public static final int progress = 0x7f09031b;
    public static final int progressBar = 0x7f09031c;
    public static final int progress_bar = 0x7f09031d;
    public static final int progress_circular = 0x7f09031e;
    public static final int progress_downloader = 0x7f09031f;
    public static final int progress_horizontal = 0x7f090320;
    public static final int progress_layout = 0x7f090321;
    public static final int progress_view = 0x7f090323;
    public static final int property_icon = 0x7f090324;
    /**
     * The four pull_to_refresh_ names take 0x32b to 0x32e in name order: image, progress,
     * sub_text, text.
     */
    public static final int pull_to_refresh_image = 0x7f09032b;
    public static final int pull_to_refresh_progress = 0x7f09032c;
    public static final int pull_to_refresh_sub_text = 0x7f09032d;
    public static final int pull_to_refresh_text = 0x7f09032e;
    public static final int radio = 0x7f090336;
    public static final int radio_button = 0x7f090337;
    /**
     * Here a later line holds a smaller value: record_backicon is 0x33c (828) and
     * record_background_spinner below it is 0x33b (827). The values still follow name order, since
     * "backg" sorts before "backi"; only the line order differs, so declaration order cannot serve
     * as a sort key for the values.
     */
    public static final int record_backicon = 0x7f09033c;
    public static final int record_background_spinner = 0x7f09033b;
    public static final int record_icon = 0x7f09033e;
    public static final int record_layout = 0x7f090340;
    public static final int record_time_spinner = 0x7f090344;
    public static final int recordingView = 0x7f090345;
    public static final int recording_layout = 0x7f090346;
    public static final int rest_progress = 0x7f09034d;
    public static final int rfc822 = 0x7f090351;
    public static final int right = 0x7f090352;
    public static final int right_icon = 0x7f090354;
    public static final int right_side = 0x7f090355;
    public static final int rotate_label = 0x7f09035a;
    public static final int rotate_seek = 0x7f09035b;
    public static final int sandbox = 0x7f09035c;
    public static final int satellite = 0x7f09035d;
    public static final int save_icon = 0x7f090360;
    public static final int save_image_matrix = 0x7f090361;
    public static final int save_non_transition_alpha = 0x7f090362;
    public static final int save_scale_type = 0x7f090363;
    public static final int screen = 0x7f090369;
    /**
     * scrollIndicatorDown, scrollIndicatorUp and scrollView sort ahead of scrollable because 'I'
     * and 'V' are capitals, which come below 'a' in ASCII.
     */
    public static final int scrollIndicatorDown = 0x7f09036c;
    public static final int scrollIndicatorUp = 0x7f09036d;
    public static final int scrollView = 0x7f09036e;
    public static final int scrollable = 0x7f09036f;
    public static final int scroller = 0x7f090370;
    /**
     * scrollview (0x371) and scrollView (0x36e) differ only in the case of one letter; Java names
     * are case-sensitive, so these are two fields with two values, and mixing them up still
     * compiles.
     */
    public static final int scrollview = 0x7f090371;
    public static final int search_badge = 0x7f090373;
    public static final int search_bar = 0x7f090374;
    public static final int search_button = 0x7f090375;
    public static final int search_close_btn = 0x7f090376;
    public static final int search_edit_frame = 0x7f090378;
    public static final int search_go_btn = 0x7f090379;
    public static final int search_mag_icon = 0x7f09037b;
    public static final int search_plate = 0x7f09037d;
    public static final int search_src_text = 0x7f09037e;
    public static final int search_voice_btn = 0x7f09037f;
    /**
     * seek_bar, seek_bar_controls and seek_layout hold 0x382 to 0x384, and select_dialog_listview
     * through selectionDetails continue unbroken to 0x389.
     */
    public static final int seek_bar = 0x7f090382;
    public static final int seek_bar_controls = 0x7f090383;
    public static final int seek_layout = 0x7f090384;
    public static final int select_dialog_listview = 0x7f090385;
    public static final int select_icon = 0x7f090386;
    public static final int select_layout = 0x7f090387;
    public static final int selected = 0x7f090388;
    public static final int selectionDetails = 0x7f090389;
    public static final int shape_icon = 0x7f090393;
    public static final int shapemore_icon = 0x7f090395;
    public static final int shortcut = 0x7f090398;
    /**
     * The four side_ names hold 0x39c to 0x39f consecutively, ordered by name: add_button,
     * count_label, count_layout, minus_button.
     */
    public static final int side_add_button = 0x7f09039c;
    public static final int side_count_label = 0x7f09039d;
    public static final int side_count_layout = 0x7f09039e;
    public static final int side_minus_button = 0x7f09039f;
    public static final int slide = 0x7f0903a1;
    public static final int smallLabel = 0x7f0903a4;
    public static final int snackbar_action = 0x7f0903a5;
    public static final int snackbar_text = 0x7f0903a6;
    public static final int spacer = 0x7f0903aa;
    public static final int spinner = 0x7f0903ab;
    public static final int split_action_bar = 0x7f0903ad;
    /**
     * src_atop, src_in and src_over are 0x3b0 to 0x3b2, plain ints like every field here with no
     * link to one another beyond adjacency.
     */
    public static final int src_atop = 0x7f0903b0;
    public static final int src_in = 0x7f0903b1;
    public static final int src_over = 0x7f0903b2;
    public static final int standard = 0x7f0903b4;
    /**
     * start (0x3b5) and the three start_angle_ names (0x3b6 to 0x3b8) run in a row, mirroring the
     * end and end_angle_ block at 0x19c to 0x19f; start_icon continues at 0x3b9.
     */
    public static final int start = 0x7f0903b5;
    public static final int start_angle_label = 0x7f0903b6;
    public static final int start_angle_layout = 0x7f0903b7;
    public static final int start_angle_seek = 0x7f0903b8;
    public static final int start_icon = 0x7f0903b9;
    public static final int start_text = 0x7f0903bb;
    public static final int startmarker = 0x7f0903bd;
    public static final int status_bar_latest_event_content = 0x7f0903c0;
    public static final int status_text = 0x7f0903c3;
    public static final int stop_icon = 0x7f0903c5;
    public static final int stop_layout = 0x7f0903c6;
    public static final int stretch = 0x7f0903c9;
    public static final int strict_sandbox = 0x7f0903ca;
    /**
     * The six stroke_ names take 0x3cb to 0x3d0 in a row; the carry from 0x3cf to 0x3d0 is plain
     * hex.
     */
    public static final int stroke_checkbox = 0x7f0903cb;
    public static final int stroke_color_button = 0x7f0903cc;
    public static final int stroke_color_label = 0x7f0903cd;
    public static final int stroke_layout = 0x7f0903ce;
    public static final int stroke_spinner = 0x7f0903cf;
    public static final int stroke_width_label = 0x7f0903d0;
    public static final int submenuarrow = 0x7f0903d8;
    public static final int submit_area = 0x7f0903d9;
    public static final int subtitle_view = 0x7f0903dd;
    public static final int tabMode = 0x7f0903e0;
    public static final int tab_host = 0x7f0903e1;
    /**
     * tag_accessibility_actions through tag_accessibility_pane_title are 0x3e2 to 0x3e5; tag_image
     * then steps to 0x3e7, and the rest continue one by one to 0x3eb.
     */
    public static final int tag_accessibility_actions = 0x7f0903e2;
    public static final int tag_accessibility_clickable_spans = 0x7f0903e3;
    public static final int tag_accessibility_heading = 0x7f0903e4;
    public static final int tag_accessibility_pane_title = 0x7f0903e5;
    public static final int tag_image = 0x7f0903e7;
    public static final int tag_screen_reader_focusable = 0x7f0903e8;
    public static final int tag_transition_group = 0x7f0903e9;
    public static final int tag_unhandled_key_event_manager = 0x7f0903ea;
    public static final int tag_unhandled_key_listeners = 0x7f0903eb;
    public static final int terrain = 0x7f0903ee;
    public static final int test = 0x7f0903ef;
    /**
     * text, text1 and text2 hold 0x3f0 to 0x3f2; textSpacerNoButtons and the other camel-case
     * names come next because capitals sort below '_', which is why text_icon only arrives at
     * 0x3fb.
     */
    public static final int text = 0x7f0903f0;
    public static final int text1 = 0x7f0903f1;
    public static final int text2 = 0x7f0903f2;
    public static final int textSpacerNoButtons = 0x7f0903f5;
    public static final int textSpacerNoTitle = 0x7f0903f6;
    public static final int textTimeView = 0x7f0903f8;
    public static final int textTitle = 0x7f0903f9;
    public static final int textView = 0x7f0903fa;
    public static final int text_icon = 0x7f0903fb;
    public static final int text_input_password_toggle = 0x7f0903fc;
    public static final int text_list_view = 0x7f0903fd;
    /**
     * text_view (0x3fe) and textView (0x3fa) are distinct fields with distinct values, though
     * their names differ only by an underscore and a capital.
     */
    public static final int text_view = 0x7f0903fe;
    /**
     * textinput_counter at 0x400 is entry 1024; the index grows only within the low 16 bits, which
     * hold up to 0xffff (65535), so it never reaches the type byte 0x09.
     */
    public static final int textinput_counter = 0x7f090400;
    public static final int textinput_error = 0x7f090401;
    public static final int textinput_helper_text = 0x7f090402;
    public static final int thing_proto = 0x7f090404;
    public static final int thumb_icon = 0x7f090405;
    public static final int thumbnail_drawer = 0x7f090406;
    public static final int thumnail_icon = 0x7f090408;
    public static final int time = 0x7f090409;
    /**
     * title (0x40c), titleView (0x40e) and title_view (0x414) are three fields with three values;
     * titleDividerNoCustom at 0x40d sits between them because 'D' sorts below 'V' and '_'.
     */
    public static final int title = 0x7f09040c;
    public static final int titleDividerNoCustom = 0x7f09040d;
    public static final int titleView = 0x7f09040e;
    public static final int title_template = 0x7f090412;
    public static final int title_view = 0x7f090414;
    public static final int todoText = 0x7f090418;
    public static final int toggleLoad = 0x7f09041c;
    public static final int toolbar = 0x7f09041e;
    public static final int top = 0x7f09041f;
    public static final int topPanel = 0x7f090420;
    public static final int touch_outside = 0x7f090421;
    public static final int tracks = 0x7f090422;
    /**
     * The five transition_ names hold 0x423 to 0x427 consecutively, in name order.
     */
    public static final int transition_current_scene = 0x7f090423;
    public static final int transition_layout_save = 0x7f090424;
    public static final int transition_position = 0x7f090425;
    public static final int transition_scene_layoutid_cache = 0x7f090426;
    public static final int transition_transform = 0x7f090427;
    public static final int unchecked = 0x7f09042f;
    public static final int uniform = 0x7f090430;
    public static final int unlabeled = 0x7f090432;
    public static final int up = 0x7f090434;
    public static final int url = 0x7f090436;
    public static final int vertical = 0x7f090439;
    public static final int video_view = 0x7f09043c;
    public static final int view_offset_helper = 0x7f090440;
    public static final int visible = 0x7f090441;
    /**
     * The nine voicetool_ names fill 0x442 to 0x44a without a gap, ordered by name from
     * delete_button to state_container.
     */
    public static final int voicetool_delete_button = 0x7f090442;
    public static final int voicetool_play_back_button = 0x7f090443;
    public static final int voicetool_play_start_button = 0x7f090444;
    public static final int voicetool_play_stop_button = 0x7f090445;
    public static final int voicetool_record_container = 0x7f090446;
    public static final int voicetool_record_start_button = 0x7f090447;
    public static final int voicetool_record_stop_button = 0x7f090448;
    public static final int voicetool_seekbar = 0x7f090449;
    /**
     * After voicetool_state_container at 0x44a the file places the two velrirel_ entries, which
     * come later by value even though "ve" sorts before "vo" by name; at this point line order
     * tracks the values, not the names.
     */
    public static final int voicetool_state_container = 0x7f09044a;
    /**
     * velrirel_password_edit_control and velrirel_progressbar_control are ordinary entries under the
     * same 0x7f09 prefix, at indexes 0x044f and 0x0450. The name prefix has no effect on the
     * value.
     */
    public static final int velrirel_password_edit_control = 0x7f09044f;
    /**
     * As a decimal int this is 2131296256 plus entry 0x450 (1104), which is 2131297360.
     */
    public static final int velrirel_progressbar_control = 0x7f090450;
    /**
     * waveform is 0x451, one entry past velrirel_progressbar_control; webview then steps to 0x455.
     */
    public static final int waveform = 0x7f090451;
    public static final int webview = 0x7f090455;
    public static final int wide = 0x7f090457;
    /**
     * width_label, width_layout and width_seek are consecutive at 0x458 to 0x45a, in the same
     * label, layout, seek order as the height_ triple.
     */
    public static final int width_label = 0x7f090458;
    public static final int width_layout = 0x7f090459;
    public static final int width_seek = 0x7f09045a;
    /**
     * wrap_content at 0x45f (1119) is the highest entry index in the table, 2131297375 as a
     * decimal int, still far below 0xffff (65535), the most the 16-bit entry field can hold.
     */
    public static final int wrap_content = 0x7f09045f;
}
