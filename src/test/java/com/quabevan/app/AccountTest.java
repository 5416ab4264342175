/*
 * Robolectric tests for the account page against SiteTest's test site. They cover the guest
 * prompt, the signed-in profile lines and action rows, sign-out, and the notification switch with
 * the job behind it.
 */
package com.quabevan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import org.junit.Test;

public class AccountTest extends SiteTest {
    @Test public void signedOutThenProfileSubscriptionAndActions() throws Exception {
        AccountActivity guest = start(AccountActivity.class, null);
        waitUntil("the sign-in state", () -> shows(guest, "الدخول بالكود"));
        tap(guest, "الدخول بالكود");
        assertTrue(next(guest).getDataString().endsWith("pages/login.php"));

        signIn(1);
        site.setPaid(true);
        AccountActivity a = start(AccountActivity.class, null);
        waitUntil("the profile", () -> shows(a, "أحمد"));
        assertTrue(shows(a, "الاشتراك فعال حتى 2027-06-30"));
        assertTrue(shows(a, "الأجهزة المفعّلة: 1 من 3"));
        tap(a, "التنزيلات");
        assertEquals(DownloadsActivity.class.getName(), next(a).getComponent().getClassName());
        tap(a, "ربط التلفاز");
        assertTrue(next(a).getDataString().endsWith("pages/tv-link.php"));
        tap(a, "إدارة الملفات الشخصية");
        Intent profiles = next(a);
        assertEquals(ProfilesActivity.class.getName(), profiles.getComponent().getClassName());
        // The profiles row must land on ProfilesActivity with next set to account.
        assertEquals("account", profiles.getStringExtra("next"));
        tap(a, "تسجيل الخروج");
        waitUntil("the signed-out state", () -> shows(a, "الدخول بالكود"));
        // Signing out must remove account.json and leave no cookie for the site, matching what
        // logout clears.
        assertFalse(a.getFileStreamPath("account.json").exists());
        assertNull(android.webkit.CookieManager.getInstance().getCookie(site.siteUrl()));
    }

    @Test public void notificationSwitchSchedulesTheJobThatPostsNewItems() throws Exception {
        signIn(1);
        AccountActivity a = start(AccountActivity.class, null);
        waitUntil("the page", () -> find(a.getWindow().getDecorView(), "إشعارات المحتوى الجديد") != null);
        Switch sw = first(a.getWindow().getDecorView(), Switch.class);
        sw.performClick();
        JobScheduler js = (JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(js.getPendingJob(NotifyJob.JOB_ID));
        // Waits for the first NotifyJob check to store last_id. The item added next is then newer
        // and must produce exactly one notification.
        waitUntil("the first check", () -> a.getSharedPreferences(NotifyJob.PREFS, 0).getLong("last_id", -1) >= 0);
        int id = site.addNotification("فيلم جديد", "Orbit متاح الآن");
        NotifyJob.check(a);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        // The notification is expected under 10000 plus the item's id.
        assertNotNull(shadowOf(nm).getNotification(10000 + id));
        // A second click turns the switch off, which must cancel the scheduled job.
        sw.performClick();
        assertNull(js.getPendingJob(NotifyJob.JOB_ID));
    }

}
