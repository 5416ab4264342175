/*
 * Checks how SearchActivity is reached and how it filters. Both the header button and a search.php
 * link start it, the link carrying q. Typed text searches after a pause, and clearing it lists the
 * link's type page by page. A genre filter narrows the results, an unmatched query shows the empty
 * message, and the genre dialog still lists genres once the site is stopped.
 */
package com.quabevan.app;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends SiteTest {

    @Test public void startedFromHeaderAndLinkTypingFiltersPagingAndEmpty() throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        tap(home, "\u26b2");
        assertEquals(SearchActivity.class.getName(), next(home).getComponent().getClassName());
        // The assert requires openNative to accept this search URL, and the next line reads the
        // intent it started.
        assertTrue(Cards.openNative(home, site.siteUrl() + "pages/search.php?q=orbit&type=movie"));
        Intent link = next(home);
        assertEquals("orbit", link.getStringExtra("q"));

        SearchActivity a = start(SearchActivity.class, link);
        waitUntil("the results", () -> shows(a, "Orbit"));
        // Exactly one of the two titles shows, so the link's q=orbit is applied and not only its
        // type.
        assertEquals(1, texts(a.content).stream().filter(t -> t.equals("Night Shift") || t.equals("Orbit")).count());

        // The search field is in the head drawn over the page; the filter inputs come before it.
        java.util.List<EditText> fields = views(a.getWindow().getDecorView(), EditText.class, e -> true);
        EditText q = fields.get(fields.size() - 1);
        q.setText("night");
        // Moving the clock 700 ms lets the delayed search after typing come due; with only idle()
        // the typed text would not be searched.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitUntil("the typed search", () -> shows(a, "Night Shift") && !shows(a, "Orbit"));
        q.setText("");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitUntil("the first page of the movies", () -> shows(a, "Orbit") && shows(a, "طريق الصحراء"));
        assertFalse(shows(a, "Seoul Rain"));
        tap(a, "تحميل المزيد");
        waitUntil("the next page", () -> shows(a, "Seoul Rain"));

        tap(a, "خصص اكتشافك");
        tap(a, "كل التصنيفات");
        Dialog d = ShadowDialog.getLatestDialog();
        tap(d.getWindow().getDecorView(), "كوميدي");
        tap(a, "تطبيق الفلاتر");
        waitUntil("the comedies", () -> shows(a, "Night Shift") && shows(a, "بيت الجدة") && !shows(a, "Orbit"));

        q.setText("zzzz");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitUntil("no results", () -> shows(a, "لا توجد نتائج مطابقة"));

        // After the site stops, the genre dialog still lists a genre, so that list is available
        // without the site.
        site.stop();
        SearchActivity offline = start(SearchActivity.class, null);
        tap(offline, "خصص اكتشافك");
        tap(offline, "كل التصنيفات");
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "خيال علمي"));
    }
}
