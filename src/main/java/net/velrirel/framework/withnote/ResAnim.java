package net.velrirel.framework.withnote;

import net.velrirel.story.recorder.R;

/**
 * Frame animations that the screens start, by name.
 */
public class ResAnim {
    public static final int with_record_animate = R.drawable.with_record_animate;
}
