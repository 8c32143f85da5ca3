// Stand-in for mobile-ffmpeg (com.arthenica:mobile-ffmpeg, not served): progress of a run.
package com.arthenica.mobileffmpeg;

public class Statistics {
    private final int videoFrameNumber;
    private final int time;

    public Statistics(int videoFrameNumber, int time) {
        this.videoFrameNumber = videoFrameNumber;
        this.time = time;
    }

    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }

    /** Milliseconds of output written so far. */
    public int getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "Statistics{frame=" + videoFrameNumber + ", time=" + time + "}";
    }
}
