/*
 * Builds a browse screen where the user picks movies or series, one genre and optionally one
 * network, then pages results from a discover endpoint into a three-column poster grid. Tab, genre
 * and network clicks change the filter fields and call reload, which resets paging, bumps a
 * version counter and calls load. Load fetches the current page, turns each result into an item
 * with toItem and appends a card. Later pages come from the load-more button or onNearBottom, and
 * the version counter drops responses that belong to an earlier filter.
 */
package com.quabevan.app;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Discover by category. Vertical 3-column grid with load-more pagination. */
public class CategoriesActivity extends NativePage {
    /**
     * Each row pairs the id sent as the genre parameter with its chip label; the TV list below
     * replaces this one when type is "tv".
     */
    private static final Object[][] GENRE_MOVIE = {
            {28, "أكشن"}, {12, "مغامرة"}, {16, "أنيميشن"}, {35, "كوميدي"}, {80, "جريمة"},
            {99, "وثائقي"}, {18, "دراما"}, {10751, "عائلي"}, {14, "فنتازيا"}, {36, "تاريخ"},
            {27, "رعب"}, {10402, "موسيقى"}, {9648, "غموض"}, {10749, "رومانسي"}, {878, "خيال علمي"},
            {53, "إثارة"}, {10752, "حرب"}, {37, "وسترن"}};
    private static final Object[][] GENRE_TV = {
            {10759, "أكشن ومغامرة"}, {16, "أنيميشن"}, {35, "كوميدي"}, {80, "جريمة"},
            {99, "وثائقي"}, {18, "دراما"}, {10751, "عائلي"}, {10762, "أطفال"}, {9648, "غموض"},
            {10763, "أخبار"}, {10764, "واقعي"}, {10765, "خيال وفنتازيا"}, {10766, "دراما يومية"},
            {10767, "حواري"}, {10768, "حرب وسياسة"}, {37, "وسترن"}};
    /**
     * Each row holds the key matched against net, the chip label, the dot colour (TEXT3 if it
     * fails to parse) and the value sent as the query parameter.
     */
    private static final String[][] NETWORKS = {
            {"netflix", "Netflix", "#e50914", "provider:8"},
            {"disney", "Disney+", "#113ccf", "provider:337"},
            {"prime", "Prime", "#00a8e0", "provider:9"},
            {"apple", "Apple TV+", "#999999", "provider:350"},
            {"hbo", "HBO Max", "#7b2cbf", "provider:1899"},
            {"hulu", "Hulu", "#1ce783", "provider:15"},
            {"arabic", "\uD83C\uDDF8\uD83C\uDDE6 عربي", "#16a34a", "arabic"},
    };

    private String type = "movie";
    /**
     * Genre 0 is the "all" chip; page is the next page to request, starting at 1; version grows by
     * one on every reload.
     */
    private int genre = 0, page = 1, version = 0;
    /**
     * Empty means no network is selected; otherwise it holds a key from the first column of
     * NETWORKS.
     */
    private String net = "";
    /**
     * busy blocks overlapping requests; hasMore turns false once the last page is reached or a
     * page comes back empty.
     */
    private boolean busy, hasMore = true;
    /**
     * Items in arrival order, kept so rebuildGrid can redraw cards without fetching again.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private LinearLayout grid, genreRow, netRow;
    private LinearLayout tabMovie, tabTv;
    private View loadMore;

    @Override protected String navKey() { return "categories"; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        content.addView(pageHead("الفئات", "استعرض حسب النوع والمنصة"));
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 13), 0, Ui.dp(this, 13), 0);
        content.addView(box);

        LinearLayout tabs = new LinearLayout(this);
        tabMovie = typeTab("fa-solid fa-film", "أفلام", "movie");
        tabTv = typeTab("fa-solid fa-tv", "مسلسلات", "tv");
        tabs.addView(tabMovie, new LinearLayout.LayoutParams(0, Ui.dp(this, 41), 1));
        View gap = new View(this); tabs.addView(gap, new LinearLayout.LayoutParams(Ui.dp(this, 8), 1));
        tabs.addView(tabTv, new LinearLayout.LayoutParams(0, Ui.dp(this, 41), 1));
        LinearLayout.LayoutParams pt = new LinearLayout.LayoutParams(-1, -2); pt.bottomMargin = Ui.dp(this, 14);
        box.addView(tabs, pt);

        genreRow = new LinearLayout(this);
        box.addView(hscroll(genreRow, 10));
        View sep = new View(this); sep.setBackgroundColor(Ui.BORDER);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, Math.max(1, Ui.dp(this, 1)));
        sp.setMargins(0, 0, 0, Ui.dp(this, 10)); box.addView(sep, sp);
        netRow = new LinearLayout(this);
        for (String[] n : NETWORKS) {
            LinearLayout c = new LinearLayout(this); c.setGravity(Gravity.CENTER_VERTICAL);
            c.setTag(n[0]); c.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
            View dot = new View(this); dot.setBackground(Ui.circle(Ui.parseColor(n[2], Ui.TEXT3), 0, 0));
            c.addView(dot, new LinearLayout.LayoutParams(Ui.dp(this, 7), Ui.dp(this, 7)));
            TextView t = Ui.text(this, n[1], 12, 600, Ui.TEXT2);
            t.setPaddingRelative(Ui.dp(this, 5), 0, 0, 0); c.addView(t);
            // Tapping the selected network again clears it; either way the list restarts from page
            // one.
            c.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { net = net.equals(n[0]) ? "" : n[0]; styleChips(netRow, net); reload(); } });
            addChip(netRow, c);
        }
        styleChips(netRow, "");
        box.addView(hscroll(netRow, 16));
        grid = new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(Ui.dp(this, 13), 0, Ui.dp(this, 13), 0);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2); gp.topMargin = Ui.dp(this, 4);
        box.addView(grid, gp);
        loadMore = loadMoreButton();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 45));
        lp.setMargins(Ui.dp(this, 13), Ui.dp(this, 17), Ui.dp(this, 13), 0);
        box.addView(loadMore, lp);
        // Stays hidden until a response reports more pages.
        loadMore.setVisibility(View.GONE);

        // Must run after grid and loadMore exist, because it builds the genre chips and reload
        // touches both views.
        selectType("movie");
        refreshFavorites(null);
    }

    /**
     * rebuildGrid is passed as the callback to refreshFavorites, so cards are recreated with the
     * refreshed favs.
     */
    @Override protected void onResume() { super.onResume(); refreshFavorites(new Runnable() { public void run() { rebuildGrid(); } }); }

    private HorizontalScrollView hscroll(LinearLayout row, int bottomDp) {
        HorizontalScrollView sv = new HorizontalScrollView(this);
        sv.setHorizontalScrollBarEnabled(false);
        sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        sv.addView(row);
        // -1 is MATCH_PARENT; the 36dp height matches the chip height set in addChip.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 36));
        lp.bottomMargin = Ui.dp(this, bottomDp); sv.setLayoutParams(lp); return sv;
    }
    private void addChip(LinearLayout row, View chip) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, Ui.dp(this, 36));
        // Only chips after the first get a start margin, so spacing falls between chips and not
        // before the first.
        if (row.getChildCount() > 0) p.setMarginStart(Ui.dp(this, 8));
        row.addView(chip, p);
    }
    private void styleChips(LinearLayout row, String active) {
        for (int i = 0; i < row.getChildCount(); i++) {
            // Tags are compared as text, so a genre chip tagged "28" matches an active value of
            // "28"; a missing tag becomes "null" and never matches.
            View v = row.getChildAt(i); boolean on = active.equals(String.valueOf(v.getTag()));
            v.setBackground(Ui.pill(this, on ? 0x330a84ff : 0x0effffff, on ? 0x7a0a84ff : Ui.BORDER));
            // Genre chips are bare TextViews; network chips are layouts whose child 1 is the
            // label, after the dot at index 0.
            TextView t = v instanceof TextView ? (TextView) v : (TextView) ((LinearLayout) v).getChildAt(1);
            t.setTextColor(on ? 0xffffffff : Ui.TEXT2);
        }
    }
    private LinearLayout typeTab(String icon, String label, String t) {
        LinearLayout c = new LinearLayout(this); c.setGravity(Gravity.CENTER);
        c.addView(Ui.icon(this, icon, 13, Ui.TEXT2));
        TextView tt = Ui.text(this, label, 13, 700, Ui.TEXT2); tt.setPaddingRelative(Ui.dp(this, 7), 0, 0, 0);
        c.addView(tt);
        // Tapping the tab already selected does nothing, so the chosen genre and network are kept.
        c.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { if (!t.equals(type)) selectType(t); } });
        return c;
    }
    private void styleTab(LinearLayout tab, boolean on) {
        tab.setBackground(Ui.pill(this, on ? 0x330a84ff : 0x0effffff, on ? 0x7a0a84ff : Ui.BORDER));
        // Every child, the icon included, is cast to TextView, so a tab may hold only TextViews.
        for (int i=0;i<tab.getChildCount();i++) ((TextView)tab.getChildAt(i)).setTextColor(on?0xffffffff:Ui.TEXT2);
    }
    private void selectType(String t) {
        // Both filters reset because the two types use different genre lists.
        type = t; genre = 0; net = "";
        styleTab(tabMovie, t.equals("movie")); styleTab(tabTv, t.equals("tv"));
        genreRow.removeAllViews(); Object[][] gs = t.equals("tv") ? GENRE_TV : GENRE_MOVIE;
        addGenreChip(0, "\uD83C\uDFAC الكل");
        for (Object[] g : gs) addGenreChip((Integer) g[0], (String) g[1]);
        styleChips(genreRow, "0"); styleChips(netRow, "");
        ((HorizontalScrollView) genreRow.getParent()).scrollTo(0, 0);
        reload();
    }
    private void addGenreChip(final int gid, String label) {
        // The id is tagged as text to match the string comparison in styleChips.
        TextView c = Ui.text(this, label, 12, 600, Ui.TEXT2); c.setGravity(Gravity.CENTER); c.setTag(String.valueOf(gid));
        c.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        c.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { genre = gid; styleChips(genreRow, String.valueOf(gid)); reload(); } });
        addChip(genreRow, c);
    }

    private void reload() {
        // version is bumped before load so callbacks from older requests see a mismatch; busy is
        // cleared because a pending request would otherwise leave it set and block this load.
        page = 1; hasMore = true; version++; items.clear(); clearPending(); grid.removeAllViews(); grid.addView(spinner(50));
        loadMore.setVisibility(View.GONE); busy = false; load();
    }
    /**
     * page above 1 means the first page has arrived, so scrolling cannot start a second request
     * before the first finishes.
     */
    @Override protected void onNearBottom() { if (!busy && hasMore && page > 1 && items.size() > 0) load(); }

    private void load() {
        if (busy) return; busy = true; final int v = version; String prov = "";
        // Maps the selected key to its query value, e.g. "hulu" gives "provider:15"; with no
        // network, prov stays empty.
        for (String[] n : NETWORKS) if (n[0].equals(net)) prov = n[3];
        setLoadMoreBusy(true);
        String url = "api/tmdb.php?action=discover&type=" + type + "&genre=" + genre + "&query=" + Uri.encode(prov) + "&page=" + page;
        Api.get(url, new Api.Callback() { public void done(JSONObject r, String err) {
            // A stale response returns before touching busy or the grid, since reload already
            // reset both.
            if (v != version) return; busy = false; setLoadMoreBusy(false);
            // Removes the spinner that reload put in place.
            if (page == 1) grid.removeAllViews();
            // On failure page is not advanced, so the next load retries the same page; the error
            // shows only when nothing has loaded yet.
            if (r == null) { if (items.isEmpty()) grid.addView(message("fa-solid fa-circle-exclamation", "حدث خطأ في التحميل")); return; }
            JSONArray results = r.optJSONArray("results");
            for (int i=0;results!=null&&i<results.length();i++) {
                JSONObject o = results.optJSONObject(i); if (o == null) continue;
                // Results without a poster path are skipped, so a page can add fewer cards than it
                // returned.
                if (o.optString("poster_path", "").isEmpty() || "null".equals(o.optString("poster_path"))) continue;
                JSONObject it = toItem(o, type); items.add(it); addCard(it);
            }
            // If total_pages is missing it defaults to page + 1, so paging continues while pages
            // are non-empty; on page 3 of 3, hasMore becomes false.
            int tp = r.optInt("total_pages", page + 1);
            hasMore = results != null && results.length() > 0 && page < tp;
            page++;
            // Also covers a page whose results were all skipped for lacking posters.
            if (items.isEmpty()) { grid.addView(message("fa-regular fa-face-sad-tear", "لا توجد نتائج")); loadMore.setVisibility(View.GONE); }
            else loadMore.setVisibility(hasMore?View.VISIBLE:View.GONE);
            loadVisibleSoon();
        }});
    }
    /**
     * Uses title, then name, then a fixed label; year is the first four characters of release_date
     * or first_air_date, so "2019-05-03" gives "2019" and a shorter date gives "". Any exception
     * leaves the item partly filled and still returns it.
     */
    static JSONObject toItem(JSONObject o, String type) {
        JSONObject it = new JSONObject();
        try { it.put("id", o.optInt("id")); it.put("type", type);
            String t = o.optString("title", ""); it.put("title", t.isEmpty()?o.optString("name", "بلا عنوان"):t);
            it.put("poster", "https://image.tmdb.org/t/p/w342" + o.optString("poster_path"));
            it.put("rating", o.optDouble("vote_average", 0));
            String d = o.optString("release_date", ""); if (d.isEmpty()) d = o.optString("first_air_date", "");
            it.put("year", d.length()>=4 ? d.substring(0,4) : "");
        } catch (Exception ignored) {} return it;
    }
    private void addCard(JSONObject it) {
        // Width loses twice one dp (at least one pixel each), and height is 1.5 times the width,
        // so 100px wide gives 150px tall.
        int cw = colWidth(3, 26, 13); cw -= Math.max(1, Ui.dp(this, 1)) * 2; int ch = Math.round(cw * 1.5f);
        View card = Cards.movieCard(this, it, favs, this, cw, ch);
        addToGrid(grid, card, 3, Ui.dp(this,13), Ui.dp(this,13));
    }
    private void rebuildGrid() {
        // With no items it returns, leaving the spinner or message in place.
        if (items.isEmpty()) return; clearPending(); grid.removeAllViews();
        for (JSONObject it : items) addCard(it); loadVisibleSoon();
    }
    private View message(String icon, String text) {
        LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL); b.setGravity(Gravity.CENTER_HORIZONTAL);
        b.setPadding(0, Ui.dp(this, 50), 0, Ui.dp(this, 50)); b.addView(Ui.icon(this, icon, 28, Ui.TEXT3));
        TextView t = Ui.text(this, text, 15, 400, Ui.TEXT3); t.setGravity(Gravity.CENTER); t.setPadding(0, Ui.dp(this, 8), 0, 0);
        b.addView(t); return b;
    }
    private View loadMoreButton() {
        LinearLayout b = new LinearLayout(this); b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.round(this, 0x0effffff, 14, Ui.BORDER));
        b.addView(Ui.icon(this, "fa-solid fa-arrow-down", 13, Ui.TEXT2));
        TextView t = Ui.text(this, "تحميل المزيد", 13, 600, Ui.TEXT2); t.setPaddingRelative(Ui.dp(this,8),0,0,0); b.addView(t);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { load(); } }); return b;
    }
    private void setLoadMoreBusy(boolean isBusy) {
        // Child 1 is the label after the arrow icon; disabling the button stops taps while busy,
        // and load checks busy too.
        TextView t = (TextView) ((LinearLayout) loadMore).getChildAt(1);
        t.setText(isBusy ? "جارٍ..." : "تحميل المزيد"); loadMore.setEnabled(!isBusy);
    }
}
