/*
 * Opens DetailsActivity through an intent that carries an id and a type, waits for the site's
 * data, then taps the screen's controls and checks the intents they fire. One test covers a
 * signed-out movie: trailer, play and download intents, and a bookmark that leads to the login
 * page. The other covers a signed-in series: switching seasons, opening an episode, and dropping a
 * subscription, which is then confirmed on the library screen.
 */
package com.quabevan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DetailsTest extends SiteTest {
    /**
     * Builds the details screen for one title; id and type are the only extras it receives here.
     */
    private DetailsActivity open(int id, String type) {
        return start(DetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("id", id).putExtra("type", type));
    }

    @Test public void movieTrailerPlayDownloadAndSignedOutFavourite() throws Exception {
        DetailsActivity a = open(101, "movie");
        waitUntil("details", () -> shows(a, "طريق الصحراء"));
        assertTrue(shows(a, "قافلة تعبر الصحراء بحثاً عن بئر ضائعة."));
        tapLast(a.getWindow().getDecorView(), "\u25a4");
        Intent trailer = next(a);
        assertEquals(Intent.ACTION_VIEW, trailer.getAction());
        assertTrue(trailer.getDataString().endsWith("tr101"));
        tap(a, "مشاهدة الآن");
        Intent play = next(a);
        assertEquals(WatchActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(101, play.getIntExtra("id", 0));
        // The play intent has no mode extra, unlike the download intent checked next.
        assertNull(play.getStringExtra("mode"));
        tap(a, "\u21e9");
        assertEquals("download", next(a).getStringExtra("mode"));
        tap(a, "\u2691");
        // Signed out, the bookmark does not save; it opens the site's login page instead.
        assertTrue(next(a).getDataString().endsWith("pages/login.php"));
    }

    @Test public void seriesSeasonsEpisodesAndSubscription() throws Exception {
        signIn(1);
        DetailsActivity a = open(201, "tv");
        waitUntil("season 1", () -> shows(a, "الحلقة 3"));
        tap(a, "الموسم 2");
        // Episode 3 disappearing shows that the episode list was replaced for season 2, not
        // appended to.
        waitUntil("season 2", () -> shows(a, "الحلقة 2") && !shows(a, "الحلقة 3"));
        tap(a, "الحلقة 2");
        Intent ep = next(a);
        assertEquals(WatchActivity.class.getName(), ep.getComponent().getClassName());
        assertEquals(2, ep.getIntExtra("season", 0));
        assertEquals(2, ep.getIntExtra("episode", 0));
        tapLast(a.getWindow().getDecorView(), "\u266a");
        // This tap unsubscribes, and the library's subscriptions tab must then be empty.
        waitUntil("the unsubscribe", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("أُلغي الاشتراك بالحلقات الجديدة", ShadowToast.getTextOfLatestToast());
        LibraryActivity lib = start(LibraryActivity.class, null);
        tap(lib, "اشتراكاتي");
        waitUntil("no subscriptions", () -> shows(lib, "لا توجد اشتراكات"));
    }
}
