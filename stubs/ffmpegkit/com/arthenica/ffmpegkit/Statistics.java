// Stand-in for FFmpegKit's statistics (see FFmpegKit.java): the media time ffmpeg reports as done.
package com.arthenica.ffmpegkit;

public final class Statistics {
    private final double time;

    Statistics(double timeMs) { time = timeMs; }

    public double getTime() { return time; }
}
