package net.velrirel.framework.withnote;

import net.velrirel.story.recorder.R;

/**
 * Layouts that screens and rows inflate, by name.
 */
public class LayoutIds {
    public static final int with_color_item_layout = R.layout.with_color_item_layout;
    public static final int with_color_selector = R.layout.with_color_selector;
    public static final int with_contents_page_move_layout = R.layout.with_contents_page_move_layout;
    public static final int with_drawing_content_player_layout = R.layout.with_drawing_content_player_layout;
    public static final int with_eboard_draw_item_view = R.layout.with_eboard_draw_item_view;
    public static final int with_eboard_draw_share_item_layout = R.layout.with_eboard_draw_share_item_layout;
    public static final int with_eboard_draw_simple_item_view = R.layout.with_eboard_draw_simple_item_view;
    public static final int with_eboard_eraze_layout = R.layout.with_eboard_eraze_layout;
    public static final int with_eboard_note_selector_layout = R.layout.with_eboard_note_selector_layout;
    public static final int with_eboard_note_type_layout = R.layout.with_eboard_note_type_layout;
    public static final int with_eboard_pen_layout = R.layout.with_eboard_pen_layout;
    public static final int with_eboard_redrawing_layout = R.layout.with_eboard_redrawing_layout;
    public static final int with_eboard_thumbnail_item_view = R.layout.with_eboard_thumbnail_item_view;
    public static final int with_file_download_layout = R.layout.with_file_download_layout;
    public static final int with_file_item_layout = R.layout.with_file_item_layout;
    public static final int with_file_transer_layout = R.layout.with_file_transer_layout;
    public static final int with_folder_item_layout = R.layout.with_folder_item_layout;
    public static final int with_gallery_folder_item = R.layout.with_gallery_folder_item;
    public static final int with_gallery_item = R.layout.with_gallery_item;
    public static final int with_photo_picker_layout = R.layout.with_photo_picker_layout;
    public static final int with_shape_drawer_layout = R.layout.with_shape_drawer_layout;
    public static final int with_shape_make_layout = R.layout.with_shape_make_layout;
    public static final int with_drawing_canvas_layout = R.layout.with_drawing_canvas_layout;
    public static final int with_shape_option_layout = R.layout.with_shape_option_layout;
    public static final int with_story_record_menu_layout = R.layout.with_story_record_menu_layout;
    public static final int with_subtitle_item_view = R.layout.with_subtitle_item_view;
    public static final int with_text_item_view = R.layout.with_text_item_view;
    public static final int with_toggle_shape_icon = R.layout.with_toggle_shape_icon;
    public static final int with_workgroup_listviewer = R.layout.with_workgroup_listviewer;
}
