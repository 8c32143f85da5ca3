package net.velrirel.framework.withnote;

import net.velrirel.story.recorder.R;

/**
 * Drawables that screens and rows show, by name.
 */
public class DrawableIds {
    public static final int close_icon = R.drawable.close_icon;
    public static final int default_file = R.drawable.default_file;
    public static final int default_folder = R.drawable.default_folder;
    public static final int empty = R.drawable.empty;
    public static final int expand_right_icon = R.drawable.expand_right_icon;
    public static final int gd_action_bar_check = R.drawable.gd_action_bar_check;
    public static final int gd_action_bar_create = R.drawable.gd_action_bar_create;
    public static final int gd_action_bar_more_blue = R.drawable.gd_action_bar_more_blue;
    public static final int gd_action_bar_not_todo = R.drawable.gd_action_bar_not_todo;
    public static final int gd_action_bar_note_blue = R.drawable.gd_action_bar_note_blue;
    public static final int gd_action_bar_todo = R.drawable.gd_action_bar_todo;
    public static final int icon_blue_files = R.drawable.icon_blue_files;
    public static final int icon_blue_parent_folder = R.drawable.icon_blue_parent_folder;
    public static final int icon_blue_pointer = R.drawable.icon_blue_pointer;
    public static final int icon_confirm_default = R.drawable.icon_confirm_default;
    public static final int icon_eraze_default = R.drawable.icon_eraze_default;
    public static final int icon_eraze_select_default = R.drawable.icon_eraze_select_default;
    public static final int icon_gellery_default = R.drawable.icon_gellery_default;
    public static final int icon_hand_default = R.drawable.icon_hand_default;
    public static final int icon_hand_select_default = R.drawable.icon_hand_select_default;
    public static final int icon_next_default = R.drawable.icon_next_default;
    public static final int icon_pencle_default = R.drawable.icon_pencle_default;
    public static final int icon_pencle_select_default = R.drawable.icon_pencle_select_default;
    public static final int icon_play_default = R.drawable.icon_play_default;
    public static final int icon_prev_default = R.drawable.icon_prev_default;
    public static final int icon_previous_default = R.drawable.icon_previous_default;
    public static final int icon_recorder_default = R.drawable.icon_recorder_default;
    public static final int icon_recorder_highlight = R.drawable.icon_recorder_highlight;
    public static final int icon_save_default = R.drawable.icon_save_default;
    public static final int icon_shape_default = R.drawable.icon_shape_default;
    public static final int icon_stop_default = R.drawable.icon_stop_default;
    public static final int icon_thumbnail_default = R.drawable.icon_thumbnail_default;
    public static final int parent_folder = R.drawable.parent_folder;
    public static final int pause_icon = R.drawable.pause_icon;
    public static final int redo = R.drawable.redo;
    public static final int select_icon = R.drawable.select_icon;
    public static final int start_icon = R.drawable.start_icon;
    public static final int text_icon = R.drawable.text_icon;
    public static final int undo = R.drawable.undo;
    public static final int withboard_empty = R.drawable.withboard_empty;
}
