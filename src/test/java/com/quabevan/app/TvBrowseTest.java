/*
 * Runs TvMainActivity in a landscape television configuration, with touch mode off and a signed-in
 * session, and waits for home before each test. Pages are chosen by clicking views found by tag.
 * The tests cover genre chips and paging triggered by focus, search that runs after a pause or at
 * once on the search action, and library tabs that open details or a watch screen at a saved
 * episode.
 */
package com.quabevan.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvBrowseTest extends SiteTest {
    private TvMainActivity a;

    @Before public void home() throws Exception {
        // With touch mode off, requestFocus behaves as it would with a remote, which the
        // focus-driven paging test relies on.
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        signIn(1);
        a = start(TvMainActivity.class, null);
        waitUntil("home", () -> shows(a, "أحدث الأفلام"));
    }

    private void page(String tag) {
        // Pages are found by view tag rather than by text; an unknown tag gives null and fails
        // here.
        a.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    @Test public void moviesGenreChipsAndPagingOnFocus() throws Exception {
        page("movie");
        waitUntil("the first page", () -> shows(a, "Orbit") && shows(a, "طريق الصحراء"));
        assertFalse(shows(a, "Seoul Rain"));
        // Focusing the first card is enough to load the next page, with no scroll or tap.
        focusable(a, "Orbit").requestFocus();
        waitUntil("the next page", () -> shows(a, "Seoul Rain"));
        tap(a, "دراما");
        waitUntil("dramas", () -> !shows(a, "Orbit") && shows(a, "طريق الصحراء") && shows(a, "Seoul Rain"));
        page("tv");
        waitUntil("series", () -> shows(a, "حارة الياسمين") && !shows(a, "طريق الصحراء"));
    }

    @Test public void searchAfterThePauseOrAtOnceWithTheSearchKey() throws Exception {
        key(a, KeyEvent.KEYCODE_SEARCH);
        EditText input = first(a.getWindow().getDecorView(), EditText.class);
        input.setText("orbit");
        // 750 ms of clock lets the typing pause pass so the search runs; the second query uses the
        // editor's search action instead and needs no clock advance.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        waitUntil("the results", () -> shows(a, "Orbit"));
        input.setText("night");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("the results at once", () -> shows(a, "Night Shift") && !shows(a, "Orbit"));
    }

    @Test public void libraryTabsOpenWatchAtTheEpisodeOrDetails() throws Exception {
        page("library");
        waitUntil("favourites", () -> shows(a, "Orbit"));
        tap(a, "Orbit");
        assertEquals(TvDetailsActivity.class.getName(), next(a).getComponent().getClassName());
        tap(a, "أكمل المشاهدة");
        waitUntil("continue", () -> shows(a, "حارة الياسمين") && shows(a, "Night Shift"));
        tap(a, "حارة الياسمين");
        Intent w = next(a);
        assertEquals(WatchActivity.class.getName(), w.getComponent().getClassName());
        // The continue entry for series 201 opens WatchActivity at season 1 episode 2, while the
        // favourite film opened TvDetailsActivity instead.
        assertEquals(201, w.getIntExtra("id", 0));
        assertEquals(1, w.getIntExtra("season", 0));
        assertEquals(2, w.getIntExtra("episode", 0));
        tap(a, "شُوهدت");
        waitUntil("completed", () -> shows(a, "بيت الجدة"));
        tap(a, "اشتراكاتي");
        waitUntil("subscriptions", () -> shows(a, "حارة الياسمين") && !shows(a, "بيت الجدة"));
    }

}
