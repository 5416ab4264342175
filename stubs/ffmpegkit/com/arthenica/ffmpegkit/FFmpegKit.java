// Stand-in for FFmpegKit (com.arthenica.ffmpegkit), whose artifacts are no longer served: only what
// Transcoder calls. Each session runs Debian's ffmpeg binary with the same arguments in its own process.
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FFmpegKit {
    private static final AtomicLong ids = new AtomicLong(1);
    private static final Map<Long, Process> running = new ConcurrentHashMap<>();
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private FFmpegKit() {}

    /**
     * This stub never calls the log callback, unlike FFmpegKit, which passes each log line to it.
     * The statistics it passes carry only the media time parsed from ffmpeg's time= output, where
     * FFmpegKit's also report frames, size, bitrate and speed.
     */
    public static FFmpegSession executeWithArgumentsAsync(String[] args, FFmpegSessionCompleteCallback complete,
                                                          Object logCallback, StatisticsCallback statistics) {
        final FFmpegSession session = new FFmpegSession(ids.getAndIncrement());
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("ffmpeg.path", "ffmpeg"));
        for (String a : args) cmd.add(a);
        Thread t = new Thread(() -> {
            StringBuilder log = new StringBuilder();
            int code = -1;
            try {
                // ffmpeg writes its progress lines with \r, so the output is read character by character.
                Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                running.put(session.getSessionId(), p);
                BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
                StringBuilder line = new StringBuilder();
                for (int c; (c = in.read()) != -1; ) {
                    if (c != '\r' && c != '\n') { line.append((char) c); continue; }
                    if (line.length() == 0) continue;
                    log.append(line).append('\n');
                    Matcher m = TIME.matcher(line);
                    if (statistics != null && m.find()) {
                        double ms = (Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                                + Double.parseDouble(m.group(3))) * 1000;
                        statistics.apply(new Statistics(ms));
                    }
                    line.setLength(0);
                }
                if (line.length() > 0) log.append(line);
                code = p.waitFor();
            } catch (Exception e) {
                log.append(e).append('\n');
            } finally {
                running.remove(session.getSessionId());
            }
            session.finish(new ReturnCode(code), log.toString());
            if (complete != null) complete.apply(session);
        }, "ffmpeg-" + session.getSessionId());
        t.setDaemon(true);
        t.start();
        return session;
    }

    public static void cancel(long sessionId) {
        Process p = running.get(sessionId);
        if (p != null) p.destroy();
    }
}
