/*
 * Follows the home screen's last see-all label into PlatformActivity and checks that the intent
 * carries platform netflix. It then checks that the first page leaves out a title until load more
 * fetches the next page, and that each type tab keeps only its matching titles.
 */
package com.quabevan.app;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;

public class PlatformTest extends SiteTest {
    @Test public void openedFromSeeAllWithTabsAndPaging() throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        waitUntil("home", () -> shows(home, "على Netflix"));
        // tapLast takes the last view with exactly this text, since find would take the first.
        tapLast(home.content, "عرض الكل");
        Intent i = next(home);
        assertEquals(PlatformActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("netflix", i.getStringExtra("platform"));

        PlatformActivity a = start(PlatformActivity.class, i);
        waitUntil("the first page", () -> shows(a, "حارة الياسمين") && shows(a, "طريق الصحراء"));
        // The third title must be absent before paging, which shows that the first page is
        // limited.
        assertFalse(shows(a, "بيت الجدة"));
        tap(a, "تحميل المزيد");
        waitUntil("the second page", () -> shows(a, "بيت الجدة"));
        tap(a, "مسلسلات");
        waitUntil("series", () -> shows(a, "حارة الياسمين") && !shows(a, "طريق الصحراء"));
        tap(a, "أفلام");
        waitUntil("movies", () -> shows(a, "طريق الصحراء") && shows(a, "بيت الجدة") && !shows(a, "حارة الياسمين"));
    }
}
