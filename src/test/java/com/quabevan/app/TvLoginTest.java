package com.quabevan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvLoginTest extends SiteTest {
    /**
     * Returns the first on-screen text of exactly six digits, or null while none is shown; the
     * site pads its codes with %06d, so even a small code has six digits.
     */
    private static String code(Activity a) {
        for (String t : texts(a.getWindow().getDecorView())) if (t.matches("\\d{6}")) return t;
        return null;
    }

    /**
     * Depth-first search for an image whose bitmap is wider than 150 pixels, so small icon bitmaps
     * don't pass for the QR.
     */
    private static boolean hasQr(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() > 150) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasQr(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    @Test public void signedOutTheMainScreenOpensLoginAndBackingOutCloses() throws Exception {
        TvMainActivity main = start(TvMainActivity.class, null);
        waitUntil("login", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TvLoginActivity.class.getName(), login.getComponent().getClassName());
        // Cancelling the login launched for a result must also close the main screen.
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test public void approvedFromThePhoneFinishesWithTheSession() throws Exception {
        TvLoginActivity a = start(TvLoginActivity.class, null);
        waitUntil("the code", () -> code(a) != null);
        assertTrue(hasQr(a.getWindow().getDecorView()));
        // The site gives each code 300 seconds, so matching only the prefix 4:5 passes anywhere
        // from 4:59 down to 4:50.
        assertTrue(texts(a.getWindow().getDecorView()).toString(), showsPart(a, "ينتهي الرمز خلال 4:5"));
        decideTvCode(code(a), "approve");
        waitTicking("the login", () -> a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The site's account action answers logged_in true for any live session, including the
        // profile-less one an approved code creates; the failure message prints the cookie stored
        // for the site.
        assertTrue(String.valueOf(CookieManager.getInstance().getCookie(site.siteUrl())), Net.fetchText(site.siteUrl() + "api/app_native.php?action=account", null, null).contains("\"logged_in\":true"));
        assertNotNull(CookieManager.getInstance().getCookie(site.siteUrl()));
    }

    @Test public void deniedGetsANewCodeAndExpiredOffersRenew() throws Exception {
        TvLoginActivity a = start(TvLoginActivity.class, null);
        waitUntil("the code", () -> code(a) != null);
        String first = code(a);
        decideTvCode(first, "deny");
        waitTicking("a new code", () -> code(a) != null && !code(a).equals(first));
        // With a zero expiry, the next poll of a pending code reports expired.
        site.expireTvCodes();
        waitTicking("the expiry", () -> shows(a, "انتهت صلاحية الرمز"));
        String expired = code(a);
        tap(a, "رمز جديد");
        waitUntil("a renewed code", () -> code(a) != null && !code(a).equals(expired) && shows(a, "بانتظار المسح…"));
    }
}
