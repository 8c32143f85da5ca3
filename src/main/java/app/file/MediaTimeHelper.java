package app.file;

import java.util.Locale;

/**
 * Converts between media times in milliseconds and the 0..100 scale of the players' seek bars, and
 * formats times for display.
 */
public class MediaTimeHelper {
    /**
     * m:ss, or h:mm:ss from one hour on. 75000 gives "1:15".
     */
    public String formatTime(long milliseconds) {
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds %= 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Percent of duration that current has reached, as a double; 0 for an unknown (0) duration.
     */
    public double getProgressPercentage(long current, long duration) {
        if (duration <= 0)
            return 0;
        return (double) current * 100 / duration;
    }

    /**
     * Seek bar progress (0..100) for a position.
     */
    public int toProgress(long current, long duration) {
        return (int) getProgressPercentage(current, duration);
    }

    public int getSeekProgress(long current, long duration) {
        return toProgress(current, duration);
    }

    /**
     * Position in milliseconds for a seek bar progress (0..100).
     */
    public int toPosition(int progress, int duration) {
        return (int) ((long) progress * duration / 100);
    }

    public int getSeekPosition(int progress, int duration) {
        return toPosition(progress, duration);
    }
}
