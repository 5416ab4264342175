package com.quabevan.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/** Android-TV helpers shared by the leanback (10-foot) screens: poster cards with a focus ring
 *  and scale, buttons, chips and a small-poster URL mapping. */
final class Tv {
    static final int CARD_W = 128, CARD_H = 192;          // poster card size
    /**
     * One shared interpolator is used by every focus animation here.
     */
    private static final DecelerateInterpolator EASE = new DecelerateInterpolator(1.6f);

    private Tv() {}

    /** 10-foot focus treatment: on D-pad focus the view enlarges; the optional normally-hidden
     *  ring view is revealed as the border. */
    static void focusScale(final View v, final float scale, final View ring) {
        v.setFocusable(true);
        v.setFocusableInTouchMode(false);   // D-pad only
        v.setOnFocusChangeListener((x, has) -> {
            x.animate().scaleX(has ? scale : 1f).scaleY(has ? scale : 1f)
                    .setDuration(140).setInterpolator(EASE).start();
            if (ring != null) ring.setVisibility(has ? View.VISIBLE : View.INVISIBLE);
            // Raises the focused view above its siblings so the enlarged view is not covered.
            if (has) x.bringToFront();
        });
    }

    /** Ring helper: round-rect white border, initially hidden. */
    static View ring(Activity a, float radiusDp) {
        View r = new View(a);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(Ui.dp(a, radiusDp));
        gd.setStroke(Ui.dp(a, 3), Color.WHITE);
        r.setBackground(gd);
        r.setVisibility(View.INVISIBLE);
        return r;
    }

    /** TV poster card: image + focus ring + rating badge + title below.
     *  On focus the card scales up and calls onItemFocused(item) on the host. */
    static View posterCard(TvBase a, JSONObject item, int w, int h, Runnable onClick) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        // Clipping is disabled so the 1.09× scaled frame can draw past the column bounds.
        col.setClipChildren(false); col.setClipToPadding(false);

        FrameLayout frame = new FrameLayout(a);
        frame.setBackground(Ui.round(a, 0xFF171A22, 12));
        ImageView img = new ImageView(a);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Ui.clip(img, Ui.dp(a, 12));
        frame.addView(img, new FrameLayout.LayoutParams(-1, -1));
        // The image is only queued here. TvBase loads it once the view is near the screen.
        a.enqueue(img, small(item.optString("poster")), w, h);

        double rating = item.optDouble("rating", 0);
        // A missing rating defaults to 0, so no badge is shown.
        if (rating > 0) {
            // Locale.US keeps a '.' separator and Western digits, so 8.44 shows as "★ 8.4".
            TextView b = Ui.text(a, "★ " + String.format(java.util.Locale.US, "%.1f", rating), 11, 700, Ui.STAR);
            b.setBackground(Ui.pill(a, 0xB3000000, 0));
            b.setPadding(Ui.dp(a, 7), Ui.dp(a, 2), Ui.dp(a, 7), Ui.dp(a, 2));
            b.setTextDirection(View.TEXT_DIRECTION_LTR);   // keeps "★ 8.4" in number order
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.LEFT);
            bp.setMargins(Ui.dp(a, 6), 0, 0, Ui.dp(a, 6));
            frame.addView(b, bp);
        }

        // Added after the image and badge so the ring draws on top of both.
        View ring = ring(a, 13);
        frame.addView(ring, new FrameLayout.LayoutParams(-1, -1));
        col.addView(frame, new LinearLayout.LayoutParams(w, h));

        // Title is dimmed until the card is focused.
        TextView title = Ui.line(a, item.optString("title"), 12, 600, Ui.TEXT3);
        title.setPadding(Ui.dp(a, 2), Ui.dp(a, 8), Ui.dp(a, 2), 0);
        col.addView(title, new LinearLayout.LayoutParams(w, -2));

        col.setFocusable(true);
        col.setOnFocusChangeListener((x, has) -> {
            x.animate().scaleX(has ? 1.09f : 1f).scaleY(has ? 1.09f : 1f).setDuration(140).setInterpolator(EASE).start();
            ring.setVisibility(has ? View.VISIBLE : View.INVISIBLE);
            title.setTextColor(has ? 0xFFFFFFFF : Ui.TEXT3);
            // Focused title scrolls (whole name readable); others ellipsize.
            title.setEllipsize(has ? android.text.TextUtils.TruncateAt.MARQUEE
                                   : android.text.TextUtils.TruncateAt.END);
            title.setSelected(has);   // marquee only runs once selected + focused
            // The same JSONObject that built the card is passed to the host.
            if (has) a.onItemFocused(item);
        });
        col.setOnClickListener(v -> onClick.run());
        return col;
    }

    /** Swap larger TMDB poster sizes to w185 so cards load faster. */
    static String small(String url) {
        if (url == null) return "";
        // Only the first w342, w500 or w780 segment is rewritten. For example,
        // ".../t/p/w500/x.jpg" becomes ".../t/p/w185/x.jpg", and other sizes pass through
        // unchanged. null gives "".
        return url.replaceFirst("/t/p/w(342|500|780)/", "/t/p/w185/");
    }

    /** 10-foot pill button with an optional icon. D-pad focus fills it white with a dark label.
     *  Use setButtonText() to change the label later. */
    static LinearLayout button(Activity a, String emoji, String label, boolean primary) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER);
        row.setPadding(Ui.dp(a, 20), 0, Ui.dp(a, 22), 0);
        TextView e = emoji == null ? null : Ui.icon(a, emoji, 15, 0xFFFFFFFF);   // icon font, not emoji
        if (e != null) row.addView(e);
        TextView t = Ui.text(a, label, 15, 700, 0xFFFFFFFF);
        // Relative start padding keeps the gap between icon and label in both LTR and RTL.
        if (e != null) t.setPaddingRelative(Ui.dp(a, 10), 0, 0, 0);
        row.addView(t);
        // Both backgrounds are built once and swapped on focus changes instead of being recreated.
        final GradientDrawable focusedBg = Ui.round(a, 0xFFFFFFFF, 12);
        final Drawable normalBg = primary ? Ui.primaryButton(a, 12)
                : Ui.round(a, 0x26FFFFFF, 12, 0x1FFFFFFF);
        row.setBackground(normalBg);
        row.setFocusable(true);
        row.setOnFocusChangeListener((v, has) -> {
            row.setBackground(has ? focusedBg : normalBg);
            int fg = has ? Ui.BG : 0xFFFFFFFF;
            t.setTextColor(fg); if (e != null) e.setTextColor(fg);
            v.animate().scaleX(has ? 1.05f : 1f).scaleY(has ? 1.05f : 1f).setDuration(120).start();
        });
        return row;
    }

    /** Update the label of a button built by button() (2nd child, after the optional emoji). */
    static void setButtonText(LinearLayout row, String emoji, String label) {
        // Relies on button()'s layout, where two children means icon plus label. For a label-only
        // row the emoji argument is ignored.
        if (row.getChildCount() == 2) {                        // icon + label
            Ui.setIcon(row.getContext(), (TextView) row.getChildAt(0), emoji);
            ((TextView) row.getChildAt(1)).setText(label);
        } else {                                               // label only
            ((TextView) row.getChildAt(0)).setText(label);
        }
    }

    /** Snap a horizontal scrollview row to its logical START (respecting layout direction),
     *  posted so it runs after the children are laid out. */
    static void toStart(final HorizontalScrollView hs) {
        hs.post(new Runnable() {
            @Override public void run() {
                View child = hs.getChildAt(0);
                if (child == null) return;                    // nothing to scroll yet
                // In RTL the start is the right end. For example, 2000 px of content in a 1280 px
                // view scrolls to x = 720.
                boolean rtl = hs.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                if (rtl) hs.scrollTo(Math.max(0, child.getWidth() - hs.getWidth()), 0);  // right end
                else hs.scrollTo(0, 0);
            }
        });
    }

    /** Pill filter chip: focus turns it white with dark text. Use setChipActive() if the
     *  filter is "sticky" (stays accent-filled even when unfocused). */
    static TextView chip(Activity a, String label) {
        TextView c = Ui.text(a, label, 14, 600, Ui.TEXT2);
        c.setGravity(Gravity.CENTER);
        c.setPadding(Ui.dp(a, 18), 0, Ui.dp(a, 18), 0);
        c.setFocusable(true);
        styleChip(a, c, false, false);
        // The sticky state is read back as a Boolean tag stored under R.id.img_url. An unset tag
        // counts as inactive.
        c.setOnFocusChangeListener((v, has) -> styleChip(a, c, has, Boolean.TRUE.equals(c.getTag(R.id.img_url))));
        return c;
    }

    /** Mark a chip as the currently-selected filter (keeps the accent tint when unfocused). */
    static void setChipActive(Activity a, TextView c, boolean active) {
        // The flag is stored first so later focus changes restyle with it.
        c.setTag(R.id.img_url, active);
        styleChip(a, c, c.isFocused(), active);
    }

    /**
     * Focus styling wins over active styling, and active wins over idle.
     */
    private static void styleChip(Activity a, TextView c, boolean focused, boolean active) {
        if (focused) {
            c.setBackground(Ui.pill(a, 0xFFFFFFFF, 0));
            c.setTextColor(Ui.BG);
        } else if (active) {
            c.setBackground(Ui.pill(a, 0x400A84FF, 0x990A84FF));
            c.setTextColor(0xFFFFFFFF);
        } else {
            c.setBackground(Ui.pill(a, 0x14FFFFFF, 0x1AFFFFFF));
            c.setTextColor(Ui.TEXT2);
        }
    }

    /** Build a card-shaped item for the details screen (tolerates TMDB and app-API shapes). */
    static JSONObject tmdbItem(JSONObject x, String fallbackType) {
        JSONObject s = new JSONObject();
        try {
            // Any media_type other than "tv" becomes "movie". Without media_type, fallbackType is
            // used.
            String type = x.has("media_type") ? ("tv".equals(x.optString("media_type")) ? "tv" : "movie")
                    : fallbackType;
            // Falls back to content_id, and then to 0 when neither is present.
            s.put("id", x.optInt("id", x.optInt("content_id")));
            // An explicit content_type overrides the type derived above.
            s.put("type", x.has("content_type") ? x.optString("content_type") : type);
            String t = x.optString("title", "");
            // TMDB series carry "name" instead of "title". If neither is present, a fixed
            // placeholder is used.
            if (t.isEmpty()) t = x.optString("name", "بلا عنوان");
            s.put("title", t);
            String p = x.optString("poster_path", x.optString("poster", ""));
            // The literal string "null" is skipped along with the empty string.
            if (!p.isEmpty() && !"null".equals(p))
                s.put("poster", p.startsWith("http") ? p : "https://image.tmdb.org/t/p/w185" + p);
            String bp = x.optString("backdrop_path", "");
            if (!bp.isEmpty() && !"null".equals(bp))
                s.put("backdrop", "https://image.tmdb.org/t/p/w780" + bp);
            // vote_average is used first, then rating, then 0.
            s.put("rating", x.optDouble("vote_average", x.optDouble("rating", 0)));
            String d = x.optString("release_date", ""); if (d.isEmpty()) d = x.optString("first_air_date", "");
            // The year is the first four characters of the date, so "2019-05-01" gives "2019".
            // Otherwise the "year" field is used.
            s.put("year", d.length() >= 4 ? d.substring(0, 4) : x.optString("year", ""));
            s.put("overview", x.optString("overview", ""));
            if (x.has("season")) s.put("season", x.optInt("season"));
            if (x.has("episode")) s.put("episode", x.optInt("episode"));
            if (x.has("progress")) s.put("progress", x.optDouble("progress"));
        } catch (Exception ignored) {}
        return s;
    }
}
