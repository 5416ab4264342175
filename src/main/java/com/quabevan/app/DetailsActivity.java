/*
 * Builds the title details screen in code, then fills it from one details request keyed by the id
 * and type from the launching intent. The response is kept in data and turned into views by
 * render, which runs again on resume if the favourite, subscription or login flags have changed.
 * Images are not fetched as views are built. They are queued through enqueue, and loadVisible
 * fetches them once they come near the screen, after layout and on each vertical or cast-row
 * scroll. For series, selectSeason swaps the episode list under the season buttons, and the
 * bookmark and bell buttons flip their state at once and roll back if the server refuses.
 */
package com.quabevan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import org.json.JSONArray;
import org.json.JSONObject;

/** Native title details screen. */
public class DetailsActivity extends Activity implements Cards.ImageQueue {
    /**
     * One deferred image request: the target view plus the URL and pixel size to pass to the image
     * loader once the view nears the screen.
     */
    private static final class Pending { ImageView imageView; String url; int width; int height; }

    /** Wraps children into rows; rows are filled right-to-left in RTL layout direction. */
    static final class FlowLayout extends ViewGroup {
        /**
         * Space added after every child in a row, trailing one included, so the wrap test already
         * counts the gap before the next child.
         */
        private final int hGap;
        private final int vGap;

        FlowLayout(Context context, int horizontalGap, int verticalGap) {
            super(context);
            hGap = horizontalGap;
            vGap = verticalGap;
        }

        /**
         * Rows wrap when a child would pass the available width, but only if the row already holds
         * something, so a child wider than the row still gets a row of its own. Example with width
         * 300 and gap 6: children of 100, 100 and 100 reach x = 106 and 212; 212 + 100 > 300, so
         * the third starts a second row. The height is the row offsets plus the last row's height,
         * which is 0 with no children.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int available = MeasureSpec.getSize(widthMeasureSpec);
            int x = 0;
            int y = 0;
            int rowHeight = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                // Each child may be at most the full width and picks its own height, so a long
                // chip can't be wider than the container.
                child.measure(
                    MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                );
                if (x > 0 && x + child.getMeasuredWidth() > available) {
                    x = 0;
                    y += rowHeight + vGap;
                    rowHeight = 0;
                }
                x += child.getMeasuredWidth() + hGap;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            setMeasuredDimension(available, y + rowHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Repeats the measuring pass's wrap rule on the same measured sizes, so the rows
            // placed here match the height reported there.
            int available = right - left;
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            int x = 0;
            int y = 0;
            int rowHeight = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                if (x > 0 && x + width > available) {
                    x = 0;
                    y += rowHeight + vGap;
                    rowHeight = 0;
                }
                // In RTL the offset is mirrored from the right edge. With width 300, a 100-wide
                // first child at x = 0 lands at 200 to 300.
                int placedX = rtl ? available - x - width : x;
                child.layout(placedX, y, placedX + width, y + height);
                x += width + hGap;
                rowHeight = Math.max(rowHeight, height);
            }
        }
    }

    /**
     * Id from the intent; the details and episode requests and both toggle bodies send it.
     */
    private int id;
    /**
     * Only ever "tv" or "movie"; it decides the series-only parts of the screen and goes into the
     * details request.
     */
    private String type;
    /**
     * The last successful details response, null until one arrives; onResume checks this to decide
     * whether to refresh.
     */
    private JSONObject data;
    private FrameLayout root;
    private LinearLayout body;
    private ProgressBar loading;
    /**
     * These three flags mirror the response as of the last render; refreshStates compares against
     * them and the toggles flip the first two optimistically.
     */
    private boolean favorite;
    private boolean subscribed;
    private boolean loggedIn;
    /**
     * Season buttons of the current render, each tagged with its season number, so selectSeason
     * can restyle them all.
     */
    private final List<TextView> seasonBtns = new ArrayList<>();
    private LinearLayout episodesWrap;
    /**
     * Images queued by enqueue and not yet sent to the loader; loadVisible removes each entry as
     * it starts it.
     */
    private final List<Pending> pending = new ArrayList<>();
    private final Rect tmp = new Rect();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Fonts.installGlobal(this);
        // A missing id reads as 0, and any type other than "tv" is treated as a movie.
        id = getIntent().getIntExtra("id", 0);
        type = "tv".equals(getIntent().getStringExtra("type")) ? "tv" : "movie";
        Window w = getWindow();
        w.setStatusBarColor(Ui.BG);
        w.setNavigationBarColor(Ui.BG);
        w.setBackgroundDrawable(Ui.pageBackground(this));
        root = new FrameLayout(this);
        // The whole tree inherits RTL, so start margins, the FlowLayout rows and relative padding
        // all run from the right.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Vertical scrolling brings queued images into range, so each scroll step checks the queue
        // again.
        sv.setOnScrollChangeListener((v, x, y, ox, oy) -> loadVisible());
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        sv.addView(body);
        root.addView(sv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Centred over the scroll view until the first details response hides it, whether or not
        // that succeeds.
        loading = new ProgressBar(this);
        loading.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(Ui.BLUE));
        root.addView(loading, new FrameLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40), Gravity.CENTER));

        // The top bar is added after the scroll view, so it is drawn over the content and stays
        // fixed while the body scrolls under its gradient.
        FrameLayout bar = new FrameLayout(this);
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xB8050609, 0}));
        TextView close = Ui.icon(this, "fa-solid fa-arrow-right", 14, Ui.TEXT2);
        close.setBackground(Ui.circle(0x2E1C1E26, 0x1FFFFFFF, Math.max(1, Ui.dp(this, 1))));
        close.setOnClickListener(v -> finish());
        // Placed on the right, which is the start side in this RTL screen.
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        cp.rightMargin = Ui.dp(this, 16);
        bar.addView(close, cp);
        root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 68), Gravity.TOP));
        setContentView(root);
        // Runs after setContentView because the response callback writes into body and hides
        // loading.
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the first successful load there is nothing to compare against, so no refresh is
        // sent.
        if (data != null) refreshStates();
    }

    private void load() {
        Api.get("api/app_native.php?action=details&id=" + id + "&type=" + type, (json, err) -> {
            // The spinner is hidden on any result. On failure the message goes into body, and data
            // stays null, so later resumes skip refreshStates.
            loading.setVisibility(View.GONE);
            if (json == null || !json.optBoolean("success")) {
                // A null response means the request itself failed; a response without success
                // shows the server's message, or a default text if it has none.
                String message = json == null ? "تعذّر الاتصال بالسيرفر" : json.optString("message", "تعذّر تحميل التفاصيل");
                TextView error = Ui.text(this, message, 14, 600, Ui.TEXT2);
                error.setGravity(Gravity.CENTER);
                error.setPadding(Ui.dp(this, 30), Ui.dp(this, 160), Ui.dp(this, 30), 0);
                body.addView(error);
                return;
            }
            data = json;
            render();
        });
    }

    private void refreshStates() {
        // Re-fetch details and re-render only when favourite, subscription or login state changed.
        Api.get("api/app_native.php?action=details&id=" + id + "&type=" + type, (json, err) -> {
            // Failed or unsuccessful responses leave the screen as it is. A fresh response with
            // the same three flags is thrown away, even if its other fields differ.
            if (json != null && json.optBoolean("success")) {
                boolean newFav = json.optBoolean("favorite");
                boolean newSub = json.optBoolean("subscribed");
                boolean newLogged = json.optBoolean("logged_in");
                if (newFav != favorite || newSub != subscribed || newLogged != loggedIn) {
                    data = json;
                    render();
                }
            }
        });
    }

    private void render() {
        // A repeat render starts from scratch: old views, queued images of removed views and stale
        // season buttons are dropped before rebuilding.
        body.removeAllViews();
        pending.clear();
        seasonBtns.clear();
        // The flags are taken from the data being drawn, so the button icons below and later
        // refreshStates comparisons agree with it.
        favorite = data.optBoolean("favorite");
        subscribed = data.optBoolean("subscribed");
        loggedIn = data.optBoolean("logged_in");
        int width = getResources().getDisplayMetrics().widthPixels;
        // The header is 0.58 of the screen width, so a 1080-pixel-wide screen gets a 626-pixel
        // backdrop, and the image is requested at that size.
        int height = Math.round(width * 0.58f);
        // Backdrop
        FrameLayout headerWrap = new FrameLayout(this);
        headerWrap.setBackgroundColor(0xB81D1F28);
        ImageView backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        headerWrap.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        enqueue(backdrop, data.optString("backdrop"), width, height);
        View scrim = new View(this);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Ui.BG, 0xB3050609, 0x14050609}));
        headerWrap.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        body.addView(headerWrap, new LinearLayout.LayoutParams(-1, height));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 13), 0, Ui.dp(this, 13), Ui.dp(this, 24));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        // A negative top margin pulls the content 50dp up over the bottom of the header so the
        // poster overlaps the backdrop.
        cp.topMargin = -Ui.dp(this, 50);
        body.addView(content, cp);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.TOP);
        FrameLayout posterWrap = new FrameLayout(this);
        posterWrap.setBackground(Ui.round(this, 0xB81D1F28, 16, 0x29FFFFFF));
        int pb = Ui.dp(this, 2); posterWrap.setPadding(pb, pb, pb, pb);
        posterWrap.setElevation(Ui.dp(this, 14));
        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP); Ui.clip(poster, Ui.dp(this, 14));
        posterWrap.addView(poster, new FrameLayout.LayoutParams(-1, -1));
        enqueue(poster, data.optString("poster"), Ui.dp(this, 108), Ui.dp(this, 160));
        top.addView(posterWrap, new LinearLayout.LayoutParams(Ui.dp(this, 108), Ui.dp(this, 160)));
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(0, Ui.dp(this, 11), 0, Ui.dp(this, 4));
        TextView title = Ui.text(this, data.optString("title"), 19, 780, Ui.TEXT);
        title.setMaxLines(3); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        info.addView(title);
        FlowLayout meta = new FlowLayout(this, Ui.dp(this, 6), Ui.dp(this, 6));
        double rating = data.optDouble("rating", 0);
        // The rating is formatted with a fixed locale so the decimal point is always a dot; 8.23
        // becomes "8.2". No chip is shown for a rating of 0 or less.
        if (rating > 0) meta.addView(chip("fa-solid fa-star", Ui.STAR, String.format(java.util.Locale.US, "%.1f", rating)));
        if (!data.optString("year").isEmpty()) meta.addView(chip("fa-solid fa-calendar", Ui.TEXT2, data.optString("year")));
        if (data.optInt("runtime") > 0) meta.addView(chip("fa-solid fa-clock", Ui.TEXT2, data.optInt("runtime") + " د"));
        if ("tv".equals(type) && data.optInt("number_of_seasons") > 0) meta.addView(chip("fa-solid fa-tv", Ui.TEXT2, data.optInt("number_of_seasons") + " موسم"));
        // The type chip is always added, so the meta row is never empty.
        meta.addView(chip("tv".equals(type) ? "fa-solid fa-tv" : "fa-solid fa-film", Ui.TEXT2, "tv".equals(type) ? "مسلسل" : "فيلم"));
        LinearLayout.LayoutParams mp2 = new LinearLayout.LayoutParams(-1, -2); mp2.topMargin = Ui.dp(this, 8); mp2.bottomMargin = Ui.dp(this, 9); info.addView(meta, mp2);
        JSONArray genres = data.optJSONArray("genres");
        if (genres != null && genres.length() > 0) {
            FlowLayout g = new FlowLayout(this, Ui.dp(this, 5), Ui.dp(this, 5));
            for (int i = 0; i < genres.length(); i++) {
                TextView t = Ui.text(this, genres.optString(i), 11, 600, Ui.TEXT2);
                t.setBackground(Ui.pill(this, 0x0EFFFFFF, Ui.BORDER)); t.setPadding(Ui.dp(this, 9), Ui.dp(this, 4), Ui.dp(this, 9), Ui.dp(this, 5)); g.addView(t);
            }
            info.addView(g);
        }
        // Weight 1 with zero width makes the info column take whatever width the fixed 108dp
        // poster leaves.
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, -2, 1); ip.setMarginStart(Ui.dp(this, 13)); top.addView(info, ip);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2); tp.bottomMargin = Ui.dp(this, 28); content.addView(top, tp);

        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout watch = new LinearLayout(this); watch.setGravity(Gravity.CENTER);
        watch.setBackground(Ui.primaryButton(this, 14)); watch.addView(Ui.icon(this, "fa-solid fa-play", 14, 0xFFFFFFFF));
        TextView wt = Ui.text(this, "مشاهدة الآن", 14, 700, 0xFFFFFFFF); wt.setPaddingRelative(Ui.dp(this, 8), 0, 0, 0); watch.addView(wt);
        watch.setOnClickListener(v -> Cards.openWatch(this, id, type, 0, 0));
        // The watch button has weight 1 and fills the row width left by the fixed 48dp icon
        // buttons after it.
        actions.addView(watch, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
        final String trailer = data.optString("trailer", "");
        // A JSON null can come back from optString as the text "null", so that value is treated
        // like an empty trailer id.
        if (!trailer.isEmpty() && !"null".equals(trailer)) {
            // Any failure to start the viewer, such as no app handling the link, is swallowed and
            // the tap does nothing.
            actions.addView(iconBtn("fa-solid fa-film", v -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + trailer))); } catch (Exception ignored) {} }));
        }
        // The download button is only shown for movies; episodes have their own.
        if (!"tv".equals(type)) {
            actions.addView(iconBtn("fa-solid fa-download", v -> WatchActivity.download(this, id, type, 0, 0, data.optString("title"), data.optString("backdrop"))));
        }
        // The button is built without a listener so the listener can capture the final button and
        // pass it to toggleFav for icon updates.
        final TextView fav = iconBtn(favorite ? "fa-solid fa-bookmark" : "fa-regular fa-bookmark", null); if (favorite) fav.setTextColor(Ui.BLUE3);
        fav.setOnClickListener(v -> toggleFav(fav)); actions.addView(fav);
        if ("tv".equals(type)) {
            // The bell for new-episode subscriptions exists only for series, matching
            // toggleSubscribe's use of subscribed.
            final TextView bell = iconBtn(subscribed ? "fa-solid fa-bell" : "fa-regular fa-bell", null); if (subscribed) bell.setTextColor(Ui.BLUE3);
            bell.setOnClickListener(v -> toggleSubscribe(bell)); actions.addView(bell);
        }
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)); ap.bottomMargin = Ui.dp(this, 20); content.addView(actions, ap);

        String overview = data.optString("overview", "");
        if (!overview.isEmpty()) {
            content.addView(label("fa-solid fa-align-right", Ui.BLUE3, "القصة"));
            final TextView ov = Ui.text(this, overview, 13, 400, Ui.TEXT2); ov.setLineSpacing(Ui.dp(this, 7.5f), 1);
            ov.setMaxLines(4); ov.setEllipsize(android.text.TextUtils.TruncateAt.END); content.addView(ov);
            final TextView more = Ui.text(this, "... المزيد", 12, 600, Ui.BLUE3); more.setPadding(0, Ui.dp(this, 4), 0, 0);
            // A line limit above 4 means the text is expanded; each tap switches between 4 lines
            // and no limit and swaps the link text.
            more.setOnClickListener(v -> { boolean expanded = ov.getMaxLines() > 4; ov.setMaxLines(expanded ? 4 : Integer.MAX_VALUE); more.setText(expanded ? "... المزيد" : "عرض أقل"); });
            content.addView(more);
            // Line counts are known only after layout, so this runs posted. If the text fits in 4
            // lines with nothing cut from the last line, the link is hidden.
            ov.post(() -> { if (ov.getLayout() != null && ov.getLayout().getEllipsisCount(ov.getLineCount() - 1) == 0 && ov.getLineCount() <= 4) more.setVisibility(View.GONE); });
            // A blank 20dp spacer separates the overview from the next section.
            content.addView(new View(this), new LinearLayout.LayoutParams(1, Ui.dp(this, 20)));
        }

        // Rating summary
        if (rating > 0) {
            content.addView(label("fa-solid fa-star", Ui.STAR, "التقييم"));
            LinearLayout rt = new LinearLayout(this); rt.setGravity(Gravity.CENTER_VERTICAL);
            TextView big = Ui.text(this, String.format(java.util.Locale.US, "%.1f", rating), 42, 750, 0xFFFFFFFF); rt.addView(big);
            LinearLayout rs = new LinearLayout(this); rs.setOrientation(LinearLayout.VERTICAL);
            // Forced to LTR so the stars fill from the left as a rating bar, unlike the RTL
            // content around it.
            LinearLayout stars = new LinearLayout(this); stars.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            // The score is halved onto five stars. For 7.4 this gives 3.7: stars 1 to 3 are full,
            // star 4 is half since 3.7 ≥ 3.5, and star 5 is empty.
            double fivePt = rating / 2.0;
            for (int i = 1; i <= 5; i++) {
                String icon = fivePt >= i ? "fa-solid fa-star" : fivePt >= i - 0.5 ? "fa-solid fa-star-half-stroke" : "fa-regular fa-star";
                TextView s = Ui.icon(this, icon, 13, Ui.STAR); s.setPadding(0,0,Ui.dp(this,3),0); stars.addView(s);
            }
            rs.addView(stars);
            // Grouped with commas under a fixed locale, so 12345 votes show as "12,345".
            TextView votes = Ui.text(this, String.format(java.util.Locale.US, "%,d", data.optInt("vote_count")) + " تقييم", 11, 400, Ui.TEXT3); votes.setPadding(0, Ui.dp(this,4), 0, 0); rs.addView(votes);
            LinearLayout.LayoutParams rsp = new LinearLayout.LayoutParams(-2,-2); rsp.setMarginStart(Ui.dp(this,14)); rt.addView(rs, rsp);
            LinearLayout.LayoutParams rtp = new LinearLayout.LayoutParams(-1,-2); rtp.bottomMargin = Ui.dp(this,18); content.addView(rt, rtp);
        }

        JSONArray cast = data.optJSONArray("cast");
        if (cast != null && cast.length() > 0) {
            content.addView(label("fa-solid fa-users", Ui.BLUE3, "طاقم العمل"));
            // Horizontal scrolling moves cast photos into range, so it also triggers loadVisible.
            HorizontalScrollView cs = new HorizontalScrollView(this); cs.setHorizontalScrollBarEnabled(false); cs.setOverScrollMode(View.OVER_SCROLL_NEVER); cs.setOnScrollChangeListener((v2, x, y, ox, oy) -> loadVisible());
            LinearLayout row = new LinearLayout(this);
            for (int i = 0; i < cast.length(); i++) {
                // Entries that aren't objects are skipped; the index i still counts them, so the
                // margin rule below depends on position, not on how many were added.
                JSONObject p = cast.optJSONObject(i); if (p == null) continue;
                LinearLayout person = new LinearLayout(this); person.setOrientation(LinearLayout.VERTICAL); person.setGravity(Gravity.CENTER_HORIZONTAL);
                FrameLayout imgBorder = new FrameLayout(this); imgBorder.setBackground(Ui.circle(0xFF1D1F28, 0x29FFFFFF, Ui.dp(this, 2))); int pbWidth = Ui.dp(this, 2); imgBorder.setPadding(pbWidth,pbWidth,pbWidth,pbWidth);
                ImageView img = new ImageView(this); img.setScaleType(ImageView.ScaleType.CENTER_CROP); Ui.clip(img, Ui.dp(this, 27));
                // A person without an image gets a placeholder icon, and nothing is queued for
                // them.
                if (p.optString("image").isEmpty()) imgBorder.addView(Ui.icon(this, "fa-solid fa-user", 18, Ui.TEXT3), new FrameLayout.LayoutParams(-1, -1));
                else { imgBorder.addView(img, new FrameLayout.LayoutParams(-1, -1)); enqueue(img, p.optString("image"), Ui.dp(this, 58), Ui.dp(this, 58)); }
                LinearLayout.LayoutParams ibp = new LinearLayout.LayoutParams(Ui.dp(this, 58), Ui.dp(this, 58)); ibp.bottomMargin = Ui.dp(this, 5);
                person.addView(imgBorder, ibp);
                TextView nm = Ui.line(this, p.optString("name"), 11, 600, Ui.TEXT); nm.setGravity(Gravity.CENTER); person.addView(nm, new LinearLayout.LayoutParams(-1, -2));
                TextView role = Ui.line(this, p.optString("role"), 11, 400, Ui.TEXT3); role.setGravity(Gravity.CENTER); person.addView(role, new LinearLayout.LayoutParams(-1, -2));
                // Only people after the first get a start margin, so the row begins flush with the
                // content edge.
                LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(Ui.dp(this, 68), -2); if (i > 0) pp.setMarginStart(Ui.dp(this, 11));
                row.addView(person, pp);
            }
            cs.addView(row); LinearLayout.LayoutParams cp2 = new LinearLayout.LayoutParams(-1, -2); cp2.bottomMargin = Ui.dp(this, 20); content.addView(cs, cp2);
        }
        JSONArray seasons = data.optJSONArray("seasons");
        if ("tv".equals(type) && seasons != null && seasons.length() > 0) {
            content.addView(label("fa-solid fa-list", Ui.BLUE3, "المواسم والحلقات"));
            HorizontalScrollView ss = new HorizontalScrollView(this); ss.setHorizontalScrollBarEnabled(false);
            // The first listed season is opened by default, using number 1 if it has no number.
            LinearLayout row = new LinearLayout(this); int first = seasons.optJSONObject(0).optInt("number", 1);
            for (int i = 0; i < seasons.length(); i++) {
                // The season number is kept in the tag, and the click reads it back and passes it
                // to selectSeason; a button without a name is labelled with that number.
                JSONObject s = seasons.optJSONObject(i); final TextView btn = Ui.text(this, s.optString("name", "الموسم " + s.optInt("number")), 12, 700, 0xFFFFFFFF); btn.setGravity(Gravity.CENTER); btn.setPadding(Ui.dp(this,16),0,Ui.dp(this,16),0); btn.setTag(s.optInt("number")); btn.setOnClickListener(v -> selectSeason((int) btn.getTag())); seasonBtns.add(btn);
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, Ui.dp(this,36)); if (i > 0) sp.setMarginStart(Ui.dp(this,7)); row.addView(btn, sp);
            }
            ss.addView(row); LinearLayout.LayoutParams sdp = new LinearLayout.LayoutParams(-1, -2); sdp.bottomMargin = Ui.dp(this, 12); content.addView(ss, sdp);
            // episodesWrap must be in place before selectSeason runs, since that method clears and
            // fills it.
            episodesWrap = new LinearLayout(this); episodesWrap.setOrientation(LinearLayout.VERTICAL); content.addView(episodesWrap); selectSeason(first);
        }
        // Posted so it runs after layout, when on-screen positions are real; the images of the
        // first screen load without any scroll.
        body.post(this::loadVisible);
    }

    private void selectSeason(int number) {
        // Every button is restyled, so exactly those whose tag equals the chosen number look
        // selected.
        for (TextView b : seasonBtns) { boolean on = ((int)b.getTag()) == number; b.setBackground(Ui.pill(this, on ? 0x330A84FF : 0x0EFFFFFF, on ? 0x7A0A84FF : Ui.BORDER)); b.setTextColor(on ? 0xFFFFFFFF : Ui.TEXT2); }
        // The spinner is kept in a local so the response callback can tell whether it is still the
        // one in episodesWrap.
        episodesWrap.removeAllViews(); ProgressBar pb = new ProgressBar(this); pb.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(Ui.BLUE3)); LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(Ui.dp(this,28),Ui.dp(this,28)); pp.gravity=Gravity.CENTER_HORIZONTAL; pp.topMargin=Ui.dp(this,14); episodesWrap.addView(pb,pp);
        // Each response replaces its own spinner; once another season or render has replaced it,
        // the response is dropped. A null response shows the load-failure text, and an empty or
        // missing list shows the no-episodes text.
        Api.get("api/app_native.php?action=episodes&id=" + id + "&season=" + number, (res,err)->{
            // Another selectSeason, or a render that built a new episodesWrap, has taken the
            // spinner away, so this response is stale.
            if (pb.getParent() != episodesWrap) return;
            episodesWrap.removeAllViews(); JSONArray eps = res == null ? null : res.optJSONArray("episodes");
            if (eps == null || eps.length() == 0) { TextView empty = Ui.text(this, res == null ? "تعذّر تحميل الحلقات" : "لا توجد حلقات", 13, 400, Ui.TEXT3); empty.setGravity(Gravity.CENTER); empty.setPadding(0,Ui.dp(this,14),0,0); episodesWrap.addView(empty); return; }
            // Each card's play action and download button pass the selected season and that
            // episode's number. An empty name becomes a numbered label, and the second line shows
            // the air date with " · 45 د" added when the runtime is 45.
            for (int i = 0; i < eps.length(); i++) { final JSONObject ep = eps.optJSONObject(i); LinearLayout card = new LinearLayout(this); card.setGravity(Gravity.CENTER_VERTICAL); card.setBackground(Ui.round(this, 0x0BFFFFFF, 16, Ui.BORDER)); card.setPadding(Ui.dp(this,13),Ui.dp(this,11),Ui.dp(this,13),Ui.dp(this,11)); TextView num = Ui.text(this,String.valueOf(ep.optInt("number")),13,800,Ui.BLUE3); num.setGravity(Gravity.CENTER); num.setBackground(Ui.round(this,0x210A84FF,12,0x3D0A84FF)); card.addView(num,new LinearLayout.LayoutParams(Ui.dp(this,40),Ui.dp(this,40))); LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); String name=ep.optString("name"); text.addView(Ui.line(this,name.isEmpty()?"الحلقة "+ep.optInt("number"):name,13,600,Ui.TEXT)); String date=ep.optString("air_date")+(ep.optInt("runtime")>0?" · "+ep.optInt("runtime")+" د":""); TextView d=Ui.line(this,date,11,400,Ui.TEXT3); d.setPadding(0,Ui.dp(this,2),0,0); text.addView(d); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,-2,1); tp.setMargins(Ui.dp(this,11),0,Ui.dp(this,11),0); card.addView(text,tp); TextView download = Ui.icon(this, "fa-solid fa-download", 14, Ui.TEXT2); download.setBackground(Ui.round(this,0x11FFFFFF,11,Ui.BORDER)); download.setOnClickListener(v -> WatchActivity.download(this, id, "tv", number, ep.optInt("number"), data.optString("title"), data.optString("backdrop"))); LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(Ui.dp(this,36),Ui.dp(this,36)); dp.setMarginEnd(Ui.dp(this,10)); card.addView(download, dp); card.addView(Ui.icon(this,"fa-solid fa-play",15,Ui.BLUE3)); card.setOnClickListener(v->Cards.openWatch(this,id,"tv",number,ep.optInt("number"))); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2); if(i>0) cp.topMargin=Ui.dp(this,8); episodesWrap.addView(card,cp); }
        });
    }

    /**
     * Builds one meta pill: a fixed 13dp icon slot, then the text with relative start padding so
     * the gap follows the layout direction.
     */
    private View chip(String icon, int color, String text) { LinearLayout c = new LinearLayout(this); c.setGravity(Gravity.CENTER_VERTICAL); c.setBackground(Ui.pill(this, 0xB81D1F28, Ui.BORDER)); c.setPadding(Ui.dp(this,9),Ui.dp(this,3),Ui.dp(this,9),Ui.dp(this,4)); c.addView(Ui.icon(this, icon, 11, color),new LinearLayout.LayoutParams(Ui.dp(this,13),-2)); TextView t=Ui.text(this,text,11,500,Ui.TEXT2); t.setPaddingRelative(Ui.dp(this,6),0,0,0); c.addView(t); return c; }
    /**
     * The section header carries its own layout params with top and bottom margins, so callers add
     * it without passing any.
     */
    private View label(String icon,int color,String text){ LinearLayout l=new LinearLayout(this); l.setGravity(Gravity.CENTER_VERTICAL); l.addView(Ui.icon(this,icon,15,color),new LinearLayout.LayoutParams(Ui.dp(this,20),-2)); TextView t=Ui.text(this,text,16,720,Ui.TEXT); t.setPaddingRelative(Ui.dp(this,8),0,0,0); l.addView(t); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,Ui.dp(this,24)); lp.topMargin=Ui.dp(this,4); lp.bottomMargin=Ui.dp(this,12); l.setLayoutParams(lp); return l; }
    /**
     * A null listener is allowed so the bookmark and bell buttons can attach theirs once they hold
     * a reference to the button.
     */
    private TextView iconBtn(String icon, View.OnClickListener click){ TextView b=Ui.icon(this,icon,16,Ui.TEXT2); b.setBackground(Ui.round(this,0x1AFFFFFF,14,0x26FFFFFF)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(Ui.dp(this,48),Ui.dp(this,48)); p.setMarginStart(Ui.dp(this,10)); b.setLayoutParams(p); if(click!=null)b.setOnClickListener(click); return b; }

    /**
     * Only signed-in users can toggle, so without login this opens the login page and changes
     * nothing.
     */
    private void toggleFav(TextView btn) {
        if (!loggedIn) { Cards.openWeb(this, "pages/login.php"); return; }
        // The icon flips before the request; was keeps the old state for the action name and for
        // rolling back.
        boolean was = favorite; favorite = !favorite; Ui.setIcon(this, btn, favorite ? "fa-solid fa-bookmark" : "fa-regular fa-bookmark"); btn.setTextColor(favorite ? Ui.BLUE3 : Ui.TEXT2);
        try {
            // The poster is stored without a leading image-host size prefix such as
            // ".../t/p/w500", so only the relative image path is saved.
            JSONObject p = new JSONObject(); p.put("action", was ? "remove" : "add"); p.put("content_id", id); p.put("content_type", type); p.put("title", data.optString("title")); p.put("poster", data.optString("poster").replaceFirst("^https://image\\.tmdb\\.org/t/p/w\\d+", "")); p.put("rating", data.optDouble("rating", 0));
            // A response asking for a profile opens the profiles page and stops there. A missing
            // or unsuccessful response restores the old icon, colour and flag and shows an error
            // toast; success shows an added or removed toast.
            Api.post("api/favorite.php", p, (r,e)->{ if(r!=null&&r.optBoolean("requires_profile")){Cards.openWeb(this,"pages/profiles.php");return;} boolean ok=r!=null&&r.optBoolean("success"); if(!ok){favorite=was; Ui.setIcon(this, btn, was ? "fa-solid fa-bookmark" : "fa-regular fa-bookmark"); btn.setTextColor(was ? Ui.BLUE3 : Ui.TEXT2); Toast.makeText(this,"تعذّر الحفظ", Toast.LENGTH_SHORT).show();} else Toast.makeText(this, was ? "أُزيل من المفضلة" : "✓ أُضيف إلى المفضلة", Toast.LENGTH_SHORT).show(); });
        } catch (Exception ignored) {}
    }

    /**
     * Same login gate and optimistic flip as toggleFav, but for the series subscription and its
     * bell icon.
     */
    private void toggleSubscribe(TextView btn) {
        if (!loggedIn) { Cards.openWeb(this, "pages/login.php"); return; }
        boolean was = subscribed; subscribed = !subscribed; Ui.setIcon(this, btn, subscribed ? "fa-solid fa-bell" : "fa-regular fa-bell"); btn.setTextColor(subscribed ? Ui.BLUE3 : Ui.TEXT2);
        try {
            JSONObject p = new JSONObject(); p.put("action", was ? "unsubscribe" : "subscribe"); p.put("content_id", id); p.put("title", data.optString("title")); p.put("poster", data.optString("poster").replaceFirst("^https://image\\.tmdb\\.org/t/p/w\\d+", ""));
            // A response that has no success key counts as success unless it holds an "error" key.
            // A null response, a false success or an error key restores the old state.
            Api.post("api/history.php", p, (r,e)->{ boolean ok=r!=null && r.optBoolean("success", true) && !r.has("error"); if(!ok){subscribed=was; Ui.setIcon(this, btn, was ? "fa-solid fa-bell" : "fa-regular fa-bell"); btn.setTextColor(was ? Ui.BLUE3 : Ui.TEXT2); Toast.makeText(this,"تعذّر تنفيذ الطلب", Toast.LENGTH_SHORT).show();} else Toast.makeText(this, was ? "أُلغي الاشتراك بالحلقات الجديدة" : "✓ سيصلك إشعار عند نزول حلقة جديدة", Toast.LENGTH_SHORT).show(); });
        } catch (Exception ignored) {}
    }

    /**
     * Queues the image rather than fetching it; loadVisible starts the load once the view is
     * attached and near the screen.
     */
    @Override public void enqueue(ImageView image, String url, int width, int height) { Pending p = new Pending(); p.imageView = image; p.url = url; p.width = width; p.height = height; pending.add(p); }
    /**
     * Walks the queue backwards so remove(i) does not shift entries still to be visited. Detached
     * views stay queued. A view is loaded unless its top is more than two screen heights down, its
     * left is more than two widths to the right, or its right edge is more than a width to the
     * left. With a 2000-pixel-high screen, an image at y = 3500 loads and one at 4500 waits.
     * Nothing limits views above the screen.
     */
    private void loadVisible() { int height = getResources().getDisplayMetrics().heightPixels; int width = getResources().getDisplayMetrics().widthPixels; for (int i = pending.size() - 1; i >= 0; i--) { Pending p = pending.get(i); if (!p.imageView.isAttachedToWindow()) continue; int[] xy = new int[2]; p.imageView.getLocationOnScreen(xy); if (xy[1] > height * 2 || xy[0] > width * 2 || xy[0] + p.imageView.getWidth() < -width) continue; Img.get(this).load(p.imageView, p.url, p.width, p.height, true); pending.remove(i); } }
}
