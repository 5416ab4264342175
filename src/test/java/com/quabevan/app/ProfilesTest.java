/*
 * Exercises ProfilesActivity against the test site. One test takes a signed-in, paid account
 * through a rejected empty name, adding a profile, adding one with a picked image, renaming and
 * deleting it, and choosing a profile, which finishes the screen and starts AccountActivity as the
 * next extra asks. The other checks the three exits that happen at once: signed out to the login
 * page, unpaid to the activation page, and logout, after which the account API reports logged_in
 * false.
 */
package com.quabevan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ProfilesTest extends SiteTest {

    /**
     * Looks up the latest dialog on every call, so after a save it returns whichever dialog is
     * current.
     */
    private static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /**
     * Returns the raw account JSON so that assertions can look for the chosen profile or the
     * signed-out flag.
     */
    private String account() throws Exception {
        return Net.fetchText(site.siteUrl() + "api/app_native.php?action=account", null, null);
    }

    @Test public void selectAddEditDeleteWithAccess() throws Exception {
        signIn(0);
        site.setPaid(true);
        ProfilesActivity a = start(ProfilesActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfilesActivity.class).putExtra("next", "account"));
        waitUntil("the profiles", () -> shows(a, "أحمد") && shows(a, "سارة"));

        tap(a, "إضافة ملف");
        // Saving with an empty name shows a validation message in the dialog instead of saving.
        tap(dialog(), "حفظ");
        assertNotNull(find(dialog(), "اكتب اسماً من 1 إلى 40 حرفاً"));
        first(dialog(), EditText.class).setText("ليلى");
        tap(dialog(), "حفظ");
        waitUntil("the new profile", () -> shows(a, "ليلى"));

        tap(a, "إضافة ملف");
        tap(dialog(), "اختيار صورة من الهاتف");
        // The picture button starts an ACTION_GET_CONTENT picker for a result; receiveResult hands
        // back, as a file URI, a PNG fetched from the site.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File png = File.createTempFile("avatar", ".png");
        Files.write(png.toPath(), Net.fetch(site.siteUrl() + "img/avatar_me.png", null, 0, -1, null));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        first(dialog(), EditText.class).setText("صورتي");
        tap(dialog(), "حفظ");
        waitUntil("the profile with a picture", () -> shows(a, "صورتي"));
        // Once this profile exists the add label no longer shows, so the screen stops offering to
        // add more.
        assertFalse(shows(a, "إضافة ملف"));
        assertTrue(Net.fetchText(site.siteUrl() + "api/app_native.php?action=profiles", null, null).contains("upload"));

        // The last edit label belongs to the newest profile, which is listed after the others.
        tapLast(a.content, "\u270e");
        assertNotNull(find(dialog(), "تعديل الملف الشخصي"));
        first(dialog(), EditText.class).setText("صورة");
        tap(dialog(), "حفظ");
        waitUntil("the renamed profile", () -> shows(a, "صورة") && !shows(a, "صورتي"));
        tapLast(a.content, "\u270e");
        tap(dialog(), "حذف");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the deleted profile", () -> !shows(a, "صورة"));

        tap(a, "سارة");
        // Choosing a profile finishes the screen; the started intent goes to AccountActivity, and
        // the site's account data then names that profile.
        waitUntil("the choice", () -> a.isFinishing());
        assertEquals(AccountActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(account().contains("سارة"));
    }

    @Test public void logoutNoAccessAndSignedOut() throws Exception {
        ProfilesActivity out = start(ProfilesActivity.class, null);
        waitUntil("the login page", () -> out.isFinishing());
        assertTrue(next(out).getDataString().endsWith("pages/login.php"));

        // Profile 1 signs in without paid access until setPaid(true), so the screen redirects to
        // activation.
        signIn(1);
        ProfilesActivity unpaid = start(ProfilesActivity.class, null);
        waitUntil("the activation page", () -> unpaid.isFinishing());
        assertTrue(next(unpaid).getDataString().contains("pages/activate.php"));

        site.setPaid(true);
        ProfilesActivity a = start(ProfilesActivity.class, null);
        waitUntil("the profiles", () -> shows(a, "أحمد"));
        // This label logs out, which ends the session on the site as well as finishing the screen.
        tap(a, "\u21e5");
        waitUntil("the logout", () -> a.isFinishing());
        assertTrue(next(a).getDataString().endsWith("pages/login.php"));
        assertTrue(account().contains("\"logged_in\":false"));
    }
}
