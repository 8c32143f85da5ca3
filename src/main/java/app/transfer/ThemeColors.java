package app.transfer;

import net.velrirel.story.recorder.R;

/**
 * Colour resources of the calendar views, by name.
 */
public class ThemeColors {
    public static final int bluecolor = R.color.bluecolor;
    public static final int cyancolor = R.color.cyancolor;
    public static final int forecolor = R.color.forecolor;
    public static final int ghostwhite = R.color.ghostwhite;
    public static final int greencolor = R.color.greencolor;
    public static final int gripper = R.color.gripper;
    public static final int halfline = R.color.halfline;
    public static final int hour = R.color.hour;
    public static final int line = R.color.line;
    public static final int redcolor = R.color.redcolor;
    public static final int silvercolor = R.color.silvercolor;
    public static final int textcolor = R.color.textcolor;
    public static final int whitesmoke = R.color.whitesmoke;
}
