package com.quabevan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WatchTest extends SiteTest {
    private static Intent watch(int id) {
        return new Intent(RuntimeEnvironment.getApplication(), WatchActivity.class)
                .putExtra("id", id).putExtra("type", "movie").putExtra("title", "Night Shift");
    }

    @Test public void embedMediaPlaysWithItsHeadersAndTheArabicSubtitle() throws Exception {
        WatchActivity w = start(WatchActivity.class, watch(102));
        File subs = new File(w.getCacheDir(), "watch-subs");
        // Waits for a file in the subtitle cache folder before handing over the media.
        waitUntil("the subtitle", () -> subs.list() != null && subs.list().length > 0);
        handEmbedMedia(w, "/embed/movie/102");
        waitUntil("the player", () -> shadowOf(w).peekNextStartedActivity() != null);
        Intent p = next(w);
        assertEquals(PlayerActivity.class.getName(), p.getComponent().getClassName());
        assertEquals(site.playerOrigin() + "/hls/movie/master.m3u8", p.getStringExtra("path"));
        @SuppressWarnings("unchecked") Map<String, String> h = (Map<String, String>) p.getSerializableExtra("headers");
        assertEquals(site.playerOrigin() + "/", h.get("Referer"));
        assertEquals(Net.userAgent, h.get("User-Agent"));
        String vtt = new String(Files.readAllBytes(new File(p.getStringExtra("sub")).toPath()), "UTF-8");
        assertTrue(vtt.contains("مرحباً بكم في العرض"));
        // Each of the two subtitle endpoints is asked exactly once over the whole flow.
        assertEquals(1, site.hits("/api/opensub.php"));
        assertEquals(1, site.hits("/api/api_opensub.php"));
    }

    /** A stream that only its type=hls parameter names as HLS is queued as HLS, not as a plain file. */
    @Test public void typeHlsStreamIsQueuedAsHls() throws Exception {
        com.sun.net.httpserver.HttpServer cdn = serve(ex -> {
            // A master playlist with one variant, served from a path without .m3u8, so only the
            // type=hls parameter marks it as HLS.
            byte[] master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=300000\nlo\n".getBytes("UTF-8");
            ex.sendResponseHeaders(200, master.length);
            ex.getResponseBody().write(master);
            ex.close();
        });
        try {
            WatchActivity w = start(WatchActivity.class, watch(101).putExtra("mode", "download"));
            android.webkit.WebView web = first(w.getWindow().getDecorView(), android.webkit.WebView.class);
            // The request goes straight to the page's WebViewClient, as if the page had loaded the
            // stream.
            shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                    request("http://127.0.0.1:" + cdn.getAddress().getPort() + "/stream?type=hls", new java.util.HashMap<>()));
            waitUntil("the queued download", () -> w.isFinishing());
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals("hls", Store.get(w).find(service.getStringExtra(DownloadService.EXTRA_ID)).kind);
        } finally {
            cdn.stop(0);
        }
    }

    @Test public void noMediaBeforeTheTimeoutOffersRetryAndTheSitePlayer() throws Exception {
        WatchActivity w = start(WatchActivity.class, watch(102));
        // 36 seconds of main-looper time pass with no media handed over, which must be past the
        // screen's timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        assertTrue(shows(w, "تعذّر تجهيز البث داخل التطبيق."));
        assertTrue(shows(w, "إعادة المحاولة"));
        tap(w, "مشغّل الموقع");
        Intent site = next(w);
        assertEquals(MainActivity.class.getName(), site.getComponent().getClassName());
        // The fallback opens MainActivity on the site's watch page for the same id and type; the
        // local variable shadows the field, hence this.site.
        assertEquals(this.site.siteUrl() + "pages/watch.php?id=102&type=movie", site.getDataString());
    }
}
