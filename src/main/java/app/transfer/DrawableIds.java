package app.transfer;

import net.velrirel.story.recorder.R;

/**
 * Drawables that controls show, by name.
 */
public class DrawableIds {
    public static final int collapse_arrow = R.drawable.collapse_arrow;
    public static final int empty = R.drawable.empty;
    public static final int expand_arrow = R.drawable.expand_arrow;
    public static final int gd_action_bar_popup = R.drawable.gd_action_bar_popup;
    public static final int icon_shape_default = R.drawable.icon_shape_default;
    public static final int pause_icon = R.drawable.pause_icon;
    public static final int select_icon = R.drawable.select_icon;
    public static final int start_icon = R.drawable.start_icon;
    public static final int stop_icon = R.drawable.stop_icon;
    public static final int text_icon = R.drawable.text_icon;
    public static final int withboard_empty = R.drawable.withboard_empty;
}
