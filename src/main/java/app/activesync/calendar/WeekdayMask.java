package app.activesync.calendar;

/**
 * Day-of-week bits of a recurrence rule's weekDay mask, Sunday first.
 */
public final class WeekdayMask {
    public static final int DAY_1 = 1;
    public static final int DAY_2 = 2;
    public static final int DAY_3 = 4;
    public static final int DAY_4 = 8;
    public static final int DAY_5 = 16;
    public static final int DAY_6 = 32;
    public static final int DAY_7 = 64;

    private WeekdayMask() {
    }
}
