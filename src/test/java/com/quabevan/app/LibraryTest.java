/*
 * Walks LibraryActivity's four tabs for a signed-in profile. It removes an entry from favourites,
 * from continue watching and from subscriptions, and waits for each change to show on screen. A
 * second test checks that the guest state links to the login page and that a session without a
 * profile is sent to ProfilesActivity.
 */
package com.quabevan.app;

import static org.junit.Assert.*;

import org.junit.Test;

public class LibraryTest extends SiteTest {
    @Test public void tabsListTheProfilesItemsAndRemoveTakesThemOut() throws Exception {
        signIn(1);
        LibraryActivity a = start(LibraryActivity.class, null);
        waitUntil("favourites", () -> shows(a, "Orbit"));
        // Only one favourite is listed, so removing it must leave the empty-list message.
        tapLast(a.content, "\u2691");
        waitUntil("the removal", () -> shows(a, "لا يوجد محفوظات"));
        tap(a, "أكمل المشاهدة");
        waitUntil("continue", () -> shows(a, "حارة الياسمين") && shows(a, "Night Shift"));
        tapLast(a.content, "\u2715");
        // Removing one of the two entries leaves exactly one of the titles showing, which the !=
        // expresses.
        waitUntil("the removal", () -> shows(a, "حارة الياسمين") != shows(a, "Night Shift"));
        tap(a, "شُوهدت");
        waitUntil("completed", () -> shows(a, "بيت الجدة"));
        tap(a, "اشتراكاتي");
        waitUntil("subscriptions", () -> shows(a, "حارة الياسمين"));
        tapLast(a.content, "\u266a");
        waitUntil("the removal", () -> shows(a, "لا توجد اشتراكات"));
    }

    @Test public void guestSeesSignInAndNoProfileOpensProfiles() throws Exception {
        LibraryActivity guest = start(LibraryActivity.class, null);
        waitUntil("the sign-in state", () -> shows(guest, "الدخول بالكود"));
        tap(guest, "الدخول بالكود");
        assertTrue(next(guest).getDataString().endsWith("pages/login.php"));
        // The same test then signs in without a profile and expects the profiles screen to be
        // started.
        signIn(0);
        LibraryActivity a = start(LibraryActivity.class, null);
        waitUntil("profiles", () -> org.robolectric.Shadows.shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(ProfilesActivity.class.getName(), next(a).getComponent().getClassName());
    }
}
