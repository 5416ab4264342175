/*
 * Shows a TV profile picker. On create it paints a radial glow, puts a spinner in a centered
 * column and fetches the profile list. The response then does one of three things: it finishes the
 * screen if the user is not logged in, it shows a message with a retry button that loads again, or
 * it renders one focusable card per profile. Choosing a card posts the selection, deletes the
 * cached home.json and finishes with RESULT_OK. The column `col` is shared state that each step
 * clears and refills, so only one of spinner, message or picker is visible.
 */
package com.quabevan.app;

import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class TvProfilesActivity extends TvBase {
    /**
     * Vertical column holding whatever the screen currently shows; the load callback and the retry
     * button clear it before adding, so states never stack.
     */
    private LinearLayout col;
    /**
     * Gradient color pairs for avatar backgrounds; a card uses pair index % 4, so the fifth
     * profile (index 4) reuses the first pair.
     */
    private static final int[][] TONES = {{0xFF1D4ED8, 0xFF0E7490}, {0xFF7C3AED, 0xFF2563EB},
            {0xFFDB2777, 0xFF7C3AED}, {0xFF059669, 0xFF0E7490}};

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        GradientDrawable bg = new GradientDrawable();
        // Radial glow centered on the top edge (0.5, 0) that fades to transparent over 600dp.
        bg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        bg.setColors(new int[]{0x332563EB, 0x002563EB});
        bg.setGradientCenter(0.5f, 0f);
        bg.setGradientRadius(dp(600));
        root.setBackground(bg);
        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        // Unclipped so a focused card scaled to 1.1x can draw past the row's bounds.
        col.setClipChildren(false);
        // -1 is MATCH_PARENT, so the column fills the root and Gravity.CENTER centers its content
        // on screen.
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));
        ProgressBar pb = new ProgressBar(this);
        pb.setIndeterminateTintList(ColorStateList.valueOf(Ui.BLUE));
        col.addView(pb, new LinearLayout.LayoutParams(dp(44), dp(44)));
        load();
    }

    private void load() {
        Api.get("api/app_native.php?action=profiles", new Api.Callback() {
            public void done(JSONObject data, String err) {
                // Removes the spinner first, so every branch below starts from an empty column.
                col.removeAllViews();
                // A null body means the request failed; err is not used and the same message shows
                // for any failure.
                if (data == null) { message("تعذّر الاتصال", "تأكد من الإنترنت ثم أعد المحاولة"); return; }
                // Checked before has_access. A logged-out user ends this screen with the same
                // RESULT_OK that a successful selection returns.
                if (!data.optBoolean("logged_in")) { setResult(RESULT_OK); finish(); return; }
                if (!data.optBoolean("has_access")) { message("الاشتراك منتهي", "جدّد اشتراكك من الهاتف على app.example ثم ارجع للتلفاز"); return; }
                render(data);
            }
        });
    }

    /**
     * Builds an icon, a title, a subtitle and a retry button; focus goes to retry so the remote's
     * OK key works at once.
     */
    private void message(String title, String sub) {
        col.addView(Ui.icon(this, "fa-solid fa-circle-exclamation", 40, Ui.BLUE3));
        TextView h = Ui.text(this, title, 26, 700, 0xFFFFFFFF);
        h.setPadding(0, dp(16), 0, dp(6));
        col.addView(h);
        col.addView(Ui.text(this, sub, 16, 400, Ui.TEXT3));
        LinearLayout retry = Tv.button(this, "fa-solid fa-rotate", "إعادة المحاولة", true);
        retry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Retry swaps the message for a fresh spinner and calls load again, whose callback
                // removes that spinner.
                col.removeAllViews();
                col.addView(new ProgressBar(TvProfilesActivity.this),
                        new LinearLayout.LayoutParams(dp(44), dp(44)));
                load();
            }
        });
        // -2 is WRAP_CONTENT: the button is as wide as its content, 48dp tall and 26dp below the
        // subtitle.
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, dp(48));
        rp.topMargin = dp(26);
        col.addView(retry, rp);
        retry.requestFocus();
    }

    private void render(final JSONObject data) {
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_header);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        col.addView(logo, new LinearLayout.LayoutParams(dp(220), dp(64)));
        TextView h = Ui.text(this, "من يشاهد الآن؟", 34, 700, 0xFFFFFFFF);
        h.setPadding(0, dp(22), 0, dp(36));
        col.addView(h);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setClipChildren(false);
        // Without a profiles array the loop makes no cards, so only the logo, heading and hint
        // appear and nothing takes focus.
        JSONArray arr = data.optJSONArray("profiles");
        // optInt gives 0 when the field is absent.
        int active = data.optInt("active_profile_id");
        View defaultFocus = null;
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject p = arr.optJSONObject(i);
            // Non-object entries are skipped but i still advances, so the tone index follows array
            // position rather than card count.
            if (p == null) continue;
            View card = profile(p, i);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            // Uses child count, not i, so only gaps between cards get the 34dp margin, even after
            // skipped entries.
            if (row.getChildCount() > 0) lp.setMarginStart(dp(34));
            row.addView(card, lp);
            // The first card is the default and a card whose id matches the active one replaces
            // it; with active 7 and ids [3,7,9], card 7 gets focus.
            if (defaultFocus == null || p.optInt("id") == active) defaultFocus = card;
        }
        col.addView(row);
        TextView hint = Ui.text(this, "لإضافة أو تعديل الملفات استخدم تطبيق سيماكس على الهاتف", 14, 400, Ui.TEXT3);
        hint.setPadding(0, dp(40), 0, 0);
        col.addView(hint);
        // Focus is requested only after the row is attached to the column.
        if (defaultFocus != null) defaultFocus.requestFocus();
    }

    /**
     * Builds one card: a 124dp avatar circle above a name label, which grows and shows a ring on
     * focus and selects the profile on click.
     */
    private View profile(final JSONObject p, int index) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        wrap.setClipChildren(false);
        // Avatar side in pixels; it is also passed to Img as the load size.
        int s = dp(124);
        FrameLayout av = new FrameLayout(this);
        GradientDrawable tone = new GradientDrawable(GradientDrawable.Orientation.TL_BR, TONES[index % TONES.length]);
        tone.setShape(GradientDrawable.OVAL);
        av.setBackground(tone);
        // isNull is checked first because org.json's optString turns a JSON null into the text
        // "null", which would not be empty.
        String url = p.isNull("avatar_url") ? "" : p.optString("avatar_url");
        // A missing or null avatar_url gives "", so the profile shows its initial.
        if (!url.isEmpty()) {
            ImageView img = new ImageView(this);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The outline is recomputed from the view's current size, so the oval clip crops the
            // photo to the circle behind it.
            img.setOutlineProvider(new ViewOutlineProvider() {
                public void getOutline(View v, Outline o) { o.setOval(0, 0, v.getWidth(), v.getHeight()); }
            });
            img.setClipToOutline(true);
            av.addView(img, new FrameLayout.LayoutParams(-1, -1));
            Img.get(this).load(img, url, s, s, true);
        } else {
            // Shows the profile's initial field, with a fixed default character when that field is
            // absent.
            TextView c = Ui.text(this, p.optString("initial", "س"), 46, 700, 0xFFFFFFFF);
            c.setGravity(Gravity.CENTER);
            av.addView(c, new FrameLayout.LayoutParams(-1, -1));
        }
        // focus ring, drawn over the avatar when selected
        final View ring = new View(this);
        GradientDrawable ringBg = new GradientDrawable();
        ringBg.setShape(GradientDrawable.OVAL);
        ringBg.setStroke(dp(4), 0xFFFFFFFF);
        ring.setBackground(ringBg);
        // INVISIBLE rather than GONE keeps the ring laid out at full size, ready to show on focus.
        ring.setVisibility(View.INVISIBLE);
        // Added after the photo or initial, so the frame draws it on top.
        av.addView(ring, new FrameLayout.LayoutParams(-1, -1));
        wrap.addView(av, new LinearLayout.LayoutParams(s, s));
        // Single-line and ellipsized, so long names stay within the 150dp label width.
        final TextView name = Ui.line(this, p.optString("name"), 18, 600, Ui.TEXT3);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, dp(14), 0, 0);
        wrap.addView(name, new LinearLayout.LayoutParams(dp(150), -2));
        // Needed for D-pad navigation and for the requestFocus call in render.
        wrap.setFocusable(true);
        wrap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean has) {
                // Grows the card to 1.1x over 150ms; the parents disable child clipping so the
                // growth is not cut off.
                v.animate().scaleX(has ? 1.1f : 1f).scaleY(has ? 1.1f : 1f).setDuration(150).start();
                ring.setVisibility(has ? View.VISIBLE : View.INVISIBLE);
                name.setTextColor(has ? 0xFFFFFFFF : Ui.TEXT3);
            }
        });
        wrap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Placeholder shown while the request runs; failure restores the real name.
                name.setText("جاري الدخول…");
                // on success the cached home is dropped so the new profile never shows the old one's content
                try {
                    // The profile id comes from optInt, so a missing id is sent as 0.
                    JSONObject body = new JSONObject().put("action", "select").put("profile_id", p.optInt("id"));
                    Api.post("api/profiles.php", body, new Api.Callback() {
                        public void done(JSONObject r, String err) {
                            // A null response or success false counts as failure; the card stays
                            // selectable.
                            if (r == null || !r.optBoolean("success")) {
                                name.setText(p.optString("name"));
                                Toast.makeText(TvProfilesActivity.this, "تعذّر اختيار الملف", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            getFileStreamPath("home.json").delete();
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } catch (Exception ignored) {}
            }
        });
        return wrap;
    }
}
