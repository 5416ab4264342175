/*
 * Exercises DiscoverActivity card by card. It rejects four cards and expects a title not seen
 * before each time, then touches the card and expects DetailsActivity. It toggles the save glyph
 * twice and checks that the second toast is the opposite of the first. Finally it accepts the card
 * and expects WatchActivity for the same id.
 */
package com.quabevan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DiscoverTest extends SiteTest {
    /**
     * Every title the site serves; a text on screen that matches one of these marks the current
     * card.
     */
    private static final List<String> TITLES = Arrays.asList("طريق الصحراء", "Night Shift", "Orbit", "بيت الجدة",
            "Seoul Rain", "حارة الياسمين", "Harbor Lights", "ضحك ولعب");

    /**
     * Returns the first known title in view-tree order, or null while no card has loaded.
     */
    private static String current(DiscoverActivity a) {
        for (String t : texts(a.getWindow().getDecorView())) if (TITLES.contains(t)) return t;
        return null;
    }

    @Test public void rejectAcceptOpenAndSave() throws Exception {
        signIn(1);
        DiscoverActivity a = start(DiscoverActivity.class, null);
        waitUntil("a card", () -> current(a) != null);
        Set<String> seen = new HashSet<>();
        seen.add(current(a));
        // Each rejection must bring a card whose title is not in seen, so a repeated card fails
        // the wait.
        for (int i = 0; i < 4; i++) {
            tap(a, "\u2715");
            waitUntil("another card", () -> current(a) != null && !seen.contains(current(a)));
            seen.add(current(a));
        }
        String title = current(a);
        touch(a, title);
        Intent details = next(a);
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        int id = details.getIntExtra("id", 0);

        tap(a, "\u2691");
        waitUntil("the save", () -> ShadowToast.getTextOfLatestToast() != null);
        // Whether the first tap saved or removed depends on the profile's existing list, so only
        // the flip between the two toasts is asserted.
        boolean savedNow = ShadowToast.getTextOfLatestToast().startsWith("✓");
        ShadowToast.reset();
        tap(a, "\u2691");
        waitUntil("the second save", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(savedNow, !ShadowToast.getTextOfLatestToast().startsWith("✓"));

        tap(a, "\u2713");
        // The watch screen is started asynchronously, so the test waits for it before taking the
        // intent.
        waitUntil("watch", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent watch = next(a);
        assertEquals(WatchActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals(id, watch.getIntExtra("id", 0));
    }
}
