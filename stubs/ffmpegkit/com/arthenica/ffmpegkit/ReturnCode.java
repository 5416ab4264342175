// Stand-in for FFmpegKit's return code (see FFmpegKit.java): ffmpeg's exit status.
package com.arthenica.ffmpegkit;

public final class ReturnCode {
    private final int value;

    ReturnCode(int value) { this.value = value; }

    public static boolean isSuccess(ReturnCode code) { return code != null && code.value == 0; }

    @Override public String toString() { return String.valueOf(value); }
}
