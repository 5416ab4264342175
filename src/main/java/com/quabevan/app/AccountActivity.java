/*
 * Builds the account page from one JSON answer of the account action, or a sign-in prompt for
 * guests. onCreate draws the cached answer at once, or a spinner if there is none, and then load
 * fetches a fresh answer. Each answer goes through render, which clears body and rebuilds it, so
 * repeated loads never stack views. A signed-in answer is cached and a signed-out one removes
 * account.json. logout clears cookies and both cached files before showing the guest prompt.
 */
package com.quabevan.app;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * «حسابي»: the profile, the subscription and devices lines, downloads, linking a TV, new-content
 * notifications, managing profiles and signing out. The account answer is cached and shown first.
 */
public class AccountActivity extends NativePage {
    /**
     * Holds everything below the page head. Each caller clears it before adding, so it shows one
     * state at a time: profile, guest prompt, spinner or retry.
     */
    private LinearLayout body;

    @Override protected String navKey() { return "account"; }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        content.addView(pageHead("حسابي", null));
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 13), 0, Ui.dp(this, 13), 0);
        content.addView(body);
        JSONObject snap = Api.loadCache(this, "account");
        // A cached answer renders at once so the page isn't blank while the request runs or fails;
        // load still runs and replaces it when the server answers.
        if (snap != null) render(snap); else body.addView(spinner(40));
        load();
    }

    /** Coming back from profiles or sign-in shows the current account. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity is reused with a new intent, onCreate does not run again, so the page
        // is reloaded here instead.
        load();
    }

    private void load() {
        Api.get("api/app_native.php?action=account", new Api.Callback() {
            @Override public void done(JSONObject json, String error) {
                // A failed request keeps the cached page if there is one. Only with nothing cached
                // is the body replaced by the retry state, whose button calls load again.
                if (json == null) {
                    if (Api.loadCache(AccountActivity.this, "account") != null) return;
                    body.removeAllViews();
                    body.addView(emptyState("fa-solid fa-wifi", Ui.TEXT3, "تعذّر التحميل", null, "إعادة المحاولة", v -> load()));
                    return;
                }
                // A signed-in session without a chosen profile opens the profiles page, with next
                // pointing back to the account page. Nothing is rendered or cached for that
                // answer.
                if (json.optBoolean("logged_in") && json.optBoolean("requires_profile")) {
                    Cards.openWeb(AccountActivity.this, "pages/profiles.php?next=/?page=account");
                    return;
                }
                // Only signed-in answers are cached. A signed-out answer deletes the stored copy,
                // so a later start doesn't show a stale profile.
                if (json.optBoolean("logged_in")) Api.saveCache(AccountActivity.this, "account", json);
                else getFileStreamPath("account.json").delete();
                render(json);
            }
        });
    }

    private void render(JSONObject json) {
        body.removeAllViews();
        // Guests get only the sign-in prompt; everything below assumes logged_in is true.
        if (!json.optBoolean("logged_in")) { guest(); return; }
        JSONObject p = json.optJSONObject("profile");
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout avatar = new FrameLayout(this);
        GradientDrawable ov = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Ui.BLUE, 0xFF153866});
        ov.setShape(GradientDrawable.OVAL);
        avatar.setBackground(ov);
        // profile may be missing. Then the avatar falls back to the letter «س» and the name line
        // is empty.
        String av = p == null ? "" : p.optString("avatar");
        if (!av.isEmpty()) {
            ImageView ai = new ImageView(this);
            ai.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Ui.clip(ai, Ui.dp(this, 32));
            avatar.addView(ai, new FrameLayout.LayoutParams(-1, -1));
            Img.get(this).load(ai, av, Ui.dp(this, 64), Ui.dp(this, 64), true);
        } else {
            TextView init = Ui.text(this, p == null ? "س" : p.optString("initial", "س"), 24, 700, 0xFFFFFFFF);
            init.setGravity(Gravity.CENTER);
            avatar.addView(init, new FrameLayout.LayoutParams(-1, -1));
        }
        row.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 64)));
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPaddingRelative(Ui.dp(this, 14), 0, 0, 0);
        info.addView(Ui.text(this, p == null ? "" : p.optString("name"), 18, 700, Ui.TEXT));
        JSONObject access = json.optJSONObject("access");
        // The subscription counts as active only when access exists and has_access is true. Only
        // then is until read. The same flag picks the green or red status colour and hides or
        // shows the activation row.
        boolean active = access != null && access.optBoolean("has_access");
        TextView st = Ui.text(this, active ? "الاشتراك فعال حتى " + access.optString("until") : "الاشتراك منتهي",
                13, 500, active ? 0xFF34D399 : 0xFFFCA5A5);
        st.setPadding(0, Ui.dp(this, 5), 0, 0);
        info.addView(st);
        // The devices line appears only when the answer has a devices object; missing counts read
        // as 0. For example, active 1 and max 3 give «1 من 3».
        JSONObject dev = json.optJSONObject("devices");
        if (dev != null) {
            TextView dv = Ui.text(this, "الأجهزة المفعّلة: " + dev.optInt("active") + " من " + dev.optInt("max"), 12, 400, Ui.TEXT3);
            dv.setPadding(0, Ui.dp(this, 3), 0, 0);
            info.addView(dv);
        }
        // Width 0 with weight 1 lets the text column take all the width the 64dp avatar leaves.
        row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.bottomMargin = Ui.dp(this, 18);
        body.addView(row, rp);

        // Rows appear in call order. The activation row comes first and only while the
        // subscription is inactive.
        if (!active) action("fa-solid fa-shield-halved", "تفعيل الاشتراك", v -> Cards.openWeb(this, "pages/activate.php"));
        action("fa-solid fa-download", "التنزيلات", v -> startActivity(new Intent(this, DownloadsActivity.class)));
        action("fa-solid fa-tv", "ربط التلفاز", v -> Cards.openWeb(this, "pages/tv-link.php"));
        action("fa-solid fa-users", "إدارة الملفات الشخصية", v -> Cards.openWeb(this, "pages/profiles.php?next=/?page=account"));
        // The notification row gets no click listener. Its Switch, appended to the returned row,
        // is the control, and it starts from NotifyJob's current enabled state.
        LinearLayout notify = action("fa-solid fa-bell", "إشعارات المحتوى الجديد", null);
        Switch sw = new Switch(this);
        sw.setChecked(NotifyJob.enabled(this));
        sw.setOnCheckedChangeListener((b, on) -> { if (on) NotifyJob.enable(this); else NotifyJob.disable(this); });
        notify.addView(sw);
        action("fa-solid fa-right-from-bracket", "تسجيل الخروج", v -> logout());
    }

    /**
     * Appends a 52dp rounded row to body, with an icon and a weighted label, and returns it so a
     * caller can add a trailing control. A null onClick leaves the row without a listener.
     */
    private LinearLayout action(String icon, String label, View.OnClickListener onClick) {
        LinearLayout a = new LinearLayout(this);
        a.setGravity(Gravity.CENTER_VERTICAL);
        a.setBackground(Ui.round(this, Ui.GLASS, 14, Ui.BORDER));
        a.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        a.addView(Ui.icon(this, icon, 14, Ui.BLUE3), new LinearLayout.LayoutParams(Ui.dp(this, 22), -2));
        TextView t = Ui.text(this, label, 14, 600, Ui.TEXT);
        t.setPaddingRelative(Ui.dp(this, 10), 0, 0, 0);
        a.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        if (onClick != null) a.setOnClickListener(onClick);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 52));
        lp.bottomMargin = Ui.dp(this, 10);
        body.addView(a, lp);
        return a;
    }

    private void guest() {
        body.addView(emptyState("fa-solid fa-user", Ui.BLUE3, "أدخل كود التفعيل", "لإدارة حسابك وملفاتك الشخصية", "الدخول بالكود",
                v -> Cards.openWeb(this, "pages/login.php")));
    }

    private void logout() {
        // new JSONObject().put declares a checked JSONException, hence the try. Any exception from
        // building or posting is swallowed, and the page stays as it is.
        try {
            Api.post("api/auth.php", new JSONObject().put("action", "logout"), new Api.Callback() {
                @Override public void done(JSONObject json, String error) {
                    // The callback ignores json and error, so local state is wiped whatever the
                    // server answers. Removing cookies ends the WebView session shared with native
                    // requests, and flush persists the removal; the cached home and account files
                    // go too.
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().flush();
                    getFileStreamPath("home.json").delete();
                    getFileStreamPath("account.json").delete();
                    body.removeAllViews();
                    guest();
                }
            });
        } catch (Exception ignored) {}
    }
}
