/*
 * Runs the TV sign-in screen, where the user approves the login from a phone by scanning a QR code
 * or typing a short code. onCreate builds a two-column layout and calls create(), which asks
 * api/tv_qr.php for a pairing and then shows its code, its QR image and a countdown. A status poll
 * then repeats until the server answers ok, denied, error or an expired state. Every timer, poll
 * and retry runs through one main-thread Handler. The poll token and the done flag decide whether
 * a late server reply still applies.
 */
package com.quabevan.app;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * لوحة الدخول للتلفاز — تعرض QR + رمز، تُحوّل لمسح الهاتف.
 * النتيجة: RESULT_OK عند نجاح الدخول، والكوكيز تُحفظ تلقائياً عبر CookieManager.
 */
public class TvLoginActivity extends TvBase {
    /**
     * Every delayed action (countdown, poll, retry, finish) is posted here, so one
     * removeCallbacksAndMessages(null) cancels all pending work at once.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Token of the current pairing. It is null from the moment create() starts until a successful
     * reply arrives, and checkStatus does nothing while it is null.
     */
    private String poll;
    /**
     * Wall-clock time in milliseconds when the current code stops being valid, read by tick each
     * second.
     */
    private long expiresAt;
    /**
     * Becomes true once the server reports ok. After that, polls return early and a late reply for
     * the old pairing is ignored.
     */
    private boolean done;

    private ImageView qr;
    private TextView code_;
    private TextView status;
    private TextView timer;
    private ProgressBar qrLoading;
    private View expiredOverlay;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);

        // خلفية بريميوم
        GradientDrawable bg = new GradientDrawable();
        bg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        bg.setColors(new int[]{0x402563EB, 0x002563EB});
        bg.setGradientCenter(0.25f, 0.4f);
        bg.setGradientRadius(dp(520));
        root.setBackground(bg);

        LinearLayout wrap = new LinearLayout(this);
        wrap.setGravity(Gravity.CENTER_VERTICAL);
        wrap.setPadding(dp(70), dp(40), dp(70), dp(40));
        root.addView(wrap, new FrameLayout.LayoutParams(-1, -1));

        // ── يمين: الشرح ──
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 makes the instruction column fill whatever width the QR column
        // leaves.
        wrap.addView(right, new LinearLayout.LayoutParams(0, -2, 1f));

        ImageView lg = new ImageView(this);
        lg.setImageResource(R.drawable.logo_header);
        lg.setScaleType(ImageView.ScaleType.FIT_END);
        right.addView(lg, new LinearLayout.LayoutParams(dp(230), dp(68)));

        TextView h1 = Ui.text(this, "سجّل الدخول بهاتفك", 34, 700, 0xFFFFFFFF);
        h1.setPadding(0, dp(26), 0, dp(8));
        right.addView(h1);

        TextView sub = Ui.text(this, "بدون كتابة أي شيء بالريموت — ثوانٍ وتبدأ المشاهدة.",
                17, 400, Ui.TEXT2);
        right.addView(sub);

        right.addView(step(1, "امسح الباركود بكاميرا الهاتف", "أو من تطبيق نوفا: حسابي ← ربط التلفاز"));
        right.addView(step(2, "اضغط «موافقة» على الهاتف", "تأكد إن الرقم على الهاتف نفس الرقم الظاهر هنا"));
        right.addView(step(3, "يفتح حسابك على التلفاز تلقائياً", "بعدها تختار الملف الشخصي وتبدأ"));

        TextView note = Ui.text(this,
                "ما عندك كاميرا؟ ادخل من الهاتف على link.example/pages/tv-link.php واكتب الرمز.",
                14, 400, Ui.TEXT3);
        note.setPadding(0, dp(24), 0, 0);
        right.addView(note);

        // ── يسار: QR ──
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setGravity(Gravity.CENTER_HORIZONTAL);

        FrameLayout qrBox = new FrameLayout(this);
        qrBox.setBackground(Ui.round(this, 0xFFFFFFFF, 26));
        int pad = dp(18);
        qrBox.setPadding(pad, pad, pad, pad);
        qr = new ImageView(this);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrBox.addView(qr, new FrameLayout.LayoutParams(-1, -1));
        qrLoading = new ProgressBar(this);
        qrLoading.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(Ui.BLUE));
        qrBox.addView(qrLoading, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER));

        // طبقة انتهاء الصلاحية فوق QR مع زر تجديد
        LinearLayout expOverlay = new LinearLayout(this);
        expOverlay.setOrientation(LinearLayout.VERTICAL);
        expOverlay.setGravity(Gravity.CENTER);
        expOverlay.setBackground(Ui.round(this, 0xEB050609, 22));
        View clockIc = Ui.icon(this, "fa-solid fa-clock-rotate-left", 30, 0xFFFFFFFF);
        expOverlay.addView(clockIc);
        TextView expTxt = Ui.text(this, "انتهت صلاحية الرمز", 17, 700, 0xFFFFFFFF);
        expTxt.setPadding(0, dp(10), 0, dp(14));
        expOverlay.addView(expTxt);
        // The renew button is the third child added to this overlay, which is the index
        // showExpired focuses.
        LinearLayout renewBtn = Tv.button(this, "fa-solid fa-rotate", "رمز جديد", true);
        renewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { create(); }
        });
        expOverlay.addView(renewBtn, new LinearLayout.LayoutParams(-2, dp(46)));
        expOverlay.setVisibility(View.GONE);
        expiredOverlay = expOverlay;
        qrBox.addView(expOverlay, new FrameLayout.LayoutParams(-1, -1));

        // Keeps the QR box square and at most half the screen height. On a 1080 px tall screen the
        // cap is 540 px, so the box is the smaller of that and 300dp.
        int qsz = Math.min(dp(300), (int) (getResources().getDisplayMetrics().heightPixels * 0.5f));
        left.addView(qrBox, new LinearLayout.LayoutParams(qsz, qsz));

        TextView cl = Ui.text(this, "رمز التلفاز", 14, 500, Ui.TEXT3);
        cl.setPadding(0, dp(18), 0, dp(2));
        left.addView(cl);
        // Placeholder dashes stay until a create reply supplies the real code.
        code_ = Ui.text(this, "— — — — — —", 34, 700, 0xFFFFFFFF);
        code_.setLetterSpacing(0.3f);
        // الرمز دائماً لليسار داخل نص عربي
        code_.setTextDirection(View.TEXT_DIRECTION_LTR);
        left.addView(code_);

        status = Ui.text(this, "بانتظار المسح…", 15, 600, Ui.BLUE3);
        status.setPadding(0, dp(10), 0, dp(2));
        left.addView(status);
        timer = Ui.text(this, "", 13, 400, Ui.TEXT3);
        left.addView(timer);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginStart(dp(50));
        wrap.addView(left, lp);

        // Starts the first pairing request as soon as the layout exists.
        create();
    }

    /**
     * Builds one numbered instruction row: a fixed-size badge with the number, beside a column
     * holding the title and a smaller description.
     */
    private View step(int n, String title, String desc) {
        LinearLayout r = new LinearLayout(this);
        r.setPadding(0, dp(22), 0, 0);
        TextView num = Ui.text(this, String.valueOf(n), 16, 700, 0xFFFFFFFF);
        num.setGravity(Gravity.CENTER);
        num.setBackground(Ui.primaryButton(this, 12));
        r.addView(num, new LinearLayout.LayoutParams(dp(38), dp(38)));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPaddingRelative(dp(16), 0, 0, 0);
        col.addView(Ui.text(this, title, 18, 700, Ui.TEXT));
        TextView d = Ui.text(this, desc, 14, 400, Ui.TEXT3);
        d.setPadding(0, dp(3), 0, 0);
        col.addView(d);
        r.addView(col);
        return r;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Drops any queued tick, poll or retry so none of them runs after the activity is gone.
        h.removeCallbacksAndMessages(null);
    }

    private final Runnable pollTask = new Runnable() {
        @Override public void run() { checkStatus(); }
    };

    /**
     * Countdown: shows seconds left as minutes and seconds, for example 125 s becomes 2:05, and
     * reposts itself every second.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Clamped at zero so a late tick never shows a negative time.
            long left = Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000);
            timer.setText(String.format(Locale.US, "ينتهي الرمز خلال %d:%02d", left / 60, left % 60));
            // At zero the code is treated as expired unless login already succeeded.
            if (left == 0 && !done) {
                showExpired();
            } else h.postDelayed(this, 1000);
        }
    };

    /** يُظهر طبقة انتهاء الصلاحية فوق QR + زر تجديد؛ ويُطفئ المؤقت/الاستطلاع */
    private void showExpired() {
        h.removeCallbacks(pollTask);
        h.removeCallbacks(tick);
        expiredOverlay.setVisibility(View.VISIBLE);
        // مؤشّر الفوكس لزر «رمز جديد»
        expiredOverlay.findFocus();
        ((LinearLayout) expiredOverlay).getChildAt(2).requestFocus();
        status.setText("انتهت صلاحية الرمز");
        timer.setText("");
    }

    private void create() {
        // Cancels the old countdown, poll and any pending retry, so two codes never count down or
        // poll at the same time.
        h.removeCallbacksAndMessages(null);
        // A status reply for the old code finds poll changed and is dropped.
        poll = null;
        expiredOverlay.setVisibility(View.GONE);
        qrLoading.setVisibility(View.VISIBLE);
        qr.setImageBitmap(null);
        status.setText("جاري تجهيز الرمز…");
        status.setTextColor(Ui.BLUE3);
        try {
            Api.post("api/tv_qr.php",
                    new JSONObject().put("action", "create")
                            .put("device", "تلفاز " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL),
                    new Api.Callback() {
                        @Override public void done(JSONObject r, String error) {
                            // The reply can arrive after the user has left, so it must not touch
                            // views or schedule new work then.
                            if (isFinishing()) return;
                            qrLoading.setVisibility(View.GONE);
                            if (r == null || !r.optBoolean("success")) {
                                // Shows the server's message when it sent one. A missing reply or
                                // an empty message falls back to the connection hint.
                                status.setText(r == null || r.optString("message").isEmpty()
                                        ? "تعذّر الاتصال — تأكد من الإنترنت" : r.optString("message"));
                                status.setTextColor(0xFFFCA5A5);
                                // إعادة محاولة تلقائية
                                h.postDelayed(new Runnable() { public void run() { create(); } }, 5000);
                                return;
                            }
                            // Stored before any poll is scheduled, because checkStatus compares
                            // replies against this value.
                            poll = r.optString("poll");
                            code_.setText(r.optString("code"));
                            qr.setImageBitmap(render(r.optString("url")));
                            // expires_in is in seconds and defaults to 300. A value of 300 sets
                            // the deadline to now plus 300000 ms.
                            expiresAt = System.currentTimeMillis() + r.optInt("expires_in", 300) * 1000L;
                            status.setText("بانتظار المسح…");
                            // The countdown starts at once, while the first status check waits 2.5
                            // seconds.
                            h.post(tick);
                            h.postDelayed(pollTask, 2500);
                        }
                    });
        } catch (Exception ignored) {}
    }

    private void checkStatus() {
        if (poll == null || done) return;
        // Remembers which pairing this request was for, since poll may change before the reply
        // arrives.
        final String asked = poll;
        try {
            Api.post("api/tv_qr.php", new JSONObject().put("action", "status").put("poll", poll).put("next", "/"),
                    new Api.Callback() {
                        @Override public void done(JSONObject r, String error) {
                            // Discards replies for a pairing that create() has already replaced or
                            // cleared, and any reply after success or exit.
                            if (done || isFinishing() || !asked.equals(poll)) return;
                            // A missing reply is treated as pending, so a network failure just
                            // means another poll later.
                            String st = r == null ? "pending" : r.optString("status");
                            switch (st) {
                                case "ok":
                                    done = true;
                                    // Clears the countdown and any queued poll so neither can
                                    // overwrite the success message or show the expired overlay.
                                    h.removeCallbacksAndMessages(null);
                                    // Writes the session cookies to storage before the result is
                                    // returned to the caller.
                                    android.webkit.CookieManager.getInstance().flush();
                                    status.setText("✓ تم تسجيل الدخول");
                                    status.setTextColor(0xFF34D399);
                                    // The short delay lets the success message be seen before the
                                    // screen closes.
                                    h.postDelayed(new Runnable() { public void run() {
                                        setResult(RESULT_OK);
                                        finish();
                                    }}, 600);
                                    break;
                                case "denied":
                                    status.setText("تم رفض الطلب من الهاتف");
                                    status.setTextColor(0xFFFCA5A5);
                                    // After a refusal, a new code is requested automatically after
                                    // 2.5 seconds.
                                    h.postDelayed(new Runnable() { public void run() { create(); }}, 2500);
                                    break;
                                case "expired":
                                case "used":
                                case "invalid":
                                    // These states cannot be recovered by polling, so the user is
                                    // shown the renew overlay instead.
                                    showExpired();
                                    break;
                                case "error":
                                    status.setText(r.optString("message", "تعذّر الدخول"));
                                    status.setTextColor(0xFFFCA5A5);
                                    // A server error shows its message, or the default text, then
                                    // requests a new code after 4 seconds.
                                    h.postDelayed(new Runnable() { public void run() { create(); }}, 4000);
                                    break;
                                default:
                                    // Covers pending and any unrecognised status: the same pairing
                                    // is checked again in 2 seconds.
                                    h.postDelayed(pollTask, 2000);
                            }
                        }
                    });
        } catch (Exception ignored) {}
    }

    // ───── QrCode → Bitmap (نقي جافا) ─────
    private Bitmap render(String text) {
        // Converts the encoded module grid into a bitmap. The quiet border is 2 modules on each
        // side and each module is 8 px. A 25-module grid therefore gives a (25 + 4) × 8 = 232 px
        // square.
        boolean[][] m = QrCode.encode(text);
        int dark = Ui.BG, light = 0xFFFFFFFF;
        int quiet = 2, scale = 8;
        int n = (m.length + quiet * 2) * scale;
        int[] px = new int[n * n];
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                // Maps a pixel to its module by dividing by the scale and removing the border
                // offset. Pixel x = 20 gives 20 / 8 − 2 = module 0.
                int mx = x / scale - quiet, my = y / scale - quiet;
                // Pixels that fall in the border or outside the grid are painted light.
                boolean d = mx >= 0 && my >= 0 && mx < m.length && my < m.length && m[my][mx];
                px[y * n + x] = d ? dark : light;
            }
        // The image has no transparency, so the 16-bit RGB_565 format is enough and halves memory
        // compared with ARGB_8888.
        Bitmap b = Bitmap.createBitmap(n, n, Bitmap.Config.RGB_565);
        b.setPixels(px, 0, n, 0, 0, n, n);
        return b;
    }
}
