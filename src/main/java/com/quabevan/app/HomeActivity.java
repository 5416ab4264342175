/*
 * Home screen that shows a slide carousel and horizontal rows of movie cards built from the home
 * API response. The last good response is drawn from the cache at once on create, then refresh
 * fetches a new one, saves it to the cache and redraws it. rerender redraws from that cache after
 * favorites are refreshed. loadedAt drives a full reload when the screen resumes more than ten
 * minutes after the last success, and the carousel is started and stopped with resume and pause.
 */
package com.quabevan.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends NativePage {

    @Override protected String navKey() { return "home"; }
    @Override protected int topPadding() { return 81; }

    /**
     * Replaced on each render that has slides; kept so resume, pause and the next render can start
     * or stop it.
     */
    private Carousel carousel;

    /** يعيد الرسم من الكاش بعد تحديث المفضلة. */
    private final Runnable rerender = new Runnable() {
        @Override public void run() {
            JSONObject snap = Api.loadCache(HomeActivity.this, "home");
            // Nothing is redrawn when the cache is empty.
            if (snap != null) render(snap);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        JSONObject snap = Api.loadCache(this, "home");
        // Cached content avoids a blank screen while the network call runs; the spinner is shown
        // only when nothing is cached.
        if (snap != null) render(snap); else loading.setVisibility(View.VISIBLE);
        refresh();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Opening the existing activity again scrolls back to the top and reloads.
        scroll.scrollTo(0, 0);
        refresh();
    }

    /** رقم عند آخر تحديث ناجح (لتجديد المحتوى بعد 10 دقائق من الخلفية). */
    private long loadedAt;

    @Override protected void onResume() {
        super.onResume();
        if (carousel != null) carousel.start();
        // 600000 ms is ten minutes. loadedAt is 0 until a fetch succeeds, so a screen showing only
        // cached data just refreshes favorites here.
        if (loadedAt > 0 && System.currentTimeMillis() - loadedAt > 600000L) refresh();
        else refreshFavorites(rerender);
    }
    @Override protected void onPause() {
        super.onPause();
        if (carousel != null) carousel.stop();
    }

    private void refresh() {
        Api.get("api/app_native.php?action=home", new Api.Callback() {
            @Override public void done(JSONObject res, String error) {
                if (res == null || !res.optBoolean("success")) {
                    // On failure, any content already shown, for example from cache, is kept. The
                    // error view appears only on an empty page; the spinner a retry showed stops.
                    loading.setVisibility(View.GONE);
                    if (content.getChildCount() == 0) showError();
                    return;
                }
                // The success time, cache write and render come before the favorites refresh, so
                // rerender then reads the response just saved.
                loadedAt = System.currentTimeMillis();
                Api.saveCache(HomeActivity.this, "home", res);
                render(res);
                refreshFavorites(rerender);
            }
        });
    }

    /** أيقونة واي فاي + زر «إعادة المحاولة» ورابط التنزيلات. */
    private void showError() {
        // Everything in content is replaced by a centered message, a retry button and a link to
        // the downloads screen.
        loading.setVisibility(View.GONE);
        content.removeAllViews();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(Ui.dp(this, 30), Ui.dp(this, 120), Ui.dp(this, 30), 0);

        box.addView(Ui.icon(this, "fa-solid fa-wifi", 34, Ui.TEXT3));
        TextView msg = Ui.text(this, "تعذّر تحميل المحتوى. تأكد من الإنترنت.", 14, 600, Ui.TEXT2);
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 18));
        box.addView(msg);
        TextView retry = Ui.text(this, "إعادة المحاولة", 13, 700, 0xFFFFFFFF);
        retry.setGravity(Gravity.CENTER);
        retry.setBackground(Ui.primaryButton(this, 14));
        retry.setPadding(Ui.dp(this, 22), Ui.dp(this, 12), Ui.dp(this, 22), Ui.dp(this, 12));
        retry.setOnClickListener(new View.OnClickListener() {
            // Retry shows the spinner again; refresh hides it both on success, through render, and
            // on failure.
            @Override public void onClick(View v) { loading.setVisibility(View.VISIBLE); refresh(); }
        });
        box.addView(retry);
        TextView dl = Ui.text(this, "التنزيلات", 13, 700, Ui.BLUE3);
        dl.setPadding(0, Ui.dp(this, 16), 0, 0);
        dl.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(new Intent(HomeActivity.this, DownloadsActivity.class)); }
        });
        box.addView(dl);
        content.addView(box);
    }

    private void render(JSONObject res) {
        loading.setVisibility(View.GONE);
        // The old carousel is stopped before its view is dropped with the rest of the content.
        if (carousel != null) carousel.stop();
        content.removeAllViews();
        clearPending();
        int sw = getResources().getDisplayMetrics().widthPixels;
        int screenDp = Math.round(sw / getResources().getDisplayMetrics().density);

        JSONArray slides = res.optJSONArray("slides");
        if (slides != null && slides.length() > 0) {
            // The slide spans the screen minus the 12dp margins set on each side below.
            int slideW = sw - Ui.dp(this, 24);
            // Height in dp grows with screen width: 350 up to 380dp wide, then half of each extra
            // dp, capped at 520. A 420dp screen gives 350 + 20 = 370.
            int slideH = Ui.dp(this, screenDp <= 380 ? 350 : Math.min(520, 350 + (screenDp - 380) / 2));
            carousel = new Carousel(this, slides, favs, this, slideW, slideH);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, slideH);
            cp.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 28));
            content.addView(carousel, cp);
            carousel.start();
        }

        JSONArray secs = res.optJSONArray("sections");
        if (secs != null) for (int s = 0; s < secs.length(); s++) {
            JSONObject sec = secs.optJSONObject(s);
            if (sec == null) continue;
            JSONArray items = sec.optJSONArray("items");
            // Sections that are not objects or have no items are skipped entirely, header
            // included.
            if (items == null || items.length() == 0) continue;

            LinearLayout block = new LinearLayout(this);
            block.setOrientation(LinearLayout.VERTICAL);
            block.addView(Cards.sectionHeader(this, sec.optString("title"), sec.optString("icon"),
                    sec.optString("logo"), Ui.parseColor(sec.optString("color"), Ui.BLUE3),
                    sec.optString("view_all_url"), this), new LinearLayout.LayoutParams(-1, Ui.dp(this, 34)));

            HorizontalScrollView scroller = new HorizontalScrollView(this);
            scroller.setHorizontalScrollBarEnabled(false);
            scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
            LinearLayout row = new LinearLayout(this);
            row.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 7));
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, Cards.CARD_W), -2);
                // The first card has no start margin; the others are spaced 12dp apart, with the
                // row's 12dp padding at both ends.
                if (i > 0) lp.setMarginStart(Ui.dp(this, 12));
                row.addView(Cards.movieCard(this, it, favs, this), lp);
            }
            scroller.addView(row);
            // loadVisible runs on every horizontal scroll of a row, as cards move into view.
            scroller.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override public void onScrollChange(View v, int x, int y, int ox, int oy) { loadVisible(); }
            });
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
            sp.topMargin = Ui.dp(this, 13);
            block.addView(scroller, sp);

            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
            bp.bottomMargin = Ui.dp(this, 32);
            content.addView(block, bp);
        }
        loadVisibleSoon();
    }
}
