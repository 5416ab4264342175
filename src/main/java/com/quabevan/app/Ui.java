/*
 * Static UI helpers shared across screens: a color palette, dp conversion, mapping of CSS-like
 * weights to bundled typefaces, text view factories, GradientDrawable builders for rounded, oval,
 * gradient and page-background fills, outline clipping, Font Awesome icons and a lenient color
 * parser. The factories build on each other: line extends text, and text picks its typeface
 * through font. Icon methods call loadFa, which loads the name-to-codepoint JSON and three icon
 * typefaces once into static fields under a lock. setIcon then maps a class string to a glyph and
 * a font.
 */
package com.quabevan.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/** Shared chrome: colors, Arabic-safe text, FontAwesome icons and rounded fills. */
final class Ui {
    /**
     * ARGB palette; GLASS and BORDER have small alpha bytes, so they are mostly transparent white.
     */
    static final int BG = 0xFF050609;
    static final int GLASS = 0x0DFFFFFF;
    static final int BORDER = 0x1BFFFFFF;
    static final int TEXT = 0xFFF5F5F7;
    static final int TEXT2 = 0xFFC7C7CC;
    static final int TEXT3 = 0xFF8E8E93;
    static final int BLUE = 0xFF0A84FF;
    static final int BLUE3 = 0xFF64D2FF;
    static final int NAV_ACTIVE = 0xFF7EA6FF;
    static final int STAR = 0xFFF5C518;

    private Ui() {}

    /**
     * Rounds v times density to whole pixels, so 44dp at density 2.0 is 88px and 0.3dp at density
     * 1.0 is 0.
     */
    static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    // CSS-style weight -> bundled typeface

    static Typeface font(Context c, int weight) {
        // Thresholds sit between the standard weights: 700 maps to bold, 600 to semi-bold, 500 to
        // medium and 400 to regular, so 650 still gives semi-bold.
        if (weight >= 690) return Fonts.bold700(c);
        if (weight >= 580) return semiBold(c);
        if (weight >= 480) return Fonts.medium(c);
        return Fonts.regular(c);
    }

    /**
     * Only the semi-bold face is memoized in Ui, lazily under a lock.
     */
    private static Typeface semi;
    private static synchronized Typeface semiBold(Context c) {
        if (semi == null) semi = Fonts.semiBold(c);
        return semi;
    }

    /**
     * fa stays null until loadFa first runs; if loading fails it becomes an empty object, so every
     * lookup misses and icons come out blank.
     */
    private static JSONObject fa;
    private static Typeface faSolid, faRegular, faBrands;

    /** TextView whose text alignment follows a horizontal gravity. */
    static final class AText extends TextView {
        AText(Context ctx) { super(ctx); }
        // centered or end gravity also sets the matching text alignment
        @Override public void setGravity(int g) {
            super.setGravity(g);
            if ((g & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
                setTextAlignment(TEXT_ALIGNMENT_CENTER);
            } else if ((g & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.END) {
                setTextAlignment(TEXT_ALIGNMENT_VIEW_END);
            }
        }
    }

    /**
     * Sets VIEW_START alignment, so callers must call setGravity afterwards for centered or end
     * alignment to take effect.
     */
    static TextView text(Context c, String s, float sp, int weight, int color) {
        TextView t = new AText(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTypeface(font(c, weight));
        t.setTextColor(color);
        // Removing font padding makes the caller's padding the only spacing above and below the
        // text.
        t.setIncludeFontPadding(false);
        // aligned to the view start; direction is RTL if any strong RTL character is present
        t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        t.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        return t;
    }

    // a single-line value, ellipsized at the end
    static TextView line(Context c, String s, float sp, int weight, int color) {
        TextView t = text(c, s, sp, weight, color);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    static GradientDrawable round(Context c, int color, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    static GradientDrawable round(Context c, int color, float radiusDp, int strokeColor) {
        GradientDrawable d = round(c, color, radiusDp);
        // A stroke color of 0 means no stroke. Width is at least 1px even where 1dp rounds to 0.
        if (strokeColor != 0) {
            d.setStroke(Math.max(1, dp(c, 1)), strokeColor);
        }
        return d;
    }

    static GradientDrawable pill(Context c, int color, int strokeColor) {
        // A 999dp radius is more than half the height of ordinary controls, so the ends become
        // full semicircles.
        return round(c, color, 999, strokeColor);
    }

    /**
     * Unlike the other builders, the stroke width here is already in pixels.
     */
    static GradientDrawable circle(int color, int strokeColor, int strokePx) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        if (strokeColor != 0) {
            d.setStroke(strokePx, strokeColor);
        }
        return d;
    }

    static GradientDrawable vgrad(Context c, int top, int bottom, float radiusDp) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    // Primary button: a light-blue -> blue vertical gradient with a faint light rim.
    static Drawable primaryButton(Context c, float radiusDp) {
        // Light-to-dark blue vertical gradient with a faint white 1px-minimum rim.
        GradientDrawable d = vgrad(c, 0xFF198FFF, 0xFF0071E3, radiusDp);
        d.setStroke(Math.max(1, dp(c, 1)), 0x1FFFFFFF);
        return d;
    }

    // Page background: a flat near-black base with two faint radial glows over it.
    static Drawable pageBackground(Context c) {
        // Layers draw in array order: the flat base first, then the two glows over it.
        LayerDrawable l = new LayerDrawable(new Drawable[]{
                round(c, BG, 0f),
                // top-right: faint blue -> clear
                circleAt(c, 0x290A84FF, 0x000A84FF, 0.78f, -0.08f, 480),
                // left: faint violet -> clear
                circleAt(c, 0x175E5CE6, 0x005E5CE6, 0.08f, 0.42f, 448)
        });
        return l;
    }

    /**
     * cx and cy are fractions of the bounds, so cy = -0.08 centers the glow slightly above the top
     * edge; the radius is in dp.
     */
    private static GradientDrawable circleAt(Context c, int inner, int outer,
                                             float cx, float cy, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        g.setColors(new int[]{inner, outer});
        g.setGradientCenter(cx, cy);
        g.setGradientRadius(dp(c, radiusDp));
        return g;
    }

    /**
     * The radius is in pixels, not dp; the outline follows the view's current size at each layout.
     */
    static void clip(View v, float radiusPx) {
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radiusPx);
            }
        });
        v.setClipToOutline(true);
    }

    /**
     * Synchronized with an early return, so the first caller loads the assets and later calls
     * return at once.
     */
    private static synchronized void loadFa(Context c) {
        if (fa != null) return;
        try {
            // icon name -> hex codepoint map (fa.json)
            InputStream in = c.getAssets().open("fa.json");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Reads in 16KB chunks into memory, then decodes the whole asset as UTF-8.
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            fa = new JSONObject(bo.toString("UTF-8"));
        } catch (Exception e) { fa = new JSONObject(); }
        try {
            // If a font fails to load, that field stays null.
            faSolid = Typeface.createFromAsset(c.getAssets(), "fonts/fa-solid-900.ttf");
            faRegular = Typeface.createFromAsset(c.getAssets(), "fonts/fa-regular-400.ttf");
            faBrands = Typeface.createFromAsset(c.getAssets(), "fonts/fa-brands-400.ttf");
        } catch (Exception ignore) {}
    }

    // build an icon view directly from a full class string
    static TextView icon(Context c, String cls, float sizeSp, int color) {
        loadFa(c);
        TextView t = new TextView(c);
        t.setIncludeFontPadding(false);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        setIcon(c, t, cls);
        return t;
    }

    // class string like "fa-solid fa-star": with no regular/brands token the font stays solid,
    // and family or modifier tokens are never taken as the glyph name
    static void setIcon(Context c, TextView t, String cls) {
        loadFa(c);
        Typeface style = faSolid;
        String name = null;
        // A null class string is treated as empty. Of the tokens that remain, the last one wins:
        // "far fa-star fa-lg" gives the Regular font and the name "star", because fa-lg matches
        // the modifier pattern.
        for (String part : (cls == null ? "" : cls).trim().split("\\s+")) {
            if (part.equals("fa-regular") || part.equals("far")) style = faRegular;
            else if (part.equals("fa-brands") || part.equals("fab")) style = faBrands;
            else if (!part.equals("fa-solid") && !part.equals("fas") && !part.equals("fa")
                    && part.startsWith("fa-") && !part.matches("fa-(lg|xl|sm|xs|2x|3x|fw|spin|beat)")) name = part.substring(3);
        }
        // The map value is a hex codepoint string; a missing name leaves the view with empty text.
        String hex = name == null ? null : fa.optString(name, null);
        if (hex == null) { t.setText(""); return; }
        // Character.toChars also handles codepoints above the BMP by producing a surrogate pair.
        String glyph = new String(Character.toChars(Integer.parseInt(hex, 16)));
        // if the Regular font lacks this glyph, fall back to Solid so it never renders as an empty box
        if (style == faRegular && style != null) {
            Paint p = new Paint();
            p.setTypeface(style);
            if (!p.hasGlyph(glyph)) style = faSolid;
        }
        t.setTypeface(style);
        t.setText(glyph);
    }

    // tolerate shorthand hex (#fff), which Color.parseColor rejects
    static int parseColor(String s, int fallback) {
        try {
            String t = s.trim();
            // Expands three-digit shorthand, so "#abc" becomes "#aabbcc"; other lengths pass
            // through unchanged.
            if (t.startsWith("#") && t.length() == 4) {
                t = "#" + t.charAt(1) + t.charAt(1) + t.charAt(2) + t.charAt(2) + t.charAt(3) + t.charAt(3);
            }
            return Color.parseColor(t);
        } catch (Exception e) {
            // Null input, unknown names and malformed hex all end here.
            return fallback;
        }
    }

}
