/*
 * Builds a rotating banner of full-bleed slides from a JSON array, one slide per object, and
 * cross-fades between them. The constructor builds every slide up front through slide() and
 * badge(), stacks them in this FrameLayout and shows only the first. go() moves between slides,
 * triggered by horizontal flings, by the auto runnable, or by outside callers. Each move calls
 * restart(), which re-arms a single timer and a top progress bar that share the same DELAY.
 * start() must be called to begin auto-advancing, and stop() halts both the timer and the bar.
 */
package com.quabevan.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Carousel extends FrameLayout {
  /**
   * Milliseconds used both as the progress bar's animation length and as the auto-advance delay,
   * so the bar fills up exactly as the next slide arrives.
   */
  private static final long DELAY = 5500;
  private final Activity activity;
  private final List<View> slides = new ArrayList<>();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final View progress;
  private final GestureDetector gestureDetector;
  private ValueAnimator bar;
  /**
   * Index into slides of the slide currently shown; it starts at 0, which matches the first slide
   * being the one made visible.
   */
  private int cur;
  /**
   * Reads cur when it runs rather than when it is posted, and go() wraps the index, so the last
   * slide advances to slide 0.
   */
  private final Runnable auto = new Runnable() { public void run() { go(cur + 1); } };

  Carousel(Activity activity, JSONArray items, Set<String> favorites, Cards.ImageQueue images, int imageWidth, int imageHeight) {
    super(activity);
    this.activity = activity;
    setBackground(Ui.round(activity, 0xFF111218, 20, Ui.BORDER));
    Ui.clip(this, Ui.dp(activity, 20));
    // The padding is at least one pixel, which keeps the slides inset inside the rounded border
    // background instead of painting over it.
    int frame = Math.max(1, Ui.dp(activity, 1));
    setPadding(frame, frame, frame, frame);
    // Entries that are not JSON objects are skipped, so slides can be shorter than items and
    // indices may not match the array.
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item == null) continue;
      View slide = slide(item, favorites, images, imageWidth, imageHeight);
      // Only the first slide added starts shown; others wait invisible at alpha 0 until go()
      // fades them in.
      slide.setAlpha(slides.isEmpty() ? 1f : 0f);
      slide.setVisibility(slides.isEmpty() ? VISIBLE : INVISIBLE);
      addView(slide, new LayoutParams(-1, -1));
      slides.add(slide);
    }
    progress = new View(activity);
    progress.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF2563EB, 0xFF60A5FA}));
    // A pivot of 0 makes the scale grow from the left edge, and the bar starts empty.
    progress.setPivotX(0f);
    progress.setScaleX(0f);
    // Added after the slides so it draws above them; the height is at least 2 px.
    addView(progress, new LayoutParams(-1, Math.max(2, Ui.dp(activity, 2.5f)), Gravity.TOP));
    gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
      // Returning true on down lets the detector keep receiving the gesture so it can report a
      // fling at all.
      @Override public boolean onDown(MotionEvent event) { return true; }
      @Override public boolean onFling(MotionEvent from, MotionEvent to, float vx, float vy) {
        // Flings that are mostly vertical are declined, leaving them to any scrolling parent.
        if (Math.abs(vx) < Math.abs(vy)) return false;
        // A leftward fling (negative vx) goes forward. For example, with 3 slides and cur 0, a
        // rightward fling calls go(-1), which wraps to slide 2.
        go(vx < 0 ? cur + 1 : cur - 1);
        return true;
      }
    });
  }

  /**
   * Every event is fed to the detector while never claiming the gesture, so buttons inside slides
   * still receive their clicks. On each new down, the parent is again allowed to intercept.
   */
  @Override public boolean onInterceptTouchEvent(MotionEvent event) {
    gestureDetector.onTouchEvent(event);
    if (event.getAction() == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(false);
    return false;
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // Reached only when no child consumed the event; the detector gets the event first so flings
    // over empty slide areas still work.
    return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
  }

  private View slide(JSONObject item, Set<String> favorites, Cards.ImageQueue images, int width, int height) {
    FrameLayout slide = new FrameLayout(activity);
    ImageView image = new ImageView(activity);
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    slide.addView(image, new LayoutParams(-1, -1));
    images.enqueue(image, item.optString("backdrop"), width, height);

    View gradient = new View(activity);
    gradient.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xF0050609, 0x9E050609, 0x2E050609, 0x00050609, 0x00050609}));
    slide.addView(gradient, new LayoutParams(-1, -1));

    LinearLayout copy = new LinearLayout(activity);
    copy.setOrientation(LinearLayout.VERTICAL);
    copy.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 16), Ui.dp(activity, 14), Ui.dp(activity, 20));

    LinearLayout meta = new LinearLayout(activity);
    meta.setGravity(Gravity.CENTER_VERTICAL);
    double rating = 0;
    // A missing or non-numeric rating stays 0, and any value of 0 or below gets no rating badge.
    try { rating = Double.parseDouble(item.optString("rating", "")); } catch (Exception ignored) {}
    if (rating > 0) {
      LinearLayout rate = badge(Ui.STAR, 0, 0xFF000000, String.format(Locale.US, "%.1f", rating));
      // Inserted at index 0 so the star sits before the rating text.
      rate.addView(Ui.icon(activity, "fa-solid fa-star", 11, 0xFF000000), 0);
      meta.addView(rate);
    }
    // Only the exact string "tv" counts as a series; any other type is treated as a movie for the
    // label, the favorites key and openDetails.
    boolean tv = "tv".equals(item.optString("type"));
    meta.addView(badge(0x1CFFFFFF, 0x24FFFFFF, 0xFFFFFFFF, tv ? "\uD83D\uDCFA \u0645\u0633\u0644\u0633\u0644" : "\uD83C\uDFAC \u0641\u064A\u0644\u0645"));
    String year = item.optString("year", "");
    if (!year.isEmpty()) meta.addView(badge(0x1CFFFFFF, 0x24FFFFFF, 0xFFFFFFFF, year));
    copy.addView(meta);

    TextView title = Ui.text(activity, item.optString("title"), 22, 900, 0xFFFFFFFF);
    title.setShadowLayer(Ui.dp(activity, 9), 0, Ui.dp(activity, 2), 0xF2000000);
    title.setMaxLines(2);
    title.setEllipsize(TextUtils.TruncateAt.END);
    title.setLineSpacing(0, 1.15f);
    LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, -2);
    titleLp.topMargin = Ui.dp(activity, 10);
    titleLp.bottomMargin = Ui.dp(activity, 7);
    copy.addView(title, titleLp);

    String description = item.optString("desc", "");
    if (!description.isEmpty()) {
      TextView desc = Ui.text(activity, description, 12, 400, 0xB8F5F5F7);
      desc.setMaxLines(2);
      desc.setEllipsize(TextUtils.TruncateAt.END);
      desc.setLineSpacing(Ui.dp(activity, 6), 1f);
      LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(-1, -2);
      descLp.bottomMargin = Ui.dp(activity, 13);
      copy.addView(desc, descLp);
    }

    // optInt falls back to 0. When the id is 0 or below, the play label shows the title and no
    // save button is made, but play and slide clicks still pass that id to openDetails.
    int id = item.optInt("id");
    String type = tv ? "tv" : "movie";
    LinearLayout actions = new LinearLayout(activity);
    actions.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout play = new LinearLayout(activity);
    play.setGravity(Gravity.CENTER);
    play.setBackground(Ui.primaryButton(activity, 14));
    play.setPadding(Ui.dp(activity, 16), 0, Ui.dp(activity, 16), 0);
    TextView playIcon = Ui.icon(activity, "fa-solid fa-play", 11, 0xFFFFFFFF);
    playIcon.setBackground(Ui.circle(0x33FFFFFF, 0, 0));
    play.addView(playIcon, new LinearLayout.LayoutParams(Ui.dp(activity, 22), Ui.dp(activity, 22)));
    TextView playLabel = Ui.text(activity, id > 0 ? "\u0645\u0634\u0627\u0647\u062F\u0629 \u0627\u0644\u0622\u0646" : item.optString("title"), 13, 800, 0xFFFFFFFF);
    playLabel.setPaddingRelative(Ui.dp(activity, 8), 0, 0, 0);
    play.addView(playLabel);
    play.setOnClickListener(v -> Cards.openDetails(activity, id, type));
    actions.addView(play, new LinearLayout.LayoutParams(0, Ui.dp(activity, 48), 1));
    if (id > 0) {
      TextView save = Ui.icon(activity, "fa-regular fa-bookmark", 16, 0xFFEAF2FF);
      save.setBackground(Ui.round(activity, 0x1AFFFFFF, 14, 0x26FFFFFF));
      // The favorites set is keyed as "id:type", for example "42:movie".
      if (favorites != null && favorites.contains(id + ":" + type)) Ui.setIcon(activity, save, "fa-solid fa-bookmark");
      save.setOnClickListener(v -> Cards.toggleFavorite(activity, item, favorites, save, "fa-regular fa-bookmark", "fa-solid fa-bookmark"));
      LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(Ui.dp(activity, 46), Ui.dp(activity, 46));
      saveLp.setMarginStart(Ui.dp(activity, 9));
      actions.addView(save, saveLp);
    }
    copy.addView(actions);
    slide.addView(copy, new LayoutParams(-1, -2, Gravity.BOTTOM));
    slide.setOnClickListener(v -> Cards.openDetails(activity, id, type));
    return slide;
  }

  private LinearLayout badge(int bg, int stroke, int textColor, String label) {
    LinearLayout layout = new LinearLayout(activity);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    // Forces left-to-right order so an icon inserted at index 0 stays to the left of the text even
    // in right-to-left layouts.
    layout.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
    layout.setBackground(Ui.pill(activity, bg, stroke));
    layout.setPadding(Ui.dp(activity, 9), Ui.dp(activity, 3), Ui.dp(activity, 9), Ui.dp(activity, 3));
    TextView text = Ui.text(activity, label, 11, 700, textColor);
    text.setPadding(Ui.dp(activity, 4), 0, 0, 0);
    layout.addView(text);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
    lp.setMarginEnd(Ui.dp(activity, 6));
    layout.setLayoutParams(lp);
    return layout;
  }

  void go(int next) {
    if (slides.size() < 2) return;
    // Wrap around in both directions.
    next = ((next % slides.size()) + slides.size()) % slides.size();
    if (next == cur) return;
    View out = slides.get(cur);
    View in = slides.get(next);
    in.setVisibility(VISIBLE);
    // The incoming slide is raised above the outgoing one. The progress bar is then raised again
    // so it stays on top.
    in.bringToFront();
    progress.bringToFront();
    // Reset to 0 so the fade always starts from transparent, even if an earlier fade left a
    // partial alpha.
    in.setAlpha(0f);
    in.animate().alpha(1f).setDuration(600).start();
    // Hides the old slide only after its fade ends, so it no longer draws under the new one.
    out.animate().alpha(0f).setDuration(600).withEndAction(() -> out.setVisibility(INVISIBLE)).start();
    cur = next;
    // Re-arms the timer so a manual swipe also gets a full DELAY before the next auto-advance.
    restart();
  }

  void start() { restart(); }
  /**
   * Cancelling the bar leaves it at whatever width it had reached.
   */
  void stop() { handler.removeCallbacks(auto); if (bar != null) bar.cancel(); }
  private void restart() {
    // Clearing first guarantees at most one pending auto callback and one running bar. With fewer
    // than two slides, nothing is scheduled.
    stop();
    if (slides.size() < 2) return;
    bar = ValueAnimator.ofFloat(0f, 1f);
    bar.setDuration(DELAY);
    bar.setInterpolator(new LinearInterpolator());
    bar.addUpdateListener(value -> progress.setScaleX((Float) value.getAnimatedValue()));
    bar.start();
    handler.postDelayed(auto, DELAY);
  }
}
