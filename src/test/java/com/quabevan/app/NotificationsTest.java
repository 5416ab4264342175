/*
 * Checks from the home screen that tapping one header label opens a dialog listing notifications,
 * and that showing the list has a side effect on the site: every returned notification must come
 * to report is_read equal to 1.
 */
package com.quabevan.app;

import static org.junit.Assert.*;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NotificationsTest extends SiteTest {
    @Test public void bellListsNotificationsAndMarksUnreadOnesRead() throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        tap(home, "\u266a");
        View list = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitUntil("the list", () -> find(list, "حلقة جديدة") != null);
        assertNotNull(find(list, "أهلاً بك في سيماكس"));
        waitUntil("marked read", () -> {
            try {
                JSONArray n = new JSONObject(Net.fetchText(site.siteUrl() + "api/seen.php?action=list", null, null)).getJSONArray("notifications");
                // Any entry with is_read other than 1, or a failed fetch or parse, returns false,
                // so waitUntil retries until its 30-second limit.
                for (int i = 0; i < n.length(); i++) if (n.getJSONObject(i).getInt("is_read") != 1) return false;
                return true;
            } catch (Exception e) { return false; }
        });
    }
}
