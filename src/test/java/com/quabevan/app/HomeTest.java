/*
 * Covers HomeActivity's loading paths against the local site. A first load is cached and shown
 * again while the site is down. With no cache, the error view offers a Downloads link and a retry,
 * which works once the site is restarted on the same port. A new intent for the open activity
 * scrolls to the top and fetches the page again.
 */
package com.quabevan.app;

import static org.junit.Assert.*;

import org.junit.Test;

public class HomeTest extends SiteTest {
    @Test public void homeShowsSlidesAndSectionsThenTheCachedCopy() throws Exception {
        HomeActivity a = start(HomeActivity.class, null);
        waitUntil("home", () -> shows(a, "أحدث الأفلام"));
        assertTrue(shows(a, "مسلسلات"));
        assertTrue(shows(a, "طريق الصحراء"));
        site.stop();
        HomeActivity again = start(HomeActivity.class, null);
        // Checked right after start with no wait: with the site stopped, only the cached copy can
        // supply this section.
        assertTrue(shows(again, "أحدث الأفلام"));
    }

    /** With the site down and no cache: the error view, its Downloads link, and retry once the site is back. */
    @Test public void errorViewRetriesAndLinksToDownloads() throws Exception {
        // The port is kept so the site can be restarted where the app expects it.
        int port = site.port();
        site.stop();
        HomeActivity a = start(HomeActivity.class, null);
        waitUntil("the error view", () -> shows(a, "تعذّر تحميل المحتوى. تأكد من الإنترنت."));
        tap(a, "التنزيلات");
        assertEquals(DownloadsActivity.class.getName(), next(a).getComponent().getClassName());
        tap(a, "إعادة المحاولة");
        // The first retry fails too; the spinner going away marks that retry as finished before
        // the site comes back.
        waitUntil("the failed retry's spinner to stop", () -> a.loading.getVisibility() == android.view.View.GONE);
        site.start(port);
        tap(a, "إعادة المحاولة");
        waitUntil("home", () -> shows(a, "أحدث الأفلام"));
    }

    /** Re-opening the tab scrolls to the top and loads the page again. */
    @Test public void reopeningTheTabScrollsUpAndReloads() throws Exception {
        org.robolectric.android.controller.ActivityController<HomeActivity> c =
                org.robolectric.Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity a = c.get();
        waitUntil("home", () -> shows(a, "أحدث الأفلام"));
        a.scroll.scrollTo(0, 400);
        assertTrue(a.scroll.getScrollY() > 0);
        // Request count before the new intent, so the reload shows up as a higher count.
        int loads = site.hits("/api/app_native.php");
        c.newIntent(new android.content.Intent(a, HomeActivity.class));
        assertEquals(0, a.scroll.getScrollY());
        waitUntil("the reload", () -> site.hits("/api/app_native.php") > loads);
    }
}
