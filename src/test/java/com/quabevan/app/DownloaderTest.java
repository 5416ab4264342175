/*
 * Calls Downloader.download and Net.fetchText directly against the local site to pin down the HLS
 * job. The tests cover AES segment decryption, resume after a cancel, header handling on a
 * redirect to another host, and failure on DRM through DownloadService. Each test builds a Store
 * item aimed at the site's player origin. Its Progress has a cancelled() that reads a counter
 * raised by update(), so a download can be stopped after a set number of progress calls.
 */
package com.quabevan.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the download job rests on: decryption, resume, cancel and DRM. */
public class DownloaderTest extends SiteTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Adds a Store item with a Referer at the player origin; a null variant is stored as an empty
     * variantUrl.
     */
    private Store.Item item(String stream, String variant) {
        Store.Item it = new Store.Item();
        it.title = "Orbit";
        it.streamUrl = site.playerOrigin() + stream;
        it.variantUrl = variant == null ? "" : site.playerOrigin() + variant;
        it.headers.put("Referer", site.playerOrigin() + "/");
        Store.get(ctx).add(it);
        return it;
    }

    /**
     * updates is a one-element array so the anonymous class and the cancel lambda share one count;
     * the job asks cancelled() whether to stop.
     */
    private static Downloader.Progress progress(int[] updates, BooleanSupplier cancel) {
        return new Downloader.Progress() {
            @Override public boolean cancelled() { return cancel.getAsBoolean(); }
            @Override public void update(int permille, long got, long total) { updates[0]++; }
        };
    }

    /**
     * Where the job keeps segment i of the video track while it runs: .tmp_<id>/v/seg_<i> under
     * the store directory.
     */
    private File segment(Store.Item it, int i) {
        return new File(Store.dir(ctx), ".tmp_" + it.id + "/v/seg_" + i);
    }

    /** Segments decrypt with the IV of the key tag, and a paused item does not fetch them again. */
    @Test public void resumeKeepsFinishedSegments() throws Exception {
        Store.Item it = item("/hls/movie/master.m3u8", "/hls/movie/hi.m3u8");
        int[] updates = {0};
        try {
            // Cancelling after two progress updates makes the job throw CancelledException before
            // all segments are fetched.
            Downloader.download(ctx, it, progress(updates, () -> updates[0] >= 2));
            fail("not cancelled");
        } catch (Net.CancelledException expected) {}
        // 0x47 is the MPEG-TS sync byte, so a correctly decrypted segment starts with it.
        assertEquals(0x47, Files.readAllBytes(segment(it, 0).toPath())[0]);
        // Segment 2 was never requested, which shows the cancel came before the end.
        assertEquals(0, site.hits("/hls/movie/hi_002.ts"));
        // The same item runs again with no cancel. Segments 0 and 1 are fetched only once in
        // total, so the resume reused them, and fetching segment 3 shows the job went on to the
        // end.
        Downloader.download(ctx, it, progress(updates, () -> false));
        assertEquals(1, site.hits("/hls/movie/hi_000.ts"));
        assertEquals(1, site.hits("/hls/movie/hi_001.ts"));
        assertEquals(1, site.hits("/hls/movie/hi_003.ts"));
        assertTrue(new File(it.filePath).length() > 0);
    }

    /** Without an IV in the tag, the media sequence number is the IV; the best variant is the first. */
    @Test public void ivFromTheSequenceNumber() throws Exception {
        Store.Item it = item("/hls/movie/lo.m3u8", null);
        int[] updates = {0};
        try {
            // Cancelling after the first update leaves segment 0 on disk for the checks below.
            Downloader.download(ctx, it, progress(updates, () -> updates[0] >= 1));
            fail("not cancelled");
        } catch (Net.CancelledException expected) {}
        byte[] seg = Files.readAllBytes(segment(it, 0).toPath());
        // TS packets are 188 bytes long, so the second packet also starts with the sync byte when
        // the segment decrypted as a whole.
        assertEquals(0x47, seg[0]);
        assertEquals(0x47, seg[188]);
    }

    /** A redirect to another host keeps the caller's Referer, not its Cookie or Authorization. */
    @Test public void redirectToAnotherHostDropsTheCallersCredentials() throws Exception {
        java.util.Map<String, String> got = new java.util.concurrent.ConcurrentHashMap<>();
        // serve starts a throwaway HTTP server. /media answers 302 to the same server under the
        // name localhost, so the redirect changes the host from 127.0.0.1.
        com.sun.net.httpserver.HttpServer cdn = serve(ex -> {
            if (ex.getRequestURI().getPath().equals("/media")) {
                ex.getResponseHeaders().add("Location", "http://localhost:" + ex.getLocalAddress().getPort() + "/cdn/media");
                ex.sendResponseHeaders(302, -1);
            } else {
                // Header names are lower-cased so the lookups below do not depend on the server's
                // casing.
                ex.getRequestHeaders().forEach((k, v) -> got.put(k.toLowerCase(java.util.Locale.US), v.get(0)));
                ex.sendResponseHeaders(200, 2);
                ex.getResponseBody().write("ok".getBytes());
            }
            ex.close();
        });
        try {
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            headers.put("Referer", site.playerOrigin() + "/");
            headers.put("Cookie", "sid=player");
            headers.put("Authorization", "Bearer player");
            assertEquals("ok", Net.fetchText("http://127.0.0.1:" + cdn.getAddress().getPort() + "/media", headers, null));
            assertEquals(site.playerOrigin() + "/", got.get("referer"));
            assertNull(got.get("authorization"));
            // String.valueOf turns a missing cookie into the text null, so the check passes
            // whether the header is absent or holds other cookies.
            assertFalse(String.valueOf(got.get("cookie")).contains("sid=player"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            cdn.stop(0);
        }
    }

    /** Through the service: cancelling pauses the item, a DRM stream fails it with its reason. */
    @Test public void cancelPausesAndDrmFails() throws Exception {
        Store.Item paused = item("/hls/movie/master.m3u8", null);
        Store.Item drm = item("/hls/drm/media.m3u8", null);
        runService(new Intent(ctx, DownloadService.class).setAction(DownloadService.ACTION_START).putExtra(DownloadService.EXTRA_ID, paused.id));
        // The cancel follows the start at once, so the job is stopped before it can finish.
        DownloadService.cancel(ctx, paused.id);
        runService(new Intent(ctx, DownloadService.class).setAction(DownloadService.ACTION_START).putExtra(DownloadService.EXTRA_ID, drm.id));
        waitUntil("the DRM item", () -> "failed".equals(drm.status));
        assertTrue(drm.error, drm.error.contains("DRM"));
        // A paused item keeps the status paused and has no file path.
        assertEquals("paused", paused.status);
        assertEquals("", paused.filePath);
    }
}
