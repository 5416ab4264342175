// Stand-in for FFmpegKit's session (see FFmpegKit.java): the id, ffmpeg's exit status and its output.
package com.arthenica.ffmpegkit;

public final class FFmpegSession {
    private final long id;
    private volatile ReturnCode returnCode;
    private volatile String logs = "";

    FFmpegSession(long id) { this.id = id; }

    void finish(ReturnCode code, String output) { returnCode = code; logs = output; }

    public long getSessionId() { return id; }
    public ReturnCode getReturnCode() { return returnCode; }
    public String getAllLogsAsString() { return logs; }
}
