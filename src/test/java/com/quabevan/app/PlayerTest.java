/*
 * Drives PlayerActivity through Robolectric's media shadows; each test registers a 40-second media
 * item, writes a WebVTT file from CUES, and advances the main looper's clock so playback time
 * moves. One test checks the shown cue and clock at set times. One builds decoded audio whose tone
 * runs 2 s behind the cues and expects the sync action to report +2.0 s. One checks a stream's
 * download and next-episode actions.
 */
package com.quabevan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Random;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PlayerTest extends SiteTest {
    /**
     * Start and end of each of the six cues in milliseconds; vtt numbers them 1 to 6 in this
     * order, and syncFindsTheOffset places its tone inside these spans shifted by 2 s.
     */
    private static final long[][] CUES = {{2000, 4000}, {7000, 8500}, {12000, 15000}, {20000, 21000}, {25000, 28000}, {33000, 34000}};

    private File vtt() throws Exception {
        StringBuilder s = new StringBuilder("WEBVTT\n\n");
        for (int i = 0; i < CUES.length; i++) {
            // Splits each millisecond value into seconds and a millisecond remainder, e.g. 8500
            // gives 00:00:08.500; the minutes field is fixed at 00, so every cue must end before
            // 60000 ms.
            s.append(String.format("00:00:%02d.%03d --> 00:00:%02d.%03d\nسطر %d\n\n",
                    CUES[i][0] / 1000, CUES[i][0] % 1000, CUES[i][1] / 1000, CUES[i][1] % 1000, i + 1));
        }
        File f = File.createTempFile("sub", ".vtt");
        Files.write(f.toPath(), s.toString().getBytes("UTF-8"));
        return f;
    }

    /**
     * Advances the main looper's clock by ms and runs whatever comes due, which the tests treat as
     * playback time passing.
     */
    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent file(String path, File sub) {
        // MediaInfo gives a 40000 ms duration and no preparation delay, so ShadowMediaPlayer
        // accepts this path as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(40000, 0));
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("path", path).putExtra("sub", sub.getPath()).putExtra("id", "d1").putExtra("title", "Orbit");
    }

    @Test public void downloadPlaysWithItsSubtitleLine() throws Exception {
        PlayerActivity p = start(PlayerActivity.class, file("/data/movies/Orbit.mp4", vtt()));
        // At 2500 ms the first cue (2000 to 4000) shows and the clock reads 0:02; at 7500 ms the
        // second cue (7000 to 8500) has replaced it.
        play(2500);
        assertTrue(shows(p, "سطر 1"));
        assertTrue(shows(p, "0:02"));
        play(5000);
        assertTrue(shows(p, "سطر 2"));
        assertFalse(shows(p, "سطر 1"));
    }

    /** Audio whose speech comes 2 s after the cues: the sync makes the offset +2 s. */
    @Test public void syncFindsTheOffset() throws Exception {
        String path = "/data/movies/late.mp4";
        int rate = 8000;
        // 40 s of 16-bit mono at 8000 Hz is 320000 samples of two bytes each, in native order
        // because the decoder below copies bytes unchanged.
        ByteBuffer pcm = ByteBuffer.allocate(40 * rate * 2).order(ByteOrder.nativeOrder());
        // The fixed seed gives the same background noise on every run.
        Random noise = new Random(1);
        for (int i = 0; i < 40 * rate; i++) {
            // Each sample's time is moved back 2000 ms before it is tested against CUES; e.g.
            // sample 32000 sits at 4000 ms, maps to 2000 and falls inside the first cue, so every
            // tone starts 2 s after its cue.
            long ms = i * 1000L / rate - 2000;
            boolean speech = false;
            for (long[] c : CUES) speech |= ms >= c[0] && ms < c[1];
            // Speech is a 1000 Hz sine at half scale and silence is only Gaussian noise at 0.001,
            // so the loud stretches match the shifted cue spans exactly.
            double v = (speech ? 0.5 * Math.sin(2 * Math.PI * 1000 * i / rate) : 0) + 0.001 * noise.nextGaussian();
            pcm.putShort((short) (v * 32767));
        }
        MediaFormat fmt = MediaFormat.createAudioFormat("audio/raw", rate, 1);
        fmt.setLong(MediaFormat.KEY_DURATION, 40_000_000L);
        // The extractor serves these PCM bytes for this path as a single raw audio track lasting
        // 40 s.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), fmt, pcm.array());
        // The audio/raw decoder copies each input buffer straight to output, so the sync reads
        // exactly the samples written above.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        PlayerActivity p = start(PlayerActivity.class, file(path, vtt()));
        tap(p, "مزامنة");
        waitUntil("the sync", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("تمت المزامنة: +2.0 ث", ShadowToast.getTextOfLatestToast());
        // Without an offset, 4500 ms lies between the first two cues; the first line shows only
        // because the +2 s offset moves the first cue to 4000 to 6000.
        play(4500);
        assertTrue(shows(p, "سطر 1"));
    }

    @Test public void streamOffersNextEpisodeAndDownload() throws Exception {
        // A stream's media info is keyed by a URI data source rather than a path string, so it is
        // registered through the context and the parsed URL.
        String url = site.playerOrigin() + "/hls/episode/master.m3u8";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(40000, 0));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Referer", site.playerOrigin() + "/");
        PlayerActivity p = start(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("stream", true).putExtra("path", url).putExtra("headers", headers).putExtra("sub", "")
                .putExtra("title", "حارة الياسمين").putExtra("subtitle", "الموسم 1 · الحلقة 3").putExtra("content_id", 201)
                .putExtra("content_type", "tv").putExtra("season", 1).putExtra("episode", 3).putExtra("poster", ""));
        // The download action starts an activity whose intent carries mode download and the
        // current episode, 3.
        tap(p, "تنزيل");
        Intent dl = next(p);
        assertEquals("download", dl.getStringExtra("mode"));
        assertEquals(3, dl.getIntExtra("episode", 0));
        // The next-episode action finishes asynchronously, hence the wait; its WatchActivity
        // intent points at season 2 episode 1, so the episode after season 1 episode 3 is found in
        // the next season.
        tap(p, "التالية");
        waitUntil("the next episode", () -> shadowOf(p).peekNextStartedActivity() != null);
        Intent n = next(p);
        assertEquals(WatchActivity.class.getName(), n.getComponent().getClassName());
        assertEquals(2, n.getIntExtra("season", 0));
        assertEquals(1, n.getIntExtra("episode", 0));
    }
}
