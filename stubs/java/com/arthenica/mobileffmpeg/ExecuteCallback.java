// Stand-in for mobile-ffmpeg (com.arthenica:mobile-ffmpeg, not served): callback of an asynchronous run.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
