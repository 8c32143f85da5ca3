// Stand-in for mobile-ffmpeg (com.arthenica:mobile-ffmpeg, not served): one log line of a run.
package com.arthenica.mobileffmpeg;

public class LogMessage {
    private final long executionId;
    private final String text;

    public LogMessage(long executionId, String text) {
        this.executionId = executionId;
        this.text = text;
    }

    public long getExecutionId() {
        return executionId;
    }

    public String getText() {
        return text;
    }
}
