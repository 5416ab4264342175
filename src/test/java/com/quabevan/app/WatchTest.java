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
        assertEquals(1, site.hits("/api/opensub.php"));
        assertEquals(1, site.hits("/api/api_opensub.php"));
    }

    @Test public void noMediaBeforeTheTimeoutOffersRetryAndTheSitePlayer() throws Exception {
        WatchActivity w = start(WatchActivity.class, watch(102));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        assertTrue(shows(w, "تعذّر تجهيز البث داخل التطبيق."));
        assertTrue(shows(w, "إعادة المحاولة"));
        tap(w, "مشغّل الموقع");
        Intent site = next(w);
        assertEquals(MainActivity.class.getName(), site.getComponent().getClassName());
        assertEquals(this.site.siteUrl() + "pages/watch.php?id=102&type=movie", site.getDataString());
    }
}
