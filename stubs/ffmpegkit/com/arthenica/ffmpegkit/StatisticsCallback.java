// Stand-in for FFmpegKit's statistics callback (see FFmpegKit.java).
package com.arthenica.ffmpegkit;

public interface StatisticsCallback { void apply(Statistics statistics); }
