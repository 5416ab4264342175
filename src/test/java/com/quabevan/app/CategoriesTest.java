/*
 * Drives CategoriesActivity against the site that SiteTest serves and checks each step by which
 * titles are on screen. The steps are the first page, a load-more tap that adds the second page, a
 * scroll to the bottom that pulls a further page, then the filter chips and the series tab.
 */
package com.quabevan.app;

import static org.junit.Assert.*;

import org.junit.Test;

public class CategoriesTest extends SiteTest {
    @Test public void tabsChipsAndPaging() throws Exception {
        CategoriesActivity a = start(CategoriesActivity.class, null);
        waitUntil("the first page", () -> shows(a, "Orbit"));
        assertTrue(shows(a, "طريق الصحراء"));
        assertFalse(shows(a, "Seoul Rain"));
        tap(a, "تحميل المزيد");
        waitUntil("the second page", () -> shows(a, "Seoul Rain") && shows(a, "بيت الجدة"));
        // 100000 only needs to be larger than the grid, because scrollTo clamps to the bottom and
        // so reaches the end of the list without the button.
        a.scroll.scrollTo(0, 100000);
        waitUntil("the page near the end", () -> shows(a, "Night Shift"));

        // A genre then a network before the first answer comes: only the last filter's answer counts.
        tap(a, "دراما");
        // The network chip is tapped straight after the genre chip, before the genre's answer
        // arrives.
        tap(a, "Netflix");
        waitUntil("the filtered grid", () -> shows(a, "بيت الجدة") && !shows(a, "Orbit"));
        assertTrue(shows(a, "طريق الصحراء"));
        assertFalse(shows(a, "Seoul Rain"));

        // The series tab replaces the movie grid, so a movie title from the filtered page must be
        // gone.
        tap(a, "مسلسلات");
        waitUntil("series", () -> shows(a, "حارة الياسمين"));
        assertTrue(shows(a, "Harbor Lights"));
        assertFalse(shows(a, "طريق الصحراء"));
    }
}
