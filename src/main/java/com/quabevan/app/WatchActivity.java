/*
 * Resolves a playable stream for a movie or TV episode and then either opens the native player or
 * queues a download. onCreate reads the intent extras and builds a black overlay over a WebView.
 * prepare fills in a missing title, poster, season or episode through chained API calls, and start
 * then loads a host page whose iframe points at the player embed. The WebViewClient inspects each
 * sub-resource request and passes media URLs with their request headers to candidate, which checks
 * HLS playlists; found marks the screen resolved and switches to the main thread. In parallel, a
 * background thread looks for an Arabic subtitle, the tapper pokes the page every 4 s, and the
 * timeout switches to the failure buttons.
 */
package com.quabevan.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native watch screen: loads the embed page in a WebView, harvests the media URL + its replay headers from
 * sub-resource requests, plays it in the native player (or downloads it), and carries the subtitle along.
 * Any failure offers the website player as a fallback.
 */
public class WatchActivity extends Activity {
    /**
     * Read from a JVM system property, with the literal as the default. It builds the embed URL,
     * is one of the two hosts allowed to load, and is the fallback Referer.
     */
    static final String PLAYER_ORIGIN = System.getProperty("cimax.player", "https://player.streamsite.example");
    /**
     * Milliseconds after start before the timeout runnable shows the failure actions, unless a
     * stream was accepted first.
     */
    private static final long TIMEOUT = 35000;
    private int season, episode;
    private int id; private String type, title, poster, mode;

    private WebView web; private ImageView bgImage;
    private TextView status, titleView, seasonLine; private ProgressBar spinner; private LinearLayout actions;
    /**
     * resolved stops interception, tapping and further candidates once one is accepted. cancelled
     * makes pending API callbacks and posted runnables return early. frameOrigin is written on the
     * WebView's request thread and read while building headers, hence volatile.
     */
    private boolean resolved, cancelled; private volatile String frameOrigin = ""; private long started;
    /**
     * subFile stays empty unless a subtitle was cached; subDone turns true when the subtitle
     * thread ends, whether or not it found one.
     */
    private volatile String subFile = ""; private volatile boolean subDone;
    /**
     * Main-looper handler for timers and for UI work from background callbacks; onDestroy clears
     * everything posted to it at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    static void open(Activity a, int id, String type, int season, int ep, String title, String poster) {
        // No mode extra is set, so onCreate falls back to play.
        a.startActivity(new Intent(a, WatchActivity.class)
            .putExtra("id", id).putExtra("type", type).putExtra("season", season).putExtra("episode", ep)
            .putExtra("title", title).putExtra("poster", poster));
    }
    /** Same as open, but with mode=download: the resolved stream is downloaded instead of played. */
    static void download(Activity a, int id, String type, int season, int ep, String title, String poster) {
        a.startActivity(new Intent(a, WatchActivity.class)
            .putExtra("id", id).putExtra("type", type).putExtra("season", season).putExtra("episode", ep)
            .putExtra("title", title).putExtra("poster", poster).putExtra("mode", "download"));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Fonts.installGlobal(this);
        // Keeps the screen on while the page resolves, which can take up to TIMEOUT.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setStatusBarColor(0xFF000000); getWindow().setNavigationBarColor(0xFF000000);
        Intent in = getIntent();
        // Any type other than "tv", null included, is treated as a movie.
        id = in.getIntExtra("id", 0); type = "tv".equals(in.getStringExtra("type")) ? "tv" : "movie";
        season = in.getIntExtra("season", 0); episode = in.getIntExtra("episode", 0);
        title = in.getStringExtra("title"); poster = in.getStringExtra("poster");
        // A missing mode means play, and only the exact value "download" takes the download path
        // in found.
        mode = in.getStringExtra("mode") == null ? "play" : in.getStringExtra("mode");
        // Nulls become empty strings so the later isEmpty checks and string building never meet
        // null.
        if (title == null) title = ""; if (poster == null) poster = "";

        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xFF000000);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); // Arabic layout, always
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setSupportMultipleWindows(false); ws.setJavaScriptCanOpenWindowsAutomatically(false);
        // Removes the "; wv" token from the WebView's default user agent before the page loads.
        String ua = ws.getUserAgentString().replace("; wv", "");
        ws.setUserAgentString(ua);
        // The embed loads in an iframe on a different origin from the base URL, so its cookies are
        // third-party.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.setWebViewClient(new Client());
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));

        // Opaque and clickable, the overlay hides the page and swallows real touches; the tapper
        // dispatches straight to the WebView instead.
        FrameLayout overlay = new FrameLayout(this); overlay.setBackgroundColor(0xFF000000); overlay.setClickable(true);
        bgImage = new ImageView(this); bgImage.setScaleType(ImageView.ScaleType.CENTER_CROP); bgImage.setAlpha(0.35f);
        overlay.addView(bgImage, new FrameLayout.LayoutParams(-1, -1));
        // Loaded here from the intent and again in start, after prepare may have filled in a
        // poster.
        if (!poster.isEmpty()) Img.get(this).load(bgImage, poster, 780, 440, true);
        View scrim = new View(this);
        scrim.setBackground(new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{0xF2000000, 0x99000000, 0x66000000}));
        overlay.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER);
        c.setPadding(Ui.dp(this, 30), 0, Ui.dp(this, 30), 0);
        titleView = Ui.text(this, title, 22, 700, 0xFFFFFFFF); titleView.setGravity(Gravity.CENTER); c.addView(titleView);
        seasonLine = Ui.text(this, "الموسم " + season + " · الحلقة " + episode, 15, 500, Ui.TEXT2);
        seasonLine.setGravity(Gravity.CENTER); seasonLine.setPadding(0, Ui.dp(this, 6), 0, 0);
        // Hidden unless this is TV with a known season; start rewrites and shows it once prepare
        // has chosen one.
        seasonLine.setVisibility(("tv".equals(type) && season > 0) ? View.VISIBLE : View.GONE);
        c.addView(seasonLine);
        spinner = new ProgressBar(this); spinner.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(Ui.BLUE));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42));
        sp.topMargin = Ui.dp(this, 26); c.addView(spinner, sp);
        status = Ui.text(this, mode.equals("download") ? "جارٍ تجهيز التنزيل…" : "جارٍ تجهيز المشاهدة…", 15, 500, Ui.TEXT2);
        status.setGravity(Gravity.CENTER); status.setPadding(0, Ui.dp(this, 14), 0, 0); c.addView(status);
        actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER); actions.setPadding(0, Ui.dp(this, 24), 0, 0);
        c.addView(actions);
        overlay.addView(c, new FrameLayout.LayoutParams(-1, -1));
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        started = android.os.SystemClock.uptimeMillis();
        prepare();
    }

    /** Fill in title/poster and season/episode when missing (details → watch history → first listed season's first episode). */
    private void prepare() {
        // A movie with a title, or TV with a title and season above 0, skips all API calls. TV
        // with season 0 always queries, even when it has a title.
        if (!title.isEmpty() && (!"tv".equals(type) || season > 0)) { start(); return; }
        Api.get("api/app_native.php?action=details&id=" + id + "&type=" + type, (d, err) -> {
            if (cancelled) return;
            // A failed details call leaves title and poster as they were, and resolution still
            // continues.
            if (d != null && d.optBoolean("success")) {
                if (title.isEmpty()) title = d.optString("title");
                if (poster.isEmpty()) poster = d.optString("backdrop");
            }
            if (!"tv".equals(type) || season > 0) { start(); return; }
            JSONArray ss = d == null ? null : d.optJSONArray("seasons");
            // Number of the first listed season, at least 1: a first entry numbered 0 gives 1, and
            // no list gives 1.
            int firstSeason = ss != null && ss.length() > 0 ? Math.max(1, ss.optJSONObject(0).optInt("number", 1)) : 1;
            Api.get("api/history.php?action=history", (h, e2) -> {
                if (cancelled) return;
                JSONArray items = h == null ? null : h.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    // The first history entry for this id with a season above 0 wins; its episode
                    // is clamped to at least 1.
                    if (it != null && it.optInt("content_id") == id && it.optInt("season") > 0) {
                        season = it.optInt("season"); episode = Math.max(1, it.optInt("episode")); start(); return;
                    }
                }
                // With no history match, use the first listed episode of firstSeason, or 1 when
                // the list is empty or the call failed.
                Api.get("api/app_native.php?action=episodes&id=" + id + "&season=" + firstSeason, (ed, e3) -> {
                    if (cancelled) return;
                    JSONArray eps = ed == null ? null : ed.optJSONArray("episodes");
                    season = firstSeason;
                    episode = eps != null && eps.length() > 0 ? eps.optJSONObject(0).optInt("number", 1) : 1;
                    start();
                });
            });
        });
    }

    private void start() {
        // Reached from onCreate or from an API callback, so it stops if back or destroy happened
        // meanwhile.
        if (cancelled || web == null) return;
        if ("tv".equals(type) && season > 0 && seasonLine != null) {
            seasonLine.setText("الموسم " + season + " · الحلقة " + episode);
            seasonLine.setVisibility(View.VISIBLE);
        }
        if (titleView != null) titleView.setText(title);
        if (bgImage != null && !poster.isEmpty()) Img.get(this).load(bgImage, poster, 780, 440, true);
        // Season and episode are clamped to 1 in the path, so TV still at 0 loads season 1,
        // episode 1.
        String embedPath = "tv".equals(type)
            ? "/embed/tv/" + id + "/" + Math.max(1, season) + "/" + Math.max(1, episode)
            : "/embed/movie/" + id;
        String embed = PLAYER_ORIGIN + embedPath + "?primaryColor=%232563eb&autoplay=1&ds_lang=ar&lang=ar";
        // Wrapping the embed in a full-screen iframe makes the player a sub-frame, so its document
        // request reaches shouldInterceptRequest as non-main-frame and sets frameOrigin.
        String host = "<!doctype html><html><head><meta name=viewport content='width=device-width,initial-scale=1'>"
            + "<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}"
            + "iframe{position:fixed;inset:0;width:100%;height:100%;border:0}</style></head><body>"
            + "<iframe src='" + embed + "' allow='autoplay; fullscreen; picture-in-picture; encrypted-media' "
            + "allowfullscreen referrerpolicy='no-referrer-when-downgrade' scrolling='no'></iframe></body></html>";
        // The base URL gives the host document the site's watch page as its address.
        web.loadDataWithBaseURL(Api.url("pages/watch.php?id=" + id + "&type=" + type), host, "text/html", "UTF-8", null);
        // The subtitle search runs alongside; the tapper first fires after 4 s and then repeats,
        // while the timeout fires once.
        loadSubtitle();
        handler.postDelayed(tapper, 4000);
        handler.postDelayed(timeout, TIMEOUT);
    }

    /**
     * cancelled is set first so in-flight callbacks bail, then one removal drops tapper, timeout
     * and the subtitle wait loop.
     */
    @Override protected void onDestroy() { cancelled = true; handler.removeCallbacksAndMessages(null); killWeb(); super.onDestroy(); }

    /**
     * Setting cancelled before finish keeps API callbacks that arrive later from calling start.
     */
    @Override public void onBackPressed() { cancelled = true; finish(); }

    /**
     * web is nulled even if teardown throws, so tapper and start see null and stop. The view is
     * detached from its parent before destroy.
     */
    private void killWeb() { if (web == null) return; try { web.stopLoading(); web.loadUrl("about:blank"); ((ViewGroup) web.getParent()).removeView(web); web.destroy(); } catch (Throwable ignored) {} web = null; }

    private final Runnable tapper = new Runnable() { @Override public void run() {
        // Stops repeating once a stream is accepted or the WebView is gone.
        if (resolved || web == null) return;
        // A synthesized touch at the center of the page, then a scripted play/click as a fallback.
        float cx = web.getWidth() / 2f, cy = web.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent d = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cx, cy, 0);
        MotionEvent u = MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, cx, cy, 0);
        web.dispatchTouchEvent(d); web.dispatchTouchEvent(u);
        // Events from obtain are returned to the pool after dispatch.
        d.recycle(); u.recycle();
        // Unmutes and plays the first video element, then clicks the first element that matches a
        // list of play-button selectors; page errors and rejected play promises are swallowed.
        web.evaluateJavascript("(function(){try{var v=document.querySelector('video');if(v){v.muted=false;var p=v.play();if(p&&p.catch)p.catch(function(){});}var b=document.querySelector('[aria-label*=\"lay\"],.play-button,.vjs-big-play-button,.jw-icon-display,.plyr__control--overlaid,button[class*=play]');if(b)b.click();}catch(e){}})()", null);
        // Reschedules itself every 4 s until resolved, fail removes it, or onDestroy clears the
        // handler.
        handler.postDelayed(this, 4000); } };

    private final Runnable timeout = new Runnable() { @Override public void run() { if (!resolved) fail("تعذّر تجهيز البث داخل التطبيق."); } };

    /**
     * Stops tapping and shows two actions: retry recreates the activity from the same intent, and
     * the other hands off to the site player. Focus goes to retry.
     */
    private void fail(String msg) { handler.removeCallbacks(tapper); spinner.setVisibility(View.GONE); status.setText(msg); actions.removeAllViews();
        LinearLayout retry = Tv.button(this, "fa-solid fa-rotate", "إعادة المحاولة", true);
        retry.setOnClickListener(v -> recreate()); actions.addView(retry, new LinearLayout.LayoutParams(-2, Ui.dp(this, 46)));
        LinearLayout site = Tv.button(this, "fa-solid fa-globe", "مشغّل الموقع", false);
        site.setOnClickListener(v -> openSitePlayer());
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-2, Ui.dp(this, 46)); sl.setMarginStart(Ui.dp(this, 12));
        actions.addView(site, sl); retry.requestFocus(); }

    /** Last-resort hand-off: hands the full-site URL (incl. original episode) to MainActivity. */
    private void openSitePlayer() {
        // Season and episode are appended only for TV with a known season; a movie URL carries
        // just id and type.
        String p = "pages/watch.php?id=" + id + "&type=" + type
            + ("tv".equals(type) && season > 0 ? "&season=" + season + "&episode=" + episode : "");
        startActivity(new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse(Api.url(p))).putExtra("from_native", true));
        // Finishing removes this screen, so back from the site player does not return here.
        finish();
    }

    /**
     * Movies send season and episode as 0.
     */
    private void loadSubtitle() { final String q = "id=" + id + "&type=" + type + "&season=" + ("tv".equals(type) ? season : 0) + "&episode=" + ("tv".equals(type) ? episode : 0);
        // Three endpoints are tried in order. The first body containing a cue arrow "-->" that
        // also passes Downloader.isArabic is kept and the rest are skipped; an exception moves on
        // to the next endpoint.
        new Thread(() -> { String[] eps = {"api/opensub.php?" + q, "api/api_opensub.php?" + q, "api/subtitle.php?" + q};
            for (String ep : eps) { try { String body = Net.fetchText(Api.url(ep), null, null);
                if (body.contains("-->") && Downloader.isArabic(body)) { java.io.File dir = new java.io.File(getCacheDir(), "watch-subs"); dir.mkdirs();
                    // Named by type, id, season and episode, so refetching one episode overwrites
                    // one file, e.g. tv_42_1_3.vtt.
                    java.io.File f = new java.io.File(dir, type + "_" + id + "_" + season + "_" + episode + ".vtt");
                    Downloader.write(f, body.getBytes("UTF-8")); subFile = f.getPath(); break; } } catch (Exception ignored) {} }
            // Set after the loop whatever the outcome, which is what waitSubThenPlay polls.
            subDone = true; }).start(); }

    // ── candidate resolution ──
    private synchronized void candidate(final String url, final boolean m3u8, final Map<String, String> hdrs) {
        // Synchronized so candidates are checked one at a time; with this check the first accepted
        // one wins and later ones return here. The network fetch happens while holding the lock.
        if (resolved) return;
        // Progressive files (mp4, m4v, webm) are accepted without fetching.
        if (!m3u8) { found(url, hdrs, null); return; }
        try { String text = Net.fetchText(url, hdrs, null);
            // A master playlist counts only if at least one variant parsed, and it is passed on
            // for quality choice.
            if (Hls.isMaster(text)) { Hls.Master m = Hls.parseMaster(text, url); if (!m.variants.isEmpty()) { found(url, hdrs, m); return; } }
            // A media playlist marked DRM is rejected, and one with 3 or fewer segments is
            // ignored. Text that is neither a master nor has #EXTINF, and any fetch or parse
            // failure, drops the candidate silently.
            if (text.contains("#EXTINF")) { Hls.Media mp = Hls.parseMedia(text, url); if (mp.drm) return; if (mp.segs.size() > 3) found(url, hdrs, null); }
        } catch (Exception ignored) {}
    }

    private void found(final String url, final Map<String, String> hdrs, final Hls.Master master) {
        // Set on the calling thread before the post, so interception stops right away.
        resolved = true;
        handler.post(() -> { if (cancelled || isFinishing()) return;
            // The WebView is destroyed before switching, which also stops the page's own playback.
            handler.removeCallbacks(tapper); handler.removeCallbacks(timeout); killWeb();
            if (mode.equals("download")) chooseDownload(url, hdrs, master);
            else waitSubThenPlay(url, hdrs, master);
        });
    }

    /**
     * Polls every 150 ms until the subtitle thread is done or 2.5 s have passed. If the subtitle
     * finishes at 400 ms, play starts at about 450 ms; with none, it starts at 2500 ms using
     * whatever subFile holds.
     */
    private void waitSubThenPlay(final String url, final HashMap<String, String> hdrs, final Hls.Master master) {
        final long max = android.os.SystemClock.uptimeMillis() + 2500; status.setText("يبدأ التشغيل…");
        handler.post(new Runnable() { @Override public void run() {
            if (cancelled) return; if (subDone || android.os.SystemClock.uptimeMillis() >= max) play(url, hdrs);
            else handler.postDelayed(this, 150); } });
    }

    /**
     * found holds a Map, so this overload is chosen; it copies into a HashMap, which is
     * Serializable and can go in an Intent extra.
     */
    private void waitSubThenPlay(String url, Map<String, String> hdrs, Hls.Master master) {
        waitSubThenPlay(url, new HashMap<String, String>(hdrs), master);
    }

    private void play(String url, HashMap<String, String> hdrs) {
        // Headers go along so the player can repeat the request as it was captured; sub may be
        // empty.
        startActivity(new Intent(this, PlayerActivity.class)
            .putExtra("stream", true).putExtra("path", url).putExtra("headers", hdrs)
            .putExtra("sub", subFile).putExtra("title", title)
            .putExtra("subtitle", "tv".equals(type) && season > 0 ? "الموسم " + season + " · الحلقة " + episode : "")
            .putExtra("content_id", id).putExtra("content_type", type)
            .putExtra("season", season).putExtra("episode", episode).putExtra("poster", poster));
        // No transition animation; finishing means back from the player skips this screen.
        overridePendingTransition(0, 0); finish();
    }

    /** mode=download: lets the user pick a quality when the master has several variants, then queues the download. */
    private void chooseDownload(final String url, final Map<String, String> hdrs, Hls.Master master) {
        spinner.setVisibility(View.GONE); final String label = title + ("tv".equals(type) && season > 0 ? " — م" + season + " ح" + episode : "");
        // With more than one variant, a dialog lists their labels, a pick enqueues that variant,
        // and cancelling finishes. With exactly one, its URL and label are used directly; with no
        // master, both are empty.
        if (master != null && master.variants.size() > 1) {
            final String[] opts = new String[master.variants.size()];
            for (int i = 0; i < opts.length; i++) opts[i] = master.variants.get(i).label();
            status.setText("اختر الجودة");
            new android.app.AlertDialog.Builder(this).setTitle("اختر الجودة — " + label)
                .setItems(opts, (d, i) -> { Hls.Variant v = master.variants.get(i); enqueue(url, hdrs, v.url, v.label()); })
                .setOnCancelListener(d -> finish()).show();
        } else enqueue(url, hdrs, master != null && master.variants.size() == 1 ? master.variants.get(0).url : "",
            master != null && master.variants.size() == 1 ? master.variants.get(0).label() : "");
    }

    private void enqueue(String url, Map<String, String> hdrs, String variant, String quality) {
        // "StreamSite" stands in for an empty title; TV season and episode are clamped to at least
        // 1.
        Store.Item it = new Store.Item(); it.title = title.isEmpty() ? "StreamSite" : title; it.type = type; it.contentId = id;
        if ("tv".equals(type)) { it.season = Math.max(1, season); it.episode = Math.max(1, episode); }
        // kind is HLS when "m3u8" or the "type=hls" parameter appears anywhere in the URL, as when
        // the request was taken.
        String low = url.toLowerCase(java.util.Locale.US);
        it.poster = poster; it.thumb = poster; it.kind = low.contains("m3u8") || low.contains("type=hls") ? "hls" : "file";
        it.streamUrl = url; it.variantUrl = variant == null ? "" : variant; it.quality = quality == null ? "" : quality;
        // Captured headers are kept except User-Agent.
        it.headers.putAll(hdrs); it.headers.remove("User-Agent");
        // Set only if the subtitle thread has already cached a file; it may still be running.
        if (!subFile.isEmpty()) it.subCache = subFile;
        // The item is stored and the change announced before the service is started with its id.
        Store.get(this).add(it); Store.get(this).changed(); DownloadService.start(this, it.id);
        Toast.makeText(this, "بدأ التنزيل — تابعه من «التنزيلات» في صفحة حسابي", Toast.LENGTH_LONG).show();
        finish();
    }

    /** Opens the episode after the given one, falling back to the first episode of the next season. */
    static void playNext(Activity a, int id, int season, int episode, String title, String poster) {
        // Static, and it uses only the passed Activity. It looks for episode number episode+1, not
        // the next list entry, so from episode 3 with no episode 4 it moves to the next season.
        Api.get("api/app_native.php?action=episodes&id=" + id + "&season=" + season, (d, err) -> {
            JSONArray eps = d == null ? null : d.optJSONArray("episodes");
            for (int i = 0; eps != null && i < eps.length(); i++) {
                if (eps.optJSONObject(i).optInt("number") == episode + 1) { open(a, id, "tv", season, episode + 1, title, poster); return; }
            }
            Api.get("api/app_native.php?action=episodes&id=" + id + "&season=" + (season + 1), (nd, e2) -> {
                JSONArray next = nd == null ? null : nd.optJSONArray("episodes");
                // The next season's first listed number is taken as is, 0 if missing. An empty
                // list or a failed call shows a toast instead.
                if (next != null && next.length() > 0) open(a, id, "tv", season + 1, next.optJSONObject(0).optInt("number"), title, poster);
                else Toast.makeText(a, "انتهت الحلقات المتوفرة", Toast.LENGTH_SHORT).show();
            });
        });
    }

    private final class Client extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            // Returning true blocks the navigation. Only the site's and the player's hosts load;
            // a URL without a host is blocked too.
            String h = r.getUrl().getHost(); return h == null || !(h.equals(Uri.parse(Api.url("")).getHost()) || h.equals(Uri.parse(PLAYER_ORIGIN).getHost()));
        }
        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
            // After resolution, every request passes through without inspection.
            if (resolved) return null;
            Uri u = r.getUrl(); String low = u.toString().toLowerCase(java.util.Locale.US);
            String path = u.getPath() == null ? "" : u.getPath().toLowerCase(java.util.Locale.US);
            // A sub-frame request that accepts HTML is taken as the player frame's document, and
            // later ones overwrite it. String.valueOf turns a missing Accept into "null", so the
            // check just fails.
            if (!r.isForMainFrame() && r.getRequestHeaders() != null
                    && String.valueOf(r.getRequestHeaders().get("Accept")).contains("text/html") && u.getHost() != null)
                frameOrigin = u.getScheme() + "://" + u.getHost();
            // HLS is matched loosely anywhere in the URL, e.g. ".../play?type=hls".
            boolean hls = path.endsWith(".m3u8") || low.contains(".m3u8") || low.contains("/m3u8") || low.contains("type=hls");
            boolean mp4 = path.endsWith(".mp4") || path.endsWith(".m4v") || path.endsWith(".webm");
            if (!hls && !mp4) return null;
            // Only progressive files whose URL mentions ads, preroll or vast are skipped; HLS is
            // not filtered this way.
            if (mp4 && (low.contains("/ads/") || low.contains("preroll") || low.contains("vast"))) return null;
            java.util.Map<String, String> hdrs = new HashMap<>();
            if (r.getRequestHeaders() != null) hdrs.putAll(r.getRequestHeaders());
            // Header names can arrive in any case, so an existing Referer is found
            // case-insensitively.
            boolean hasRef = false; for (String k : hdrs.keySet()) if ("referer".equalsIgnoreCase(k)) { hasRef = true; break; }
            String or = frameOrigin;
            // Without a Referer, use the frame origin plus "/", or PLAYER_ORIGIN plus "/" before
            // any frame was seen.
            if (!hasRef) hdrs.put("Referer", (or.isEmpty() ? PLAYER_ORIGIN : or) + "/");
            // Origin is added only for HLS, and only once a frame origin is known.
            if (hls && !or.isEmpty() && !hdrs.containsKey("Origin")) hdrs.put("Origin", or);
            hdrs.put("User-Agent", Net.userAgent);
            // candidate runs before this method returns, so this request waits while a playlist is
            // fetched and checked.
            candidate(u.toString(), hls, hdrs);
            // Returning null lets the WebView load the resource normally; interception only
            // observes.
            return null;
        }
    }
}
