package app.transfer;

import net.velrirel.story.recorder.R;

/**
 * Layouts that controls inflate, by name.
 */
public class LayoutIds {
    public static final int common_login_control = R.layout.common_login_control;
    public static final int common_password_control = R.layout.common_password_control;
    public static final int common_push_device_progress = R.layout.common_push_device_progress;
    public static final int login_progressbar = R.layout.login_progressbar;
    public static final int ui_component_resizable_layout = R.layout.ui_component_resizable_layout;
    public static final int with_circle_progress = R.layout.with_circle_progress;
    public static final int with_eboard_color_select_icon = R.layout.with_eboard_color_select_icon;
    public static final int with_eboard_color_select_layout = R.layout.with_eboard_color_select_layout;
    public static final int with_eboard_line_width_icon = R.layout.with_eboard_line_width_icon;
    public static final int with_eboard_play_menu_layout = R.layout.with_eboard_play_menu_layout;
    public static final int with_file_transer_layout = R.layout.with_file_transer_layout;
    public static final int with_more_command_layout = R.layout.with_more_command_layout;
    public static final int with_popup_thumbnail = R.layout.with_popup_thumbnail;
    public static final int with_text_and_edit_layout = R.layout.with_text_and_edit_layout;
}
