package com.quabevan.app;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Remux downloaded streams into an MP4 with FFmpegKit.
 *
 * The audio MIME decides the path:
 *   • audio/mp4a-latm (AAC)  → stream copy into MP4, no re-encode
 *   • anything else          → re-encode to AAC (192k, stereo)
 * An optional subtitle is muxed in as a mov_text track tagged Arabic/default; +faststart moves
 * the index to the front of the file.
 */
final class Transcoder {

    /**
     * ok is true only when FFmpeg reports success and the output file exists and is non-empty. log
     * gathers the detected audio codec plus the FFmpeg outcome.
     */
    static final class Info { boolean ok; String log = ""; }

    /** MIME of the first audio track in a media file (or null). */
    static String audioMime(File f) {
        if (f == null) return null;
        // Any failure, including an unreadable file, yields null. The extractor is released on
        // every path.
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(f.getPath());
            for (int i = 0; i < ex.getTrackCount(); i++) {
                String m = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (m != null && m.startsWith("audio/")) return m;
            }
        } catch (Throwable ignored) { return null; }
        finally { ex.release(); }
        return null;
    }

    /** Duration in ms (longest track) — for ffmpeg progress percentage. */
    static long durationMs(File f) {
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(f.getPath());
            long us = 0;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat fmt = ex.getTrackFormat(i);
                if (fmt.containsKey(MediaFormat.KEY_DURATION)) us = Math.max(us, fmt.getLong(MediaFormat.KEY_DURATION));
            }
            return us / 1000;
        } catch (Throwable ignored) { return 0; }
        finally { ex.release(); }
    }

    /**
     * @param video         video input
     * @param audio         separate audio input (null → audio muxed in video)
     * @param subtitle      subtitle input (null, missing or near-empty → none)
     * @param out           destination MP4
     * @param prog          progress sink, also polled for cancellation
     * @param permilleStart progress value (per mille) at which the remux starts
     */
    static Info toMp4(File video, File audio, File subtitle, File out,
                      Downloader.Progress prog, int permilleStart, Store.Item item) throws Exception {
        Info info = new Info();
        // A separate audio file is probed when given, otherwise the audio inside the video.
        String amime = audioMime(audio != null ? audio : video);
        // Only AAC is stream-copied; any other MIME, or null, is re-encoded.
        boolean aacOk = "audio/mp4a-latm".equals(amime);
        info.log = "audio codec: " + (amime == null ? "unknown (ffmpeg will detect)" : amime)
                + (aacOk ? " → copy" : " → AAC");

        List<String> a = new ArrayList<>();
        a.add("-y"); a.add("-hide_banner"); a.add("-nostdin");      // -nostdin: never wait on stdin
        a.add("-fflags"); a.add("+genpts");                        // regenerate missing timestamps
        a.add("-i"); a.add(video.getPath());                        // input 0
        // Input indexes follow the -i order: video is 0, separate audio is 1, and the subtitle
        // comes next.
        int audioIdx = 0, subIdx = -1;
        if (audio != null) { a.add("-i"); a.add(audio.getPath()); audioIdx = 1; }
        // Subtitle files of 20 bytes or fewer are treated as absent.
        if (subtitle != null && subtitle.exists() && subtitle.length() > 20) {
            // -sub_charenc is an input option, so it must come right before the subtitle's -i.
            a.add("-sub_charenc"); a.add("UTF-8");                  // subtitle text encoding
            a.add("-i"); a.add(subtitle.getPath());                 // input N
            subIdx = audio != null ? 2 : 1;
        }
        a.add("-map"); a.add("0:v:0");
        // The trailing "?" makes the audio map optional, so an input without audio still muxes
        // video only.
        a.add("-map"); a.add(audioIdx + ":a:0?");
        if (subIdx >= 0) { a.add("-map"); a.add(subIdx + ":s:0"); }
        a.add("-c:v"); a.add("copy");
        if (aacOk) { a.add("-c:a"); a.add("copy"); }
        else { a.add("-c:a"); a.add("aac"); a.add("-b:a"); a.add("192k"); a.add("-ac"); a.add("2"); }
        if (subIdx >= 0) {
            a.add("-c:s"); a.add("mov_text");
            a.add("-metadata:s:s:0"); a.add("language=ara");
            a.add("-metadata:s:s:0"); a.add("title=العربية");
            a.add("-disposition:s:0"); a.add("default");
        }
        // Drops all global metadata carried over from the inputs, so only the tags set below reach
        // the file.
        a.add("-map_metadata"); a.add("-1");
        // Embed a title (plus episode tags for series) into the container.
        if (item != null && item.title != null && !item.title.isEmpty()) {
            // Episode tags need type "tv" and a season of at least 1; season 0 gets the plain
            // title.
            boolean tv = "tv".equals(item.type) && item.season > 0;
            // Season 1, episode 5 of "Show" gives "Show - S01E05".
            String ftitle = tv ? String.format(Locale.US, "%s - S%02dE%02d", item.title, item.season, item.episode)
                               : item.title;
            a.add("-metadata"); a.add("title=" + ftitle);
            a.add("-metadata"); a.add("comment=CIMAX");
            if (tv) {
                a.add("-metadata"); a.add("show=" + item.title);
                a.add("-metadata"); a.add("album=" + item.title);
                a.add("-metadata"); a.add("season_number=" + item.season);
                a.add("-metadata"); a.add("episode_sort=" + item.episode);
                a.add("-metadata"); a.add("episode_id=" + String.format(Locale.US, "S%02dE%02d", item.season, item.episode));
                a.add("-metadata"); a.add("media_type=10");   // iTunes "TV Show" type
            }
        }
        // The audio language tag is set whether or not a subtitle is muxed.
        a.add("-metadata:s:a:0"); a.add("language=ara");
        a.add("-max_muxing_queue_size"); a.add("4096");
        a.add("-movflags"); a.add("+faststart");
        a.add(out.getPath());

        // Clamped to 1 ms so an unknown duration (0) cannot divide by zero in the progress math.
        long dur = Math.max(1, durationMs(video));
        CountDownLatch done = new CountDownLatch(1);
        final FFmpegSession[] result = new FFmpegSession[1];
        // Progress is mapped onto base..999. For example, with permilleStart 600, span is 399, and
        // halfway through gives 600 + 199 = 799.
        final int base = permilleStart, span = 999 - permilleStart;
        FFmpegSession session = FFmpegKit.executeWithArgumentsAsync(a.toArray(new String[0]), s -> {
            result[0] = s;             // primary callback: session delivered as the argument
            done.countDown();
        }, null, stats -> {
            double t = stats.getTime();   // ms processed
            // Statistics at time 0 are skipped. Times past the duration are capped at 999.
            if (t > 0) prog.update(base + (int) Math.min(span, span * t / dur), -1, -1);
        });

        // Blocks the calling thread until the session completes, checking for cancellation every
        // 500 ms.
        while (!done.await(500, TimeUnit.MILLISECONDS)) {
            if (prog.cancelled()) {
                FFmpegKit.cancel(session.getSessionId());
                // Gives FFmpeg up to 10 s to stop before the cancellation is thrown, whether or
                // not it finished.
                done.await(10, TimeUnit.SECONDS);
                throw new Net.CancelledException();
            }
        }

        // The callback sets result[0] before counting down, so the returned session handle is only
        // a fallback.
        FFmpegSession fs = result[0] != null ? result[0] : session;
        info.ok = ReturnCode.isSuccess(fs.getReturnCode()) && out.exists() && out.length() > 0;
        if (!info.ok) {
            String logs = fs.getAllLogsAsString();
            if (logs == null) logs = "";
            // Only the last 1500 characters are kept, since FFmpeg's error is printed at the end
            // of the log.
            String tail = logs.length() > 1500 ? logs.substring(logs.length() - 1500) : logs;
            info.log += "\nffmpeg failed (" + fs.getReturnCode() + "): " + tail;
        } else {
            info.log += "\nffmpeg ok" + (subIdx >= 0 ? " + subtitle embedded" : "");
        }
        return info;
    }
}
