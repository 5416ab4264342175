/*
 * Opens TvDetailsActivity for a given id and type in a television configuration with a signed-in
 * session. For film 105 it checks the watch intent, and that the favourite button saves on the
 * site and then changes its label. For series 201 it checks that a season chip swaps the episode
 * list and an episode opens WatchActivity at that season and episode. It also checks that the
 * subscription button removes 201 from the site's subscriptions.
 */
package com.quabevan.app;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvDetailsTest extends SiteTest {
    private TvDetailsActivity open(int id, String type) {
        return start(TvDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), TvDetailsActivity.class)
                .putExtra("id", id).putExtra("type", type));
    }

    private String get(String path) throws Exception {
        // Fetches a site API path through the app's Net helper; the polls below catch its
        // exceptions and retry.
        return Net.fetchText(site.siteUrl() + path, null, null);
    }

    @Test public void moviePlaysAndItsFavouriteChangesTheSite() throws Exception {
        signIn(1);
        TvDetailsActivity a = open(105, "movie");
        waitUntil("details", () -> shows(a, "Seoul Rain"));
        assertTrue(shows(a, "Min Park"));
        tap(a, "مشاهدة الآن");
        Intent w = next(a);
        assertEquals(WatchActivity.class.getName(), w.getComponent().getClassName());
        assertEquals(105, w.getIntExtra("id", 0));
        tap(a, "أضف للمفضلة");
        // The favourite is confirmed on the site first, and only then is the button's new label
        // checked.
        waitUntil("the favourite", () -> {
            try { return get("api/favorite.php?action=check&content_id=105&content_type=movie").contains("\"saved\":true"); }
            catch (Exception e) { return false; }
        });
        assertTrue(shows(a, "في المفضلة"));
    }

    @Test public void seriesSeasonChipsEpisodesAndTheBell() throws Exception {
        signIn(1);
        TvDetailsActivity a = open(201, "tv");
        waitUntil("season 1", () -> shows(a, "الحلقة 3"));
        tap(a, "الموسم 2");
        waitUntil("season 2", () -> shows(a, "الحلقة 2") && !shows(a, "الحلقة 3"));
        tap(a, "الحلقة 2");
        Intent w = next(a);
        assertEquals(WatchActivity.class.getName(), w.getComponent().getClassName());
        assertEquals(2, w.getIntExtra("season", 0));
        assertEquals(2, w.getIntExtra("episode", 0));
        // The series starts out subscribed, so this tap unsubscribes; the poll waits until the
        // subscriptions list no longer mentions 201.
        tap(a, "مشترك بالتنبيهات");
        waitUntil("the unsubscribe", () -> {
            try { return !get("api/history.php?action=subscriptions").contains("201"); }
            catch (Exception e) { return false; }
        });
        assertTrue(shows(a, "نبّهني بالحلقات"));
    }
}
