/*
 * Runs whole downloads end to end. WatchActivity in download mode receives the embed page's media,
 * optionally picks a quality, queues a job and finishes. The queued DownloadService intent is then
 * run directly, and the Store item is polled until it is done. The resulting MP4 is checked with
 * ffprobe for video, audio and an Arabic subtitle stream. The Downloads screen is then checked for
 * playback, sharing through FileShareProvider, the log dialog and deletion.
 */
package com.quabevan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class DownloadTest extends SiteTest {
    /**
     * Lists each stream's codec type and language tag as CSV lines such as subtitle,ara. stderr is
     * merged into the output, so an ffprobe error ends up in the returned text and shows in the
     * failing assertion's message.
     */
    private static String probe(File f) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:stream_tags=language",
                "-of", "csv=p=0", f.getPath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        p.waitFor();
        return out;
    }

    /**
     * A quality of -1 skips the quality dialog; any other value clicks the dialog item at that
     * index.
     */
    private Store.Item download(Intent watch, String embed, int quality) throws Exception {
        WatchActivity w = start(WatchActivity.class, watch);
        File subs = new File(w.getCacheDir(), "watch-subs");
        // Waits until a subtitle file is cached under watch-subs before the embed media is handed
        // to the activity.
        waitUntil("the subtitle", () -> subs.list() != null && subs.list().length > 0);
        handEmbedMedia(w, embed);
        if (quality >= 0) {
            waitUntil("the quality dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(quality);
        }
        // The activity finishes once the job is queued; only then is the service intent ready to
        // be taken.
        waitUntil("the queued download", () -> w.isFinishing());
        // Robolectric records started services without running them, so the test runs the service
        // itself.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        runService(service);
        Store.Item it = Store.get(w).find(service.getStringExtra(DownloadService.EXTRA_ID));
        waitUntil("the download", () -> "done".equals(it.status) || "failed".equals(it.status));
        // The item's error text is the assertion message, so a failed job reports its reason.
        assertEquals(it.error, "done", it.status);
        return it;
    }

    @Test public void movieAndEpisodeEndAsMp4WithTheArabicSubtitle() throws Exception {
        Store.Item movie = download(new Intent(RuntimeEnvironment.getApplication(), WatchActivity.class)
                .putExtra("id", 101).putExtra("type", "movie").putExtra("title", "طريق الصحراء").putExtra("mode", "download"),
                "/embed/movie/101", 1);
        // Progress is kept in permille, so 1000 means complete.
        assertEquals(1000, movie.progress);
        assertTrue(movie.quality.startsWith("90p"));
        File mp4 = new File(movie.filePath);
        // The finished file sits directly in the store directory, and the recorded byte count
        // matches the file on disk.
        assertEquals(Store.dir(RuntimeEnvironment.getApplication()), mp4.getParentFile());
        assertEquals(mp4.length(), movie.bytes);
        String streams = probe(mp4);
        assertTrue(streams, streams.contains("video") && streams.contains("audio") && streams.contains("subtitle,ara"));
        assertTrue(movie.log.contains("subtitle embedded"));
        // The item's .tmp_ work directory is gone after a successful job.
        assertFalse(new File(Store.dir(RuntimeEnvironment.getApplication()), ".tmp_" + movie.id).exists());

        DownloadsActivity list = start(DownloadsActivity.class, null);
        waitUntil("the card", () -> showsPart(list, "ترجمة عربية"));
        tap(list, "تشغيل");
        Intent play = next(list);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(movie.filePath, play.getStringExtra("path"));
        assertEquals(movie.subPath, play.getStringExtra("sub"));
        tap(list, "مشغّل خارجي");
        Intent chooser = next(list);
        // The external player is reached through a chooser that wraps the real intent; that
        // intent's data is the content URI queried below.
        android.net.Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        // Registers the provider under the app's authority so the content resolver can reach it in
        // the test.
        org.robolectric.Robolectric.setupContentProvider(FileShareProvider.class, "com.quabevan.app.files");
        android.content.ContentResolver cr = list.getContentResolver();
        try (android.database.Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Column 0 holds the display name and column 1 the size.
            assertEquals(mp4.getName(), c.getString(0));
            assertEquals(mp4.length(), c.getLong(1));
        }
        try (java.io.InputStream in = cr.openInputStream(uri)) { assertEquals(mp4.length(), in.readAllBytes().length); }
        // A URI pointing at the work directory must not resolve, so the query returns null.
        assertNull(cr.query(uri.buildUpon().path(".tmp_" + movie.id).build(), null, null, null, null));
        android.view.View card = find(list.getWindow().getDecorView(), "طريق الصحراء");
        while (!card.isLongClickable()) card = (android.view.View) card.getParent();
        card.performLongClick();
        // The long-click dialog shows the item's log, which must report that ffmpeg succeeded.
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ffmpeg ok"));
        tap(list, "حذف");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the files to go", () -> !mp4.exists() && !new File(movie.subPath).exists());

        // The episode gets no quality dialog; its separate audio playlist and its S01E02 file name
        // are checked.
        Store.Item ep = download(new Intent(RuntimeEnvironment.getApplication(), WatchActivity.class)
                .putExtra("id", 201).putExtra("type", "tv").putExtra("season", 1).putExtra("episode", 2)
                .putExtra("title", "حارة الياسمين").putExtra("mode", "download"), "/embed/tv/201/1/2", -1);
        assertTrue(ep.audioUrl.endsWith("audio.m3u8"));
        assertTrue(ep.filePath.endsWith("حارة الياسمين S01E02.mp4"));
        streams = probe(new File(ep.filePath));
        assertTrue(streams, streams.contains("video") && streams.contains("audio") && streams.contains("subtitle,ara"));
    }
}
