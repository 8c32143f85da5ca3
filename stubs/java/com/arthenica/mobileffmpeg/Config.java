// Stand-in for mobile-ffmpeg (com.arthenica:mobile-ffmpeg, not served): return codes, log and statistics callbacks.
package com.arthenica.mobileffmpeg;

import android.util.Log;

public class Config {
    public static final String TAG = "mobile-ffmpeg";
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    static LogCallback logCallback;
    static StatisticsCallback statisticsCallback;
    static final StringBuilder lastCommandOutput = new StringBuilder();

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    public static void printLastCommandOutput(int logPriority) {
        synchronized (lastCommandOutput) {
            Log.println(logPriority, TAG, lastCommandOutput.toString());
        }
    }

    static void log(long id, String text) {
        synchronized (lastCommandOutput) {
            lastCommandOutput.append(text).append('\n');
        }
        LogCallback cb = logCallback;
        if (cb != null) cb.apply(new LogMessage(id, text));
    }

    static void statistics(int frame, int time) {
        StatisticsCallback cb = statisticsCallback;
        if (cb != null) cb.apply(new Statistics(frame, time));
    }
}
