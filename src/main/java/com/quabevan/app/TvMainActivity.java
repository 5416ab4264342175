/*
 * Runs the main television screen: a side rail on the right switches between home, movie and
 * series browsing, search, library and account pages, each rebuilt into one shared page frame by
 * showPage. At start checkSession asks the account endpoint for the session state and either
 * builds home or opens the login or profile screen with request code 7; onActivityResult then
 * clears the cached home data and checks again. Home shows a rotating hero drawn on two stacked
 * images that cross-fade, timed by a main-looper handler, above horizontal rows. Browse, search
 * and library fill the inner Grid, and every asynchronous reply compares `current` before touching
 * views.
 */
package com.quabevan.app;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.EditText;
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

/**
 * الواجهة الرئيسية في أندرويد TV — صفحات داخلية مع تنقّل بشريط جانبي،
 * والمحتوى بصفوف أفقية قابلة للتمرير.
 */
public class TvMainActivity extends TvBase {
    // الشريط الجانبي (اليمين): المفتاح، الأيقونة، التسمية (تظهر عند الفتح فقط)
    private static final String[][] RAIL = {
        {"search", "fa-solid fa-magnifying-glass", "بحث"},
        {"home", "fa-solid fa-house", "الرئيسية"},
        {"movie", "fa-solid fa-film", "أفلام"},
        {"tv", "fa-solid fa-tv", "مسلسلات"},
        {"library", "fa-solid fa-bookmark", "مكتبتي"},
        {"account", "fa-solid fa-user", "حسابي"},
    };

    /**
     * Rail entries in RAIL order. Child 0 of each is the icon and child 1 the label; setRailOpen
     * and styleRail reach them by these indexes, and focusRail falls back to index 1, the home
     * entry.
     */
    private final List<LinearLayout> railItems = new ArrayList<>();
    /**
     * Rail container. Focus checks compare a focused view's parent with it, so only its direct
     * children count as inside the rail.
     */
    private LinearLayout rail;
    /**
     * Frame that every page is built into; showPage empties it before each build, and checkSession
     * fills it with a spinner or an error message.
     */
    private FrameLayout page;
    /**
     * Collapsed rail width, 96dp once onCreate runs. It is used for the page frame's right margin,
     * for the collapsed rail width and in Grid's column count.
     */
    private int railW;

    // خلفية البطل (تكبير + تلاشٍ بين الإعلانات)
    private ImageView heroBg, heroBg2;
    /**
     * Gradient overlay kept above both backdrops; showSlide raises it again after bringing the
     * incoming backdrop forward.
     */
    private View heroShade;
    private TextView heroTitle, heroMeta, heroDesc;
    private LinearLayout dots, heroWatch;
    /**
     * Hero entries from the last home reply. It stays null until renderHome runs, and while null
     * the hero buttons, the remote keys and nextSlide do nothing.
     */
    private JSONArray slides;
    /**
     * Index of the shown slide, always wrapped into range by showSlide.
     */
    private int slide;
    /**
     * Name of the shown page, or empty so that the next showPage cannot take its early return.
     * Replies arriving later compare it and drop themselves when the user has moved on.
     */
    private String current = "";
    /**
     * Home column whose child 0 is always the hero; renderHome removes every child after it before
     * adding the rows.
     */
    private LinearLayout homeList;
    /**
     * Whether the rail is expanded; styleRail reads it so the current page's faint pill is drawn
     * only while open.
     */
    private boolean railOpen;

    /**
     * Main-looper handler shared by slide rotation, the rail focus check, the search debounce and
     * delayed page focus; onPause removes only nextSlide.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 9 s while home is shown with at least two slides. When the page
     * changes or fewer than two slides remain it simply stops posting itself.
     */
    private final Runnable nextSlide = new Runnable() {
        @Override
        public void run() {
            if (slides != null && slides.length() > 1 && "home".equals(current)) {
                showSlide(slide + 1);
                h.postDelayed(this, 9000);
            }
        }
    };
    // الشريط الجانبي يبقى مغلقاً ولا ينفتح إلا عند التركيز داخله
    private final Runnable railCheck = new Runnable() {
        @Override
        public void run() {
            View f = getCurrentFocus();
            // A view is inside the rail only when its direct parent is the rail, which matches the
            // item rows and not their icon or label children.
            boolean inRail = f != null && f.getParent() == rail;
            if (inRail != railOpen) setRailOpen(inRail);
        }
    };

    // تصنيفات TMDB: المعرّف + الاسم المعروض
    private static final Object[][] GENRE_MOVIE = {
        {0, "الكل"}, {28, "أكشن"}, {12, "مغامرة"}, {16, "أنيميشن"}, {35, "كوميدي"},
        {80, "جريمة"}, {18, "دراما"}, {10751, "عائلي"}, {14, "فنتازيا"}, {27, "رعب"},
        {9648, "غموض"}, {10749, "رومانسي"}, {878, "خيال علمي"}, {53, "إثارة"}, {99, "وثائقي"},
    };
    /**
     * Same layout as GENRE_MOVIE: the first element is the number sent as the genre parameter,
     * with 0 for the All chip, and the second is the chip text.
     */
    private static final Object[][] GENRE_TV = {
        {0, "الكل"}, {10759, "أكشن ومغامرة"}, {16, "أنيميشن"}, {35, "كوميدي"}, {80, "جريمة"},
        {18, "دراما"}, {10751, "عائلي"}, {10762, "أطفال"}, {9648, "غموض"}, {10765, "خيال وفنتازيا"},
        {10764, "واقعي"}, {99, "وثائقي"},
    };

    /**
     * Adds the fixed layers in z-order: two backdrops, the shade, the page frame and the rail on
     * top. showSlide later restores this order after raising one backdrop.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the page margin and buildRail, since both read railW.
        railW = dp(96);

        // خلفيتان متراكبتان للتلاشي التبادلي بين الإعلانات
        heroBg = new ImageView(this);
        heroBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(heroBg, new FrameLayout.LayoutParams(-1, -1));
        heroBg2 = new ImageView(this);
        heroBg2.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // heroBg2 starts transparent, so the first showSlide picks heroBg as the front image and
        // fades heroBg2 in over it.
        heroBg2.setAlpha(0f);
        root.addView(heroBg2, new FrameLayout.LayoutParams(-1, -1));
        heroShade = new View(this);
        root.addView(heroShade, new FrameLayout.LayoutParams(-1, -1));
        // تدرّج يمين (داكن) → يسار (شفاف لإظهار الصورة) + تعتيم أسفل
        GradientDrawable g1 = new GradientDrawable(
            GradientDrawable.Orientation.RIGHT_LEFT,
            new int[]{Ui.BG, 0xE6050609, 0x66050609, 0x1A050609});
        GradientDrawable g2 = new GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{Ui.BG, 0xF2050609, 0x050609, 0x050609});
        heroShade.setBackground(new LayerDrawable(new Drawable[]{g1, g2}));

        // منطقة الصفحات (هامش بعرض الشريط المطوي)
        page = new FrameLayout(this);
        page.setClipChildren(false);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(-1, -1);
        // A right margin equal to the collapsed rail keeps pages out from under it; the open rail
        // (230dp) overlaps the page instead of pushing it aside.
        plp.rightMargin = railW;
        root.addView(page, plp);

        // الشريط الجانبي — يبدأ مطوياً؛ ينفتح عند دخول التركيز إليه
        View s = buildRail();
        // buildRail's own setRailOpen ran before the rail had layout params, so this wrap-content
        // width holds until focus first enters or leaves the rail and sets 96 or 230dp.
        root.addView(s, new FrameLayout.LayoutParams(-2, -1, Gravity.RIGHT));

        // The first page is built only after the session check succeeds or falls back to the
        // cache.
        checkSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // استأنف دورة إعلانات البطل، وأعد تحميل المكتبة إن كانت معروضة
        if ("home".equals(current)) {
            // Removing before posting keeps a single rotation chain; two chains would advance the
            // slides twice per period.
            h.removeCallbacks(nextSlide);
            h.postDelayed(nextSlide, 9000);
        }
        // showPage normally returns early for the shown page, but library is exempt from that
        // check, so resuming rebuilds it and refetches the selected tab.
        if ("library".equals(current)) showPage("library", false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        h.removeCallbacks(nextSlide);     // لا يستمر التنقّل بين الإعلانات في الخلفية
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Request code 7 is used by both the login screen and the profile screen that checkSession
        // opens, so cancelling either one closes this activity.
        if (req == 7 && res != RESULT_OK) {      // خروج من شاشة الدخول
            finish();
            return;
        }
        if (req == 8 && res != RESULT_OK) return; // خروج من تبديل الملف الشخصي
        if (req == 7 || req == 8) {
            // دخول أو تبديل ملف شخصي: احذف الكاش لضمان محتوى الملف الجديد
            getFileStreamPath("home.json").delete();
            // An empty name matches no page, so showPage cannot take its early return for the page
            // that comes next.
            current = "";
            checkSession();
        }
    }

    /**
     * Replaces the page with a spinner while the account endpoint answers. No reply means the
     * cached home or a retry message; not logged in or a required profile opens another screen;
     * otherwise the reply is cached and home is built fresh.
     */
    private void checkSession() {
        page.removeAllViews();
        page.addView(spinner(), new FrameLayout.LayoutParams(-1, -1));
        Api.get("api/app_native.php?action=account", new Api.Callback() {
            @Override
            public void done(JSONObject json, String error) {
                if (json == null) {
                    // بلا اتصال: اعرض الرئيسية المحفوظة إن وُجدت
                    if (Api.loadCache(TvMainActivity.this, "home") != null) {
                        // forceFresh is true because current may still be home from before, in
                        // which case showPage would return without rebuilding.
                        showPage("home", true); focusPage();
                        return;
                    }
                    // لا كاش: رسالة + إعادة محاولة
                    page.removeAllViews();
                    // The retry button runs checkSession again, which restores the spinner first;
                    // a null error text is shown as a question mark.
                    page.addView(message("fa-solid fa-wifi", "تعذّر الاتصال بسيماكس",
                        "تأكد من اتصال الإنترنت ثم أعد المحاولة\n(" + (error == null ? "?" : error) + ")",
                        "إعادة المحاولة", new Runnable() { public void run() { checkSession(); } }),
                        new FrameLayout.LayoutParams(-1, -1));
                    return;
                }
                if (!json.optBoolean("logged_in")) {
                    // Returns here through onActivityResult: a cancelled result finishes the
                    // activity, while success clears the home cache and checks the session again.
                    startActivityForResult(new Intent(TvMainActivity.this, TvLoginActivity.class), 7);
                    return;
                }
                if (json.optBoolean("requires_profile")) {
                    startActivityForResult(new Intent(TvMainActivity.this, TvProfilesActivity.class), 7);
                    return;
                }
                // Saved under the account key only after both the login and the profile checks
                // pass.
                Api.saveCache(TvMainActivity.this, "account", json);
                showPage("home", true); focusPage();
            }
        });
    }

    // ====== الشريط الجانبي ======
    // مطوي = شريط أيقونات عمودي.
    // يُفتح (عرض كامل + تسميات + تدرّج) عند دخول التركيز إلى أحد عناصره.

    private View buildRail() {
        // Child order is logo, a weighted spacer, one item per RAIL row, then a second weighted
        // spacer; the two equal spacers center the items in the space below the logo.
        rail = new LinearLayout(this);
        rail.setOrientation(LinearLayout.VERTICAL);
        rail.setGravity(Gravity.CENTER_VERTICAL);
        rail.setPadding(dp(14), dp(24), dp(14), dp(24));
        rail.setClipChildren(false);

        // الشعار أعلى الشريط
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_header);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setTag("logo");
        rail.addView(logo, new LinearLayout.LayoutParams(-1, dp(40)));
        // Zero height with weight 1, so this spacer takes half of the height left over.
        rail.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));

        for (final String[] it : RAIL) {
            LinearLayout item = new LinearLayout(this);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(16), 0, dp(16), 0);
            // The tag is the page key: styleRail and focusRail compare it with current, and the
            // click listener passes the same string to showPage.
            item.setTag(it[0]);

            item.addView(Ui.icon(this, it[1], 18, Ui.TEXT3),
                new LinearLayout.LayoutParams(dp(24), -2));
            TextView label = Ui.text(this, it[2], 16, 600, Ui.TEXT3);
            label.setPaddingRelative(dp(14), 0, 0, 0);
            label.setVisibility(View.GONE);           // مطوي بالافتراض
            item.addView(label);

            item.setFocusable(true);
            item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    // Restyles at once so the white focus pill follows the cursor before the
                    // delayed open or close check runs.
                    styleRail();
                    // تأجيل قصير: عند الانتقال بين عناصر الشريط يمرّ التركيز
                    // لحظياً بالخارج
                    h.removeCallbacks(railCheck);
                    // Each focus change replaces the pending check, so a quick walk through
                    // several items runs only one check, 30 ms after the last move.
                    h.postDelayed(railCheck, 30);
                }
            });
            item.setOnClickListener(new View.OnClickListener() {
                // Rail clicks never force a rebuild, so picking the shown page only moves focus
                // into it, except for library, which showPage always rebuilds.
                public void onClick(View v) { showPage(it[0], false); focusPage(); }
            });

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(48));
            lp.bottomMargin = dp(8);
            rail.addView(item, lp);
            railItems.add(item);
        }

        rail.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));
        // At this point the rail has no layout params yet, so only the background, the label
        // visibility and the styling apply.
        setRailOpen(false);
        return rail;
    }

    private void setRailOpen(boolean open) {
        railOpen = open;
        ViewGroup.LayoutParams lp = rail.getLayoutParams();
        // Width switches between 230dp open and railW collapsed; the null check covers the call
        // made from buildRail.
        if (lp != null) { lp.width = open ? dp(230) : railW; rail.setLayoutParams(lp); }
        // مطوي: تدرّج خفيف؛ مفتوح: تدرّج أعتم يعمل كلوحة
        if (open) {
            rail.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{0xFA050609, 0xF0050609, 0x050609}));
        } else {
            rail.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{0xE6050609, 0x050609}));
        }
        // Child 1 is the label added in buildRail; GONE rather than INVISIBLE lets the collapsed
        // item shrink to its icon.
        for (LinearLayout it : railItems)
            it.getChildAt(1).setVisibility(open ? View.VISIBLE : View.GONE);
        styleRail();
    }

    /**
     * Gives each item one of three looks: focused gets a white pill with dark icon and label; the
     * current page gets a faint pill only while open, a NAV_ACTIVE icon and a white label; others
     * stay TEXT3 with no background. Example: on home with focus on the movie item, that item is
     * white-filled and home's icon shows NAV_ACTIVE.
     */
    private void styleRail() {
        for (LinearLayout it : railItems) {
            boolean active = it.getTag().equals(current);
            boolean focused = it.isFocused();
            // تعبئة العنصر: أبيض عند التركيز، خفيفة للصفحة الحالية عند الفتح
            it.setBackground(focused ? Ui.pill(this, Color.WHITE, 0)
                : (active && railOpen ? Ui.pill(this, 0x1FFFFFFF, 0) : null));
            // تركيز = داكن، الصفحة الحالية = أبيض (والأيقونة أزرق)، وإلا رمادي
            int col = focused ? Ui.BG
                : (active ? 0xFFFFFFFF : Ui.TEXT3);
            ((TextView) it.getChildAt(0)).setTextColor(active && !focused ? Ui.NAV_ACTIVE : col);
            ((TextView) it.getChildAt(1)).setTextColor(col);
        }
    }

    /**
     * Moves focus to the current page's rail item. When nothing matches, as when current is empty,
     * it falls back to index 1, the home entry after search.
     */
    private void focusRail() {
        for (LinearLayout it : railItems) {
            if (it.getTag().equals(current)) { it.requestFocus(); return; }
        }
        railItems.get(1).requestFocus();
    }

    // التركيز المبدئي على أول عنصر قابل للتركيز داخل الصفحة
    private void focusPage() {
        // The 80 ms delay lets the page that was just built attach and lay out before the search;
        // when no focusable view is found, focus stays where it was.
        h.postDelayed(new Runnable() {
            public void run() {
                View f = findFirstFocusable(page);
                if (f != null) f.requestFocus();
            }
        }, 80);
    }

    /**
     * Depth-first in child order, skipping any subtree whose root is not VISIBLE, so INVISIBLE
     * views are skipped as well as GONE ones. A focusable ViewGroup is returned itself only when
     * it is clickable or has no children; a focusable, non-clickable group with children is
     * searched inside instead and may yield null.
     */
    private static View findFirstFocusable(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // عنصر قابل للتركيز بلا أبناء (أو قابل للنقر)؛ وإلا ابحث في الأبناء
        if (v.isFocusable() && (!(v instanceof ViewGroup)
                || ((ViewGroup) v).getChildCount() <= 0 || v.isClickable())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findFirstFocusable(g.getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    // زر الرجوع: من خارج الشريط → تركيز الشريط؛ من الشريط → الرئيسية؛
    // ضغطتان متتاليتان في الرئيسية → خروج
    private long lastBack;

    /**
     * BACK acts only on key-up, and key-down is swallowed below, so the platform's default back
     * handling never sees it. Example: from a movie card, the first press focuses the movie rail
     * item, the second shows home, the third shows the toast, and a fourth within 2.2 s finishes.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP) {
            View f = getCurrentFocus();
            // Uses the same direct-parent test as railCheck.
            boolean inRail = f != null && f.getParent() == rail;
            if (!inRail) {
                focusRail();
                return true;
            }
            // داخل الشريط: صفحة غير الرئيسية → الرئيسية
            if (!"home".equals(current)) { showPage("home", false); focusRail(); return true; }
            // ضغطتان في مهلة = خروج
            if (System.currentTimeMillis() - lastBack < 2200) { finish(); return true; }
            // Stored only after a press fails the 2200 ms test; lastBack starts at 0, so the first
            // press on home always shows the toast.
            lastBack = System.currentTimeMillis();
            Toast.makeText(this, "اضغط رجوع مرة أخرى للخروج", Toast.LENGTH_SHORT).show();
            return true;
        }
        // ابتلاع بقية أحداث الرجوع (الضغط للأسفل)
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) return true;

        // زر البحث يفتح صفحة البحث
        if (e.getKeyCode() == KeyEvent.KEYCODE_SEARCH && e.getAction() == KeyEvent.ACTION_UP) {
            // The search key switches pages without moving focus into the rail; buildSearch posts
            // focus to the input box itself.
            showPage("search", false);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    // ====== الصفحات ======
    private void showPage(String name, boolean forceFresh) {
        // Skips rebuilding the shown page on repeated rail clicks; forceFresh bypasses this, and
        // library always rebuilds so that its tab is fetched again.
        if (name.equals(current) && !forceFresh && !"library".equals(name)) return;
        current = name;
        styleRail();
        // Slide rotation stops on every page change, home included; only renderHome starts it
        // again.
        h.removeCallbacks(nextSlide);
        clearPending();
        page.removeAllViews();
        // البطل فقط في الرئيسية
        boolean home = name.equals("home");
        // The hero backdrops and shade show only on home; other pages draw over the plain root.
        heroBg.setVisibility(home ? View.VISIBLE : View.GONE);
        heroBg2.setVisibility(home ? View.VISIBLE : View.GONE);
        heroShade.setVisibility(home ? View.VISIBLE : View.GONE);

        // An unknown name still sets current and empties the page, leaving it blank.
        switch (name) {
            case "home": buildHome(); break;
            case "movie":
            case "tv": buildBrowse(name); break;
            case "search": buildSearch(); break;
            case "library": buildLibrary(); break;
            case "account": buildAccount(); break;
        }
    }

    // ====== مساعدات واجهة مشتركة ======
    private View spinner() {
        // Centered 44dp indeterminate spinner in a frame; each loader puts it in as a placeholder
        // and removes it when its reply arrives.
        FrameLayout f = new FrameLayout(this);
        ProgressBar pb = new ProgressBar(this);
        pb.setIndeterminateTintList(ColorStateList.valueOf(Ui.BLUE));
        f.addView(pb, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));
        return f;
    }

    /**
     * Centered icon and title, with a subtitle only when sub is non-null and a button only when
     * btn is non-null; action is used only by the button, so callers pass null for both when there
     * is none.
     */
    private View message(String icon, String title, String sub, String btn, Runnable action) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.addView(Ui.icon(this, icon, 40, Ui.BLUE3));
        TextView t = Ui.text(this, title, 22, 700, Ui.TEXT);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(16), 0, dp(6));
        col.addView(t);
        if (sub != null) {
            TextView s = Ui.text(this, sub, 15, 400, Ui.TEXT3);
            s.setGravity(Gravity.CENTER);
            col.addView(s);
        }
        if (btn != null) {
            LinearLayout b = Tv.button(this, null, btn, true);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { action.run(); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(48));
            lp.topMargin = dp(24);
            col.addView(b, lp);
            // Posted so the focus request runs after the button is attached; the parent test
            // matches railCheck, so a retry button does not pull focus out of the rail.
            b.post(new Runnable() {
                public void run() {
                    // لا تستولِ على التركيز إن كان في الشريط الجانبي
                    if (getCurrentFocus() == null
                        || getCurrentFocus().getParent() != rail)
                        b.requestFocus();
                }
            });
        }
        return col;
    }

    // حاوية تمرير عمودي للصفحات
    private ScrollView vscroll() {
        // Scroll container shared by browse, search, library and home; child clipping is off so
        // cards enlarged on focus are not cut at the edges.
        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        sv.setClipChildren(false);
        sv.setSmoothScrollingEnabled(true);
        return sv;
    }

    // صف أفقي قابل للتمرير: عنوان بأيقونة ملوّنة + شريط بطاقات
    private View row(String title, String icon, int color,
                           JSONArray items, final boolean playContinue) {
        // Builds one titled horizontal row. playContinue picks continueCard, which plays on click,
        // over the poster card, which opens details; null entries are skipped.
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setClipChildren(false);   // لا تُقص البطاقة المكبّرة
        wrap.setClipToPadding(false);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(40), 0, dp(40), 0);
        // optString gives an empty string for a missing icon, so such sections get a bare title
        // without the 10dp start indent.
        if (icon != null && !icon.isEmpty())
            head.addView(Ui.icon(this, icon, 15, color));
        TextView tv = Ui.text(this, title, 19, 700, Ui.TEXT);
        if (icon != null && !icon.isEmpty()) tv.setPaddingRelative(dp(10), 0, 0, 0);
        head.addView(tv);
        wrap.addView(head);

        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setOverScrollMode(View.OVER_SCROLL_NEVER);   // بلا توهج عند الحدّ
        hs.setClipChildren(false);
        hs.setClipToPadding(false);
        hs.setSmoothScrollingEnabled(true);
        LinearLayout strip = new LinearLayout(this);
        strip.setClipChildren(false);
        strip.setClipToPadding(false);
        // بطانة عمودية لاستيعاب التكبير بالتركيز + هوامش ٤٠dp
        strip.setPadding(dp(40), dp(14), dp(40), dp(18));
        // Each row holds every entry it is given; only the continue row is capped at 20, by its
        // caller.
        for (int i = 0; i < items.length(); i++) {
            final JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            View card = playContinue ? continueCard(it)
                : Tv.posterCard(this, it, dp(Tv.CARD_W), dp(Tv.CARD_H),
                      new Runnable() { public void run() { openDetails(it); } });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            // The start margin is added only once a card is already present, so a skipped first
            // entry leaves no leading gap.
            if (strip.getChildCount() > 0) lp.setMarginStart(dp(16));
            strip.addView(card, lp);
        }
        hs.addView(strip);
        // الصف يبدأ من بدايته (RTL → اليمين)
        Tv.toStart(hs);
        wrap.addView(hs);

        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(-1, -2);
        wlp.bottomMargin = dp(6);
        wrap.setLayoutParams(wlp);
        return wrap;
    }

    // بطاقة "أكمل المشاهدة" بنسبة 16:9 مع شريط التقدّم
    private View continueCard(final JSONObject it) {
        // CW and CH are pixel sizes, used both for the image request and for the width of the
        // progress fill.
        final int CW = dp(236), CH = dp(133);
        FrameLayout card = new FrameLayout(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        FrameLayout media = new FrameLayout(this);
        media.setBackground(Ui.round(this, 0xFF171A22, 12));
        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Ui.clip(img, dp(12));
        media.addView(img, new FrameLayout.LayoutParams(-1, -1));
        // Any /t/p/w<digits>/ size segment becomes w342, matching the prefix renderHome gives
        // relative posters; a path without such a segment passes through unchanged. Example:
        // /t/p/w185/x.jpg becomes /t/p/w342/x.jpg.
        String bd = it.optString("poster").replaceFirst(
            "/t/p/w\\d+/", "/t/p/w342/");
        enqueue(img, bd, CW, CH);
        // تعتيم أسفل الصورة تحت العنوان
        View grad = new View(this);
        grad.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{0xE6000000, 0}));
        Ui.clip(grad, dp(12));
        media.addView(grad, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout foot = new LinearLayout(this);
        foot.setOrientation(LinearLayout.VERTICAL);
        foot.setPadding(dp(12), 0, dp(12), dp(12));
        foot.addView(Ui.line(this, it.optString("title"), 14, 700, Color.WHITE));
        // optInt gives 0 for missing keys, so the season and episode line appears only when both
        // are positive and movies show just the title.
        int s = it.optInt("season"), e = it.optInt("episode");
        if (s > 0 && e > 0)
            foot.addView(Ui.text(this, "الموسم " + s + " · الحلقة " + e, 12, 400, Ui.TEXT2));
        media.addView(foot, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // شريط التقدّم
        FrameLayout barWrap = new FrameLayout(this);
        barWrap.setBackgroundColor(0x40FFFFFF);
        View fill = new View(this);
        fill.setBackgroundColor(Ui.BLUE);
        // Fill width is CW × min(100, progress) / 100, anchored to the right. Example: at density
        // 2, CW is 472 px and progress 37.5 gives 472 × 37.5 / 100 = 177 px; a progress of 150 is
        // capped to the full 472 px.
        barWrap.addView(fill, new FrameLayout.LayoutParams(
            (int) (CW * Math.min(100.0, it.optDouble("progress", 0)) / 100), -1, Gravity.RIGHT));
        media.addView(barWrap, new FrameLayout.LayoutParams(-1, dp(4), Gravity.BOTTOM));

        // حلقة التركيز فوق الصورة
        View ring = Tv.ring(this, 13);
        media.addView(ring, new FrameLayout.LayoutParams(-1, -1));

        col.addView(media, new LinearLayout.LayoutParams(CW, CH));
        card.addView(col);
        Tv.focusScale(card, 1.07f, ring);
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens playback directly at the saved season and episode; items without them pass
                // 0 for both.
                openWatch(it.optInt("id"), it.optString("type"),
                    it.optInt("season"), it.optInt("episode"));
            }
        });
        return card;
    }

    // ====== الرئيسية (بطل متدرّج + أقسام أفقية) ======
    private void buildHome() {
        // Builds the scroll column with the hero as child 0, wires the hero buttons and remote
        // keys, then renders the cached home reply at once and asks the network for a fresh one.
        ScrollView scroll = vscroll();
        homeList = new LinearLayout(this);
        homeList.setOrientation(LinearLayout.VERTICAL);
        homeList.setClipChildren(false);
        homeList.setPadding(0, 0, 0, dp(40));
        scroll.addView(homeList);
        page.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        // البطل أول عنصر داخل حاوية الأقسام → يتحرك معها عند التمرير
        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setGravity(Gravity.BOTTOM);
        hero.setPadding(dp(40), dp(40), dp(40), dp(26));
        // Hero height is 66% of the screen height in pixels, truncated; a 1080 px screen gives
        // 1080 × 0.66 = 712.8, so 712 px.
        int heroH = (int) (getResources().getDisplayMetrics().heightPixels * 0.66f);

        ImageView heroLogo = new ImageView(this);
        heroLogo.setImageResource(R.drawable.logo_header);
        heroLogo.setScaleType(ImageView.ScaleType.FIT_END);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(dp(190), dp(56));
        llp.bottomMargin = dp(18);
        hero.addView(heroLogo, llp);

        // This weighted spacer pushes the title, text, buttons and dots to the bottom of the hero
        // while the logo stays at the top.
        hero.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));

        heroTitle = Ui.text(this, "", 38, 700, Color.WHITE);
        heroTitle.setMaxLines(2);
        heroTitle.setEllipsize(TextUtils.TruncateAt.END);
        heroTitle.setShadowLayer(dp(10), 0, dp(2), 0xCC000000);
        hero.addView(heroTitle, new LinearLayout.LayoutParams(dp(520), -2));

        heroMeta = Ui.text(this, "", 14, 600, Ui.TEXT2);
        heroMeta.setPadding(0, dp(8), 0, dp(10));
        hero.addView(heroMeta);

        heroDesc = Ui.text(this, "", 15, 400, 0xD9F5F5F7);
        heroDesc.setMaxLines(3);
        heroDesc.setEllipsize(TextUtils.TruncateAt.END);
        heroDesc.setLineSpacing(dp(4), 1f);
        hero.addView(heroDesc, new LinearLayout.LayoutParams(dp(520), -2));

        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(0, dp(20), 0, 0);
        actions.setClipChildren(false);     // لا تُقصّ الأزرار المكبّرة بالتركيز
        // Kept in a field because renderHome gives it focus when nothing else is focused.
        heroWatch = Tv.button(this, "fa-solid fa-play", "شاهد الآن", true);
        actions.addView(heroWatch, new LinearLayout.LayoutParams(-2, dp(48)));
        final LinearLayout heroInfo = Tv.button(this, "fa-solid fa-circle-info", "التفاصيل", false);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(-2, dp(48));
        ilp.setMarginStart(dp(12));
        actions.addView(heroInfo, ilp);
        hero.addView(actions);

        LinearLayout dotRow = new LinearLayout(this);
        dotRow.setGravity(Gravity.CENTER_VERTICAL);
        dotRow.setPadding(0, dp(18), 0, 0);
        dots = new LinearLayout(this);
        dots.setGravity(Gravity.CENTER_VERTICAL);
        dotRow.addView(dots);
        TextView nav = Ui.text(this, "◀  اضغط يسار على «التفاصيل» للعرض التالي", 12, 400, 0x99F5F5F7);
        nav.setPaddingRelative(dp(18), 0, 0, 0);
        dotRow.addView(nav);
        hero.addView(dotRow);

        homeList.addView(hero, new LinearLayout.LayoutParams(-1, heroH));

        heroWatch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // slides may still be null before the first render, and optJSONObject returns null
                // for a non-object entry, so the click then does nothing. Any type other than tv
                // is sent as movie, starting at season and episode 0.
                JSONObject s = slides == null ? null : slides.optJSONObject(slide);
                if (s != null)
                    openWatch(s.optInt("id"), "tv".equals(s.optString("type")) ? "tv" : "movie", 0, 0);
            }
        });
        heroInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JSONObject s = slides == null ? null : slides.optJSONObject(slide);
                // slideItem passes openDetails only the id and the normalised type.
                if (s != null) openDetails(slideItem(s));
            }
        });

        // ريموت التلفاز: يسار/يمين على الأزرار → تقديم/رجوع الإعلان
        View.OnKeyListener slideKeys = new View.OnKeyListener() {
            public boolean onKey(View v, int code, KeyEvent ev) {
                // Only key-down is handled, and returning false lets normal focus movement take
                // over.
                if (ev.getAction() != KeyEvent.ACTION_DOWN || slides == null) return false;
                // Left on details always steps forward, wrapping from the last slide to the first
                // through showSlide. Right on watch steps back only when slide > 0, so at the
                // first slide it never wraps and focus moves normally.
                if (code == KeyEvent.KEYCODE_DPAD_LEFT && v == heroInfo) {
                    showSlide(slide + 1);
                    // Restarting the timer gives a slide picked by hand a full 9 s before the
                    // automatic step.
                    restartSlides();
                    return true;
                }
                if (code == KeyEvent.KEYCODE_DPAD_RIGHT && v == heroWatch && slide > 0) {
                    showSlide(slide - 1);
                    restartSlides();
                    return true;
                }
                return false;
            }
        };
        heroInfo.setOnKeyListener(slideKeys);
        heroWatch.setOnKeyListener(slideKeys);

        // اعرض المحفوظ فوراً ثم حدّث بالشبكة
        JSONObject cached = Api.loadCache(this, "home");
        if (cached != null) renderHome(cached);
        Api.get("api/app_native.php?action=home", new Api.Callback() {
            public void done(JSONObject json, String error) {
                // Drops failures, replies without success and replies that arrive after the user
                // has left home.
                if (json == null || !json.optBoolean("success") || !"home".equals(current)) return;
                // لا تُعد بناء الصفحة المعروضة من الكاش إلا إن لم يكن هناك
                // كاش أو كانت الأقسام فارغة
                boolean first = Api.loadCache(TvMainActivity.this, "home") == null;
                Api.saveCache(TvMainActivity.this, "home", json);
                if (first || homeList.getChildCount() <= 1) renderHome(json);
            }
        });
    }

    /**
     * Cancels any pending step before scheduling so only one rotation chain exists.
     */
    private void restartSlides() {
        h.removeCallbacks(nextSlide);
        h.postDelayed(nextSlide, 9000);
    }

    /**
     * Holds only the id and type, with anything other than tv stored as movie; a failing put is
     * ignored and leaves the object partly filled.
     */
    private JSONObject slideItem(JSONObject s) {
        JSONObject it = new JSONObject();
        try {
            it.put("id", s.optInt("id"));
            it.put("type", "tv".equals(s.optString("type")) ? "tv" : "movie");
        } catch (Exception ignored) {}
        return it;
    }

    private void renderHome(JSONObject json) {
        while (homeList.getChildCount() > 1) homeList.removeViewAt(1);   // أبقِ البطل
        // Slides are replaced before showSlide(0), so each render starts at the first slide; a
        // reply without slides sets null, and showSlide then leaves the hero text unchanged.
        slides = json.optJSONArray("slides");
        showSlide(0);
        restartSlides();
        // أكمل المشاهدة أولاً
        final int cwIdx = homeList.getChildCount();
        // A reply for a home list that a later visit has replaced is dropped.
        final LinearLayout list = homeList;
        Api.get("api/history.php?action=continue", new Api.Callback() {
            public void done(JSONObject hist, String error) {
                JSONArray arr = hist == null ? null : hist.optJSONArray("items");
                // No row is added when history is empty or missing, leaving the sections directly
                // under the hero.
                if (arr == null || arr.length() == 0 || !"home".equals(current) || list != homeList) return;
                JSONArray its = new JSONArray();
                // At most the first 20 history entries become cards.
                for (int i = 0; i < Math.min(20, arr.length()); i++) {
                    JSONObject h = arr.optJSONObject(i);
                    if (h == null) continue;
                    // tmdbItem fills the common fields with a movie fallback, and the puts below
                    // then override type and id from content_type and content_id.
                    JSONObject it = Tv.tmdbItem(h, "movie");
                    try {
                        // المسار النسبي يُلحق بعنوان TMDB؛ المسار الكامل لا يُمسّ
                        String pp = h.optString("poster", "");
                        // Full URLs are kept. Relative paths get the 342 px prefix, which matches
                        // the size continueCard requests. Empty posters and the text "null" are
                        // left as tmdbItem set them.
                        if (!pp.isEmpty() && !"null".equals(pp)) {
                            if (!pp.startsWith("http")) pp = "https://image.tmdb.org/t/p/w342" + pp;
                            it.put("poster", pp);
                        }
                        // A missing content_type defaults to movie.
                        String ht = h.optString("content_type", "movie");
                        it.put("type", ht);
                        it.put("id", h.optInt("content_id"));
                    } catch (Exception ignored) {}
                    its.put(it);
                }
                homeList.addView(row("أكمل المشاهدة", "fa-solid fa-clock-rotate-left",
                    Ui.BLUE3, its, true), Math.min(cwIdx, homeList.getChildCount()));
                loadSoon();
            }
        });
        // Sections that are null or have missing or empty items are skipped without leaving a gap.
        JSONArray sections = json.optJSONArray("sections");
        for (int s = 0; sections != null && s < sections.length(); s++) {
            JSONObject sec = sections.optJSONObject(s);
            if (sec == null || sec.optJSONArray("items") == null
                || sec.optJSONArray("items").length() == 0) continue;
            // The section colour is parsed from the reply, with BLUE3 used when it cannot be
            // parsed.
            homeList.addView(row(sec.optString("title"), sec.optString("icon"),
                Ui.parseColor(sec.optString("color"), Ui.BLUE3),
                sec.optJSONArray("items"), false));
        }
        loadSoon();
        // التركيز على «شاهد الآن» ما لم يكن التركيز في مكان آخر
        if (getCurrentFocus() == null) heroWatch.requestFocus();
    }

    private void showSlide(int idx) {
        if (slides == null || slides.length() == 0) return;
        // Wraps any index into range, negative ones included. Example: with 5 slides, idx 5 gives
        // (5 % 5 + 5) % 5 = 0 and idx -1 gives (-1 + 5) % 5 = 4.
        slide = (idx % slides.length() + slides.length()) % slides.length();
        JSONObject s = slides.optJSONObject(slide);
        // slide is already updated when a non-object entry makes this return, so the hero keeps
        // the previous slide's text and image.
        if (s == null) return;
        heroTitle.setText(s.optString("title"));
        StringBuilder meta = new StringBuilder();
        double r = s.optDouble("rating", 0);
        // Missing or zero ratings are left out. Locale.US forces a decimal point on any device; a
        // rating of 7.46 shows as ★ 7.5.
        if (r > 0) meta.append("★ ").append(String.format(Locale.US, "%.1f", r)).append("   ");
        meta.append("tv".equals(s.optString("type")) ? "مسلسل" : "فيلم");
        // The year is appended only when non-empty, after a separator.
        if (!s.optString("year").isEmpty()) meta.append("   ·   ").append(s.optString("year"));
        heroMeta.setText(meta.toString());
        heroDesc.setText(s.optString("desc"));
        // الأجهزة الضعيفة: صورة أخف (w780 بدل w1280) وبلا تكبير
        String bd = s.optString("backdrop", "")
            .replaceFirst("/t/p/(w\\d+|original)/", lowEnd ? "/t/p/w780/" : "/t/p/w1280/");
        // The front image is whichever backdrop is more than half visible; the other one receives
        // the next image.
        ImageView front = heroBg2.getAlpha() > 0.5f ? heroBg2 : heroBg;
        ImageView back = front == heroBg ? heroBg2 : heroBg;

        // الخلفية الخلفية تُخفى وتُرفع فوق الأمامية، ثم تُحمَّل وتظهر بالتلاشي
        back.animate().cancel();
        back.setAlpha(0f);
        // bringToFront reorders the root's children, so the shade, page and rail are raised again
        // after it to keep the new backdrop under them.
        back.bringToFront();
        heroShade.bringToFront();
        page.bringToFront();
        rail.bringToFront();
        Img.get(this).load(back, bd, lowEnd ? 780 : 1280, lowEnd ? 440 : 720, true);
        if (!lowEnd) {
            // تكبير بطيء يتراجع خلال مدة الإعلان
            back.setScaleX(1.06f); back.setScaleY(1.06f);
            // The zoom-out runs for 9000 ms, matching the rotation period, so it ends as the next
            // slide begins.
            back.animate().scaleX(1f).scaleY(1f).setDuration(9000).start();
        }
        // التلاشي، ثم تُخفى الخلفية السابقة
        back.animate().alpha(1f).setDuration(lowEnd ? 200 : 700)
            .withEndAction(new Runnable() { public void run() { front.setAlpha(0f); } }).start();

        // Dots are rebuilt on every step: the current one is 30dp wide and the others 8dp, with
        // 6dp gaps between them.
        if (dots != null) {
            dots.removeAllViews();
            for (int i = 0; i < slides.length(); i++) {
                View d = new View(this);
                d.setBackground(Ui.pill(this, i == slide ? Ui.BLUE : 0x59FFFFFF, 0));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(i == slide ? 30 : 8), dp(6));
                if (i > 0) lp.setMarginStart(dp(6));
                dots.addView(d, lp);
            }
        }
    }

    // ====== شبكة بتحميل تدريجي (للتصفّح والبحث والمكتبة) ======
    private final class Grid {
        /**
         * Grid pages results into rows of cols cards inside box. reset clears state, bumps version
         * and calls more; more asks for page + 1 unless busy or past total; add appends cards and
         * hooks their focus so nearing the end calls more. Replies carrying an older version are
         * ignored.
         */
        final LinearLayout box;
        final int cols;
        String base;
        String fallbackType;        // لنتائج البحث التي لا تحمل type
        /**
         * page is the last page loaded (0 before any), total the known page count, count the cards
         * added, and version the number of resets.
         */
        int page = 0, total = 1, count, version;
        boolean busy;
        LinearLayout lastRow;

        Grid(LinearLayout box) {
            this.box = box;
            // عدد الأعمدة حسب العرض المتاح (بطاقة ١٢٨dp + فاصل ١٦dp)، بين ٤ و٨
            int usable = getResources().getDisplayMetrics().widthPixels - railW - dp(80);
            // Counts card-plus-gap slots, where the last card needs no gap, then clamps to 4–8.
            // Example: at density 2 on a 1920 px screen with a CARD_W of 128, usable = 1920 − 192
            // − 160 = 1568 and (1568 + 32) / (256 + 32) = 5 columns.
            cols = Math.max(4, Math.min(8, (usable + dp(16)) / (dp(Tv.CARD_W) + dp(16))));
        }

        /**
         * Bumping version makes any reply still pending for the previous query drop itself; the
         * spinner stays until the first page arrives.
         */
        void reset(String base, String fallbackType) {
            this.base = base;
            this.fallbackType = fallbackType;
            this.page = 0; this.total = 1; this.count = 0; this.busy = false;
            this.version++;
            this.lastRow = null;
            box.removeAllViews();
            clearPending();
            box.addView(spinner(), new LinearLayout.LayoutParams(-1, dp(200)));
            more();
        }

        void more() {
            // busy blocks a second request while one is pending; page >= total stops paging once
            // the last known page is loaded.
            if (busy || page >= total) return;
            busy = true;
            final int v = version;
            // page is appended with ? or &, depending on whether base already has a query; for
            // example a base ending in &query= becomes ...&query=&page=1.
            Api.get(base + (base.contains("?") ? "&" : "?") + "page=" + (page + 1),
                new Api.Callback() {
                public void done(JSONObject json, String error) {
                    if (v != version) return;          // تمت إعادة ضبط الشبكة
                    busy = false;
                    // Only the first page's reply clears the box, removing the spinner that reset
                    // added.
                    if (page == 0) box.removeAllViews();
                    if (json == null) {
                        // On failure an error shows only when nothing is displayed yet; busy is
                        // already false, so the next focus near the end asks for the same page
                        // again.
                        if (count == 0) box.addView(message("fa-solid fa-triangle-exclamation",
                            "تعذّر التحميل", null, null, null), new LinearLayout.LayoutParams(-1, dp(240)));
                        return;
                    }
                    // Falls back to page + 1 when the reply has no page number.
                    page = json.optInt("page", page + 1);
                    // total is capped at 500 and falls back to the page just loaded, so a reply
                    // without total_pages ends paging.
                    total = Math.min(500, json.optInt("total_pages", page));
                    JSONArray arr = json.optJSONArray("results");
                    // Results are taken from results, or from items when results is absent.
                    if (arr == null) arr = json.optJSONArray("items");
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        JSONObject it = Tv.tmdbItem(arr.optJSONObject(i), fallbackType);
                        // Entries whose poster is empty after tmdbItem are dropped, so count can
                        // stay 0 even when results arrive, and the no-results message then shows.
                        if (!it.optString("poster").isEmpty()) add(it);
                    }
                    if (count == 0) box.addView(message("fa-regular fa-face-frown",
                        "لا توجد نتائج", null, null, null), new LinearLayout.LayoutParams(-1, dp(240)));
                    loadSoon();
                }
            });
        }

        void add(final JSONObject it) {
            // A new row starts when there is none yet or the last one already holds cols cards.
            if (lastRow == null || lastRow.getChildCount() >= cols) {
                lastRow = new LinearLayout(TvMainActivity.this);
                lastRow.setClipChildren(false);     // البطاقة المكبّرة لا تُقص
                lastRow.setPadding(0, dp(10), 0, dp(10));
                box.addView(lastRow);
            }
            View card = Tv.posterCard(TvMainActivity.this, it, dp(Tv.CARD_W), dp(Tv.CARD_H),
                new Runnable() { public void run() { openDetails(it); } });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            if (lastRow.getChildCount() > 0) lp.setMarginStart(dp(16));
            lastRow.addView(card, lp);
            // index is the card's position across all rows, compared with the count at the moment
            // focus arrives. Example: with 5 columns and 40 cards loaded, focusing card 30 or any
            // later one (30 >= 40 − 10) calls more.
            final int index = count++;
            // التركيز قرب آخر صفّين = حمّل الصفحة التالية
            card.setOnFocusChangeListener(chain(card.getOnFocusChangeListener(),
                new Runnable() { public void run() { if (index >= count - cols * 2) more(); } }));
        }
    }

    /**
     * The wrapped listener runs first on both gain and loss; onFocus runs only on gain.
     */
    private static View.OnFocusChangeListener chain(final View.OnFocusChangeListener a, final Runnable onFocus) {
        return new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (a != null) a.onFocusChange(v, hasFocus);
                if (hasFocus) onFocus.run();
            }
        };
    }

    // ====== رأس صفحة موحد (عنوان + وصف) ======
    private LinearLayout pageHeader(String title, String sub) {
        // A null sub gives a title-only header, as on the account page.
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setPadding(dp(40), dp(32), dp(40), dp(10));
        head.addView(Ui.text(this, title, 28, 700, Ui.TEXT));
        if (sub != null) {
            TextView s = Ui.text(this, sub, 14, 400, Ui.TEXT3);
            s.setPadding(0, dp(4), 0, 0);
            head.addView(s);
        }
        return head;
    }

    // صف أزرار تصنيف أفقي
    private HorizontalScrollView chipRow(LinearLayout inner) {
        // The row padding is applied to inner here, so callers can add chips to inner before or
        // after this call.
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setClipChildren(false);      // توهّج الأزرار بلا قص
        hs.setClipToPadding(false);
        inner.setPadding(dp(40), dp(8), dp(40), dp(12));
        inner.setClipChildren(false);
        hs.addView(inner);
        Tv.toStart(hs);     // يبدأ من البداية (RTL → اليمين)
        return hs;
    }

    // ====== صفحة تصفّح (أفلام/مسلسلات) ======
    private void buildBrowse(final String type) {
        // Header, genre chips and a Grid box in one vertical scroll; the first chip, whose id is
        // 0, starts active and its query loads at once.
        ScrollView sv = vscroll();
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setClipChildren(false);
        col.setPadding(0, 0, 0, dp(40));
        sv.addView(col);
        page.addView(sv, new FrameLayout.LayoutParams(-1, -1));

        col.addView(pageHeader(type.equals("tv") ? "مسلسلات" : "أفلام",
            "اختر التصنيف بالريموت"));

        LinearLayout inner = new LinearLayout(this);
        col.addView(chipRow(inner));

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setClipChildren(false);
        box.setPadding(dp(40), dp(6), dp(40), 0);
        col.addView(box);
        // Replaces the shared grid field; the genre chips read grid when clicked, which is this
        // Grid while the page is shown.
        grid = new Grid(box);

        Object[][] genres = type.equals("tv") ? GENRE_TV : GENRE_MOVIE;
        final List<TextView> chips = new ArrayList<>();
        for (final Object[] g : genres) {
            final TextView c = Tv.chip(this, (String) g[1]);
            chips.add(c);
            c.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Every chip is restyled, with only the clicked one active.
                    for (TextView x : chips) Tv.setChipActive(TvMainActivity.this, x, x == c);
                    // The genre id comes from g[0]; the query parameter is sent empty.
                    grid.reset("api/tmdb.php?action=discover&type=" + type
                        + "&genre=" + g[0] + "&query=", type);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(40));
            if (inner.getChildCount() > 0) lp.setMarginStart(dp(10));
            inner.addView(c, lp);
        }
        Tv.setChipActive(this, chips.get(0), true);
        grid.reset("api/tmdb.php?action=discover&type=" + type + "&genre=0&query=", type);
    }

    // ====== صفحة البحث (مربع + نتائج حيّة) ======
    private EditText searchInput;
    /**
     * The shown page's Grid, replaced by buildBrowse, buildSearch and buildLibrary; the search,
     * library and browse handlers read it when they run.
     */
    private Grid grid;
    /**
     * A single instance, so removeCallbacks can cancel the pending debounce.
     */
    private final Runnable searchRun = new Runnable() {
        public void run() { runSearch(); }
    };

    private void buildSearch() {
        ScrollView sv = vscroll();
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setClipChildren(false);
        col.setPadding(0, 0, 0, dp(40));
        sv.addView(col);
        page.addView(sv, new FrameLayout.LayoutParams(-1, -1));

        col.addView(pageHeader("بحث", "اكتب اسم فيلم أو مسلسل — أو استخدم البحث الصوتي من لوحة المفاتيح"));

        // مربع البحث (حدّ أبيض عند التركيز)
        final LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(18), 0, dp(18), 0);
        // Border and fill change with focus through the listener below.
        bar.setBackground(Ui.round(this, 0x1AFFFFFF, 14, 0x26FFFFFF));
        bar.addView(Ui.icon(this, "fa-solid fa-magnifying-glass", 16, Ui.TEXT3));
        searchInput = new EditText(this);
        searchInput.setBackground(null);
        searchInput.setSingleLine(true);
        searchInput.setHint("ابحث عن فيلم أو مسلسل...");
        searchInput.setHintTextColor(Ui.TEXT3);
        searchInput.setTextColor(0xFFFFFFFF);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        searchInput.setTypeface(Ui.font(this, 600));
        searchInput.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchInput.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setPaddingRelative(dp(12), 0, 0, 0);
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                bar.setBackground(hasFocus ? Ui.round(TvMainActivity.this, 0x26FFFFFF, 14, 0xFFFFFFFF)
                    : Ui.round(TvMainActivity.this, 0x1AFFFFFF, 14, 0x26FFFFFF));
            }
        });
        // البحث الحيّ: مؤقّت ٧٠٠ م.ث
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Every edit pushes the search back 700 ms, so typing abc quickly runs one search 700
            // ms after the last letter.
            public void afterTextChanged(Editable s) {
                h.removeCallbacks(searchRun);
                h.postDelayed(searchRun, 700);
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int action, KeyEvent e) {
                // The keyboard's search action cancels the pending debounce and searches at once,
                // then hides the keyboard and tries to move focus into the results.
                h.removeCallbacks(searchRun);
                runSearch();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(v.getWindowToken(), 0);
                View f = grid == null ? null : findFirstFocusable(grid.box);
                if (f != null) f.requestFocus();
                return true;
            }
        });
        bar.addView(searchInput, new LinearLayout.LayoutParams(0, dp(56), 1));
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-1, dp(56));
        barLp.setMargins(dp(40), dp(8), dp(40), dp(16));
        col.addView(bar, barLp);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setClipChildren(false);
        box.setPadding(dp(40), 0, dp(40), 0);
        col.addView(box);
        grid = new Grid(box);
        // With the box still empty, this loads general results before anything is typed.
        runSearch();
        // Posted so focus is requested once the input is attached to the window.
        searchInput.post(new Runnable() {
            public void run() { searchInput.requestFocus(); }
        });
    }

    // بحث فارغ = نتائج عامة بلا q
    private void runSearch() {
        // Stops a debounce that fires after leaving search from resetting another page's grid.
        if (searchInput == null || grid == null || !"search".equals(current)) return;
        String q = searchInput.getText().toString().trim();
        // An empty query leaves out q; Uri.encode escapes spaces and other reserved characters in
        // the typed text.
        grid.reset("api/tmdb.php?action=advanced_search&type=all"
            + (q.isEmpty() ? "" : "&q=" + Uri.encode(q)), "movie");
    }

    // ====== مكتبتي (مفضلة / أكمل / شوهدت / اشتراكات) ======
    private String libTab = "favorites";

    /**
     * libTab outlives page changes, so reopening the library restores the last tab with its chip
     * already active.
     */
    private void buildLibrary() {
        ScrollView sv = vscroll();
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setClipChildren(false);
        col.setPadding(0, 0, 0, dp(40));
        sv.addView(col);
        page.addView(sv, new FrameLayout.LayoutParams(-1, -1));

        col.addView(pageHeader("مكتبتي", "محتواك المحفوظ والمُشاهد"));

        LinearLayout inner = new LinearLayout(this);
        col.addView(chipRow(inner));

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setClipChildren(false);
        box.setPadding(dp(40), dp(6), dp(40), 0);
        col.addView(box);

        // التبويبات: المفتاح + الاسم المعروض
        final String[][] tabs = {
            {"favorites", "المفضلة"},
            {"continue", "أكمل المشاهدة"},
            {"completed", "شُوهدت"},
            {"subs", "اشتراكاتي"}
        };
        final List<TextView> chips = new ArrayList<>();
        for (final String[] t : tabs) {
            final TextView c = Tv.chip(this, t[1]);
            chips.add(c);
            c.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    libTab = t[0];
                    for (TextView x : chips) Tv.setChipActive(TvMainActivity.this, x, x == c);
                    loadLibrary(box);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(40));
            if (inner.getChildCount() > 0) lp.setMarginStart(dp(10));
            inner.addView(c, lp);
            Tv.setChipActive(this, c, t[0].equals(libTab));
        }
        // Created after the chips; their clicks call loadLibrary with this box and use the grid
        // field at that time.
        grid = new Grid(box);
        loadLibrary(box);
    }

    /**
     * Loads a whole tab in one request rather than paging: favorites from favorite.php, subs
     * through the subscriptions action, and continue and completed by name from history.php.
     */
    private void loadLibrary(final LinearLayout box) {
        // المفضلة من favorite.php، والبقية من history.php (الاشتراكات = subscriptions)
        final String url = libTab.equals("favorites")
            ? "api/favorite.php?action=list"
            : "api/history.php?action=" + (libTab.equals("subs") ? "subscriptions" : libTab);
        box.removeAllViews();
        clearPending();
        box.addView(spinner(), new LinearLayout.LayoutParams(-1, dp(200)));
        // The tab and grid at request time are captured so a reply can tell whether it has gone
        // stale.
        final String tab = libTab;
        final Grid g = grid;
        Api.get(url, new Api.Callback() {
            public void done(JSONObject json, String error) {
                // تجاهل الرد إن تغيّرت الصفحة أو التبويب أو أُعيد بناء الشبكة
                if (!"library".equals(current) || !tab.equals(libTab) || g != grid) return;
                box.removeAllViews();
                // page and total are both set to 1 so page >= total holds, and the more() called
                // by the focus hook that grid.add installs returns without fetching.
                grid.lastRow = null; grid.count = 0; grid.total = 1; grid.page = 1;
                JSONArray items = json == null ? null : json.optJSONArray("items");
                // A failed request and an empty list both show the same empty-library message.
                if (items == null || items.length() == 0) {
                    box.addView(message("fa-regular fa-bookmark",
                        "لا يوجد محتوى هنا بعد",
                        "المحتوى اللي تحفظه أو تشاهده يظهر هنا", null, null),
                        new LinearLayout.LayoutParams(-1, dp(260)));
                    return;
                }
                for (int i = 0; i < items.length(); i++) {
                    JSONObject h = items.optJSONObject(i);
                    if (h == null) continue;
                    JSONObject it = Tv.tmdbItem(h, "movie");
                    try {
                        // البوستر الفارغ لا يُوضع؛ المسار النسبي يُلحق بعنوان TMDB
                        String hp = h.optString("poster", "");
                        if (!hp.isEmpty() && !"null".equals(hp)) {
                            if (!hp.startsWith("http"))
                                hp = "https://image.tmdb.org/t/p/w185" + hp;
                            it.put("poster", hp);
                        }
                        // Subscription entries are always treated as series; other tabs use
                        // content_type, defaulting to movie.
                        it.put("type", tab.equals("subs") ? "tv"
                            : h.optString("content_type", "movie"));
                    } catch (Exception ignored) {}
                    // أكمل المشاهدة/شُوهدت = بطاقات تشغيل مباشر
                    // (مفضلة/اشتراكات = بطاقات تفاصيل)
                    if (tab.equals("continue") || tab.equals("completed"))
                        addPlayable(it);
                    else
                        grid.add(it);
                }
                loadSoon();
            }
        });
    }

    // بطاقة في الشبكة تفتح المشغّل مباشرة عند التأكيد
    private void addPlayable(final JSONObject it) {
        // Fills rows the same way as Grid.add, but the card opens playback and gets no paging
        // focus hook; count still rises to stay in step with add.
        if (grid.lastRow == null || grid.lastRow.getChildCount() >= grid.cols) {
            grid.lastRow = new LinearLayout(TvMainActivity.this);
            grid.lastRow.setClipChildren(false);
            grid.lastRow.setPadding(0, dp(10), 0, dp(10));
            grid.box.addView(grid.lastRow);
        }
        View card = Tv.posterCard(TvMainActivity.this, it, dp(Tv.CARD_W), dp(Tv.CARD_H),
            new Runnable() { public void run() { openWatch(it.optInt("id"),
                it.optString("type"), it.optInt("season"), it.optInt("episode")); } });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        if (grid.lastRow.getChildCount() > 0) lp.setMarginStart(dp(16));
        grid.lastRow.addView(card, lp);
        grid.count++;
    }

    // ====== حسابي (الملف + الاشتراك + الأجهزة + خروج) ======
    private void buildAccount() {
        // Unlike the other pages, the account page sits in a plain column with no scroll view.
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setClipChildren(false);
        page.addView(col, new FrameLayout.LayoutParams(-1, -1));

        col.addView(pageHeader("حسابي", null));
        final LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(40), dp(10), dp(40), 0);
        body.setClipChildren(false);
        col.addView(body);
        body.addView(spinner(), new LinearLayout.LayoutParams(-1, dp(200)));

        Api.get("api/app_native.php?action=account", new Api.Callback() {
            public void done(JSONObject json, String error) {
                // Drops the reply once the user has left the account page.
                if (!"account".equals(current)) return;
                body.removeAllViews();
                // بلا شبكة: رسالة بدل السبينر
                if (json == null) {
                    body.addView(message("fa-solid fa-wifi", "تعذّر التحميل", null, null, null));
                    return;
                }
                JSONObject p = json.optJSONObject("profile");
                LinearLayout row = new LinearLayout(TvMainActivity.this);
                row.setGravity(Gravity.CENTER_VERTICAL);

                // دائرة الحساب: الصورة إن وُجدت، وإلا تدرّج + الحرف الأول
                FrameLayout avatar = new FrameLayout(TvMainActivity.this);
                GradientDrawable ov = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{Ui.BLUE, 0xFF153866});
                ov.setShape(GradientDrawable.OVAL);
                avatar.setBackground(ov);
                // A non-empty avatar is loaded as an image; otherwise the initial letter is drawn
                // over the gradient circle, with a fixed fallback letter when profile or initial
                // is missing.
                String av = p == null ? "" : p.optString("avatar");
                if (!av.isEmpty()) {
                    ImageView ai = new ImageView(TvMainActivity.this);
                    ai.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The oval outline only clips once clipToOutline is set, which makes the image
                    // a circle matching the background.
                    ai.setOutlineProvider(new ViewOutlineProvider() {
                        public void getOutline(View view, Outline o) {
                            o.setOval(0, 0, view.getWidth(), view.getHeight());
                        }
                    });
                    ai.setClipToOutline(true);
                    avatar.addView(ai, new FrameLayout.LayoutParams(-1, -1));
                    Img.get(TvMainActivity.this).load(ai, av, dp(96), dp(96), true);
                } else {
                    TextView init = Ui.text(TvMainActivity.this,
                        p == null ? "س" : p.optString("initial", "س"), 34, 700, 0xFFFFFFFF);
                    init.setGravity(Gravity.CENTER);
                    avatar.addView(init, new FrameLayout.LayoutParams(-1, -1));
                }
                row.addView(avatar, new LinearLayout.LayoutParams(dp(96), dp(96)));
                LinearLayout info = new LinearLayout(TvMainActivity.this);
                info.setOrientation(LinearLayout.VERTICAL);
                info.setPaddingRelative(dp(22), 0, 0, 0);
                info.addView(Ui.text(TvMainActivity.this, p == null ? "" : p.optString("name"), 24, 700, Ui.TEXT));
                JSONObject access = json.optJSONObject("access");
                // Active only when an access object exists with has_access true; until is shown
                // exactly as the reply gives it.
                boolean active = access != null && access.optBoolean("has_access");
                TextView st = Ui.text(TvMainActivity.this,
                    active ? "الاشتراك فعال حتى " + access.optString("until") : "الاشتراك منتهي — جدّده من الهاتف أو الموقع",
                    15, 500, active ? 0xFF34D399 : 0xFFFCA5A5);
                st.setPadding(0, dp(6), 0, 0);
                info.addView(st);
                JSONObject dev = json.optJSONObject("devices");
                if (dev != null) {
                    // The devices line appears only when the object exists; missing counts show as
                    // 0.
                    TextView dv = Ui.text(TvMainActivity.this,
                        "الأجهزة المفعّلة: " + dev.optInt("active") + " من " + dev.optInt("max"), 14, 400, Ui.TEXT3);
                    dv.setPadding(0, dp(4), 0, 0);
                    info.addView(dv);
                }
                row.addView(info);
                body.addView(row);

                // إجراءات الحساب: تبديل الملف الشخصي يفتح شاشة الملفات
                LinearLayout acts = new LinearLayout(TvMainActivity.this);
                acts.setPadding(0, dp(34), 0, 0);
                acts.setClipChildren(false);
                LinearLayout swap = Tv.button(TvMainActivity.this, "fa-solid fa-repeat",
                    "تبديل الملف الشخصي", true);
                swap.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Request code 8: a cancelled result leaves this page as it is, while
                        // success clears the home cache and checks the session again.
                        startActivityForResult(new Intent(TvMainActivity.this,
                            TvProfilesActivity.class), 8);
                    }
                });
                acts.addView(swap, new LinearLayout.LayoutParams(-2, dp(50)));
                LinearLayout out = Tv.button(TvMainActivity.this, "fa-solid fa-right-from-bracket",
                    "تسجيل الخروج", false);
                out.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { logout(); }
                });
                LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(-2, dp(50));
                olp.setMarginStart(dp(14));
                acts.addView(out, olp);
                body.addView(acts);

                // إصدار التطبيق المثبّت
                TextView ver = Ui.text(TvMainActivity.this,
                    "سيماكس للتلفاز — الإصدار " + versionName(), 13, 400, Ui.TEXT3);
                ver.setPadding(0, dp(40), 0, 0);
                body.addView(ver);
            }
        });
    }

    /**
     * Returns an empty string when the package lookup fails, so the label just ends after its
     * prefix.
     */
    private String versionName() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    /**
     * The callback clears cookies and the cached home and account files whatever the reply, even
     * on failure, then runs checkSession again; the try exists because JSONObject.put declares a
     * checked exception.
     */
    private void logout() {
        try {
            Api.post("api/auth.php", new JSONObject().put("action", "logout"), new Api.Callback() {
                public void done(JSONObject json, String error) {
                    // A null callback means the removal result is not reported; flush then writes
                    // the cookie change to storage.
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().flush();
                    getFileStreamPath("home.json").delete();
                    getFileStreamPath("account.json").delete();
                    current = "";
                    checkSession();
                }
            });
        } catch (Exception ignored) {}
    }
}
