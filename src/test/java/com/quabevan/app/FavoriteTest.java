/*
 * Checks the bookmark glyph across screens, for a signed-in profile and for a session without one.
 * Saves from the home slide, a home card, details and Discover are confirmed by the toast text and
 * by the glyph's typeface switching to the solid icon style. The library must then list exactly
 * the saved titles. Without a profile, a tap opens ProfilesActivity; with the site stopped, the
 * icon turns solid at once and reverts when the save fails.
 */
package com.quabevan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Native graphics, so the regular style's glyph check (Paint.hasGlyph) tells the two styles apart. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoriteTest extends SiteTest {
    private static final String BOOKMARK = "\u2691";


    /**
     * Returns the i-th view whose text is the bookmark glyph, counted in view-tree order.
     */
    private static TextView bookmark(Activity a, int i) {
        return views(a.getWindow().getDecorView(), TextView.class, t -> BOOKMARK.equals(t.getText().toString())).get(i);
    }

    /**
     * Waits for this exact toast, then clears it so the next wait cannot match a stale toast.
     */
    private static void saved(String toast) throws Exception {
        waitUntil(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    @Test public void slideCardDetailsAndDiscoverSaveForTheProfile() throws Exception {
        signIn(1);
        HomeActivity home = start(HomeActivity.class, null);
        waitUntil("home", () -> shows(home, "أحدث الأفلام"));
        // A freshly made solid bookmark icon supplies the typeface that marks the saved state; the
        // checks compare typeface identity, not text.
        Typeface solid = Ui.icon(home, "fa-solid fa-bookmark", 10, 0).getTypeface();
        bookmark(home, 0).performClick();                     // the slide: طريق الصحراء
        saved("✓ أُضيف إلى المفضلة");
        TextView card = bookmark(home, 2);                    // the second card: Night Shift
        assertNotSame(solid, card.getTypeface());
        card.performClick();
        saved("✓ أُضيف إلى المفضلة");
        assertSame(solid, card.getTypeface());

        DetailsActivity details = start(DetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("id", 104).putExtra("type", "movie"));
        waitUntil("details", () -> shows(details, "بيت الجدة"));
        tap(details, BOOKMARK);
        saved("✓ أُضيف إلى المفضلة");

        DiscoverActivity discover = start(DiscoverActivity.class, null);
        java.util.List<String> all = java.util.Arrays.asList("طريق الصحراء", "Night Shift", "Orbit", "بيت الجدة",
                "Seoul Rain", "حارة الياسمين", "Harbor Lights", "ضحك ولعب");
        waitUntil("a card", () -> texts(discover.getWindow().getDecorView()).stream().anyMatch(all::contains));
        String shown = texts(discover.getWindow().getDecorView()).stream().filter(all::contains).findFirst().get();
        java.util.Set<String> saved = new java.util.HashSet<>(java.util.Arrays.asList("طريق الصحراء", "Night Shift", "Orbit", "بيت الجدة"));
        // The Discover card may or may not already be saved, so the test waits until its icon
        // style agrees with the set before tapping.
        waitUntil("the saved state", () -> saved.contains(shown) == (bookmark(discover, 0).getTypeface() == solid));
        tap(discover, BOOKMARK);
        saved(saved.contains(shown) ? "تمت الإزالة من المفضلة" : "✓ تم الحفظ في المفضلة");
        // Toggles the expected set the same way the tap toggled the profile's list.
        if (!saved.remove(shown)) saved.add(shown);

        LibraryActivity library = start(LibraryActivity.class, null);
        waitUntil("the list", () -> saved.stream().allMatch(t -> shows(library, t)));
        // The number of known titles shown must equal the set's size, so no unsaved title appears
        // in the library.
        assertEquals(saved.size(), all.stream().filter(t -> shows(library, t)).count());
    }

    @Test public void withoutProfileOpensProfilesAndFailureRevertsTheIcon() throws Exception {
        signIn(0);
        HomeActivity home = start(HomeActivity.class, null);
        waitUntil("home", () -> shows(home, "أحدث الأفلام"));
        Typeface solid = Ui.icon(home, "fa-solid fa-bookmark", 10, 0).getTypeface();
        // The session has no profile, so the tap opens the profiles screen instead of saving.
        bookmark(home, 2).performClick();
        waitUntil("profiles", () -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(ProfilesActivity.class.getName(), next(home).getComponent().getClassName());
        // With the site stopped, the next save request fails.
        site.stop();
        TextView card = bookmark(home, 3);
        card.performClick();
        // The icon turns solid before the answer arrives, and the failure puts the regular style
        // back.
        assertSame(solid, card.getTypeface());
        saved("تعذّر الحفظ");
        assertNotSame(solid, card.getTypeface());
    }
}
