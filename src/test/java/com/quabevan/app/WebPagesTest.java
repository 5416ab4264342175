/*
 * Follows a guest from the home screen's bookmark button to the site's login page in MainActivity.
 * It then checks which page URLs that activity's WebViewClient keeps in the WebView and which it
 * hands to a native screen.
 */
package com.quabevan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.util.HashMap;

import org.junit.Test;

public class WebPagesTest extends SiteTest {
    /** A guest's bookmark opens the login page; after sign-in the site's profiles page opens natively. */
    @Test public void loginPageThenNativeProfiles() throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        waitUntil("home", () -> shows(home, "أحدث الأفلام"));
        tap(home, "\u2691");
        waitUntil("the login page", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent login = next(home);
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(site.siteUrl() + "pages/login.php", login.getDataString());

        MainActivity web = start(MainActivity.class, login);
        WebView view = first(web.getWindow().getDecorView(), WebView.class);
        assertEquals(site.siteUrl() + "pages/login.php", shadowOf(view).getLastLoadedUrl());
        // activate.php stays in the WebView, but profiles.php, where the site redirects after a
        // correct code, goes to ProfilesActivity and closes the web screen.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                request(site.siteUrl() + "pages/activate.php", new HashMap<>())));
        assertFalse(web.isFinishing());
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                request(site.siteUrl() + "pages/profiles.php", new HashMap<>())));
        assertEquals(ProfilesActivity.class.getName(), next(web).getComponent().getClassName());
        assertTrue(web.isFinishing());
    }
}
