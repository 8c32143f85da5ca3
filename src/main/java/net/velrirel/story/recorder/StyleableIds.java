package net.velrirel.story.recorder;

/**
 * Attribute sets that cells obtain when inflated from xml. DefaultImageItem (ScheduleItem) reads
 * no attribute, so it is empty.
 */
public class StyleableIds {
    public static final int[] DefaultImageItem = {};
}
