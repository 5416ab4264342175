package com.quabevan.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Base for a fully-native page: owns a ScrollView column + the floating header
// and bottom nav, shared builders, and a visibility-aware IMAGE QUEUE.
//
// A poster is requested ONLY while it is on (or near) the screen, checked on
// each scroll, instead of eagerly as items are built.
abstract class NativePage extends Activity implements Cards.ImageQueue {

  protected FrameLayout root;
  protected ScrollView scroll;
  protected LinearLayout content;
  protected ProgressBar loading;
  protected final Set<String> favs = new HashSet<>();

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    Fonts.installGlobal(this);
    Window w = getWindow();
    w.setStatusBarColor(Ui.BG);
    w.setNavigationBarColor(Ui.BG);
    w.setBackgroundDrawable(Ui.pageBackground(this));

    root = new FrameLayout(this);
    // The page is right-to-left. The header actions are switched back to left-to-right below so
    // the bell stays ahead of search.
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

    // Every scroll re-checks which posters are now visible and requests
    // exactly those.
    scroll = new ScrollView(this) {
      @Override protected void onScrollChanged(int l, int t, int ol, int ot) {
        super.onScrollChanged(l, t, ol, ot);
        loadVisible();
        // ∞ scroll: nearing the loaded end (within 600dp) pulls the next page
        // before the bottom is visible.
        View lastChild = content.getChildAt(content.getChildCount() - 1);
        // Fires on every scroll event while the viewport bottom is within 600dp of the content
        // end, so onNearBottom may run many times in a row and must ignore calls while a page is
        // already loading. When content has no children, it never fires. Example at density 2 with
        // an 800px viewport and 5000px content: 600dp is 1200px, so it fires once t reaches 5000 -
        // 1200 - 800 = 3000.
        if (lastChild != null && t + getHeight() >= content.getHeight() - Ui.dp(NativePage.this, 600)) {
          onNearBottom();
        }
      }
    };
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    scroll.setFillViewport(true);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    // The header is ELEVATED over the content, so the content scrolls BEHIND
    // it. topPadding is the resting clearance under the header.
    content.setPadding(0, Ui.dp(this, showHeader() ? topPadding() : 0), 0, Ui.dp(this, navKey() != null ? 112 : 30));
    scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
    root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

    loading = new ProgressBar(this);
    loading.setIndeterminateTintList(ColorStateList.valueOf(Ui.BLUE));
    loading.setVisibility(View.GONE);
    root.addView(loading, new FrameLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40), Gravity.CENTER));

    // Children of a FrameLayout added later draw on top, so the header and nav are added after the
    // scroll view and the spinner.
    if (showHeader()) root.addView(header(), new FrameLayout.LayoutParams(-1, Ui.dp(this, 58), Gravity.TOP));
    if (navKey() != null) {
      FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-1, Ui.dp(this, 62), Gravity.BOTTOM);
      p.setMargins(Ui.dp(this, 15), 0, Ui.dp(this, 15), Ui.dp(this, 13));
      root.addView(nav(navKey()), p);
    }
    setContentView(root);
  }

  // No transition animation when a page comes back to the front.
  @Override
  protected void onResume() {
    super.onResume();
    overridePendingTransition(0, 0);
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // The image cache is trimmed only at RUNNING_LOW or more severe levels.
    if (level >= TRIM_MEMORY_RUNNING_LOW) Img.get(this).trim();
  }

  protected boolean showHeader() { return true; }
  protected abstract String navKey();
  protected int topPadding() { return 76; }

  /** Near the end of the loaded content. Called from {@code onScrollChanged}
      whenever the viewport bottom comes within 600dp of the content end —
      i.e. BEFORE the user reaches the last row, so the next page can be
      loaded in time. */
  protected void onNearBottom() {}

  // ┌──────────────────────────────────────────── shared glass builders ──────

  /** Page title at the top of a column. */
  protected View pageHead(String title, String subtitle) {
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(Ui.dp(this, 12), Ui.dp(this, 13), Ui.dp(this, 12), 0);
    TextView t = Ui.text(this, title, 25, 760, Ui.TEXT);
    t.setLetterSpacing(-0.035f);
    col.addView(t);
    if (subtitle != null) {
      TextView s = Ui.text(this, subtitle, 12, 400, Ui.TEXT3);
      s.setPadding(0, Ui.dp(this, 4), 0, 0);
      col.addView(s);
    }
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
    p.bottomMargin = Ui.dp(this, 14);
    col.setLayoutParams(p);
    return col;
  }

  /** Glass empty/error state with optional CTA. */
  protected View emptyState(String icon, int iconColor, String title, String sub, String cta,
                            View.OnClickListener onCta) {
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    col.setPadding(Ui.dp(this, 24), Ui.dp(this, 60), Ui.dp(this, 24), Ui.dp(this, 60));
    col.addView(Ui.icon(this, icon, 46, iconColor));
    TextView t = Ui.text(this, title, 16, 700, Ui.TEXT2);
    t.setGravity(Gravity.CENTER);
    t.setPadding(0, Ui.dp(this, 12), 0, 0);
    col.addView(t);
    if (sub != null) {
      TextView s = Ui.text(this, sub, 12, 400, Ui.TEXT3);
      s.setGravity(Gravity.CENTER);
      s.setPadding(0, Ui.dp(this, 12), 0, 0);
      col.addView(s);
    }
    if (cta != null) {
      TextView b = Ui.text(this, cta, 13, 700, 0xFFFFFFFF);
      b.setGravity(Gravity.CENTER);
      b.setBackground(Ui.round(this, Ui.BLUE, 11));
      b.setPadding(Ui.dp(this, 28), Ui.dp(this, 11), Ui.dp(this, 28), Ui.dp(this, 11));
      b.setOnClickListener(onCta);
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
      p.topMargin = Ui.dp(this, 18);
      col.addView(b, p);
    }
    return col;
  }

  protected View spinner(int topMargin) {
    FrameLayout box = new FrameLayout(this);
    box.setPadding(0, Ui.dp(this, topMargin), 0, Ui.dp(this, topMargin));
    ProgressBar pb = new ProgressBar(this);
    pb.setIndeterminateTintList(ColorStateList.valueOf(Ui.TEXT3));
    box.addView(pb, new FrameLayout.LayoutParams(Ui.dp(this, 30), Ui.dp(this, 30), Gravity.CENTER));
    return box;
  }

  /** Appending grid: rows of {@code cols}, each cell weighted equally. Incomplete
      rows get INVISIBLE filler cells so partial rows don't stretch to full
      width. */
  protected void addToGrid(LinearLayout grid, View cell, int cols, int gap, int rowGap) {
    LinearLayout row = null;
    int count = grid.getChildCount();
    if (count > 0) {
      View last = grid.getChildAt(count - 1);
      // The last child is reused only if it is a tagged row with fewer than cols real cells.
      // Anything else starts a new row.
      if (last instanceof LinearLayout && "row".equals(last.getTag())
          && cells((LinearLayout) last) < cols) row = (LinearLayout) last;
    }
    if (row == null) {
      row = new LinearLayout(this);
      row.setTag("row");
      row.setBaselineAligned(false);
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
      // The row gap goes only between rows, never above the first one.
      if (count > 0) p.topMargin = rowGap;
      grid.addView(row, p);
    }
    // Remove the previous fillers; they are re-added at the end.
    for (int i = row.getChildCount() - 1; i >= 0; i--) {
      if ("filler".equals(row.getChildAt(i).getTag())) row.removeViewAt(i);
    }
    // The spacer before a cell is untagged, so it survives filler removal and separates real cells
    // permanently.
    if (row.getChildCount() > 0) row.addView(new View(this), new LinearLayout.LayoutParams(gap, 1));
    // An existing tag is kept. Only untagged cells get "cell".
    cell.setTag(cell.getTag() == null ? "cell" : cell.getTag());
    // The weight of 1 is what makes cells() count this view.
    row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
    // Each missing cell becomes a gap spacer plus a weighted blank view, so real cells keep the
    // width of a full row. With cols = 3 and one cell, the row is cell, gap, blank, gap, blank.
    for (int i = cells(row); i < cols; i++) {
      View fill = new View(this);
      fill.setTag("filler");
      row.addView(fill, new LinearLayout.LayoutParams(gap, 1));
      View cellFiller = new View(this);
      cellFiller.setTag("filler");
      row.addView(cellFiller, new LinearLayout.LayoutParams(0, 1, 1));
    }
  }

  private static int cells(LinearLayout row) {
    int n = 0;
    for (int i = 0; i < row.getChildCount(); i++) {
      // The cast holds because every child of a row is added with LinearLayout.LayoutParams.
      LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) row.getChildAt(i).getLayoutParams();
      if (p.weight > 0f && !"filler".equals(row.getChildAt(i).getTag())) n++;
    }
    return n;
  }

  protected int colWidth(int cols, int padH, int gap) {
    // Requires cols >= 1. Integer division truncates. Example at density 3 with a width of 1080,
    // padH = 12, gap = 8 and cols = 3: (1080 - 72 - 48) / 3 = 320px.
    return (getResources().getDisplayMetrics().widthPixels - Ui.dp(this, padH) * 2 - Ui.dp(this, gap) * (cols - 1)) / cols;
  }

  // Refreshes the shared fav set (used to paint hearts + toggle actions).
  protected void refreshFavorites(Runnable after) {
    Api.get("api/favorite.php?action=states", new Api.Callback() {
      public void done(JSONObject data, String error) {
        // On a failed call or a missing "saved" key, favs is left unchanged and after is not run.
        if (data == null || !data.has("saved")) return;
        JSONArray a = data.optJSONArray("saved");
        Set<String> next = new HashSet<>();
        // If "saved" is not an array, the new set is empty and clears all hearts.
        for (int i = 0; a != null && i < a.length(); i++) next.add(a.optString(i));
        // Run the callback ONLY when the favorites actually changed.
        if (!next.equals(favs)) {
          favs.clear();
          favs.addAll(next);
          if (after != null) after.run();
        }
      }
    });
  }

  // ┌──────────────────────────────────────── visibility-aware image queue ──

  private static final class Pending {
    ImageView iv;
    String url;
    int w, h;
  }
  private final List<Pending> pending = new ArrayList<>();

  @Override
  public void enqueue(ImageView iv, String url, int fillWpx, int fillHpx) {
    // Null, empty and "null"-suffixed URLs are never queued, so those views never get an image
    // from this queue.
    if (url == null || url.isEmpty() || url.endsWith("null")) return;
    Pending p = new Pending();
    p.iv = iv; p.url = url; p.w = fillWpx; p.h = fillHpx;
    pending.add(p);
  }

  /**
   * Dropped entries are not loaded later unless they are enqueued again.
   */
  protected void clearPending() { pending.clear(); }

  private final Rect tmp = new Rect();

  protected void loadVisible() {
    if (pending.isEmpty()) return;
    // Prefetch: images up to one viewport above/below and half a viewport
    // sideways are requested as well as the visible ones.
    int vh = root.getHeight() > 0 ? root.getHeight() : getResources().getDisplayMetrics().heightPixels;
    int vw = root.getWidth() > 0 ? root.getWidth() : getResources().getDisplayMetrics().widthPixels;
    int px = vw / 2;
    int[] loc = new int[2];
    // Walks backwards so that pending.remove(i) does not shift the entries still to be visited.
    for (int i = pending.size() - 1; i >= 0; i--) {
      Pending p = pending.get(i);
      // A detached view keeps its entry and is checked again on a later pass rather than being
      // dropped.
      if (!p.iv.isAttachedToWindow()) continue;
      if (!p.iv.getGlobalVisibleRect(tmp)) {
        // Off-screen: request only within the prefetch range.
        p.iv.getLocationOnScreen(loc);
        // Vertical prefetch band runs from one viewport above the screen to two viewport heights
        // below its top. With vh = 2000, a view is skipped if its top is below 4000 or its bottom
        // is above -2000.
        if (loc[1] > vh + vh || loc[1] + p.iv.getHeight() < -vh) continue;
        // Horizontal band is half a viewport wider on each side. With vw = 1080, px = 540.
        if (loc[0] > vw + px || loc[0] + p.iv.getWidth() < -px) continue;
      }
      // Anything that is not a PNG is loaded as an animated image.
      boolean isGif = !p.url.endsWith(".png");
      Img.get(this).load(p.iv, p.url, p.w, p.h, isGif);
      pending.remove(i);
    }
  }

  /** Re-check visibility on the next frame (after a grid append lays out), so
      posters revealed by appending load immediately, not only on the next scroll. */
  protected void loadVisibleSoon() {
    content.post(new Runnable() { public void run() { loadVisible(); } });
  }

  /** Tapping the logo scrolls the page back to the top. */
  protected void onLogoClick() {
    scroll.smoothScrollTo(0, 0);
  }

  // ┌──────────────────────────────────────────────── floating header ─────

  private View header() {
    FrameLayout h = new FrameLayout(this);
    // Dark translucent glass. Top corners stay flat (flush with the status
    // bar), bottom corners radius-24.
    GradientDrawable g = new GradientDrawable();
    g.setColor(0xF013141B);   // ~94% opaque tint
    float r = Ui.dp(this, 24);
    // Radii go in pairs from top-left clockwise. The four zeros keep the top edge square.
    g.setCornerRadii(new float[] {0, 0, 0, 0, r, r, r, r});
    h.setBackground(g);
    // Elevation: the header floats over the content.
    h.setElevation(Ui.dp(this, 6));
    // The shadow follows the rounded background rather than the view's rectangle.
    h.setOutlineProvider(ViewOutlineProvider.BACKGROUND);

    // The header paints the WORDMARK as an image (logo_header) at the right edge.
    android.widget.ImageView wordmark = new android.widget.ImageView(this);
    wordmark.setScaleType(android.widget.ImageView.ScaleType.FIT_END);
    wordmark.setImageResource(R.drawable.logo_header);
    FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(Ui.dp(this, 114), Ui.dp(this, 34), Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    wp.rightMargin = Ui.dp(this, 14);
    h.addView(wordmark, wp);
    wordmark.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View x) {
        onLogoClick();
      }
    });

    // actions — spaced out, bell leading its group
    LinearLayout actions = new LinearLayout(this);
    actions.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    actions.addView(hbtn("fa-solid fa-bell", new View.OnClickListener() {
      public void onClick(View x) { showNotifications(); }
    }));
    View gap = new View(this);
    actions.addView(gap, new LinearLayout.LayoutParams(Ui.dp(this, 8), 1));
    actions.addView(hbtn("fa-solid fa-magnifying-glass", new View.OnClickListener() {
      public void onClick(View x) { startActivity(new Intent(NativePage.this, SearchActivity.class)); }
    }));
    FrameLayout.LayoutParams ap = new FrameLayout.LayoutParams(-2, -2, Gravity.LEFT | Gravity.CENTER_VERTICAL);
    ap.leftMargin = Ui.dp(this, 14);
    h.addView(actions, ap);
    return h;
  }

  private View hbtn(String icon, View.OnClickListener onClick) {
    TextView b = Ui.icon(this, icon, 14, Ui.TEXT2);
    // The max keeps the ring at least 1px wide on low-density screens.
    b.setBackground(Ui.circle(0x12FFFFFF, 0x1FFFFFFF, Math.max(1, Ui.dp(this, 1))));
    b.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
    b.setOnClickListener(onClick);
    return b;
  }

  // ┌────────────────────────────────────────────────── bottom nav ───────

  static void go(Activity a, String key) {
    Class<?> c;
    switch (key) {
      case "home": c = HomeActivity.class; break;
      case "categories": c = CategoriesActivity.class; break;
      case "discover": c = DiscoverActivity.class; break;
      case "favorites": c = LibraryActivity.class; break;
      case "account": c = AccountActivity.class; break;
      // An unknown key starts nothing.
      default: return;
    }
    // Bring an existing instance of the page to the front, without animation.
    a.startActivity(new Intent(a, c).addFlags(
        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        | Intent.FLAG_ACTIVITY_NO_ANIMATION));
    // No enter/exit animation in either direction.
    a.overridePendingTransition(0, 0);
  }

  private View nav(String active) {
    // Glass pill: a translucent fill, a highlight gradient from the top, and a
    // hairline rim.
    FrameLayout bar = new FrameLayout(this);
    GradientDrawable fill = Ui.round(this, 0xEB1E202A, 999, 0);
    GradientDrawable hi = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { 0x24FFFFFF, 0x05FFFFFF, Ui.GLASS });
    hi.setCornerRadius(Ui.dp(this, 999));
    GradientDrawable rim = Ui.round(this, 0, 999, 0x2EFFFFFF);
    bar.setBackground(new LayerDrawable(new Drawable[] { fill, hi, rim }));
    bar.setElevation(Ui.dp(this, 10));
    bar.setOutlineProvider(ViewOutlineProvider.BACKGROUND);

    // ACTIVE item = a pill: colored icon + label. INACTIVE = bare icon only,
    // equal weights across the row.
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 6), 0);
    // tabs and tabIcons are parallel arrays. They must keep the same length and order.
    String[][] tabs = { {"home", "الرئيسية"}, {"categories", "الفئات"}, {"discover", "فاجئني"}, {"favorites", "المفضلة"}, {"account", "حسابي"} };
    // Icon drawable for each tab, in the same order.
    int[] tabIcons = { R.drawable.nav_home, R.drawable.nav_categories,
        R.drawable.nav_shuffle, R.drawable.nav_bookmark, R.drawable.nav_user };
    for (int i = 0; i < tabs.length; i++) {
      final String key = tabs[i][0];
      boolean on = key.equals(active);
      LinearLayout item = new LinearLayout(this);
      item.setGravity(Gravity.CENTER);
      ImageView ic = new ImageView(this);
      ic.setImageResource(tabIcons[i]);
      ic.setColorFilter(on ? Ui.NAV_ACTIVE : 0xB8FFFFFF);
      item.addView(ic, new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24)));
      if (on) {
        item.setBackground(Ui.round(this, 0x24FFFFFF, 999, 0x38FFFFFF));
        item.setPaddingRelative(Ui.dp(this, 14), 0, Ui.dp(this, 16), Ui.dp(this, 1));
        TextView lbl = Ui.text(this, tabs[i][1], 13, 650, Ui.NAV_ACTIVE);
        lbl.setPaddingRelative(Ui.dp(this, 6), 0, 0, Ui.dp(this, 1));
        item.addView(lbl);
      }
      // The active pill wraps its icon and label. The inactive items split the remaining width
      // evenly.
      LinearLayout.LayoutParams ip = on
          ? new LinearLayout.LayoutParams(-2, Ui.dp(this, 50))
          : new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1);  // EQUAL spacing
      item.setOnClickListener(new View.OnClickListener() {
        public void onClick(View x) {
          // Tapping the CURRENT tab scrolls to top instead of restarting it.
          if (key.equals(navKey())) {
            scroll.smoothScrollTo(0, 0);
          } else {
            go(NativePage.this, key);
          }
        }
      });
      row.addView(item, ip);
    }
    bar.addView(row, new FrameLayout.LayoutParams(-1, -1));
    return bar;
  }

  // ┌──────────────────────────────────────────────── notifications ───────

  protected void showNotifications() {
    Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
    // This root is local to the dialog and shadows the page's root field.
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xA8000000);
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackground(Ui.round(this, 0xFA070D16, 22, Ui.BORDER));
    card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 12));
    TextView title = Ui.text(this, "الإشعارات", 16, 740, Ui.TEXT);
    card.addView(title);

    LinearLayout list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    ScrollView sv = new ScrollView(this);
    sv.addView(list);
    LinearLayout.LayoutParams svp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 380));
    svp.topMargin = Ui.dp(this, 10);
    card.addView(sv, svp);

    list.addView(new ProgressBar(this), new LinearLayout.LayoutParams(Ui.dp(this, 32), Ui.dp(this, 32)));
    FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
    cp.setMargins(Ui.dp(this, 12), Ui.dp(this, 66), Ui.dp(this, 12), 0);
    root.addView(card, cp);
    root.setOnClickListener(new View.OnClickListener() {
      public void onClick(View x) { d.dismiss(); }
    });
    // A clickable card consumes its own taps, so only taps on the dimmed area reach the dismiss
    // listener.
    card.setClickable(true);
    d.setContentView(root);
    d.show();

    Api.get("api/seen.php?action=list", new Api.Callback() {
      public void done(JSONObject data, String error) {
        // Clears the spinner before showing the result.
        list.removeAllViews();
        JSONArray items = data == null ? null : data.optJSONArray("notifications");
        if (items == null || items.length() == 0) {
          TextView empty = Ui.text(NativePage.this, "لا توجد إشعارات", 13, 400, Ui.TEXT3);
          empty.setPadding(0, Ui.dp(NativePage.this, 20), 0, Ui.dp(NativePage.this, 20));
          list.addView(empty);
          return;
        }
        for (int i = 0; i < items.length(); i++) {
          JSONObject n = items.optJSONObject(i);
          if (n == null) continue;
          LinearLayout row = new LinearLayout(NativePage.this);
          row.setOrientation(LinearLayout.VERTICAL);
          // Read items (is_read == 1) get a neutral tint. All others get a blue tint.
          row.setBackground(Ui.round(NativePage.this, n.optInt("is_read") == 1 ? 0x0AFFFFFF : 0x1A0A84FF, 14, Ui.BORDER));
          row.setPadding(Ui.dp(NativePage.this, 12), Ui.dp(NativePage.this, 10), Ui.dp(NativePage.this, 12), Ui.dp(NativePage.this, 10));
          row.addView(Ui.text(NativePage.this, n.optString("title"), 13, 700, Ui.TEXT));
          TextView body = Ui.text(NativePage.this, n.optString("body"), 12, 400, Ui.TEXT2);
          body.setPadding(0, Ui.dp(NativePage.this, 4), 0, 0);
          body.setLineSpacing(Ui.dp(NativePage.this, 3), 1f);
          row.addView(body);
          LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
          rp.bottomMargin = Ui.dp(NativePage.this, 8);
          list.addView(row, rp);
          // Each unread item shown is marked read on the server, with no callback. Its tint stays
          // unread until the list is opened again.
          if (n.optInt("is_read") != 1) {
            try {
              Api.post("api/seen.php", new JSONObject().put("action", "read").put("id", n.optInt("id")), null);
            } catch (Exception ignored) {}
          }
        }
      }
    });
  }

}
