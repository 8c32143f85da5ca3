// Stand-in for mobile-ffmpeg (com.arthenica:mobile-ffmpeg, not served): receives progress.
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
