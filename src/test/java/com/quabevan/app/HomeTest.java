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
        assertTrue(shows(again, "أحدث الأفلام"));
    }
}
