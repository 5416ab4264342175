package com.quabevan.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * خطوط التطبيق: IBM Plex Sans Arabic على كل الواجهات.
 * يُطبَّق عبر: fonts/*.ttf في الأصول + استبدال خطوط النظام الافتراضية،
 * وبرمجياً عبر {@link #apply(View)} لاستبدال أي خط جهاز يظهر بالمحتوى.
 */
final class Fonts {

    /**
     * Loaded lazily and cached. The synchronized getters create each one only once.
     */
    private static Typeface regular, medium, semiBold, bold700;
    private static boolean global;

    static synchronized Typeface regular(Context c) {
        if (regular == null) regular = load(c, "IBMPlexSansArabic-Regular.ttf", Typeface.DEFAULT);
        return regular;
    }
    static synchronized Typeface medium(Context c) {
        // Falls back to Regular. Bold700 below falls back to SemiBold, so each weight ends on a
        // usable font.
        if (medium == null) medium = load(c, "IBMPlexSansArabic-Medium.ttf", regular(c));
        return medium;
    }
    static synchronized Typeface semiBold(Context c) {
        if (semiBold == null) semiBold = load(c, "IBMPlexSansArabic-SemiBold.ttf", Typeface.DEFAULT_BOLD);
        return semiBold;
    }
    static synchronized Typeface bold700(Context c) {
        if (bold700 == null) bold700 = load(c, "IBMPlexSansArabic-Bold.ttf", semiBold(c));
        return bold700;
    }

    /** يستبدل خطوط النظام الافتراضية بالانعكاس حتى تظهر بخط التطبيق في كل الواجهات. */
    static synchronized void installGlobal(Context c) {
        if (global) return;
        // Set before the attempt, so a failed reflection is not retried on the next call.
        global = true;                 // محاولة واحدة (انعكاس)
        Typeface reg = regular(c);
        Typeface b700 = bold700(c);
        // Each field is replaced on its own. A field missing on some Android version does not stop
        // the rest.
        replace("DEFAULT", reg);
        replace("SANS_SERIF", reg);
        replace("DEFAULT_BOLD", b700);
        replace("sDefaultTypeface", reg);
        // أسماء العائلات في خريطة خطوط النظام (android:fontFamily="sans-serif-medium" …)
        try {
            Field fmf = Typeface.class.getDeclaredField("sSystemFontMap");
            fmf.setAccessible(true);
            @SuppressWarnings("unchecked") Map<String, Typeface> map =
                    (Map<String, Typeface>) fmf.get(null);
            if (map != null) {
                // The put calls go into a copy, and the field is then pointed at that copy. The
                // original map is never changed.
                Map<String, Typeface> m = new HashMap<>(map);
                for (String k : new String[]{"sans-serif", "sans-serif-medium", "sans-serif-light",
                        "roboto", "arial", "helvetica", "tahoma", "verdana", "system-ui", "arabic"})
                    m.put(k, k.endsWith("medium") ? medium(c) : reg);
                fmf.set(null, m);
            }
        } catch (Throwable ignored) {}
    }
    private static void replace(String field, Typeface t) {
        try { Field f = Typeface.class.getDeclaredField(field); f.setAccessible(true); f.set(null, t); }
        catch (Throwable ignored) {}
    }

    private static Typeface load(Context c, String file, Typeface fallback) {
        try { return Typeface.createFromAsset(c.getApplicationContext().getAssets(), "fonts/" + file); }
        catch (Throwable e) { return fallback; }
    }

    /** يجعل كل TextView في الهرمية بخط IBM Plex Sans Arabic (يحفظ الغامق، ويتخطى monospace). */
    static void apply(View root) {
        if (root == null) return;
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            Typeface t = tv.getTypeface();
            // Monospace text is left alone so digits and code keep their fixed width.
            if (t == Typeface.MONOSPACE || (t != null && t.equals(Typeface.MONOSPACE))) return; // أرقام/كود
            // Bold text gets SemiBold, not Bold700, and everything else gets Regular. A null
            // typeface counts as not bold.
            boolean b = t != null && t.isBold();
            tv.setTypeface(b ? semiBold(root.getContext()) : regular(root.getContext()));
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) apply(vg.getChildAt(i));
        }
    }
    /** تطبيق شامل على شجرة أي Dialog بعد إنشائه. */
    static void apply(Dialog d) { if (d != null && d.getWindow() != null) apply(d.getWindow().getDecorView()); }
}
