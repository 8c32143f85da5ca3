package net.velrirel.eboard;

/**
 * Board-wide settings: whether a page may keep its picture at full size (the page's imageOption
 * flag) instead of a thumbnail.
 */
public class BoardSettings {
    // page flag: keep the page picture at full size
    public static final int imageOption = 0x10;

    private static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }
}
