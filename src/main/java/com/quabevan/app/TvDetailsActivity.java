/*
 * Builds a details screen for a movie or series from one JSON response and lays it out in a single
 * vertical column over a full-screen backdrop. onCreate requests the details and, on success,
 * stores the response in data and calls render, which builds the title, meta line, genres,
 * overview and action buttons. For series, render then calls buildSeasons, which builds the season
 * chips and loads episodes through loadSeason. buildCast runs last. The col and data fields must
 * be set before the build methods run, and loadSeason relies on epRow, epScroll and seasonChips
 * that buildSeasons has created.
 */
package com.quabevan.app;

import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** TV details page: backdrop, meta and action buttons, horizontally scrolling season chips,
 *  scrolling episode-thumbnail row and cast row. */
public class TvDetailsActivity extends TvBase {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * type is normalized in onCreate to exactly "tv" or "movie", so the later equals checks cover
     * every case.
     */
    private int id; private String type;
    private JSONObject data;
    private boolean fav;
    /**
     * Holds the season whose episodes were last requested. loadSeason compares it to drop late
     * responses, and episode cards read it when clicked.
     */
    private int season = 1;
    private LinearLayout col, epRow;
    private HorizontalScrollView epScroll;
    private LinearLayout playBtn, favBtn;
    /**
     * Filled by buildSeasons in the same order as the chip row. loadSeason walks it to highlight
     * the chip whose tag matches the chosen season.
     */
    private final List<TextView> seasonChips = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        id = getIntent().getIntExtra("id", 0);
        // Any value other than "tv", including a missing extra, is treated as "movie".
        type = "tv".equals(getIntent().getStringExtra("type")) ? "tv" : "movie";
        ProgressBar spin = new ProgressBar(this);
        spin.setIndeterminateTintList(ColorStateList.valueOf(Ui.BLUE));
        // This spinner is the only child of root until the callback runs removeAllViews, which
        // clears it on both the error and the success path.
        root.addView(spin, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));

        Api.get("api/app_native.php?action=details&id=" + id + "&type=" + type, new Api.Callback() {
            @Override public void done(JSONObject json, String error) {
                root.removeAllViews();
                if (json == null || !json.optBoolean("success")) {
                    // Shows the server's "message" when the response has a non-empty one,
                    // otherwise a fixed fallback text, centered over the whole screen.
                    TextView t = Ui.text(TvDetailsActivity.this,
                        json != null && !json.optString("message").isEmpty() ? json.optString("message") : "تعذّر تحميل التفاصيل",
                        20, 600, Ui.TEXT2);
                    t.setGravity(Gravity.CENTER);
                    root.addView(t, new FrameLayout.LayoutParams(MATCH, MATCH));
                    return;
                }
                data = json;
                render();
            }
        });
    }

    /**
     * Adds children to root in z-order: backdrop first, then the gradient scrim, then the
     * scrolling column on top.
     */
    private void render() {
        ImageView backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(backdrop, new FrameLayout.LayoutParams(MATCH, MATCH));
        // Rewrites the size segment of the image path. For example, "/t/p/original/x.jpg" becomes
        // "/t/p/w1280/x.jpg", or "/t/p/w780/x.jpg" when lowEnd is set, so that the requested size
        // matches the decode size passed to Img on the next line.
        String p = data.optString("backdrop").replaceFirst("/t/p/(w\\d+|original)/", lowEnd ? "/t/p/w780/" : "/t/p/w1280/");
        Img.get(this).load(backdrop, p, lowEnd ? 780 : 1280, lowEnd ? 440 : 720, true);
        // glass scrim: image left -> straight-black right where the text column sits
        View scrim = new View(this);
        GradientDrawable gh = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
            new int[] { Ui.BG, 0xF2050609, 0x8C050609, 0x26050609 });
        GradientDrawable gv = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
            new int[] { Ui.BG, 0x99050609, 0x00050609 });
        // Later layers draw on top, so the bottom-to-top fade is painted over the right-to-left
        // one.
        scrim.setBackground(new LayerDrawable(new Drawable[] { gh, gv }));
        root.addView(scrim, new FrameLayout.LayoutParams(MATCH, MATCH));

        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        sv.setClipChildren(false);
        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setClipChildren(false);
        int pad = dp(56);
        col.setPadding(pad, dp(48), pad, dp(40));
        sv.addView(col);
        root.addView(sv, new FrameLayout.LayoutParams(MATCH, MATCH));

        // Text blocks are limited to 52% of the screen width. For example, a 1920 px wide display
        // gives 998 px.
        int textW = (int) (getResources().getDisplayMetrics().widthPixels * 0.52f);
        TextView title = Ui.text(this, data.optString("title"), 38, 700, 0xFFFFFFFF);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setShadowLayer(dp(10), 0, dp(2), 0xCC000000);
        col.addView(title, new LinearLayout.LayoutParams(textW, WRAP));

        // meta line: rating, then type · year · runtime/seasons
        LinearLayout meta = new LinearLayout(this);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        meta.setPadding(0, dp(12), 0, dp(10));
        double rating = data.optDouble("rating", 0);
        if (rating > 0) {
            // Locale.US keeps a dot decimal separator: 7.456 is shown as "★ 7.5". LTR text
            // direction keeps the star and number in order inside the surrounding right-to-left
            // text.
            TextView r = Ui.text(this, "\u2605 " + String.format(Locale.US, "%.1f", rating), 13, 700, 0xFF000000);
            r.setBackground(Ui.round(this, Ui.STAR, 6));
            r.setPadding(dp(8), dp(3), dp(8), dp(3));
            r.setTextDirection(View.TEXT_DIRECTION_LTR);
            meta.addView(r);
        }
        StringBuilder mb = new StringBuilder();
        mb.append(type.equals("tv") ? "مسلسل" : "فيلم");
        if (!data.optString("year").isEmpty()) mb.append("  ·  ").append(data.optString("year"));
        if (type.equals("movie") && data.optInt("runtime") > 0) {
            int mins = data.optInt("runtime");
            // Splits minutes into hours and minutes, leaving out the hour part when it is zero.
            // For example, 135 gives "2 س 15 د" and 45 gives "45 د".
            mb.append("  ·  ").append(mins / 60 > 0 ? (mins / 60) + " س " : "").append(mins % 60).append(" د");
        }
        if (type.equals("tv") && data.optInt("number_of_seasons") > 0)
            mb.append("  ·  ").append(data.optInt("number_of_seasons")).append(" مواسم");
        TextView info = Ui.text(this, mb.toString(), 15, 600, Ui.TEXT2);
        // The start gap is only needed when a rating badge sits before the text.
        info.setPaddingRelative(rating > 0 ? dp(12) : 0, 0, 0, 0);
        meta.addView(info);
        col.addView(meta);

        JSONArray genres = data.optJSONArray("genres");
        if (genres != null && genres.length() > 0) {
            StringBuilder g = new StringBuilder();
            // Shows at most the first four genres, joined by a bullet separator.
            for (int i = 0; i < Math.min(4, genres.length()); i++)
                g.append(i > 0 ? "  •  " : "").append(genres.optString(i));
            col.addView(Ui.text(this, g.toString(), 14, 500, Ui.BLUE3));
        }
        String overview = data.optString("overview");
        if (!overview.isEmpty()) {
            TextView ov = Ui.text(this, overview, 16, 400, 0xE0F5F5F7);
            ov.setMaxLines(4);
            ov.setEllipsize(TextUtils.TruncateAt.END);
            ov.setLineSpacing(dp(5), 1f);
            ov.setPadding(0, dp(14), 0, 0);
            col.addView(ov, new LinearLayout.LayoutParams(textW, WRAP));
        }

        // main actions
        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(0, dp(26), 0, dp(10));
        actions.setClipChildren(false);
        playBtn = Tv.button(this, "fa-solid fa-play", type.equals("tv") ? "تشغيل" : "مشاهدة الآن", true);
        // The play button passes 0 for both season and episode.
        playBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openWatch(id, type, 0, 0); } });
        actions.addView(playBtn, new LinearLayout.LayoutParams(WRAP, dp(50)));

        // Seeds the local favorite state from the server. toggleFav flips it from here.
        fav = data.optBoolean("favorite");
        favBtn = Tv.button(this, fav ? "fa-solid fa-bookmark" : "fa-regular fa-bookmark", fav ? "في المفضلة" : "أضف للمفضلة", false);
        favBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { toggleFav(); } });
        LinearLayout.LayoutParams favLp = new LinearLayout.LayoutParams(WRAP, dp(50));
        favLp.setMarginStart(dp(14));
        actions.addView(favBtn, favLp);

        if (type.equals("tv") && data.optBoolean("logged_in")) { // new-episode notification subscription
            // A one-element array lets the anonymous click listener change the subscription state,
            // because captured locals must be final.
            final boolean[] sub = { data.optBoolean("subscribed") };
            final LinearLayout bellBtn = Tv.button(this, sub[0] ? "fa-solid fa-bell" : "fa-regular fa-bell",
                sub[0] ? "مشترك بالتنبيهات" : "نبّهني بالحلقات", false);
            // The button updates immediately and the request is sent with a null callback, so the
            // button state is not reconciled with the server's answer.
            bellBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                sub[0] = !sub[0];
                Tv.setButtonText(bellBtn, sub[0] ? "fa-solid fa-bell" : "fa-regular fa-bell", sub[0] ? "مشترك بالتنبيهات" : "نبّهني بالحلقات");
                try { Api.post("api/history.php", new JSONObject()
                    .put("action", sub[0] ? "subscribe" : "unsubscribe").put("content_id", id)
                    .put("title", data.optString("title"))
                    .put("poster", data.optString("poster").replaceFirst("^https://image\\.tmdb\\.org/t/p/w\\d+", "")), null); } catch (Exception ignored) {}
            }});
            LinearLayout.LayoutParams bellLp = new LinearLayout.LayoutParams(WRAP, dp(50));
            bellLp.setMarginStart(dp(14));
            actions.addView(bellBtn, bellLp);
        }
        col.addView(actions);

        // Gives D-pad focus to the play button first. It runs before seasons and cast are added
        // below it.
        playBtn.requestFocus();
        if (type.equals("tv")) buildSeasons();
        buildCast();
    }

    /**
     * Updates the button optimistically, then sends "remove" or "add" based on the state before
     * the click. The callback restores the old state and shows a toast if the response is missing
     * or reports no success.
     */
    private void toggleFav() {
        final boolean was = fav;
        fav = !was;
        Tv.setButtonText(favBtn, fav ? "fa-solid fa-bookmark" : "fa-regular fa-bookmark", fav ? "في المفضلة" : "أضف للمفضلة");
        try {
            JSONObject j = new JSONObject();
            j.put("action", was ? "remove" : "add");
            j.put("content_id", id);
            j.put("content_type", type);
            j.put("title", data.optString("title"));
            j.put("poster", data.optString("poster").replaceFirst("^https://image\\.tmdb\\.org/t/p/w\\d+", ""));
            j.put("rating", data.optDouble("rating", 0));
            Api.post("api/favorite.php", j, new Api.Callback() {
                @Override public void done(JSONObject o, String e) {
                    if (o == null || !o.optBoolean("success")) { // revert on failure
                        fav = was;
                        Tv.setButtonText(favBtn, fav ? "fa-solid fa-bookmark" : "fa-regular fa-bookmark", fav ? "في المفضلة" : "أضف للمفضلة");
                        Toast.makeText(TvDetailsActivity.this, "تعذّر الحفظ", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception ignored) {}
    }

    private TextView sectionTitle(String t) {
        TextView tv = Ui.text(this, t, 20, 700, Ui.TEXT);
        tv.setPadding(0, dp(24), 0, dp(10));
        return tv;
    }

    /**
     * Returns without adding anything when the response has no seasons, so epRow and epScroll are
     * only created when at least one season exists.
     */
    private void buildSeasons() {
        final JSONArray seasons = data.optJSONArray("seasons");
        if (seasons == null || seasons.length() == 0) return;
        col.addView(sectionTitle("المواسم والحلقات"));
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setClipChildren(false);
        hs.setClipToPadding(false);
        LinearLayout row = new LinearLayout(this);
        row.setClipChildren(false);
        row.setPadding(dp(4), dp(4), dp(4), dp(8));
        int startSeason = data.optInt("latest_season", 1);
        for (int i = 0; i < seasons.length(); i++) {
            final JSONObject s = seasons.optJSONObject(i);
            if (s == null) continue;
            // Uses the season's "name" when present, otherwise a label built from its number.
            String nm = s.optString("name", "الموسم " + s.optInt("number"));
            final TextView chip = Tv.chip(this, nm);
            // Stores the season number as a boxed Integer. loadSeason matches chips against it by
            // value.
            chip.setTag(s.optInt("number"));
            chip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { loadSeason(s.optInt("number")); } });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP, dp(40));
            // Only chips after the first get a start margin, so skipped null entries do not leave
            // a leading gap.
            if (row.getChildCount() > 0) lp.setMarginStart(dp(10));
            row.addView(chip, lp);
            seasonChips.add(chip);
        }
        hs.addView(row);
        col.addView(hs);

        epScroll = new HorizontalScrollView(this);
        epScroll.setHorizontalScrollBarEnabled(false);
        epScroll.setClipChildren(false);
        epScroll.setClipToPadding(false);
        epRow = new LinearLayout(this);
        epRow.setClipChildren(false);
        epRow.setPadding(dp(4), dp(12), dp(4), dp(14)); // focused episodes scale up ~7%
        epScroll.addView(epRow);
        col.addView(epScroll);
        // Picks the lowest season number that is 1 or higher, which skips a season 0 if one is
        // listed. For seasons {0, 2, 1} it loads 1. When no number is 1 or higher, it falls back
        // to the first entry's number.
        int first = Integer.MAX_VALUE;
        for (int i = 0; i < seasons.length(); i++) {
            int n = seasons.optJSONObject(i).optInt("number");
            if (n >= 1 && n < first) first = n;
        }
        loadSeason(first == Integer.MAX_VALUE ? seasons.optJSONObject(0).optInt("number") : first);
    }

    /**
     * The season field is set before the request so that the callback can detect a newer
     * selection. The old cards are removed and clearPending is called before this season's cards
     * are queued.
     */
    private void loadSeason(final int n) {
        season = n;
        for (TextView c : seasonChips) Tv.setChipActive(this, c, Integer.valueOf(n).equals(c.getTag()));
        epRow.removeAllViews();
        clearPending();
        ProgressBar pb = new ProgressBar(this);
        epRow.addView(pb, new LinearLayout.LayoutParams(dp(36), dp(36)));
        Api.get("api/app_native.php?action=episodes&id=" + id + "&season=" + n, new Api.Callback() {
            @Override public void done(JSONObject json, String error) {
                // If seasons 2 and then 3 are clicked before season 2's response arrives, season
                // is already 3, so the season 2 result is discarded and never replaces the row.
                if (season != n) return; // user switched seasons meanwhile
                epRow.removeAllViews();
                // A null response and an empty episode list both end in the same "no episodes"
                // message.
                JSONArray eps = json == null ? null : json.optJSONArray("episodes");
                if (eps == null || eps.length() == 0) {
                    epRow.addView(Ui.text(TvDetailsActivity.this, "لا توجد حلقات متاحة بهذا الموسم بعد", 15, 400, Ui.TEXT3));
                    return;
                }
                for (int i = 0; i < eps.length(); i++) {
                    final JSONObject e = eps.optJSONObject(i);
                    if (e == null) continue;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP, WRAP);
                    if (epRow.getChildCount() > 0) lp.setMarginStart(dp(16));
                    epRow.addView(episodeCard(e), lp);
                }
                Tv.toStart(epScroll); // new season -> show its first episode, not the stale scroll position
                // Each card queued its still image through enqueue while being built. loadSoon is
                // called once after the whole row exists.
                loadSoon();
            }
        });
    }

    /**
     * Builds a fixed 224×126 dp thumbnail with the episode number badge in the top-right corner
     * and a focus ring, followed by a title line and an optional runtime/air-date line.
     */
    private View episodeCard(final JSONObject e) {
        int w = dp(224), h = dp(126);
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        FrameLayout thumb = new FrameLayout(this);
        thumb.setBackground(Ui.round(this, 0xFF171A22, 12));
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Ui.clip(iv, dp(12));
        thumb.addView(iv, new FrameLayout.LayoutParams(MATCH, MATCH));
        String still = e.optString("still");
        // Without a still image, a film icon is placed over the plain rounded background instead
        // of queuing a load.
        if (!still.isEmpty()) enqueue(iv, still, w, h);
        else thumb.addView(Ui.icon(this, "fa-solid fa-film", 26, 0x40FFFFFF), new FrameLayout.LayoutParams(MATCH, MATCH));
        TextView num = Ui.text(this, String.valueOf(e.optInt("number")), 14, 700, 0xFFFFFFFF);
        num.setGravity(Gravity.CENTER);
        num.setBackground(Ui.round(this, 0xCC000000, 8));
        FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(dp(34), dp(28), Gravity.TOP | Gravity.RIGHT);
        nlp.setMargins(0, dp(8), dp(8), 0);
        thumb.addView(num, nlp);
        final View ring = Tv.ring(this, 13);
        thumb.addView(ring, new FrameLayout.LayoutParams(MATCH, MATCH));
        c.addView(thumb, new LinearLayout.LayoutParams(w, h));
        final String name = e.optString("name");
        // Falls back to a label built from the episode number when the name is empty.
        final TextView t = Ui.line(this, name.isEmpty() ? "الحلقة " + e.optInt("number") : name, 14, 600, Ui.TEXT2);
        t.setPadding(dp(2), dp(8), dp(2), 0);
        c.addView(t, new LinearLayout.LayoutParams(w, WRAP));
        StringBuilder sb = new StringBuilder();
        // Builds "runtime · date", "runtime", "date", or nothing. The separator is added only when
        // both parts exist, and the meta line is skipped entirely when the result is empty.
        sb.append(e.optInt("runtime") > 0 ? e.optInt("runtime") + " دقيقة" : "");
        if (!e.optString("air_date").isEmpty()) sb.append(e.optInt("runtime") > 0 ? "  ·  " : "").append(e.optString("air_date"));
        if (sb.length() > 0) {
            TextView meta = Ui.line(this, sb.toString(), 12, 400, Ui.TEXT3);
            meta.setPadding(dp(2), dp(2), dp(2), 0);
            c.addView(meta, new LinearLayout.LayoutParams(w, WRAP));
        }
        c.setFocusable(true);
        c.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean f) {
                // The 1.07 focus scale is why epRow has extra vertical padding and clipping is
                // disabled on its parents.
                v.animate().scaleX(f ? 1.07f : 1f).scaleY(f ? 1.07f : 1f).setDuration(140).start();
                ring.setVisibility(f ? View.VISIBLE : View.INVISIBLE);
                t.setTextColor(f ? 0xFFFFFFFF : Ui.TEXT2);
            }
        });
        // Reads the season field at click time. It matches this card's season because switching
        // seasons removes every card first.
        c.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openWatch(id, "tv", season, e.optInt("number")); } });
        return c;
    }

    private void buildCast() {
        JSONArray cast = data.optJSONArray("cast");
        if (cast == null || cast.length() == 0) return;
        col.addView(sectionTitle("طاقم العمل"));
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setClipChildren(false);
        LinearLayout row = new LinearLayout(this);
        row.setClipChildren(false);
        row.setPadding(dp(4), dp(6), dp(4), dp(10));
        // Looks at no more than 14 entries, so null entries in that range reduce the number of
        // faces shown.
        for (int i = 0; i < Math.min(14, cast.length()); i++) {
            final JSONObject actor = cast.optJSONObject(i);
            if (actor == null) continue;
            LinearLayout ac = new LinearLayout(this);
            ac.setOrientation(LinearLayout.VERTICAL);
            ac.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout face = new FrameLayout(this);
            face.setBackground(Ui.circle(0xFF1D1F28, 0, 0));
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setOutlineProvider(new ViewOutlineProvider() {
                // An oval outline built from the view's own size, together with clipToOutline,
                // turns the square photo into a circle.
                @Override public void getOutline(View view, Outline o) { o.setOval(0, 0, view.getWidth(), view.getHeight()); }
            });
            iv.setClipToOutline(true);
            face.addView(iv, new FrameLayout.LayoutParams(MATCH, MATCH));
            if (!actor.optString("image").isEmpty()) enqueue(iv, actor.optString("image"), dp(76), dp(76));
            else face.addView(Ui.icon(this, "fa-solid fa-user", 24, Ui.TEXT3), new FrameLayout.LayoutParams(MATCH, MATCH));
            ac.addView(face, new LinearLayout.LayoutParams(dp(76), dp(76)));
            TextView nm = Ui.line(this, actor.optString("name"), 12, 600, Ui.TEXT2);
            nm.setGravity(Gravity.CENTER);
            nm.setPadding(0, dp(6), 0, 0);
            ac.addView(nm, new LinearLayout.LayoutParams(dp(96), WRAP));
            Tv.focusScale(ac, 1.08f, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP, WRAP);
            if (row.getChildCount() > 0) lp.setMarginStart(dp(8));
            row.addView(ac, lp);
        }
        hs.addView(row);
        col.addView(hs);
        // Starts loading the queued actor images. The season path makes its own loadSoon call once
        // its episodes arrive.
        loadSoon();
    }
}
