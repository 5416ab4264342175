/*
 * Builds the poster cards and section headers that pages place in their layouts, and routes taps
 * to screens. Cards hand poster and logo images to a caller-supplied ImageQueue instead of loading
 * them. Favorites are tracked as "id:type" keys in a set the caller owns and passes to each card.
 * toggleFavorite flips the icon at once, posts to the server through Api.post, and changes the set
 * only when the server reports success. openWeb asks openNative to map a site URL to a native
 * activity and otherwise falls back to MainActivity with the absolute URL.
 */
package com.quabevan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/** Shared poster-card builder + navigation helpers used by every page. */
final class Cards {

    /**
     * Receives the target size in pixels so the loader can scale the image to the slot it fills.
     */
    interface ImageQueue { void enqueue(ImageView view, String url, int w, int h); }

    static final int CARD_W = 124;   // dp width of a grid card
    static final int IMG_H  = 183;   // dp poster height

    /** Poster card. Tapping opens native details. Favorite overlay toggles. */
    static View movieCard(final Activity a, final JSONObject it, final Set<String> favs, ImageQueue iq) {
        // Converts a 122 dp width and the IMG_H height to pixels for the full overload.
        return movieCard(a, it, favs, iq, Ui.dp(a, 122), Ui.dp(a, IMG_H));
    }

    static View movieCard(final Activity a, final JSONObject it, final Set<String> favs,
                          ImageQueue iq, int wPx, int hPx) {
        // A missing id becomes 0; openDetails ignores ids below 1, so tapping such a card does
        // nothing.
        final int id = it.optInt("id");
        final String type = it.optString("type", "movie");

        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        // At least one pixel, even where 1 dp rounds to 0. The same value pads the card so the
        // content stays inside the stroked border.
        int border = Math.max(1, Ui.dp(a, 1));
        card.setBackground(Ui.round(a, Ui.GLASS, 18, Ui.BORDER));
        card.setPadding(border, border, border, border);
        // Clips children to the same 18 dp corner radius as the background, so the square poster
        // does not cover the rounded corners.
        Ui.clip(card, Ui.dp(a, 18));

        FrameLayout poster = new FrameLayout(a);
        poster.setBackgroundColor(0x0FFFFFFF);
        ImageView img = new ImageView(a);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.addView(img, new FrameLayout.LayoutParams(-1, -1));
        iq.enqueue(img, it.optString("poster"), wPx, hPx);

        final TextView fav = Ui.icon(a, "fa-regular fa-bookmark", 11, 0xFFFFFFFF);
        fav.setBackground(Ui.circle(0xC20F0F12, 0x29FFFFFF, border));
        // Same key format as toggleFavorite and the shared favorites set, for example "42:tv".
        String key = id + ":" + type;
        if (favs != null && favs.contains(key)) Ui.setIcon(a, fav, "fa-solid fa-bookmark");
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(Ui.dp(a, 30), Ui.dp(a, 30), Gravity.TOP | Gravity.LEFT);
        fp.setMargins(Ui.dp(a, 8), Ui.dp(a, 8), 0, 0);
        poster.addView(fav, fp);
        fav.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            toggleFavorite(a, it, favs, fav, "fa-regular fa-bookmark", "fa-solid fa-bookmark");
        }});

        double rating = it.optDouble("rating", 0);
        if (rating > 0) {
            LinearLayout badge = new LinearLayout(a);
            badge.setGravity(Gravity.CENTER_VERTICAL);
            // Star + text as one unit, always left-to-right.
            badge.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            badge.setBackground(Ui.pill(a, 0xD10F0F12, 0));
            badge.setPadding(Ui.dp(a, 7), Ui.dp(a, 3), Ui.dp(a, 7), Ui.dp(a, 3));
            badge.addView(Ui.icon(a, "fa-solid fa-star", 11, Ui.STAR));
            // Locale.US keeps a dot as the decimal separator on devices in other locales; 7.46 is
            // shown as "7.5".
            TextView rt = Ui.text(a, String.format(Locale.US, "%.1f", rating), 11, 700, Ui.STAR);
            rt.setPadding(Ui.dp(a, 2), 0, 0, 0);
            badge.addView(rt);
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT);
            bp.setMargins(0, 0, Ui.dp(a, 6), Ui.dp(a, 5));
            poster.addView(badge, bp);
        }
        // The poster row takes the requested pixel height, which is also the size passed to the
        // image queue above.
        card.addView(poster, new LinearLayout.LayoutParams(-1, hPx));

        LinearLayout info = new LinearLayout(a);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(Ui.dp(a, 10), Ui.dp(a, 9), Ui.dp(a, 10), Ui.dp(a, 11));
        TextView title = Ui.line(a, it.optString("title"), 12, 680, Ui.TEXT);
        title.setGravity(Gravity.START);
        info.addView(title);
        // Uses one label for type "tv" and the other for everything else, followed by " · " and
        // the year only when a year is present.
        TextView meta = Ui.line(a, ("tv".equals(type) ? "مسلسل" : "فيلم") + (it.optString("year", "").isEmpty() ? "" : " · " + it.optString("year", "")),
            11, 400, Ui.TEXT3);
        meta.setPadding(0, Ui.dp(a, 4), 0, 0);
        info.addView(meta);
        card.addView(info);

        card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openDetails(a, id, type); }});
        return card;
    }

    /** Section header with logo + a labelled "see all" button. Without a logo, a glyph is shown. */
    static View sectionHeader(final Activity a, String title, String glyph, String logo, int accent,
                              final String seeAllUrl, ImageQueue iq) {
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 12), 0, Ui.dp(a, 12), 0);

        FrameLayout logoBox = new FrameLayout(a);
        logoBox.setBackground(Ui.round(a, 0x13FFFFFF, 11, Ui.BORDER));
        // A non-empty logo URL is loaded into an image; otherwise the glyph icon in the accent
        // colour fills the 34 dp box.
        if (logo != null && !logo.isEmpty()) {
            ImageView iv = new ImageView(a);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setPadding(Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 6));
            logoBox.addView(iv, new FrameLayout.LayoutParams(-1, -1));
            iq.enqueue(iv, logo, Ui.dp(a, 34), Ui.dp(a, 34));
        } else {
            logoBox.addView(Ui.icon(a, glyph, 13, accent), new FrameLayout.LayoutParams(-1, -1));
        }
        head.addView(logoBox, new LinearLayout.LayoutParams(Ui.dp(a, 34), Ui.dp(a, 34)));

        TextView t = Ui.line(a, title, 16, 740, Ui.TEXT);
        t.setPadding(Ui.dp(a, 7), 0, Ui.dp(a, 7), 0);
        // Weight 1 with zero width lets the title take all space left between the logo and the
        // see-all button.
        head.addView(t, new LinearLayout.LayoutParams(0, -2, 1));

        // The button appears only for a non-empty URL, and opens it through openWeb, so it can
        // land on a native page.
        if (seeAllUrl != null && !seeAllUrl.isEmpty()) {
            LinearLayout seeAll = new LinearLayout(a);
            seeAll.setGravity(Gravity.CENTER_VERTICAL);
            seeAll.setBackground(seeAllBg(a));
            seeAll.setPadding(Ui.dp(a, 10), 0, Ui.dp(a, 5), 0);
            seeAll.addView(Ui.text(a, "عرض الكل", 11, 800, 0xFFFFFFFF));
            TextView go = Ui.icon(a, "fa-solid fa-arrow-left", 11, 0xFFFFFFFF);
            go.setBackground(Ui.circle(0x1AFFFFFF, 0x24FFFFFF, Math.max(1, Ui.dp(a, 1))));
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(Ui.dp(a, 22), Ui.dp(a, 22));
            gp.setMarginStart(Ui.dp(a, 7));
            seeAll.addView(go, gp);
            seeAll.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openWeb(a, seeAllUrl); }});
            head.addView(seeAll, new LinearLayout.LayoutParams(-2, Ui.dp(a, 33)));
        }
        return head;
    }

    private static Drawable seeAllBg(Context ctx) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0x21FFFFFF, 0x0EFFFFFF});
        // A radius far larger than the 33 dp height gives fully rounded pill ends.
        d.setCornerRadius(Ui.dp(ctx, 999));
        d.setStroke(Math.max(1, Ui.dp(ctx, 1)), 0x26FFFFFF);
        return d;
    }

    // ── Navigation helpers (native-first, web fallback) ──────────────

    static void openDetails(Activity a, int id, String type) {
        // Ids below 1, including the 0 that optInt returns for missing ids, are ignored.
        if (id < 1) return;
        a.startActivity(new Intent(a, DetailsActivity.class).putExtra("id", id).putExtra("type", type));
    }

    /** Open a site URL: pages with a native screen open natively, anything else
     *  → the web MainActivity. */
    static void openWeb(Activity a, String url) {
        // Native routing is tried first. Otherwise the URL is made absolute and opened in
        // MainActivity as a VIEW intent, marked with from_native.
        if (openNative(a, url)) return;
        url = Api.url(url);
        a.startActivity(new Intent(a, MainActivity.class)
            .setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)).putExtra("from_native", true));
    }

    /** True if the URL is routed to a native activity. */
    static boolean openNative(Activity a, String url) {
        if (url == null) return false;
        String u = url.replaceFirst("^https?://" + java.util.regex.Pattern.quote(Uri.parse(Api.url("")).getAuthority()), "").replaceFirst("^/", "");
        // Home matches only these exact forms, so "?page=home&x=1" is not routed natively, while
        // the other page checks use prefixes.
        if (u.equals("") || u.equals("index.php") || u.equals("?page=home")) {
            NativePage.go(a, "home"); return true;
        }
        if (u.startsWith("?page=categories")) { NativePage.go(a, "categories"); return true; }
        if (u.startsWith("?page=favorites")) { NativePage.go(a, "favorites"); return true; }
        if (u.startsWith("?page=account")) { NativePage.go(a, "account"); return true; }
        // Manage-profiles page is native. `next` keeps the post-save landing.
        if (u.startsWith("pages/profiles.php")) {
            String next = android.net.Uri.parse("https://x/" + u).getQueryParameter("next");
            // Both spellings of the account page become "account". Any other value, or null, is
            // passed on unchanged.
            if (next != null && (next.equals("/?page=account") || next.equals("?page=account"))) next = "account";
            a.startActivity(new Intent(a, ProfilesActivity.class).putExtra("next", next));
            return true;
        }
        if (u.startsWith("pages/discover.php")) { NativePage.go(a, "discover"); return true; }
        if (u.startsWith("pages/search.php")) {
            Intent si = new Intent(a, SearchActivity.class);
            android.net.Uri su = android.net.Uri.parse("https://x/" + u);
            // Each query parameter is forwarded with a "p_" prefix; q is also sent under its own
            // name.
            for (String n : su.getQueryParameterNames()) si.putExtra("p_" + n, su.getQueryParameter(n));
            if (su.getQueryParameter("q") != null) si.putExtra("q", su.getQueryParameter("q"));
            a.startActivity(si);
            return true;
        }
        if (u.startsWith("pages/platform.php")) {
            android.net.Uri pu = android.net.Uri.parse("https://x/" + u);
            // The platform extra is null when the parameter is absent.
            a.startActivity(new Intent(a, PlatformActivity.class).putExtra("platform", pu.getQueryParameter("platform")));
            return true;
        }
        if (u.startsWith("pages/details.php")) {
            android.net.Uri c = android.net.Uri.parse("https://x/" + u);
            // A missing or non-numeric id makes parseInt throw, and returning false lets openWeb
            // open the web details page instead. Any type other than "tv" becomes "movie".
            try {
                openDetails(a, Integer.parseInt(c.getQueryParameter("id")),
                        "tv".equals(c.getQueryParameter("type")) ? "tv" : "movie");
                return true;
            } catch (Exception e) { return false; }
        }
        return false;
    }

    static void openWatch(Activity a, int id, String type, int season, int episode) {
        // Passes empty strings for the last two arguments.
        WatchActivity.open(a, id, type, season, episode, "", "");
    }

    /** Toggle a favorite on the server, updating the icon and the local set;
     *  opens sign-in or profile selection when the server asks for it. */
    static void toggleFavorite(final Activity a, final JSONObject it, final Set<String> favs,
                               final TextView fav, final String offIcon, final String onIcon) {
        // Built the same way as the card's key, so the set lookup matches what movieCard
        // displayed.
        final String key = it.optInt("id") + ":" + it.optString("type", "movie");
        final boolean wasFav = favs != null && favs.contains(key);
        try {
            JSONObject body = new JSONObject();
            body.put("action", wasFav ? "remove" : "add");
            body.put("content_id", it.optInt("id"));
            body.put("content_type", it.optString("type", "movie"));
            body.put("title", it.optString("title"));
            // Drops the image-host prefix up to the w<digits> size segment. ".../t/p/w500/abc.jpg"
            // becomes "/abc.jpg", so the server stores only the path.
            body.put("poster", it.optString("poster").replaceFirst("^https://image\\.tmdb\\.org/t/p/w\\d+", ""));
            body.put("rating", it.optDouble("rating", 0));
            // Optimistic update: the icon shows the new state before the request. Every failure
            // branch below sets it again, and the login branch always shows the off icon.
            Ui.setIcon(a, fav, wasFav ? offIcon : onIcon);
            // The callback runs on the main thread through Api.deliver, so the icon and toasts can
            // be updated directly.
            Api.post("api/favorite.php", body, new Api.Callback() { public void done(JSONObject out, String err) {
                // A redirect key or a not_logged_in error means the user must sign in. The set is
                // left unchanged.
                if (out != null && (out.has("redirect") || "not_logged_in".equals(out.optString("error")))) {
                    Ui.setIcon(a, fav, offIcon); openWeb(a, "pages/login.php"); return;
                }
                if (out != null && out.optBoolean("requires_profile")) {
                    Ui.setIcon(a, fav, wasFav ? onIcon : offIcon); openWeb(a, "pages/profiles.php"); return;
                }
                if (out != null && out.optBoolean("success")) {
                    // The shared set changes only on confirmed success, so other cards built later
                    // with the same set show the new state.
                    if (favs != null) { if (wasFav) favs.remove(key); else favs.add(key); }
                    Toast.makeText(a, wasFav ? "أُزيل من المفضلة" : "✓ أُضيف إلى المفضلة", Toast.LENGTH_SHORT).show();
                } else {
                    // Also reached when out is null after a network or parse error, restoring the
                    // icon to the state it had before the tap.
                    Ui.setIcon(a, fav, wasFav ? onIcon : offIcon);
                    Toast.makeText(a, "تعذّر الحفظ", Toast.LENGTH_SHORT).show();
                }
            }});
        } catch (Exception ignored) {}
    }
}
