package com.quabevan.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Base for all leanback activities: sets up the dark, immersive RTL root and throttles image
 *  loads to what's near the screen while D-pad scrolling. Also owns the shared dp().
 *
 *  Cards are enqueued as {view,url,w,h}; loadVisible() loads only the views whose on-screen
 *  position is near the viewport, via Img, and drops them from the queue. The rest are
 *  re-checked on focus changes and scrolls, debounced. */
abstract class TvBase extends Activity implements Cards.ImageQueue {
    protected FrameLayout root;
    protected boolean lowEnd;   // low-RAM device

    /** Called when a card gains focus; screens with a hero override it. Default no-op. */
    void onItemFocused(JSONObject item) {}

    private final List<Pending> pending = new ArrayList<>();
    private static final class Pending { ImageView view; String url; int w, h; }

    private final android.graphics.Rect tmp = new android.graphics.Rect();
    /**
     * A single Runnable instance lets removeCallbacks cancel an earlier post, which is what makes
     * loadSoon debounce.
     */
    private final Runnable loader = new Runnable() { public void run() { loadVisible(); } };

    @Override
    protected void onCreate(android.os.Bundle b) {
        super.onCreate(b);
        // Must run before any views are created so they pick up the font.
        Fonts.installGlobal(this);   // make the app font active app-wide (before views)
        android.view.Window w = getWindow();
        w.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Match chrome to the dark content, immersive (bars hidden).
        w.setStatusBarColor(Ui.BG);
        w.setNavigationBarColor(Ui.BG);
        w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Ui.BG));
        w.getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                        | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        android.app.ActivityManager am =
                (android.app.ActivityManager) getSystemService(android.content.Context.ACTIVITY_SERVICE);
        // A memory class at or below 192 MB also counts as low-end.
        lowEnd = am.isLowRamDevice() || am.getMemoryClass() <= 192;
        // RTL from the start; all screens/overlays attach to this root and inherit direction.
        root = new FrameLayout(this);
        root.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        // Let child views (enlarged focused tiles/tabs) draw outside their parent's bounds.
        root.setClipChildren(false);
        setContentView(root);

        // Focus moves can bring queued cards on screen, so each one triggers a debounced recheck.
        root.getViewTreeObserver().addOnGlobalFocusChangeListener(
                new android.view.ViewTreeObserver.OnGlobalFocusChangeListener() {
                    public void onGlobalFocusChanged(View o, View n) { loadSoon(); }
                });
        // Re-check when any scrollview scrolls, not only on focus changes.
        root.getViewTreeObserver().addOnScrollChangedListener(
                new android.view.ViewTreeObserver.OnScrollChangedListener() {
                    public void onScrollChanged() { loadSoon(); }
                });
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level >= TRIM_MEMORY_RUNNING_LOW) Img.get(this).trim();   // drop decoded bitmaps under pressure
    }

    @Override public void enqueue(ImageView v, String url, int w, int h) {
        // Also rejects URLs ending in "null", as built by concatenating a base with a null path.
        if (url == null || url.isEmpty() || url.endsWith("null")) return;   // skip missing URLs
        Pending p = new Pending(); p.view = v; p.url = url; p.w = w; p.h = h;
        pending.add(p);
    }
    /** Drop the pending queue (call on a full-state rebuild). */
    protected void clearPending() { pending.clear(); }

    /** Schedule loadVisible() after a short debounce. */
    protected void loadSoon() { root.removeCallbacks(loader); root.postDelayed(loader, 60); }

    /** Load only the pending image views currently near the screen; keep the rest queued. */
    protected void loadVisible() {
        if (pending.isEmpty()) return;
        // Before the root is laid out, the display size stands in for the viewport.
        int sw = root.getWidth() > 0 ? root.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int sh = root.getHeight() > 0 ? root.getHeight() : getResources().getDisplayMetrics().heightPixels;
        int[] loc = new int[2];
        boolean haveOrphan = false;
        // Iterates backwards so remove(i) does not shift entries that are still unvisited.
        for (int i = pending.size() - 1; i >= 0; i--) {
            Pending p = pending.get(i);
            // Not yet attached / laid out yet? keep queued — it gets a real rect on a later pass.
            if (!p.view.isAttachedToWindow() || p.view.getWidth() == 0) { haveOrphan |= p.view.isAttachedToWindow(); continue; }
            p.view.getLocationOnScreen(loc);   // screen coords
            // Offscreen = wholly outside the viewport ± a generous overscan margin (so cards just
            // off the edge — the ones you scroll into view — are already loaded).
            boolean offscreen = loc[1] > sh * 1.5f || loc[1] + p.view.getHeight() < -sh * 0.5f
                    || loc[0] > sw * 2 || loc[0] + p.view.getWidth() < -sw;
            if (offscreen) continue;           // stay queued until it's near the viewport
            Img.get(this).load(p.view, p.url, p.w, p.h, true);
            pending.remove(i);
        }
        // Retried after 250 ms, replacing any pending debounced load.
        if (haveOrphan) {                      // recheck once views finish attaching + laying out
            root.removeCallbacks(loader); root.postDelayed(loader, 250);
        }
    }

    protected int dp(float v) { return Ui.dp(this, v); }

    /** Open the details screen for a tapped item. */
    void openDetails(JSONObject item) {
        // type defaults to "movie" when the item lacks one.
        startActivity(new Intent(this, TvDetailsActivity.class)
                .putExtra("id", item.optInt("id"))
                .putExtra("type", item.optString("type", "movie")));
    }

    /** Open the watch screen for a title (season/episode for series). */
    void openWatch(int id, String type, int season, int episode) {
        WatchActivity.open(this, id, type, season, episode, "", "");
    }
}
