/*
 * Power-of-two int flags, so several can be OR-combined into one mask.
 */
package net.velrirel.framework.eboard;

public class PauseFlags {
    public static int POUP_PAUSE = 1;
    public static int ERAZE_PAUSE = 2;
    public static int PAUSE_SOUND_DISABLE = 4;
    public static int PAUSE_DISMISS = 8;
}
