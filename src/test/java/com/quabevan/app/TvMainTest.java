package com.quabevan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvMainTest extends SiteTest {
    /** A TV is driven by the D-pad, not touch. */
    @org.junit.Before public void dpad() {
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
    }

    /** The slide in the hero: the first catalogue title on the page. */
    private static String hero(Activity a) {
        // Returns whichever of the three known titles comes first in view order, or null while
        // none is shown.
        for (String t : texts(a.getWindow().getDecorView())) if (t.equals("طريق الصحراء") || t.equals("حارة الياسمين") || t.equals("Orbit")) return t;
        return null;
    }
    private TvMainActivity home() throws Exception {
        TvMainActivity a = start(TvMainActivity.class, null);
        waitUntil("the hero", () -> shows(a, "طريق الصحراء") && shows(a, "أحدث الأفلام"));
        // A user's pause once home shows, so the start's delayed focus has landed before a key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return a;
    }

    @Test public void heroSlidesRowsAndTheirActions() throws Exception {
        // A session with profile 1 chosen, so the site's profile-guarded list actions answer
        // instead of asking for a profile.
        signIn(1);
        TvMainActivity a = home();
        waitUntil("continue watching", () -> shows(a, "أكمل المشاهدة"));
        focusable(a, "التفاصيل").requestFocus();
        assertEquals("طريق الصحراء", hero(a));
        // With focus on a hero button, left turns to another slide and right, from the other
        // button, turns back.
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("حارة الياسمين", hero(a));
        focusable(a, "شاهد الآن").requestFocus();
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("طريق الصحراء", hero(a));
        tap(a, "شاهد الآن");
        // Both buttons start their screens with id 101, the slide in front when they were tapped.
        Intent watch = next(a);
        assertEquals(WatchActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals(101, watch.getIntExtra("id", 0));
        tap(a, "التفاصيل");
        Intent details = next(a);
        assertEquals(TvDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(101, details.getIntExtra("id", 0));
        // Focus reaching the rail's movies entry must be enough to expand the rail, shown by its
        // library label appearing.
        a.getWindow().getDecorView().findViewWithTag("movie").requestFocus();
        waitTicking("the open rail", () -> shows(a, "مكتبتي"));
    }

    @Test public void backKeyFocusesTheRailGoesHomeAndExitsOnTheSecondPress() throws Exception {
        signIn(1);
        TvMainActivity a = home();
        focusable(a, "شاهد الآن").requestFocus();
        // From a hero button, the first back moves focus into the rail: the focused view shares a
        // parent with the movies entry.
        key(a, KeyEvent.KEYCODE_BACK);
        View movies = a.getWindow().getDecorView().findViewWithTag("movie");
        assertSame(a.getCurrentFocus().getParent(), movies.getParent());
        movies.performClick();
        waitUntil("movies", () -> shows(a, "Orbit") && !shows(a, "شاهد الآن"));
        // Lets the movies page's delayed focus land before the test moves focus, as home() does
        // for the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        movies.requestFocus();
        // Back from a page other than home returns home, and focus stays in the rail rather than
        // jumping to the hero.
        key(a, KeyEvent.KEYCODE_BACK);
        waitUntil("home", () -> shows(a, "شاهد الآن"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertSame(movies.getParent(), a.getCurrentFocus().getParent());
        // On home with the rail focused, the first back only warns with a toast and the second
        // closes the activity.
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals("اضغط رجوع مرة أخرى للخروج", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test public void profilesAfterLoginThenAccountSwitchAndSignOut() throws Exception {
        // Profile 0 is a session with no profile chosen, so the main screen opens the profile
        // picker for a result.
        signIn(0);
        TvMainActivity main = start(TvMainActivity.class, null);
        waitUntil("profiles", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent pick = forResult(main);
        assertEquals(TvProfilesActivity.class.getName(), pick.getComponent().getClassName());

        // The picker runs from the captured intent; while unpaid, the site's profiles API fails
        // with the expired-subscription message, so only the retry after setPaid(true) lists the
        // profiles.
        TvProfilesActivity unpaid = start(TvProfilesActivity.class, pick);
        waitUntil("the expired message", () -> shows(unpaid, "الاشتراك منتهي"));
        site.setPaid(true);
        tap(unpaid, "إعادة المحاولة");
        waitUntil("the profiles", () -> shows(unpaid, "سارة"));
        tap(unpaid, "سارة");
        waitUntil("the choice", () -> unpaid.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unpaid).getResultCode());
        // Robolectric does not pass the picker's result back on its own, so the test hands
        // RESULT_OK to the main activity.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, null);
        waitUntil("home", () -> shows(main, "أحدث الأفلام"));

        // The character is the account button's label; the panel then names the chosen profile
        // and, since the account is paid, shows the active-until line.
        tap(main, "\u263b");
        waitUntil("the account", () -> shows(main, "سارة"));
        assertTrue(shows(main, "الاشتراك فعال حتى 2027-06-30"));
        tap(main, "تبديل الملف الشخصي");
        Intent swap = forResult(main);
        assertEquals(TvProfilesActivity.class.getName(), swap.getComponent().getClassName());
        shadowOf(main).receiveResult(swap, Activity.RESULT_OK, null);
        waitUntil("home again", () -> shows(main, "شاهد الآن"));
        tap(main, "\u263b");
        waitUntil("the account", () -> shows(main, "تسجيل الخروج"));
        tap(main, "تسجيل الخروج");
        // Signing out leaves the main screen to start the login activity.
        waitUntil("login", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(TvLoginActivity.class.getName(), next(main).getComponent().getClassName());
    }
}
