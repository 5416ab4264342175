package com.quabevan.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Site;

/** Tests that run the app against a fresh site stand-in; the port stays the same for the whole run. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    protected Site site;

    @Before public void startSite() throws Exception {
        // Animations end at once: the carousel's progress animator would otherwise draw frames forever.
        android.animation.ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        // The download store is a process-wide singleton; each test has its own app files.
        java.lang.reflect.Field store = Store.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        // Every sandbox's Api reads the base once, so the stand-in keeps the port the first test took.
        String base = System.getProperty("cimax.site");
        site = new Site(new File("stubs/site/site.json")).start(base == null ? 0 : android.net.Uri.parse(base).getPort());
    }

    @After public void stopSite() {
        site.stop();
    }

    /** A second server on this machine, for what the stand-in does not do; the caller stops it. */
    protected static com.sun.net.httpserver.HttpServer serve(com.sun.net.httpserver.HttpHandler h) throws Exception {
        com.sun.net.httpserver.HttpServer s = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", h);
        s.start();
        return s;
    }

    /** Signs in on the stand-in and keeps its session cookie where the app reads it. */
    protected void signIn(int profileId) throws Exception {
        CookieManager.getInstance().setCookie(site.siteUrl(), site.signIn(profileId));
    }

    protected static void waitUntil(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As waitUntil, with the screen's clock moving 100 ms a turn, so its delayed work comes due. */
    protected static void waitTicking(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** What a signed-in phone user does on the site's TV-link page. */
    protected void decideTvCode(String code, String decision) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(site.siteUrl() + "pages/tv-link.php").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", site.signIn(1));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(("code=" + code + "&decision=" + decision).getBytes("UTF-8"));
        assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("approve".equals(decision) ? "تم ربط التلفاز" : "تم رفض الطلب"));
    }

    protected static <T extends Activity> T start(Class<T> c, Intent intent) {
        ActivityController<T> ctl = intent == null ? Robolectric.buildActivity(c) : Robolectric.buildActivity(c, intent);
        T a = ctl.get();
        // Robolectric's getCurrentFocus answers only what it is told: the host tells it where focus is.
        ctl.create();
        a.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((old, now) -> shadowOf(a).setCurrentFocus(now));
        return ctl.start().postCreate(null).resume().visible().topActivityResumed(true).get();
    }

    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : views(v, TextView.class, x -> true)) out.add(t.getText().toString());
        return out;
    }

    protected static boolean shows(Activity a, String text) {
        return texts(a.getWindow().getDecorView()).contains(text);
    }

    protected static boolean showsPart(Activity a, String part) {
        for (String t : texts(a.getWindow().getDecorView())) if (t.contains(part)) return true;
        return false;
    }

    /** The visible views under root of this type that pass the test, in drawing-tree order. */
    protected static <T extends View> List<T> views(View root, Class<T> type, java.util.function.Predicate<T> test) {
        List<T> out = new ArrayList<>();
        walk(root, type, test, out);
        return out;
    }

    private static <T extends View> void walk(View v, Class<T> type, java.util.function.Predicate<T> test, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v) && test.test(type.cast(v))) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), type, test, out);
    }

    protected static <T extends View> T first(View root, Class<T> type) {
        List<T> all = views(root, type, x -> true);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The visible TextView with exactly this text. */
    protected static TextView find(View v, String text) {
        List<TextView> all = views(v, TextView.class, t -> t.getText().toString().equals(text));
        return all.isEmpty() ? null : all.get(0);
    }

    private static TextView findEnd(View v, String end) {
        List<TextView> all = views(v, TextView.class, t -> t.getText().toString().endsWith(end));
        return all.isEmpty() ? null : all.get(0);
    }

    /** Taps the view showing this text (or ending with it), or the nearest clickable view around it. */
    protected static void tap(Activity a, String text) {
        tap(a.getWindow().getDecorView(), text);
    }

    protected static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) v = findEnd(root, text);
        assertTrue("no view shows " + text, v != null);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the WebView would do with the embed: its media request goes to the screen's WebViewClient. */
    protected void handEmbedMedia(Activity a, String embedPath) throws Exception {
        String html = Net.fetchText(site.playerOrigin() + embedPath, null, null);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("src='([^']+)'").matcher(html);
        assertTrue(m.find());
        android.webkit.WebView web = first(a.getWindow().getDecorView(), android.webkit.WebView.class);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        headers.put("Accept", "*/*");
        client.shouldInterceptRequest(web, request(m.group(1), headers));
    }

    protected static android.webkit.WebResourceRequest request(String u, java.util.Map<String, String> headers) {
        android.net.Uri url = android.net.Uri.parse(u);
        return new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return url; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return headers; }
        };
    }


    /** Android's part when the app starts the download service. */
    protected static void runService(Intent i) {
        Robolectric.buildService(DownloadService.class, i).create().startCommand(0, 1);
    }

    /** Taps the last view under root showing exactly this text. */
    protected static void tapLast(View root, String text) {
        List<TextView> all = views(root, TextView.class, t -> t.getText().toString().equals(text));
        View v = all.get(all.size() - 1);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger tap at the middle of the view showing this text, through the window. */
    protected static void touch(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A remote's key: down and up, to whatever has focus. */
    protected static void key(Activity a, int code) {
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The focusable view around the one showing this text. */
    protected static View focusable(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) v = findEnd(a.getWindow().getDecorView(), text);
        while (!v.isFocusable() && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    /** The intent of the activity this one started for a result. */
    protected static Intent forResult(Activity a) {
        next(a);
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    protected static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
