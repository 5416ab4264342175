/*
 * Builds a library screen with four tabs (saved items, in-progress, finished and subscriptions),
 * each of which fetches a list from a server endpoint and shows it as a grid of poster cards.
 * select highlights the chosen tab and calls load. load bumps a request counter so that only the
 * newest response is drawn. That response then chooses between an error view, a guest prompt, a
 * profile page, an empty message or the grid. The tab field is shared state read by load, empty,
 * card and remove, so it always reflects the tab selected last.
 */
package com.quabevan.app;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryActivity extends NativePage {
    /**
     * Each row holds a key, an icon class and a label. The key becomes the tab view's tag that
     * select matches against, and the same keys drive the switches in load, empty, card and
     * remove.
     */
    private static final String[][] TABS = {
            {"favorites", "fa-solid fa-bookmark", "المفضلة"}, {"continue", "fa-solid fa-clock-rotate-left", "أكمل المشاهدة"},
            {"completed", "fa-solid fa-circle-check", "شُوهدت"}, {"subs", "fa-solid fa-bell", "اشتراكاتي"}};
    private String tab = "favorites";
    private LinearLayout tabsRow;
    private HorizontalScrollView tabsScroll;
    private LinearLayout body;
    /**
     * Incremented by every load; each callback keeps its own id and drops itself if the counter
     * has moved on. For example, favorites starts load 1, then a quick tap on continue starts load
     * 2, so when response 1 arrives version is 2 and it is ignored.
     */
    private int version;
    /**
     * Stays false until the first onResume, so the resume that follows onCreate does not start a
     * second request on top of the one select already started.
     */
    private boolean resumed;

    @Override
    protected String navKey() { return "favorites"; }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        content.addView(pageHead("مكتبتي", "محتواك المحفوظ والمُشاهد"));

        tabsRow = new LinearLayout(this);
        tabsRow.setPadding(Ui.dp(this, 13), 0, Ui.dp(this, 13), 0);
        for (String[] t : TABS) {
            LinearLayout tabView = new LinearLayout(this);
            tabView.setGravity(Gravity.CENTER_VERTICAL);
            tabView.setTag(t[0]);
            tabView.setPadding(Ui.dp(this, 11), 0, Ui.dp(this, 11), 0);
            tabView.addView(Ui.icon(this, t[1], 11, Ui.TEXT2));
            TextView label = Ui.text(this, t[2], 11, 700, Ui.TEXT2);
            label.setPaddingRelative(Ui.dp(this, 5), 0, 0, 0);
            tabView.addView(label);
            tabView.setOnClickListener(v -> select(t[0]));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, Ui.dp(this, 36));
            // Only tabs after the first get a start margin, so spacing appears between tabs but
            // not before the first one.
            if (tabsRow.getChildCount() > 0) lp.setMarginStart(Ui.dp(this, 8));
            tabsRow.addView(tabView, lp);
        }
        tabsScroll = new HorizontalScrollView(this);
        tabsScroll.setHorizontalScrollBarEnabled(false);
        tabsScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        tabsScroll.addView(tabsRow);
        LinearLayout.LayoutParams tabsLp = new LinearLayout.LayoutParams(-1, -2);
        tabsLp.bottomMargin = Ui.dp(this, 16);
        content.addView(tabsScroll, tabsLp);
        // The tab strip stays hidden until a response that is neither a guest redirect nor a
        // profile redirect arrives; guest hides it again.
        tabsScroll.setVisibility(View.GONE);

        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 13), 0, Ui.dp(this, 13), 0);
        content.addView(body);
        // Selecting here both paints the initial highlight and starts the first load.
        select("favorites");
    }

    @Override protected void onResume() {
        super.onResume();
        // On later resumes the page refreshes without a spinner, so the current grid stays on
        // screen until the new response replaces it.
        if (resumed) load(false);
        resumed = true;
    }

    private void select(String value) {
        tab = value;
        for (int i = 0; i < tabsRow.getChildCount(); i++) {
            LinearLayout tabView = (LinearLayout) tabsRow.getChildAt(i);
            boolean on = value.equals(tabView.getTag());
            tabView.setBackground(Ui.pill(this, on ? 0x330a84ff : 0x0effffff, on ? 0x7a0a84ff : Ui.BORDER));
            // Each child is cast to TextView; this holds because a tab contains only the icon from
            // Ui.icon and the label from Ui.text.
            for (int j = 0; j < tabView.getChildCount(); j++) ((TextView) tabView.getChildAt(j)).setTextColor(on ? 0xffffffff : Ui.TEXT2);
        }
        load(true);
    }

    private void load(boolean showSpinner) {
        int requestId = ++version;
        // Only the spinner path empties the body up front; a silent reload leaves the old content
        // until its callback clears it.
        if (showSpinner) { clearPending(); body.removeAllViews(); body.addView(spinner(40)); }
        String path;
        switch (tab) {
            case "continue": path = "api/history.php?action=continue"; break;
            case "completed": path = "api/history.php?action=completed"; break;
            case "subs": path = "api/history.php?action=subscriptions"; break;
            default: path = "api/favorite.php?action=list"; break;
        }
        Api.get(path, new Api.Callback() {
            @Override public void done(JSONObject response, String error) {
                // Ignore responses from requests superseded by a newer load
                if (requestId != version) return;
                // The body is cleared for every outcome, including errors, so each branch below
                // starts from an empty container.
                clearPending(); body.removeAllViews();
                if (response == null) { body.addView(LibraryActivity.this.emptyState("fa-solid fa-circle-exclamation", Ui.TEXT3, "حدث خطأ", "تعذّر تحميل المحتوى", "إعادة المحاولة", v -> LibraryActivity.this.load(true))); return; }
                // A redirect without requires_profile means no signed-in user, so the guest prompt
                // is shown. When requires_profile is set, the next line opens the profile page
                // instead and leaves the body empty.
                if (response.has("redirect") && !response.optBoolean("requires_profile")) { guest(); return; }
                if (response.optBoolean("requires_profile")) { Cards.openWeb(LibraryActivity.this, "pages/profiles.php"); return; }
                tabsScroll.setVisibility(View.VISIBLE);
                JSONArray items = response.optJSONArray("items");
                // A missing or empty items array shows the tab-specific empty message while
                // keeping the tab strip visible.
                if (items == null || items.length() == 0) { empty(); return; }
                LinearLayout grid = new LinearLayout(LibraryActivity.this);
                grid.setOrientation(LinearLayout.VERTICAL);
                body.addView(grid);
                // The column count is computed once per response, and the 13 dp gaps passed to
                // addToGrid are the same values card passes to colWidth.
                int cols = cols();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject obj = items.optJSONObject(i);
                    // Array entries that are not objects are skipped rather than drawn as blank
                    // cards.
                    if (obj != null) addToGrid(grid, card(obj, cols), cols, Ui.dp(LibraryActivity.this, 13), Ui.dp(LibraryActivity.this, 13));
                }
                loadVisibleSoon();
            }
        });
    }

    private int cols() {
        // Converts the screen width to dp: 1080 px at density 2.75 gives about 393 dp, which means
        // 2 columns. Widths from 600 to 899 dp give 3 columns, and 900 dp or more give 5.
        float dp = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
        return dp >= 900 ? 5 : dp >= 600 ? 3 : 2;
    }

    private void guest() {
        tabsScroll.setVisibility(View.GONE);
        body.addView(emptyState("fa-regular fa-bookmark", Ui.BLUE3, "أدخل كود التفعيل", "لحفظ ومتابعة محتواك", "الدخول بالكود", v -> Cards.openWeb(LibraryActivity.this, "pages/login.php")));
    }

    private void empty() {
        switch (tab) {
            case "continue": body.addView(emptyState("fa-regular fa-clock-rotate-left", Ui.BLUE3, "لا يوجد محتوى قيد المشاهدة", null, null, null)); break;
            case "completed": body.addView(emptyState("fa-regular fa-circle-check", Ui.BLUE3, "لم تُكمل مشاهدة أي محتوى بعد", null, null, null)); break;
            case "subs": body.addView(emptyState("fa-regular fa-bell", Ui.BLUE3, "لا توجد اشتراكات", null, null, null)); break;
            default: body.addView(emptyState("fa-regular fa-bookmark", Ui.BLUE3, "لا يوجد محفوظات", "احفظ الأفلام والمسلسلات لتجدها هنا", null, null)); break;
        }
    }

    private View card(JSONObject item, int cols) {
        int id = item.optInt("content_id");
        // When content_type is missing it defaults to tv on the subscriptions tab and movie
        // elsewhere. Any value other than exactly "tv" is treated as movie.
        String type = "tv".equals(item.optString("content_type", tab.equals("subs") ? "tv" : "movie")) ? "tv" : "movie";
        int season = item.optInt("season"), episode = item.optInt("episode");
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.round(this, 0xff0d1520, 12, 0x2e2563eb));
        // At least one pixel of padding is kept so the rounded border stays visible even where 1
        // dp rounds down to 0 px.
        int p = Math.max(1, Ui.dp(this, 1));
        card.setPadding(p, p, p, p);
        Ui.clip(card, Ui.dp(this, 12));
        // The poster takes the column width minus the padding on both sides, with a 2:3 ratio; a
        // 200 px width gives a 300 px height.
        int w = colWidth(cols, 13, 13) - p * 2;
        int h = Math.round(w * 1.5f);
        FrameLayout poster = new FrameLayout(this);
        poster.setBackgroundColor(0xff121e2e);
        String path = item.optString("poster", "");
        // Both an empty path and the literal text null fall back to the placeholder icon.
        if (!path.isEmpty() && !"null".equals(path)) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.addView(image, new FrameLayout.LayoutParams(-1, -1));
            // Relative paths are prefixed with the TMDB w342 image base, while values starting
            // with http are used as they are.
            String url = path.startsWith("http") ? path : "https://image.tmdb.org/t/p/w342" + path;
            enqueue(image, url, w, h);
        } else {
            poster.addView(Ui.icon(this, "fa-regular fa-image", 22, 0xff364d62), new FrameLayout.LayoutParams(-1, -1));
        }

        boolean favorites = tab.equals("favorites"), subs = tab.equals("subs");
        // On favorites and subscriptions the button shows the filled bookmark or bell, meaning the
        // item is active. The other tabs show an X instead.
        TextView remove = Ui.icon(this, favorites ? "fa-solid fa-bookmark" : subs ? "fa-solid fa-bell" : "fa-solid fa-xmark", favorites || subs ? 10 : 11, 0xffffffff);
        remove.setBackground((favorites || subs) ? Ui.round(this, Ui.BLUE, 7) : Ui.round(this, 0xc7020408, 7, 0x332563eb));
        FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(Ui.dp(this, 26), Ui.dp(this, 26), Gravity.TOP | Gravity.LEFT);
        rp.setMargins(Ui.dp(this, 6), Ui.dp(this, 6), 0, 0);
        poster.addView(remove, rp);
        remove.setOnClickListener(v -> remove(card, id, type));

        if (favorites) {
            double rating = item.optDouble("rating", 0);
            LinearLayout ratingBadge = new LinearLayout(this);
            ratingBadge.setGravity(Gravity.CENTER_VERTICAL);
            ratingBadge.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            ratingBadge.setBackground(Ui.round(this, 0xcc000000, 5));
            ratingBadge.setPadding(Ui.dp(this, 5), Ui.dp(this, 2), Ui.dp(this, 5), Ui.dp(this, 2));
            ratingBadge.addView(Ui.icon(this, "fa-solid fa-star", 10, Ui.STAR));
            TextView rl = Ui.text(this, String.format(Locale.US, "%.1f", rating), 10, 700, Ui.STAR);
            rl.setPadding(Ui.dp(this, 2), 0, 0, 0);
            ratingBadge.addView(rl);
            FrameLayout.LayoutParams rbp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT);
            rbp.setMargins(0, 0, Ui.dp(this, 6), Ui.dp(this, 6));
            poster.addView(ratingBadge, rbp);
        }

        // The badge appears only when both numbers are positive; season 2, episode 5 gives "م2
        // ح5".
        String badge = season > 0 && episode > 0 ? "م" + season + " ح" + episode : "";
        if (tab.equals("continue")) {
            double progress = item.optDouble("progress", 0);
            if (progress > 0) {
                LinearLayout pb = new LinearLayout(this);
                pb.setGravity(Gravity.CENTER_VERTICAL);
                pb.setBackground(Ui.round(this, 0xe62563eb, 5));
                pb.setPadding(Ui.dp(this, 7), Ui.dp(this, 2), Ui.dp(this, 7), Ui.dp(this, 2));
                pb.addView(Ui.icon(this, "fa-solid fa-play", 8, 0xffffffff));
                TextView pt = Ui.text(this, Math.round(progress) + "%", 9, 800, 0xffffffff); pt.setPaddingRelative(Ui.dp(this, 3), 0, 0, 0); pb.addView(pt);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT); lp.setMargins(0, Ui.dp(this, 7), Ui.dp(this, 7), 0); poster.addView(pb, lp);
            }
            // Offset 12 lifts the episode badge above the 4 dp progress bar at the bottom; the
            // completed tab uses 8 because it has no bar.
            if (!badge.isEmpty()) poster.addView(epBadge(badge), epLp(12));
            FrameLayout prog = new FrameLayout(this); prog.setBackgroundColor(0x80000000);
            View fill = new View(this); fill.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xff2563eb, 0xff3b82f6}));
            // The fill width is the poster width scaled by progress, capped at 100; progress 45 on
            // a 300 px poster gives a 135 px fill.
            prog.addView(fill, new FrameLayout.LayoutParams((int) (w * Math.min(100, progress) / 100), -1, Gravity.LEFT));
            poster.addView(prog, new FrameLayout.LayoutParams(-1, Ui.dp(this, 4), Gravity.BOTTOM));
        } else if (tab.equals("completed")) {
            TextView check = Ui.icon(this, "fa-solid fa-check", 10, 0xffffffff); check.setBackground(Ui.round(this, 0xeb10b981, 6));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22), Gravity.TOP | Gravity.RIGHT); lp.setMargins(0, Ui.dp(this, 7), Ui.dp(this, 7), 0); poster.addView(check, lp);
            if (!badge.isEmpty()) poster.addView(epBadge(badge), epLp(8));
        }
        card.addView(poster, new LinearLayout.LayoutParams(-1, h));

        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 8));
        String title = item.optString("title", ""); TextView t = Ui.text(this, title.isEmpty() ? "بلا عنوان" : title, 11, 600, 0xffeaf2ff); t.setMaxLines(2); t.setMinLines(2); t.setEllipsize(TextUtils.TruncateAt.END); t.setLineSpacing(0, 1.3f); info.addView(t);
        TextView kind = Ui.text(this, "movie".equals(type) ? "فيلم" : "مسلسل", 10, 400, 0xff364d62); kind.setPadding(0, Ui.dp(this, 2), 0, 0); info.addView(kind);
        card.addView(info);
        card.setOnClickListener(v -> {
            // Favorites and subscriptions open the details page, and subscriptions always use tv.
            // The history tabs open the player at the saved season and episode.
            if (favorites || subs) Cards.openDetails(LibraryActivity.this, id, subs ? "tv" : type);
            else Cards.openWatch(LibraryActivity.this, id, type, season, episode);
        });
        return card;
    }

    private TextView epBadge(String text) {
        TextView tv = Ui.text(this, text, 9, 700, 0xffffffff); tv.setBackground(Ui.round(this, 0xcc000000, 5)); tv.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2)); return tv;
    }

    private FrameLayout.LayoutParams epLp(int y) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.LEFT); lp.setMargins(Ui.dp(this, 7), 0, 0, Ui.dp(this, y)); return lp;
    }

    /**
     * Picks the endpoint from the current tab. Favorites posts a remove with id and type,
     * subscriptions post an unsubscribe with the id only, and the history tabs post a remove with
     * id and type. Building the payload sits inside the try block because JSONObject.put declares
     * a checked exception.
     */
    private void remove(View card, int id, String type) {
        try {
            String path;
            JSONObject payload = new JSONObject();
            if (tab.equals("favorites")) { path = "api/favorite.php"; payload.put("action", "remove").put("content_id", id).put("content_type", type); }
            else { path = "api/history.php"; if (tab.equals("subs")) payload.put("action", "unsubscribe").put("content_id", id); else payload.put("action", "remove").put("content_id", id).put("content_type", type); }
            // The card fades out before the server answers. If the request fails it fades back in
            // and a toast appears; on success the list reloads without a spinner.
            card.animate().alpha(0).setDuration(250).start();
            Api.post(path, payload, new Api.Callback() { @Override public void done(JSONObject response, String error) { if (response == null) { card.animate().alpha(1).setDuration(150).start(); Toast.makeText(LibraryActivity.this, "تعذّر الحذف", Toast.LENGTH_SHORT).show(); return; } load(false); } });
        } catch (Exception ignored) {}
    }
}
