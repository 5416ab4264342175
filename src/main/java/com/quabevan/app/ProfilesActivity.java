/*
 * Shows the profile picker: it fetches the account's profiles, builds a tile grid from the reply,
 * and lets the user select, add, edit or delete a profile. load() stores a successful reply in
 * data and calls render(). After that, data feeds the grid, the dialog's preset list and the rule
 * for showing the delete button, so render and openDialog can only run once a load has succeeded.
 * Selecting a profile posts to the server and then leaves through goNext(), which routes on the
 * "next" extra. The add/edit dialog keeps its state in fields (editing, presetValue, pickedImage)
 * that preset taps, the image-picker result and save() all read and overwrite, and a successful
 * save or delete reloads the whole page.
 */
package com.quabevan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  صفحة "من يشاهد اليوم؟":
 *   - بلاطات شبكية (عمودان على الموبايل، 4 على الشاشات الأعرض)، صورة دائرية بإطار
 *   - الملف الشخصي الحالي بإطار مميز + علامة "تم التحديد"
 *   - بلاطة "إضافة ملف" حتى الحد الأقصى للملفات
 *   - شريط علوي: الشعار + زر خروج + زر رجوع
 *   - نافذة إضافة/تعديل: اختيار صورة من الهاتف مباشرة أو شخصية جاهزة + حقل الاسم + حفظ/حذف
 */
public class ProfilesActivity extends NativePage {

    /**
     * Request code that marks the gallery pick; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int PICK_IMAGE = 71;
    // زوج ألوان التدرج لكل ترتيب ملف:
    private static final int[][] TONES = {
        { 0xFF1D4ED8, 0xFF0E7490 }, { 0xFF7C3AED, 0xFF2563EB },
        { 0xFFDB2777, 0xFF7C3AED }, { 0xFF059669, 0xFF0E7490 },
    };

    /**
     * data is the last successful profiles reply and is read by render, openDialog and
     * updatePreview; editing is the profile JSON open in the dialog, or null when the dialog is
     * adding a new profile.
     */
    private JSONObject data, editing;
    /**
     * Taken from the launching intent's "next" extra and read only by goNext, which treats null
     * like an empty string.
     */
    private String next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        next = getIntent().getStringExtra("next");
        content.setPadding(Ui.dp(this,12), Ui.dp(this,36), Ui.dp(this,12), Ui.dp(this,22));
        // The window background has two layers: a dark top-to-bottom linear gradient, and over it
        // a faint radial glow whose centre sits above the top edge (y = -0.15), so only its lower
        // half shows.
        GradientDrawable rad = new GradientDrawable(); rad.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        rad.setColors(new int[]{0x332563EB,0x002563EB}); rad.setGradientCenter(.5f,-.15f);
        rad.setGradientRadius(Ui.dp(this,480));
        GradientDrawable lin = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF020408,0xFF060B13,0xFF020408});
        getWindow().setBackgroundDrawable(new android.graphics.drawable.LayerDrawable(new Drawable[]{lin, rad}));
        getWindow().setStatusBarColor(0xFF020408); getWindow().setNavigationBarColor(0xFF020408);
        // The spinner stays visible until load's callback hides it, whatever the outcome.
        loading.setVisibility(View.VISIBLE);
        load();
    }
    private void load() {
        // data changes only on a reply that passes all three checks below; a failed request
        // replaces the content with an error state and keeps none of the old views.
        Api.get("api/app_native.php?action=profiles", new Api.Callback() {
            @Override public void done(JSONObject j, String error) {
                loading.setVisibility(View.GONE);
                // A null reply stands for a failed request; the server's error text is not shown.
                if (j == null) {
                    content.removeAllViews();
                    content.addView(emptyState("fa-solid fa-wifi", Ui.TEXT3, "تعذّر التحميل",
                            "تأكد من الاتصال بالإنترنت", "إعادة المحاولة", new View.OnClickListener() {
                        // Retry shows the spinner again and calls load once more, and load hides
                        // the spinner in its callback.
                        @Override public void onClick(View v) { loading.setVisibility(View.VISIBLE); load(); }}));
                    return;
                }
                // A missing logged_in field reads as false, so it sends the user to the web login
                // page and closes this screen; the access check runs only for logged-in replies.
                if (!j.optBoolean("logged_in")) { Cards.openWeb(ProfilesActivity.this,"pages/login.php"); finish(); return; }
                if (!j.optBoolean("has_access")) {
                    // The activation page gets the profiles path, URL-encoded, as its next
                    // parameter.
                    Cards.openWeb(ProfilesActivity.this,"pages/activate.php?next="+Uri.encode("/pages/profiles.php"));
                    finish(); return;
                }
                data = j; render();
            }
        });
    }

    private void render() {
        // Every view is removed first, so render can run again after a reload without adding a
        // second grid.
        clearPending(); content.removeAllViews();
        // شريط علوي: الشعار يمين، زرا الخروج والرجوع يسار
        FrameLayout head = new FrameLayout(this);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.logo_header);
        logo.setScaleType(ImageView.ScaleType.FIT_END);
        head.addView(logo, new FrameLayout.LayoutParams(Ui.dp(this,118),Ui.dp(this,28),Gravity.RIGHT|Gravity.CENTER_VERTICAL));
        // Fixing LTR keeps the button order the same in every locale: logout first, then back, 8dp
        // after it.
        LinearLayout btns = new LinearLayout(this); btns.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        android.widget.TextView logoutB = smallBtn("fa-solid fa-right-from-bracket");
        logoutB.setOnClickListener(new View.OnClickListener(){public void onClick(View v){logout();}});
        btns.addView(logoutB, new LinearLayout.LayoutParams(Ui.dp(this,32),Ui.dp(this,32)));
        android.widget.TextView backB = smallBtn("fa-solid fa-arrow-right");
        backB.setOnClickListener(new View.OnClickListener(){public void onClick(View v){onBackPressed();}});
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(Ui.dp(this,32),Ui.dp(this,32));
        blp.leftMargin = Ui.dp(this,8); btns.addView(backB, blp);
        // -2 is WRAP_CONTENT; the button row is pinned to the left and centred vertically against
        // the logo.
        head.addView(btns, new FrameLayout.LayoutParams(-2,-2,Gravity.LEFT|Gravity.CENTER_VERTICAL));
        content.addView(head, new LinearLayout.LayoutParams(-1,Ui.dp(this,34)));

        TextView title = Ui.text(this,"من يشاهد اليوم؟",20,900,Ui.TEXT); title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1,-2);
        tlp.topMargin = Ui.dp(this,16); tlp.bottomMargin = Ui.dp(this,4); content.addView(title, tlp);
        TextView sub = Ui.text(this,"مساحتك الخاصة لأفلامك ومسلسلاتك المفضلة",11,400,Ui.TEXT3);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1,-2);
        slp.bottomMargin = Ui.dp(this,14); content.addView(sub, slp);

        // الشبكة: عمودان على الموبايل، و4 أعمدة على الشاشات العريضة
        LinearLayout grid = new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL);
        // A missing active_profile_id reads as 0, and only the profile whose id equals it gets the
        // active frame and badge.
        JSONArray profiles = data.optJSONArray("profiles"); int active = data.optInt("active_profile_id");
        int n = profiles==null ? 0 : profiles.length();
        float dpScreen = getResources().getDisplayMetrics().widthPixels /
                getResources().getDisplayMetrics().density;
        // Column count depends on the width in dp: a 411dp phone gets 2 columns and a 700dp tablet
        // gets 4.
        int cols = dpScreen >= 620 ? 4 : 2;
        for (int i=0;i<n;i++) {
            // Null entries are skipped but still count in n and still move i, so a profile's tone
            // comes from its array position.
            JSONObject p = profiles.optJSONObject(i); if (p==null) continue;
            addToGrid(grid, profileView(p, i, p.optInt("id")==active), cols, Ui.dp(this,7), Ui.dp(this,7));
        }
        // max falls back to 4 when the reply omits it; the add tile appears only while n < max, so
        // 3 profiles with max 4 show an add tile captioned "3 من 4".
        int max = data.optInt("max_profiles",4);
        if (n < max) addToGrid(grid, addView(n, max), cols, Ui.dp(this,7), Ui.dp(this,7));
        content.addView(grid);

        LinearLayout info = new LinearLayout(this); info.setGravity(Gravity.CENTER);
        info.addView(Ui.icon(this,"fa-solid fa-shield-halved",11,Ui.TEXT3));
        TextView inf = Ui.text(this,"تقدر تضيف لحد 4 ملفات شخصية لكل اشتراك",11,400,Ui.TEXT3);
        inf.setPaddingRelative(Ui.dp(this,5),0,0,0); info.addView(inf);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(-1,-2);
        ilp.topMargin = Ui.dp(this,13); content.addView(info, ilp);
        loadVisibleSoon();
    }

    /**
     * Small square icon button on a rounded dark fill with a border, used for logout and back.
     */
    private TextView smallBtn(String ic) {
        TextView t = Ui.icon(this, ic, 11, Ui.TEXT3);
        t.setBackground(Ui.round(this, 0xE00B121D, 10, Ui.BORDER)); return t;
    }
    // حجم الأفاتار: يكبر على التابلت/العريض ويصغر على الشاشات الضيقة
    private int avatarSize() {
        // Worked values: a 360dp screen gets 80dp, a 400dp screen gets 400 × 0.24 = 96dp, a 460dp
        // screen is capped at 106dp, and 620dp or wider gets 112dp.
        float dpW = getResources().getDisplayMetrics().widthPixels /
                getResources().getDisplayMetrics().density;
        float s = dpW >= 620 ? 112f : dpW <= 370 ? 80f
                : Math.max(82f, Math.min(106f, dpW * 0.24f));
        return Ui.dp(this, s);
    }
    // صورة دائرية: خلفية بتدرج ثم الصورة الحقيقية داخلها، أو الحرف احتياطياً
    private FrameLayout avatar(String url, String initial, int idx, int size, int border, int ring) {
        FrameLayout av = new FrameLayout(this);
        // idx cycles through the four tone pairs, so the profile at index 5 uses pair 1.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, TONES[idx % TONES.length]);
        g.setShape(GradientDrawable.OVAL); g.setStroke(border, ring); av.setBackground(g);
        // Padding equal to the stroke width keeps the photo or letter inside the ring and off the
        // border.
        av.setPadding(border,border,border,border);
        // An empty URL falls through to the letter avatar.
        if (url != null && !url.isEmpty()) {
            ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The oval outline with clipToOutline crops the square photo to a circle that matches
            // the oval background.
            iv.setOutlineProvider(new android.view.ViewOutlineProvider() { @Override public void getOutline(View v, android.graphics.Outline o) { o.setOval(0,0,v.getWidth(),v.getHeight()); }});
            iv.setClipToOutline(true);
            av.addView(iv, new FrameLayout.LayoutParams(-1,-1));
            // The image is requested at the avatar's pixel size in both dimensions.
            enqueue(iv, url, size, size);
        } else {
            // Letter size is 36% of the avatar's size in dp: a 96dp avatar gets about 34.6. An
            // empty or missing initial shows "س".
            TextView tl = Ui.text(this, initial==null||initial.isEmpty() ? "س" : initial,
                    size / getResources().getDisplayMetrics().density * 0.36f, 900, 0xFFFFFFFF);
            tl.setGravity(Gravity.CENTER);
            tl.setShadowLayer(Ui.dp(this,7), 0, Ui.dp(this,4), 0x40000000);
            av.addView(tl, new FrameLayout.LayoutParams(-1,-1));
        }
        return av;
    }

    private View profileView(JSONObject p, int idx, boolean activeProfile) {
        FrameLayout cell = new FrameLayout(this);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(Ui.dp(this,5), Ui.dp(this,6), Ui.dp(this,5), Ui.dp(this,8));
        if (activeProfile) col.setBackground(Ui.round(this, 0x172563EB, 16, 0x5260A5FA));
        final int av = avatarSize();
        FrameLayout avBox = new FrameLayout(this);
        // A JSON null avatar_url is turned into "" here, because org.json's optString would return
        // the text "null" for it and avatar() would try to load that as a URL.
        avBox.addView(avatar(p.isNull("avatar_url") ? "" : p.optString("avatar_url"), p.optString("initial"), idx, av,
                Ui.dp(this,3), activeProfile ? 0xFF60A5FA : 0x1AFFFFFF),
                new FrameLayout.LayoutParams(av, av));
        // The green check badge sits at the bottom-right of the avatar box and is drawn over the
        // avatar because it is added after it.
        if (activeProfile) {
            TextView chk = Ui.icon(this,"fa-solid fa-check",9,0xFFFFFFFF);
            GradientDrawable cg = new GradientDrawable(); cg.setShape(GradientDrawable.OVAL);
            cg.setColor(0xFF22C55E); cg.setStroke(Ui.dp(this,3),0xFF07101A); chk.setBackground(cg);
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(Ui.dp(this,20),Ui.dp(this,20),Gravity.BOTTOM|Gravity.RIGHT);
            clp.setMargins(0,0,Ui.dp(this,3),Ui.dp(this,5)); avBox.addView(chk, clp);
        }
        LinearLayout.LayoutParams abp = new LinearLayout.LayoutParams(av,av); abp.bottomMargin = Ui.dp(this,7);
        col.addView(avBox, abp);
        TextView name = Ui.line(this, p.optString("name"),12,850,Ui.TEXT); name.setGravity(Gravity.CENTER);
        col.addView(name, new LinearLayout.LayoutParams(-1,-2));
        final TextView cap = Ui.text(this, activeProfile ? "الملف الحالي" : "اضغط للدخول", 11,400,Ui.TEXT3);
        cap.setGravity(Gravity.CENTER); cap.setPadding(0, Ui.dp(this,1), 0, 0);
        col.addView(cap, new LinearLayout.LayoutParams(-1,-2));
        // The tile's caption is passed along so choose can show progress on this tile and restore
        // the caption if the request fails.
        col.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ choose(p.optInt("id"), cap); }});
        cell.addView(col, new FrameLayout.LayoutParams(-1,-2));
        // زر التعديل: يُوضع بجانب الأفاتار ويُعاد حساب موضعه عند تغيّر عرض الخلية
        TextView edit = Ui.icon(this,"fa-solid fa-pen",10,0xFFFFFFFF);
        edit.setBackground(Ui.circle(0xD1020408, 0x2EFFFFFF, Math.max(1,Ui.dp(this,1))));
        edit.setElevation(Ui.dp(this,3));
        // The pen opens the dialog in edit mode for this profile; it is a sibling of the column,
        // so tapping it does not select the profile.
        edit.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ openDialog(p); }});
        final FrameLayout.LayoutParams elp = new FrameLayout.LayoutParams(Ui.dp(this,26),Ui.dp(this,26),
                Gravity.TOP|Gravity.LEFT);
        elp.topMargin = Ui.dp(this,5);
        cell.addView(edit, elp);
        // The edit button's left margin is recalculated from the cell's laid-out width, because
        // that width is not known while the views are being built.
        cell.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View vv, int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
                // Places the button just to the left of the centred avatar: with a 160px cell, a
                // 96px avatar and 9dp = 9px, the margin is 80 − 48 − 9 = 23, with a floor of 0.
                int w = r - l; int fromStart = w/2 - avatarSize()/2 - Ui.dp(ProfilesActivity.this,9);
                // The margin is reassigned only when it changes; calling setLayoutParams on every
                // pass would request another layout and trigger this listener again.
                if (elp.leftMargin != Math.max(0, fromStart)) {
                    // Posting the call moves setLayoutParams out of the layout pass that is
                    // running.
                    elp.leftMargin = Math.max(0, fromStart); edit.post(new Runnable(){public void run(){edit.setLayoutParams(elp);}});
                }
            }});
        return cell;
    }

    /**
     * Builds the add tile, whose caption shows how many slots are used, such as "2 من 4".
     */
    private View addView(int n, int max) {
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(Ui.dp(this,5), Ui.dp(this,6), Ui.dp(this,5), Ui.dp(this,8));
        final int av = avatarSize();
        TextView box = Ui.icon(this,"fa-solid fa-plus",18,0xFF93C5FD);
        GradientDrawable bg = new GradientDrawable(); bg.setShape(GradientDrawable.OVAL);
        // Dashed ring: stroke 3dp wide, dashes 7dp long with 5dp gaps.
        bg.setColor(0x0F2563EB); bg.setStroke(Ui.dp(this,3),0x6660A5FA,Ui.dp(this,7),Ui.dp(this,5)); box.setBackground(bg);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(av,av);
        blp.bottomMargin = Ui.dp(this,7);
        col.addView(box, blp);
        TextView nm = Ui.text(this,"إضافة ملف",11,700,Ui.TEXT); nm.setGravity(Gravity.CENTER); col.addView(nm);
        TextView of = Ui.text(this, n+" من "+max,11,400,Ui.TEXT3); of.setGravity(Gravity.CENTER);
        of.setPadding(0, Ui.dp(this,1),0,0); col.addView(of);
        // Passing null opens the dialog in create mode.
        col.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ openDialog(null); }});
        return col;
    }

    // =====================================================================
    //  الدخول لملف شخصي
    // =====================================================================
    private void choose(int profileId, final TextView cap) {
        // The caption changes right away and goes back to "اضغط للدخول" only if the request fails.
        cap.setText("جاري الدخول...");
        try {
            // JSONObject.put declares a checked JSONException, which is why the request is wrapped
            // in try.
            Api.post("api/profiles.php", new JSONObject().put("action","select").put("profile_id",profileId),
                new Api.Callback() { @Override public void done(JSONObject j, String error) {
                    if (j!=null && j.optBoolean("success")) {
                        // On success the stored home.json and account.json files are deleted
                        // before leaving for the next screen.
                        getFileStreamPath("home.json").delete(); getFileStreamPath("account.json").delete();
                        goNext(); return;
                    }
                    cap.setText("اضغط للدخول");
                    // Shows the server's message when it sends one, otherwise a generic failure
                    // text.
                    Toast.makeText(ProfilesActivity.this, j==null || j.optString("message").isEmpty() ? "تعذر اختيار الملف" : j.optString("message"), Toast.LENGTH_SHORT).show();
                }});
        } catch (Exception e){}
    }
    private void goNext() {
        // Routing: "account" opens the native account page; any other non-empty path except "/",
        // "/index.php" or one starting "/?page=home" opens in the web view; everything else, null
        // included, returns to HomeActivity.
        String n = next==null?"":next;
        if (n.equals("account")) NativePage.go(this,"account");
        else if (!n.isEmpty() && !n.equals("/") && !n.startsWith("/?page=home") && !n.equals("/index.php")) Cards.openWeb(this,n);
        else startActivity(new Intent(this,HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("refresh",true));
        // This screen closes on every route.
        finish();
    }
    private void logout() {
        try {
            // The callback ignores the reply: whether or not the logout request succeeds, the two
            // stored files are deleted and the login page opens.
            Api.post("api/auth.php", new JSONObject().put("action","logout"), new Api.Callback() {
                @Override public void done(JSONObject j, String error) {
                    getFileStreamPath("home.json").delete(); getFileStreamPath("account.json").delete();
                    Cards.openWeb(ProfilesActivity.this,"pages/login.php"); finish();
                }});
        } catch (Exception e){}
    }

    // =====================================================================
    //  نافذة إضافة/تعديل ملف
    // =====================================================================
    private Dialog dialog;
    /**
     * presetValue is the chosen preset's value ("" means none), and pickedImage is the JPEG bytes
     * from the gallery or null; the code keeps at most one of the two active.
     */
    private String presetValue = "";
    private byte[] pickedImage;
    private EditText nameInput;
    private FrameLayout preview;
    private TextView errorBox, saveText;
    /**
     * Tiles of the dialog now open; they are cleared on each open so updatePresets touches only
     * the current tiles.
     */
    private final java.util.List<View> presetViews = new java.util.ArrayList<>();

    private void openDialog(final JSONObject p) {
        // State is reset on every open, so a photo picked in an earlier, cancelled dialog is not
        // carried over.
        editing = p; pickedImage = null; presetViews.clear();
        JSONArray presets = data.optJSONArray("presets");
        // In edit mode the profile's avatar value is kept only if it matches a preset; otherwise
        // presetValue stays "" and the preview falls back to avatar_url.
        String av = p==null ? "" : p.optString("avatar");
        presetValue = "";
        for (int i=0;presets!=null && i<presets.length();i++)
            if (presets.optJSONObject(i).optString("value").equals(av)) presetValue = av;
        // A new profile starts with the first preset selected when any exist.
        if (p==null && presets!=null && presets.length()>0) presetValue = presets.optJSONObject(0).optString("value");

        // A translucent full-screen dialog; root draws the dim backdrop and hosts the card.
        dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xD6000000);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ScrollView sc = new ScrollView(this); sc.setVerticalScrollBarEnabled(false);
        final LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setBackground(Ui.round(this, 0xFF0B121D, 20, 0x33FFFFFF));
        // Making the card clickable stops taps inside it from reaching root, whose click listener
        // closes the dialog.
        int bp = Ui.dp(this,18); body.setPadding(bp,bp,bp,bp); body.setClickable(true);
        sc.addView(body);

        // العنوان
        LinearLayout hd = new LinearLayout(this); hd.setGravity(Gravity.CENTER_VERTICAL);
        TextView ht = Ui.text(this, p==null ? "إضافة ملف شخصي" : "تعديل الملف الشخصي",15,700,Ui.TEXT);
        hd.addView(ht, new LinearLayout.LayoutParams(0,-2,1));
        TextView close = Ui.icon(this,"fa-solid fa-xmark",12,Ui.TEXT2);
        close.setBackground(Ui.round(this, 0xFF1D1F28, 9, Ui.BORDER));
        close.setOnClickListener(new View.OnClickListener(){public void onClick(View v){dialog.dismiss();}});
        hd.addView(close, new LinearLayout.LayoutParams(Ui.dp(this,31),Ui.dp(this,31)));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1,-2); hlp.bottomMargin = Ui.dp(this,13);
        body.addView(hd, hlp);

        // خطأ المودال
        errorBox = Ui.text(this,"",11,400,0xFFFCA5A5); errorBox.setBackground(Ui.round(this, 0x14EF4444, 9, 0x4DF87171));
        // Hidden until showError is called and never hidden again while the dialog is open.
        errorBox.setPadding(Ui.dp(this,10),Ui.dp(this,8),Ui.dp(this,10),Ui.dp(this,8)); errorBox.setVisibility(View.GONE);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(-1,-2); elp.bottomMargin = Ui.dp(this,10);
        body.addView(errorBox, elp);

        // صف الصورة + زر الهاتف
        LinearLayout imgRow = new LinearLayout(this); imgRow.setGravity(Gravity.CENTER_VERTICAL);
        preview = new FrameLayout(this);
        imgRow.addView(preview, new LinearLayout.LayoutParams(Ui.dp(this,66),Ui.dp(this,66)));
        LinearLayout phone = new LinearLayout(this); phone.setGravity(Gravity.CENTER);
        phone.setBackground(Ui.round(this, 0xFF1D1F28, 11, Ui.BORDER));
        phone.setPadding(Ui.dp(this,12), Ui.dp(this,9), Ui.dp(this,12), Ui.dp(this,9));
        phone.addView(Ui.icon(this,"fa-solid fa-mobile-screen-button",11,Ui.TEXT2));
        TextView pt = Ui.text(this,"اختيار صورة من الهاتف",11,800,Ui.TEXT2);
        pt.setPaddingRelative(Ui.dp(this,7),0,0,0); phone.addView(pt);
        phone.setOnClickListener(new View.OnClickListener() { public void onClick(View v){
            // The picker's result arrives in onActivityResult under PICK_IMAGE; if no app can
            // handle the intent, the exception is caught and the tap does nothing.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg","image/png","image/webp"});
            try { startActivityForResult(pick, PICK_IMAGE); } catch (Exception e){}
        }});
        // Weight 1 with width 0 lets the phone button fill the rest of the row beside the 66dp
        // preview.
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(0,-2,1); plp.setMarginStart(Ui.dp(this,11)); plp.height = Ui.dp(this,42);
        imgRow.addView(phone, plp);
        LinearLayout.LayoutParams irp = new LinearLayout.LayoutParams(-1,-2); irp.bottomMargin = Ui.dp(this,14);
        body.addView(imgRow, irp);

        // عنوان الجاهزة
        LinearLayout prh = new LinearLayout(this);
        prh.addView(Ui.text(this,"اختار شخصية جاهزة",11,700,Ui.TEXT), new LinearLayout.LayoutParams(0,-2,1));
        prh.addView(Ui.text(this,"اضغط على الصورة",11,400,Ui.TEXT3));
        LinearLayout.LayoutParams prp = new LinearLayout.LayoutParams(-1,-2); prp.bottomMargin = Ui.dp(this,8);
        body.addView(prh, prp);

        // شبكة الجاهزة
        LinearLayout presetsBox = new LinearLayout(this);
        presetsBox.setOrientation(LinearLayout.VERTICAL);
        presetsBox.setBackground(Ui.round(this, 0x42020408, 14, Ui.BORDER));
        int pp = Ui.dp(this,10); presetsBox.setPadding(pp,pp,pp,pp);
        // عرض النافذة، ثم عرض المربع الواحد بعد خصم الحشوات والتباعد بين 5 أعمدة
        int dw0 = Math.min(Ui.dp(this,405), getResources().getDisplayMetrics().widthPixels - Ui.dp(this,32));
        // Tile side is the dialog width minus body and box padding and four 8dp gaps, split across
        // 5 columns: with dw0 = 328px at density 1, (328 − 36 − 20 − 32) / 5 = 48px.
        int cell = (dw0 - bp*2 - pp*2 - Ui.dp(this,8)*4) / 5;
        for (int i=0;presets!=null && i<presets.length();i++) {
            final JSONObject ps = presets.optJSONObject(i);
            // updatePresets matches this tag against presetValue.
            FrameLayout tile = new FrameLayout(this); tile.setTag(ps.optString("value"));
            int tp = Ui.dp(this,4); tile.setPadding(tp,tp,tp,tp);
            ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setOutlineProvider(new android.view.ViewOutlineProvider() { @Override public void getOutline(View v, android.graphics.Outline o) { o.setOval(0,0,v.getWidth(),v.getHeight()); }});
            iv.setClipToOutline(true);
            tile.addView(iv, new FrameLayout.LayoutParams(-1,-1));
            // Loaded at the tile's computed size so the request matches what is drawn.
            Img.get(this).load(iv, ps.optString("url"), cell, cell, true);
            TextView chk = Ui.text(this,"✓",10,900,0xFFFFFFFF); chk.setGravity(Gravity.CENTER);
            GradientDrawable cg = new GradientDrawable(); cg.setShape(GradientDrawable.OVAL);
            cg.setColor(0xFF22C55E); cg.setStroke(Ui.dp(this,2),0xFF0B121D); chk.setBackground(cg);
            // The tag lets updatePresets find the badge with findViewWithTag.
            chk.setTag("check");
            tile.addView(chk, new FrameLayout.LayoutParams(Ui.dp(this,17),Ui.dp(this,17),Gravity.BOTTOM|Gravity.RIGHT));
            tile.setOnClickListener(new View.OnClickListener() { public void onClick(View v){
                // Choosing a preset drops any picked photo, so the preset becomes what save sends.
                presetValue = ps.optString("value"); pickedImage = null; updatePresets(); updatePreview(); }});
            presetViews.add(tile);
            // The height is set right after this call; the cast there depends on addToGrid giving
            // the tile LinearLayout params.
            addToGrid(presetsBox, tile, 5, Ui.dp(this,8), Ui.dp(this,8));
            // ارتفاع المربع كعرضه
            ((LinearLayout.LayoutParams)tile.getLayoutParams()).height = cell;
        }
        LinearLayout.LayoutParams bxlp = new LinearLayout.LayoutParams(-1,-2); bxlp.bottomMargin = Ui.dp(this,14);
        body.addView(presetsBox, bxlp);

        // الاسم
        TextView nl = Ui.text(this,"اسم الملف الشخصي",12,600,Ui.TEXT2); nl.setPadding(0,0,0,Ui.dp(this,7));
        body.addView(nl);
        nameInput = new EditText(this);
        nameInput.setBackground(Ui.round(this, 0x0FFFFFFF, 12, Ui.BORDER));
        nameInput.setPadding(Ui.dp(this,13),0,Ui.dp(this,13),0);
        nameInput.setTextColor(Ui.TEXT); nameInput.setHintTextColor(Ui.TEXT3);
        nameInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14); nameInput.setTypeface(Ui.font(this,500));
        // The 40-character cap matches the range in save's error text; the empty case is checked
        // in save.
        nameInput.setSingleLine(true); nameInput.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(40) });
        nameInput.setTextAlignment(android.view.View.TEXT_ALIGNMENT_VIEW_START);
        // The text direction follows the first strong character, so Arabic and Latin names both
        // align at the start.
        nameInput.setTextDirection(android.view.View.TEXT_DIRECTION_ANY_RTL);
        nameInput.setText(p==null ? "" : p.optString("name"));
        // Refreshes the preview on every edit so the letter fallback follows the first character
        // of the name.
        nameInput.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(Editable s){updatePreview();}});
        body.addView(nameInput, new LinearLayout.LayoutParams(-1,Ui.dp(this,46)));

        // حفظ (+ حذف إن لم يكن الأخير)
        LinearLayout actions = new LinearLayout(this);
        LinearLayout save = new LinearLayout(this); save.setGravity(Gravity.CENTER);
        save.setBackground(Ui.primaryButton(this, 12));
        save.addView(Ui.icon(this,"fa-solid fa-check",13,0xFFFFFFFF));
        saveText = Ui.text(this,"حفظ",13,700,0xFFFFFFFF); saveText.setPaddingRelative(Ui.dp(this,7),0,0,0);
        save.addView(saveText);
        save.setOnClickListener(new View.OnClickListener(){public void onClick(View v){save();}});
        actions.addView(save, new LinearLayout.LayoutParams(0,Ui.dp(this,46),1));
        JSONArray profs = data.optJSONArray("profiles");
        // Delete is offered only when editing and when more than one profile exists, so the last
        // profile cannot be deleted from here.
        if (p != null && profs != null && profs.length() > 1) {
            LinearLayout del = new LinearLayout(this); del.setGravity(Gravity.CENTER);
            del.setBackground(Ui.round(this, 0x14EF4444, 10, 0x4DF87171));
            del.setPadding(Ui.dp(this,12),0,Ui.dp(this,12),0);
            del.addView(Ui.icon(this,"fa-regular fa-trash-can",11,0xFFFCA5A5));
            TextView dt = Ui.text(this,"حذف",11,800,0xFFFCA5A5); dt.setPaddingRelative(Ui.dp(this,6),0,0,0);
            del.addView(dt);
            del.setOnClickListener(new View.OnClickListener(){public void onClick(View v){confirmDelete();}});
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-2,Ui.dp(this,46)); dlp.setMarginStart(Ui.dp(this,8));
            del.setMinimumWidth(Ui.dp(this,88));
            actions.addView(del, dlp);
        }
        LinearLayout.LayoutParams albp = new LinearLayout.LayoutParams(-1,-2); albp.topMargin = Ui.dp(this,13);
        body.addView(actions, albp);

        // The card uses the same dw0 as the tile calculation, so five tiles fit one row exactly.
        root.addView(sc, new FrameLayout.LayoutParams(dw0, -2, Gravity.CENTER));
        // Taps on the dim area outside the card close the dialog without saving.
        root.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ dialog.dismiss(); }});
        dialog.setContentView(root);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the ScrollView can bring
        // the name field and buttons into view.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Sets the initial selection ring and preview before the dialog is shown.
        updatePresets(); updatePreview();
        dialog.show();
    }

    private void updatePresets(){
        for (View t : presetViews) {
            // A tile counts as selected only when its value matches and no phone photo is picked.
            boolean active = presetValue.equals(t.getTag()) && pickedImage==null;
            GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL);
            g.setStroke(Ui.dp(this,2), active?0xFF60A5FA:0x00000000); t.setBackground(g);
            t.findViewWithTag("check").setVisibility(active?View.VISIBLE:View.GONE);
        }
    }

    private void updatePreview(){
        // preview is null until the first dialog is built, and the name watcher can fire before
        // then.
        if (preview==null) return;
        preview.removeAllViews();
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF2563EB,0xFF0E7490});
        bg.setShape(GradientDrawable.OVAL); bg.setStroke(Ui.dp(this,2),0x7360A5FA); preview.setBackground(bg);
        int ip = Ui.dp(this,2); preview.setPadding(ip,ip,ip,ip);
        ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setOutlineProvider(new android.view.ViewOutlineProvider() { @Override public void getOutline(View v, android.graphics.Outline o) { o.setOval(0,0,v.getWidth(),v.getHeight()); }});
        iv.setClipToOutline(true);
        // Preview order: picked photo, then the chosen preset's URL, then the edited profile's
        // avatar_url, then the first letter of the name.
        if (pickedImage != null) {
            iv.setImageBitmap(BitmapFactory.decodeByteArray(pickedImage,0,pickedImage.length));
            preview.addView(iv, new FrameLayout.LayoutParams(-1,-1));
            return;
        }
        String url = "";
        if (!presetValue.isEmpty()) {
            JSONArray ps = data.optJSONArray("presets");
            // presetValue is turned back into its URL by a linear search of the presets.
            for (int i=0;ps!=null && i<ps.length();i++) if (ps.optJSONObject(i).optString("value").equals(presetValue)) url = ps.optJSONObject(i).optString("url");
        } else if (editing != null && !editing.isNull("avatar_url")) url = editing.optString("avatar_url");
        if (!url.isEmpty()) {
            preview.addView(iv, new FrameLayout.LayoutParams(-1,-1));
            Img.get(this).load(iv, url, Ui.dp(this,66), Ui.dp(this,66), true);
        } else {
            String t = nameInput==null ? "" : nameInput.getText().toString().trim();
            // An empty name shows "س", the same fallback that avatar() uses.
            TextView tl = Ui.text(this, t.isEmpty() ? "س" : t.substring(0,1), 25, 900, 0xFFFFFFFF);
            tl.setGravity(Gravity.CENTER); preview.addView(tl, new FrameLayout.LayoutParams(-1,-1));
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other request codes, a cancelled pick and a result that has no URI.
        if (req != PICK_IMAGE || res != Activity.RESULT_OK || data==null || data.getData()==null) return;
        try {
            java.io.InputStream in = getContentResolver().openInputStream(data.getData());
            Bitmap b = BitmapFactory.decodeStream(in); if (in!=null) in.close();
            // A stream that cannot be decoded gives null and is sent to the catch, which shows the
            // format hint.
            if (b==null) throw new Exception();
            // تصغير إلى 640 كحد أقصى ثم ضغط JPEG قبل الرفع
            float r = Math.min(1f, 640f / Math.max(b.getWidth(), b.getHeight()));
            // The longer side is cut to 640px: a 2000×1500 photo gives r = 0.32 and becomes
            // 640×480, while a 500×300 photo gives r = 1 and is left as it is.
            if (r<1f) b = Bitmap.createScaledBitmap(b, Math.round(b.getWidth()*r), Math.round(b.getHeight()*r), true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 88, out);
            // Picking a photo clears presetValue, so the preset ring disappears and the preview
            // shows the photo.
            pickedImage = out.toByteArray(); presetValue = ""; updatePresets(); updatePreview();
        } catch (Exception e) {
            Toast.makeText(this,"استخدم صورة JPG أو PNG أو WEBP",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Errors appear inside the dialog, which stays open.
     */
    private void showError(String msg){ errorBox.setText(msg); errorBox.setVisibility(View.VISIBLE); }

    private void save() {
        String name = nameInput.getText().toString().trim();
        // Only an empty name is rejected here; the input filter already keeps names to 40
        // characters.
        if (name.isEmpty()) { showError("اكتب اسماً من 1 إلى 40 حرفاً"); return; }
        // A save already in flight shows this text until its reply; a second tap sends nothing.
        if ("جاري الحفظ...".contentEquals(saveText.getText())) return;
        saveText.setText("جاري الحفظ...");
        java.util.Map<String,String> fields = new java.util.HashMap<>();
        // profile_id is sent empty for create, and preset_avatar is sent empty whenever a photo is
        // being uploaded.
        fields.put("action", editing==null ? "create" : "update");
        fields.put("name", name);
        fields.put("profile_id", editing==null ? "" : String.valueOf(editing.optInt("id")));
        fields.put("preset_avatar", pickedImage!=null ? "" : presetValue);
        // The file part named "avatar" is attached only when a photo was picked; otherwise no file
        // field is sent.
        Api.postMultipart("api/profiles.php", fields, pickedImage!=null ? "avatar" : null, pickedImage, "avatar.jpg", "image/jpeg",
                new Api.Callback() { @Override public void done(JSONObject j, String error) {
                    // On success the dialog closes, account.json is deleted, and the page reloads
                    // from the server so the grid shows the change.
                    if (j!=null && j.optBoolean("success")) { dialog.dismiss(); getFileStreamPath("account.json").delete(); loading.setVisibility(View.VISIBLE); load(); return; }
                    // Restoring the label lets the in-flight guard accept the next tap.
                    saveText.setText("حفظ");
                    showError(j==null || j.optString("message").isEmpty() ? "تعذر الحفظ" : j.optString("message"));
                }});
    }
    private void confirmDelete() {
        // Delete needs confirmation; the message warns that the profile's favourites and watch
        // history are removed too.
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setMessage("حذف هذا الملف الشخصي؟ سيتم حذف مفضلته وسجل مشاهدته.")
            .setPositiveButton("حذف", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w){
                    try {
                        // editing is non-null here because the delete button exists only in edit
                        // mode.
                        Api.post("api/profiles.php", new JSONObject().put("action","delete").put("profile_id",editing.optInt("id")),
                            new Api.Callback() { @Override public void done(JSONObject j, String error) {
                                // Same success path as save: close the dialog, delete account.json
                                // and reload.
                                if (j!=null && j.optBoolean("success")) { dialog.dismiss(); getFileStreamPath("account.json").delete(); loading.setVisibility(View.VISIBLE); load(); return; }
                                // A failure is shown in the dialog's error box, and the dialog
                                // stays open.
                                showError(j==null || j.optString("message").isEmpty() ? "تعذر الحذف" : j.optString("message"));
                            }});
                    } catch (Exception e){}
                }}).setNegativeButton("إلغاء", null).show();
    }

    /**
     * Returns null for the nav key and false for the header, so this page draws its own top bar in
     * render().
     */
    @Override protected String navKey() { return null; }
    @Override protected boolean showHeader() { return false; }
}
