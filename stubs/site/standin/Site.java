// Stand-in for the streaming site and its embed player, which can't be had here: a small working
// replacement on one loopback port (the JDK's HTTP server). The site answers api/*.php and the plain
// pages from in-memory state seeded by site.json beside this file; the player serves /embed/... pages
// and HLS made at start-up by Debian's ffmpeg. Subscription (has_access) is false: only test code
// turns it on, through setPaid.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Site {
    private static final int PAGE = 2;
    private static final int MAX_PROFILES = 4;

    private final JSONObject data;
    private final List<JSONObject> titles = new ArrayList<>();
    private final List<JSONObject> profiles = new ArrayList<>();
    private final List<JSONObject> notifications = new ArrayList<>();
    private final Map<Integer, Map<String, JSONObject>> favorites = new HashMap<>();
    private final Map<Integer, List<JSONObject>> history = new HashMap<>();
    private final Map<Integer, Set<Integer>> subscriptions = new HashMap<>();
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();   // sid -> profile id (0 = none)
    private final Map<String, TvCode> tvCodes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** The HLS is made once per run and shared by every instance. */
    private static byte[] key;
    private static File media;
    private volatile boolean paid;
    private int nextProfileId = 100;
    private HttpServer server;
    private int port;

    private static final class TvCode {
        String code, poll, status = "pending", sid;
        long expires;
    }

    public Site(File dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONArray t = data.optJSONArray("titles");
        for (int i = 0; i < t.length(); i++) titles.add(t.optJSONObject(i));
        JSONArray p = data.optJSONArray("profiles");
        for (int i = 0; i < p.length(); i++) profiles.add(new JSONObject(p.optJSONObject(i).toString()));
        JSONArray n = data.optJSONArray("notifications");
        for (int i = 0; i < n.length(); i++) notifications.add(new JSONObject(n.optJSONObject(i).toString()));
        for (JSONObject pr : profiles) {
            int id = pr.optInt("id");
            Map<String, JSONObject> favs = new LinkedHashMap<>();
            JSONArray f = data.optJSONObject("favorites").optJSONArray(String.valueOf(id));
            for (int i = 0; f != null && i < f.length(); i++) {
                JSONObject o = f.optJSONObject(i);
                favs.put(o.optInt("content_id") + ":" + o.optString("content_type"), o);
            }
            favorites.put(id, favs);
            List<JSONObject> h = new ArrayList<>();
            JSONArray ha = data.optJSONObject("history").optJSONArray(String.valueOf(id));
            for (int i = 0; ha != null && i < ha.length(); i++) h.add(ha.optJSONObject(i));
            history.put(id, h);
            Set<Integer> s = new TreeSet<>();
            JSONArray sa = data.optJSONObject("subscriptions").optJSONArray(String.valueOf(id));
            for (int i = 0; sa != null && i < sa.length(); i++) s.add(sa.optInt(i));
            subscriptions.put(id, s);
        }
        synchronized (Site.class) {
            if (media == null) {
                key = new byte[16];
                random.nextBytes(key);
                File dir = Files.createTempDirectory("cimax-site").toFile();
                makeMedia(dir);
                media = dir;
            }
        }
    }

    // ───────────────────────── server ─────────────────────────

    /** Starts on the given port (0 = a free one) and points the app at it. */
    public synchronized Site start(int wanted) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wanted), 0);
        port = server.getAddress().getPort();
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread th = new Thread(r, "site-standin");
            th.setDaemon(true);
            return th;
        }));
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("cimax.site", siteUrl());
        System.setProperty("cimax.player", playerOrigin());
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public int port() { return port; }

    /** The site's base: 127.0.0.1. */
    public String siteUrl() { return "http://127.0.0.1:" + port + "/"; }

    /** The player's origin: the same port under localhost, another host than the site's. */
    public String playerOrigin() { return "http://localhost:" + port; }

    public String accountCode() { return data.optJSONObject("account").optString("code"); }

    /** Billing: tests alone call this. */
    public void setPaid(boolean value) { paid = value; }

    /** A new unread notification at the end of the list; returns its id. */
    public synchronized int addNotification(String title, String body) throws Exception {
        int id = 0;
        for (JSONObject n : notifications) id = Math.max(id, n.optInt("id"));
        notifications.add(new JSONObject().put("id", id + 1).put("title", title).put("body", body).put("is_read", 0));
        return id + 1;
    }

    /** How many requests reached this path. */
    public int hits(String path) { return hits.getOrDefault(path, 0); }

    /** Lets time pass for the TV codes: every pending code expires. */
    public void expireTvCodes() {
        for (TvCode c : tvCodes.values()) c.expires = 0;
    }

    /** Signs in as the account's owner (what pages/login.php does) and returns the session cookie. */
    public String signIn(int profileId) throws Exception {
        String sid = newSession();
        sessions.put(sid, profileId);
        return "sid=" + sid;
    }

    public static void main(String[] args) throws Exception {
        File dataFile = new File(args.length > 0 ? args[0] : "stubs/site/site.json");
        Site s = new Site(dataFile).start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("site " + s.siteUrl() + "  player " + s.playerOrigin() + "  sign-in code " + s.accountCode());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if ("POST".equals(ex.getRequestMethod())) {
                if (type.startsWith("application/json") && body.length > 0) {
                    JSONObject j = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    for (java.util.Iterator<String> it = j.keys(); it.hasNext(); ) { String k = it.next(); q.put(k, String.valueOf(j.get(k))); }
                } else if (type.startsWith("multipart/form-data")) {
                    multipart(body, type.substring(type.indexOf("boundary=") + 9), q);
                } else if (type.startsWith("application/x-www-form-urlencoded")) {
                    q.putAll(parse(new String(body, StandardCharsets.UTF_8)));
                }
            }
            String sid = cookie(ex, "sid");
            Integer profile = sid == null ? null : sessions.get(sid);
            if (profile == null) sid = null;
            Req r = new Req(ex, path, q, sid, profile == null ? -1 : profile);
            route(r);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static final class Req {
        final HttpExchange ex;
        final String path;
        final Map<String, String> q;
        final String sid;
        final int profile;   // -1 signed out, 0 no profile chosen
        Req(HttpExchange ex, String path, Map<String, String> q, String sid, int profile) {
            this.ex = ex; this.path = path; this.q = q; this.sid = sid; this.profile = profile;
        }
        String s(String k) { String v = q.get(k); return v == null ? "" : v; }
        int i(String k) { try { return Integer.parseInt(s(k).trim()); } catch (Exception e) { return 0; } }
        boolean in() { return profile >= 0; }
    }

    private void route(Req r) throws Exception {
        String p = r.path;
        if (p.startsWith("/img/")) { png(r, p.substring(5)); return; }
        if (p.startsWith("/upload/")) {
            byte[] img = uploads.get(p.substring(8));
            if (img == null) send(r.ex, 404, "text/plain", "not found"); else send(r.ex, 200, "image/jpeg", img);
            return;
        }
        if (p.startsWith("/embed/")) { embed(r); return; }
        if (p.startsWith("/hls/")) { hls(r); return; }
        switch (p) {
            case "/api/app_native.php": json(r, appNative(r)); return;
            case "/api/tmdb.php": json(r, tmdb(r)); return;
            case "/api/favorite.php": json(r, favorite(r)); return;
            case "/api/history.php": json(r, history(r)); return;
            case "/api/seen.php": json(r, seen(r)); return;
            case "/api/profiles.php": json(r, profilesApi(r)); return;
            case "/api/auth.php":
                if (r.sid != null) sessions.remove(r.sid);
                json(r, ok());
                return;
            case "/api/tv_qr.php": json(r, tvQr(r)); return;
            case "/api/opensub.php": subtitle(r, "opensub"); return;
            case "/api/api_opensub.php": subtitle(r, "api_opensub"); return;
            case "/api/subtitle.php": subtitle(r, "subtitle"); return;
            case "/pages/login.php": login(r); return;
            case "/pages/activate.php":
                page(r, 200, "تفعيل الاشتراك", ("POST".equals(r.ex.getRequestMethod()) ? "<p>الكود غير صالح</p>" : "")
                        + "<form method=post><input name=code><button>تفعيل</button></form>");
                return;
            case "/pages/tv-link.php": tvLink(r); return;
            case "/pages/watch.php": {
                String e = "tv".equals(r.s("type")) ? "/embed/tv/" + r.i("id") + "/" + Math.max(1, r.i("season")) + "/" + Math.max(1, r.i("episode"))
                        : "/embed/movie/" + r.i("id");
                page(r, 200, "مشاهدة", "<iframe src='" + playerOrigin() + e + "' allowfullscreen></iframe>");
                return;
            }
            case "/pages/profiles.php": page(r, 200, "الملفات الشخصية", "<p>من يشاهد؟</p>"); return;
            case "/": case "/index.php": page(r, 200, "سيماكس", "<a href='/pages/login.php'>الدخول</a>"); return;
            default: send(r.ex, 404, "text/plain", "not found");
        }
    }

    // ───────────────────────── app_native.php ─────────────────────────

    private JSONObject appNative(Req r) throws Exception {
        switch (r.s("action")) {
            case "home": {
                JSONObject home = data.optJSONObject("home");
                JSONArray slides = new JSONArray();
                JSONArray ids = home.optJSONArray("slides");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject t = title(ids.optInt(i));
                    slides.put(new JSONObject().put("id", t.optInt("id")).put("type", t.optString("type"))
                            .put("title", t.optString("title")).put("desc", t.optString("overview"))
                            .put("rating", t.optDouble("rating")).put("year", String.valueOf(t.optInt("year")))
                            .put("backdrop", img("backdrop_" + t.optInt("id"))));
                }
                JSONArray sections = new JSONArray();
                JSONArray secs = home.optJSONArray("sections");
                for (int s = 0; s < secs.length(); s++) {
                    JSONObject sec = secs.optJSONObject(s);
                    JSONArray items = new JSONArray();
                    for (JSONObject t : titles) {
                        if (sec.has("type") && !sec.optString("type").equals(t.optString("type"))) continue;
                        if (sec.has("provider") && !sec.optString("provider").equals(t.optString("provider"))) continue;
                        items.put(new JSONObject().put("id", t.optInt("id")).put("type", t.optString("type"))
                                .put("title", t.optString("title")).put("poster", img("poster_" + t.optInt("id")))
                                .put("rating", t.optDouble("rating")).put("year", String.valueOf(t.optInt("year"))));
                    }
                    sections.put(new JSONObject().put("title", sec.optString("title")).put("icon", sec.optString("icon"))
                            .put("logo", sec.optBoolean("logo") ? img("logo_" + s) : "").put("color", sec.optString("color"))
                            .put("view_all_url", sec.optString("view_all_url")).put("items", items));
                }
                return ok().put("slides", slides).put("sections", sections);
            }
            case "details": {
                JSONObject t = title(r.i("id"));
                if (t == null || !t.optString("type").equals("tv".equals(r.s("type")) ? "tv" : "movie")) {
                    return new JSONObject().put("success", false).put("message", "المحتوى غير موجود");
                }
                int id = t.optInt("id");
                JSONArray genres = new JSONArray();
                JSONArray g = t.optJSONArray("genres");
                for (int i = 0; i < g.length(); i++) genres.put(genreName(t.optString("type"), g.optInt(i)));
                JSONArray cast = new JSONArray();
                JSONArray c = t.optJSONArray("cast");
                for (int i = 0; i < c.length(); i++) {
                    cast.put(new JSONObject(c.optJSONObject(i).toString()).put("image", img("cast_" + id + "_" + i)));
                }
                JSONObject o = ok().put("id", id).put("type", t.optString("type")).put("title", t.optString("title"))
                        .put("poster", img("poster_" + id)).put("backdrop", img("backdrop_" + id))
                        .put("rating", t.optDouble("rating")).put("vote_count", t.optInt("votes"))
                        .put("year", String.valueOf(t.optInt("year"))).put("runtime", t.optInt("runtime"))
                        .put("genres", genres).put("overview", t.optString("overview")).put("trailer", t.optString("trailer"))
                        .put("cast", cast).put("logged_in", r.in())
                        .put("favorite", r.profile > 0 && favorites.get(r.profile).containsKey(id + ":" + t.optString("type")))
                        .put("subscribed", r.profile > 0 && subscriptions.get(r.profile).contains(id));
                JSONArray seasons = new JSONArray();
                JSONArray ss = t.optJSONArray("seasons");
                for (int i = 0; ss != null && i < ss.length(); i++) {
                    seasons.put(new JSONObject().put("number", ss.optJSONObject(i).optInt("number")).put("name", ss.optJSONObject(i).optString("name")));
                }
                o.put("seasons", seasons).put("number_of_seasons", seasons.length())
                        .put("latest_season", seasons.length() == 0 ? 0 : seasons.optJSONObject(seasons.length() - 1).optInt("number"));
                return o;
            }
            case "episodes": {
                JSONObject t = title(r.i("id"));
                JSONArray eps = new JSONArray();
                JSONArray ss = t == null ? null : t.optJSONArray("seasons");
                for (int i = 0; ss != null && i < ss.length(); i++) {
                    JSONObject s = ss.optJSONObject(i);
                    if (s.optInt("number") != r.i("season")) continue;
                    for (int e = 1; e <= s.optInt("episodes"); e++) {
                        eps.put(new JSONObject().put("number", e).put("name", "الحلقة " + e)
                                .put("air_date", (t.optInt("year") + s.optInt("number") - 1) + "-0" + e + "-01")
                                .put("runtime", t.optInt("runtime")).put("still", img("still_" + t.optInt("id") + "_" + s.optInt("number") + "_" + e)));
                    }
                }
                return ok().put("episodes", eps);
            }
            case "profiles": {
                JSONObject o = new JSONObject().put("logged_in", r.in()).put("has_access", r.in() && paid);
                JSONArray list = new JSONArray();
                if (r.in()) for (JSONObject p : profiles) list.put(profileJson(p));
                JSONArray presets = new JSONArray();
                JSONArray pr = data.optJSONArray("presets");
                for (int i = 0; i < pr.length(); i++) presets.put(new JSONObject().put("value", pr.optString(i)).put("url", img("avatar_" + pr.optString(i))));
                return o.put("profiles", list).put("active_profile_id", Math.max(0, r.profile))
                        .put("max_profiles", MAX_PROFILES).put("presets", presets);
            }
            case "account": {
                if (!r.in()) return new JSONObject().put("logged_in", false);
                JSONObject acc = data.optJSONObject("account");
                JSONObject o = new JSONObject().put("logged_in", true).put("requires_profile", r.profile == 0)
                        .put("access", new JSONObject().put("has_access", paid).put("until", paid ? acc.optString("until") : ""))
                        .put("devices", acc.optJSONObject("devices"));
                JSONObject p = profile(r.profile);
                if (p != null) o.put("profile", new JSONObject().put("name", p.optString("name"))
                        .put("avatar", avatarUrl(p)).put("initial", p.optString("name").substring(0, 1)));
                return o;
            }
            default: return fail("unknown action");
        }
    }

    // ───────────────────────── tmdb.php ─────────────────────────

    private JSONObject tmdb(Req r) throws Exception {
        String action = r.s("action");
        List<JSONObject> list = new ArrayList<>();
        String type = r.s("type");
        switch (action) {
            case "discover": {
                String query = r.s("query");
                for (JSONObject t : titles) {
                    if (!type.equals(t.optString("type"))) continue;
                    if (r.i("genre") != 0 && !has(t.optJSONArray("genres"), r.i("genre"))) continue;
                    if (query.startsWith("provider:") && data.optJSONObject("providers").optInt(t.optString("provider")) != Integer.parseInt(query.substring(9))) continue;
                    if (query.equals("arabic") && !"ar".equals(t.optString("language"))) continue;
                    list.add(t);
                }
                list.sort(Comparator.comparingInt((JSONObject t) -> -t.optInt("popularity")));
                return pageOf(list, Math.max(1, r.i("page")), false);
            }
            case "platform": {
                for (JSONObject t : titles) {
                    if (!t.optString("provider").equals(r.s("platform"))) continue;
                    if (!"all".equals(type) && !type.isEmpty() && !type.equals(t.optString("type"))) continue;
                    list.add(t);
                }
                list.sort(Comparator.comparingInt((JSONObject t) -> -t.optInt("popularity")));
                return pageOf(list, Math.max(1, r.i("page")), true);
            }
            case "random": {
                Set<String> exclude = new TreeSet<>(java.util.Arrays.asList(r.s("exclude").split(",")));
                for (JSONObject t : titles) {
                    if (!"all".equals(type) && !type.equals(t.optString("type"))) continue;
                    if (!exclude.contains(String.valueOf(t.optInt("id")))) list.add(t);
                }
                if (list.isEmpty()) return fail("لا يوجد المزيد");
                JSONObject t = list.get(new Random().nextInt(list.size()));
                JSONArray genres = new JSONArray();
                JSONArray g = t.optJSONArray("genres");
                for (int i = 0; i < g.length(); i++) genres.put(genreName(t.optString("type"), g.optInt(i)));
                JSONArray ss = t.optJSONArray("seasons");
                return ok().put("item", new JSONObject().put("id", t.optInt("id")).put("type", t.optString("type"))
                        .put("title", t.optString("title")).put("poster_path", "/p" + t.optInt("id") + ".jpg")
                        .put("genres", genres).put("year", String.valueOf(t.optInt("year")))
                        .put("seasons", ss == null ? 0 : ss.length()).put("rating", t.optDouble("rating"))
                        .put("overview", t.optString("overview")));
            }
            case "advanced_search": {
                String q = r.s("q").toLowerCase();
                for (JSONObject t : titles) {
                    if (!"all".equals(type) && !type.isEmpty() && !type.equals(t.optString("type"))) continue;
                    if (!q.isEmpty() && !t.optString("title").toLowerCase().contains(q) && !t.optString("overview").toLowerCase().contains(q)) continue;
                    if (r.i("year_from") > 0 && t.optInt("year") < r.i("year_from")) continue;
                    if (r.i("year_to") > 0 && t.optInt("year") > r.i("year_to")) continue;
                    if (r.i("genre") > 0 && !has(t.optJSONArray("genres"), r.i("genre"))) continue;
                    if (r.i("company") > 0 && data.optJSONObject("providers").optInt(t.optString("provider")) != r.i("company")) continue;
                    if (!r.s("country").isEmpty() && !r.s("country").equals(t.optString("country"))) continue;
                    if (!r.s("original_language").isEmpty() && !r.s("original_language").equals(t.optString("language"))) continue;
                    if (r.i("rating") > 0 && t.optDouble("rating") < r.i("rating")) continue;
                    if (r.i("votes") > 0 && t.optInt("votes") < r.i("votes")) continue;
                    if (r.i("runtime_min") > 0 && t.optInt("runtime") < r.i("runtime_min")) continue;
                    if (r.i("runtime_max") > 0 && t.optInt("runtime") > r.i("runtime_max")) continue;
                    list.add(t);
                }
                switch (r.s("sort")) {
                    case "rating": list.sort(Comparator.comparingDouble((JSONObject t) -> -t.optDouble("rating"))); break;
                    case "newest": list.sort(Comparator.comparingInt((JSONObject t) -> -t.optInt("year"))); break;
                    case "oldest": list.sort(Comparator.comparingInt((JSONObject t) -> t.optInt("year"))); break;
                    default: list.sort(Comparator.comparingInt((JSONObject t) -> -t.optInt("popularity")));
                }
                return pageOf(list, Math.max(1, r.i("page")), true).put("total_results", list.size())
                        .put("count_is_exact", true).put("mode", q.isEmpty() ? "discover" : "search");
            }
            case "search_filters":
                return new JSONObject().put("movie_genres", data.optJSONObject("genres").optJSONArray("movie"))
                        .put("tv_genres", data.optJSONObject("genres").optJSONArray("tv"))
                        .put("countries", data.optJSONArray("countries")).put("languages", data.optJSONArray("languages"));
            default: return fail("unknown action");
        }
    }

    private JSONObject pageOf(List<JSONObject> list, int page, boolean mediaType) throws Exception {
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * PAGE; i < Math.min(list.size(), page * PAGE); i++) {
            JSONObject t = list.get(i);
            boolean tv = "tv".equals(t.optString("type"));
            JSONObject o = new JSONObject().put("id", t.optInt("id")).put(tv ? "name" : "title", t.optString("title"))
                    .put("poster_path", "/p" + t.optInt("id") + ".jpg").put("vote_average", t.optDouble("rating"))
                    .put(tv ? "first_air_date" : "release_date", t.optInt("year") + "-01-01");
            if (mediaType) o.put("media_type", t.optString("type"));
            results.put(o);
        }
        return new JSONObject().put("page", page).put("total_pages", Math.max(1, (list.size() + PAGE - 1) / PAGE)).put("results", results);
    }

    // ───────────────────────── favorites, history, notifications ─────────────────────────

    /** Null when the request may go on; else the answer for a guest or a session without a profile. */
    private JSONObject guard(Req r) throws Exception {
        if (!r.in()) return new JSONObject().put("success", false).put("error", "not_logged_in").put("redirect", "pages/login.php");
        if (r.profile == 0) return new JSONObject().put("success", false).put("requires_profile", true);
        return null;
    }

    private synchronized JSONObject favorite(Req r) throws Exception {
        JSONObject g = guard(r);
        if (g != null) return g;
        Map<String, JSONObject> favs = favorites.get(r.profile);
        String key = r.i("content_id") + ":" + ("tv".equals(r.s("content_type")) ? "tv" : "movie");
        switch (r.s("action")) {
            case "states": return new JSONObject().put("saved", new JSONArray(favs.keySet()));
            case "check": return ok().put("saved", favs.containsKey(key));
            case "list": {
                JSONArray items = new JSONArray();
                for (JSONObject f : favs.values()) items.put(item(f));
                return ok().put("items", items);
            }
            case "add":
                if (title(r.i("content_id")) == null) return fail("المحتوى غير موجود");
                favs.put(key, new JSONObject().put("content_id", r.i("content_id")).put("content_type", key.substring(key.indexOf(':') + 1)));
                return ok();
            case "remove": favs.remove(key); return ok();
            default: return fail("unknown action");
        }
    }

    private synchronized JSONObject history(Req r) throws Exception {
        JSONObject g = guard(r);
        if (g != null) return g;
        List<JSONObject> h = history.get(r.profile);
        Set<Integer> subs = subscriptions.get(r.profile);
        JSONArray items = new JSONArray();
        switch (r.s("action")) {
            case "continue": for (JSONObject o : h) if (o.optInt("progress") < 90) items.put(item(o)); return ok().put("items", items);
            case "completed": for (JSONObject o : h) if (o.optInt("progress") >= 90) items.put(item(o)); return ok().put("items", items);
            case "history": for (JSONObject o : h) items.put(item(o)); return ok().put("items", items);
            case "subscriptions":
                for (int id : subs) items.put(item(new JSONObject().put("content_id", id).put("content_type", "tv")));
                return ok().put("items", items);
            case "remove":
                h.removeIf(o -> o.optInt("content_id") == r.i("content_id"));
                return ok();
            case "subscribe": subs.add(r.i("content_id")); return ok();
            case "unsubscribe": subs.remove(r.i("content_id")); return ok();
            default: return fail("unknown action");
        }
    }

    private synchronized JSONObject seen(Req r) throws Exception {
        if ("read".equals(r.s("action"))) {
            for (JSONObject n : notifications) if (n.optInt("id") == r.i("id")) n.put("is_read", 1);
            return ok();
        }
        JSONArray list = new JSONArray();
        for (int i = notifications.size() - 1; i >= 0; i--) list.put(new JSONObject(notifications.get(i).toString()));
        return ok().put("notifications", list);
    }

    /** A list entry with its title, poster and rating from the catalogue. */
    private JSONObject item(JSONObject o) throws Exception {
        JSONObject t = title(o.optInt("content_id"));
        JSONObject out = new JSONObject(o.toString());
        if (t != null) out.put("title", t.optString("title")).put("poster", "/p" + t.optInt("id") + ".jpg").put("rating", t.optDouble("rating"));
        return out;
    }

    // ───────────────────────── profiles, sign-in, TV codes ─────────────────────────

    private synchronized JSONObject profilesApi(Req r) throws Exception {
        if (!r.in()) return new JSONObject().put("success", false).put("error", "not_logged_in").put("redirect", "pages/login.php");
        if (!paid) return fail("الاشتراك منتهي");
        String action = r.s("action");
        JSONObject p = profile(r.i("profile_id"));
        switch (action) {
            case "select":
                if (p == null) return fail("الملف غير موجود");
                sessions.put(r.sid, p.optInt("id"));
                return ok();
            case "delete":
                if (p == null) return fail("الملف غير موجود");
                if (profiles.size() <= 1) return fail("لا يمكن حذف الملف الوحيد");
                profiles.remove(p);
                for (Map.Entry<String, Integer> e : sessions.entrySet()) if (e.getValue() == p.optInt("id")) e.setValue(0);
                return ok();
            case "create": case "update": {
                String name = r.s("name").trim();
                if (name.isEmpty() || name.length() > 40) return fail("اكتب اسماً من 1 إلى 40 حرفاً");
                if ("create".equals(action)) {
                    if (profiles.size() >= MAX_PROFILES) return fail("وصلت إلى الحد الأقصى للملفات");
                    p = new JSONObject().put("id", nextProfileId++);
                    profiles.add(p);
                    favorites.put(p.optInt("id"), new LinkedHashMap<>());
                    history.put(p.optInt("id"), new ArrayList<>());
                    subscriptions.put(p.optInt("id"), new TreeSet<>());
                } else if (p == null) return fail("الملف غير موجود");
                p.put("name", name);
                if (r.q.containsKey("@avatar")) {
                    String id = "a" + p.optInt("id") + "_" + System.nanoTime();
                    uploads.put(id, r.q.get("@avatar").getBytes(StandardCharsets.ISO_8859_1));
                    p.put("avatar", "upload:" + id);
                } else if ("create".equals(action) || !r.s("preset_avatar").isEmpty()) p.put("avatar", r.s("preset_avatar"));
                return ok();
            }
            default: return fail("unknown action");
        }
    }

    private JSONObject profileJson(JSONObject p) throws Exception {
        return new JSONObject().put("id", p.optInt("id")).put("name", p.optString("name"))
                .put("avatar", p.optString("avatar")).put("avatar_url", avatarUrl(p)).put("initial", p.optString("name").substring(0, 1));
    }

    private String avatarUrl(JSONObject p) {
        String a = p.optString("avatar");
        if (a.isEmpty()) return "";
        return a.startsWith("upload:") ? siteUrl() + "upload/" + a.substring(7) : img("avatar_" + a);
    }

    private void login(Req r) throws IOException {
        if ("POST".equals(r.ex.getRequestMethod())) {
            if (accountCode().equalsIgnoreCase(r.s("code").trim())) {
                String sid = newSession();
                sessions.put(sid, 0);
                setCookie(r.ex, "sid=" + sid + "; Path=/");
                r.ex.getResponseHeaders().add("Location", siteUrl() + "pages/profiles.php");
                send(r.ex, 302, "text/plain", "");
                return;
            }
            page(r, 200, "الدخول", "<p>الكود غير صحيح</p>" + LOGIN_FORM);
            return;
        }
        page(r, 200, "الدخول", LOGIN_FORM);
    }

    private static final String LOGIN_FORM = "<form method=post><input name=code placeholder='كود التفعيل'><button>دخول</button></form>";

    private JSONObject tvQr(Req r) throws Exception {
        if ("create".equals(r.s("action"))) {
            TvCode c = new TvCode();
            c.code = String.format("%06d", random.nextInt(1000000));
            c.poll = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            c.expires = System.currentTimeMillis() + 300_000;
            tvCodes.put(c.poll, c);
            return ok().put("poll", c.poll).put("code", c.code).put("url", siteUrl() + "pages/tv-link.php?code=" + c.code).put("expires_in", 300);
        }
        TvCode c = tvCodes.get(r.s("poll"));
        if (c == null) return new JSONObject().put("status", "invalid");
        synchronized (c) {
            if ("pending".equals(c.status) && System.currentTimeMillis() > c.expires) c.status = "expired";
            if (!"ok".equals(c.status)) return new JSONObject().put("status", c.status);
            c.status = "used";
            sessions.put(c.sid, 0);
            setCookie(r.ex, "sid=" + c.sid + "; Path=/");
            return new JSONObject().put("status", "ok").put("redirect", r.s("next"));
        }
    }

    private void tvLink(Req r) throws IOException {
        if (!r.in()) {
            r.ex.getResponseHeaders().add("Location", siteUrl() + "pages/login.php");
            send(r.ex, 302, "text/plain", "");
            return;
        }
        String code = r.s("code").trim();
        if ("POST".equals(r.ex.getRequestMethod())) {
            TvCode found = null;
            for (TvCode c : tvCodes.values()) if (c.code.equals(code) && "pending".equals(c.status)) found = c;
            if (found == null) { page(r, 200, "ربط التلفاز", "<p>الرمز غير صالح</p>"); return; }
            synchronized (found) {
                if ("approve".equals(r.s("decision"))) { found.sid = newSession(); found.status = "ok"; }
                else found.status = "denied";
            }
            page(r, 200, "ربط التلفاز", "approve".equals(r.s("decision")) ? "<p>تم ربط التلفاز</p>" : "<p>تم رفض الطلب</p>");
            return;
        }
        page(r, 200, "ربط التلفاز", "<form method=post><input name=code value='" + code.replaceAll("[^0-9]", "")
                + "'><button name=decision value=approve>موافقة</button><button name=decision value=deny>رفض</button></form>");
    }

    private String newSession() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    // ───────────────────────── subtitles, player, media ─────────────────────────

    private void subtitle(Req r, String source) throws Exception {
        JSONObject t = title(r.i("id"));
        if (t == null || !source.equals(t.optString("subtitle"))) {
            send(r.ex, 404, "application/json", fail("لا توجد ترجمة").toString());
            return;
        }
        String ep = "tv".equals(t.optString("type")) ? " — الموسم " + r.i("season") + " الحلقة " + r.i("episode") : "";
        send(r.ex, 200, "text/vtt", "WEBVTT\n\n00:00:00.000 --> 00:00:01.500\n" + t.optString("title") + ep
                + "\n\n00:00:01.500 --> 00:00:03.000\nمرحباً بكم في العرض\n\n00:00:03.000 --> 00:00:04.000\nإلى اللقاء\n");
    }

    private void embed(Req r) throws IOException {
        String[] parts = r.path.split("/");   // "", embed, movie|tv, id[, season, episode]
        JSONObject t = parts.length > 3 ? title(Integer.parseInt(parts[3])) : null;
        boolean tv = parts.length > 2 && "tv".equals(parts[2]);
        if (t == null || !t.optString("type").equals(tv ? "tv" : "movie")) { send(r.ex, 404, "text/plain", "not found"); return; }
        String src = playerOrigin() + (tv ? "/hls/episode/master.m3u8" : "/hls/movie/master.m3u8");
        send(r.ex, 200, "text/html; charset=utf-8", "<!doctype html><html><body style='margin:0;background:#000'>"
                + "<video id=v src='" + src + "' controls playsinline style='width:100%;height:100%'></video></body></html>");
    }

    private void hls(Req r) throws IOException {
        File f = new File(media, r.path.substring(5));
        if (!f.getCanonicalPath().startsWith(media.getCanonicalPath()) || !f.isFile()) { send(r.ex, 404, "text/plain", "not found"); return; }
        byte[] all = Files.readAllBytes(f.toPath());
        String type = f.getName().endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "application/octet-stream";
        String range = r.ex.getRequestHeaders().getFirst("Range");
        // Only a single bytes=start-end or bytes=start- range is honoured here. A suffix range
        // such as bytes=-500 fails in Long.parseLong and comes back from handle as a 500, where an
        // HTTP server would send the last 500 bytes. A start past the end of the file, or past the
        // range's own end, throws in copyOfRange and also gives a 500, where an HTTP server would
        // answer 416.
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            long start = Long.parseLong(se[0]);
            long end = se[1].isEmpty() ? all.length - 1 : Math.min(all.length - 1, Long.parseLong(se[1]));
            byte[] part = java.util.Arrays.copyOfRange(all, (int) start, (int) end + 1);
            r.ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
            send(r.ex, 206, type, part);
            return;
        }
        send(r.ex, 200, type, all);
    }

    /** Movies: two AES-128 TS variants (one playlist gives the IV, the other leaves it to the sequence
     *  number). Episodes: an fMP4 video in one file (EXT-X-MAP, byte ranges) with an audio rendition. */
    private void makeMedia(File media) throws Exception {
        File movie = new File(media, "movie"), episode = new File(media, "episode");
        movie.mkdirs();
        episode.mkdirs();
        String src = "testsrc=size=%s:rate=25";
        ffmpeg(movie, "-f", "lavfi", "-i", String.format(src, "320x180"), "-f", "lavfi", "-i", "sine=frequency=440", "-t", "4",
                "-c:v", "libx264", "-preset", "ultrafast", "-g", "25", "-c:a", "aac", "-f", "hls", "-hls_time", "1",
                "-hls_list_size", "0", "-hls_segment_filename", "hi_%03d.ts", "hi.m3u8");
        ffmpeg(movie, "-f", "lavfi", "-i", String.format(src, "160x90"), "-f", "lavfi", "-i", "sine=frequency=440", "-t", "4",
                "-c:v", "libx264", "-preset", "ultrafast", "-g", "25", "-c:a", "aac", "-f", "hls", "-hls_time", "1",
                "-hls_list_size", "0", "-hls_segment_filename", "lo_%03d.ts", "lo.m3u8");
        Files.write(new File(movie, "key.bin").toPath(), key);
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        encrypt(new File(movie, "hi.m3u8"), 0, iv);
        encrypt(new File(movie, "lo.m3u8"), 7, null);
        Files.write(new File(movie, "master.m3u8").toPath(), ("#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=160x90\nlo.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=320x180\nhi.m3u8\n").getBytes(StandardCharsets.UTF_8));
        ffmpeg(episode, "-f", "lavfi", "-i", String.format(src, "320x180"), "-t", "4", "-c:v", "libx264", "-preset", "ultrafast",
                "-g", "25", "-an", "-f", "hls", "-hls_time", "1", "-hls_list_size", "0", "-hls_segment_type", "fmp4",
                "-hls_flags", "single_file", "video.m3u8");
        ffmpeg(episode, "-f", "lavfi", "-i", "sine=frequency=660", "-t", "4", "-c:a", "aac", "-f", "hls", "-hls_time", "1",
                "-hls_list_size", "0", "-hls_segment_type", "fmp4", "-hls_flags", "single_file", "audio.m3u8");
        File drm = new File(media, "drm");
        drm.mkdirs();
        Files.write(new File(drm, "media.m3u8").toPath(), ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n"
                + "#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"skd://key\",KEYFORMAT=\"com.apple.streamingkeydelivery\"\n"
                + "#EXTINF:1.0,\n../movie/hi_000.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(episode, "master.m3u8").toPath(), ("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Arabic\",LANGUAGE=\"ar\",DEFAULT=YES,URI=\"audio.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=600000,RESOLUTION=320x180,AUDIO=\"aud\"\nvideo.m3u8\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void ffmpeg(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(java.util.Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(java.util.Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("ffmpeg failed: " + out);
    }

    /** Encrypts each segment of a playlist with AES-128 and writes the key tag, from sequence seq. */
    private void encrypt(File playlist, long seq, byte[] iv) throws Exception {
        StringBuilder out = new StringBuilder();
        long n = seq;
        boolean keyed = false;
        for (String line : new String(Files.readAllBytes(playlist.toPath()), StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) { out.append("#EXT-X-MEDIA-SEQUENCE:").append(seq).append('\n'); continue; }
            if (line.startsWith("#EXTINF") && !keyed) {
                out.append("#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"").append(iv == null ? "" : ",IV=0x" + hex(iv)).append('\n');
                keyed = true;
            }
            if (!line.startsWith("#") && !line.isEmpty()) {
                File seg = new File(playlist.getParentFile(), line);
                byte[] segIv = iv;
                if (segIv == null) { segIv = new byte[16]; for (int i = 0; i < 8; i++) segIv[15 - i] = (byte) (n >>> (8 * i)); }
                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(segIv));
                Files.write(seg.toPath(), c.doFinal(Files.readAllBytes(seg.toPath())));
                n++;
            }
            out.append(line).append('\n');
        }
        Files.write(playlist.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A small solid PNG whose colour comes from its name. */
    private void png(Req r, String name) throws IOException {
        int rgb = (name.hashCode() & 0x7F7F7F) | 0x303030;
        int w = 16, h = 24;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) { raw.write(rgb >> 16); raw.write(rgb >> 8 & 255); raw.write(rgb & 255); }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        byte[] buf = new byte[4096];
        int len = d.deflate(buf);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", java.util.Arrays.copyOf(buf, len));
        chunk(png, "IEND", new byte[0]);
        send(r.ex, 200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, body.length);
        out.write(t, 0, 4);
        out.write(body, 0, body.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24); out.write(v >>> 16 & 255); out.write(v >>> 8 & 255); out.write(v & 255);
    }

    // ───────────────────────── helpers ─────────────────────────

    private String img(String name) { return siteUrl() + "img/" + name + ".png"; }

    private JSONObject title(int id) {
        for (JSONObject t : titles) if (t.optInt("id") == id) return t;
        return null;
    }

    private synchronized JSONObject profile(int id) {
        for (JSONObject p : profiles) if (p.optInt("id") == id) return p;
        return null;
    }

    private String genreName(String type, int id) {
        JSONArray g = data.optJSONObject("genres").optJSONArray(type);
        for (int i = 0; i < g.length(); i++) if (g.optJSONObject(i).optInt("id") == id) return g.optJSONObject(i).optString("name");
        return String.valueOf(id);
    }

    private static boolean has(JSONArray a, int v) {
        for (int i = 0; i < a.length(); i++) if (a.optInt(i) == v) return true;
        return false;
    }

    private static JSONObject ok() throws Exception { return new JSONObject().put("success", true); }

    private static JSONObject fail(String message) throws Exception { return new JSONObject().put("success", false).put("message", message); }

    private void page(Req r, int code, String title, String body) throws IOException {
        send(r.ex, code, "text/html; charset=utf-8", "<!doctype html><html dir=rtl lang=ar><head><meta charset=utf-8><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    private static void json(Req r, JSONObject o) throws IOException {
        send(r.ex, 200, "application/json; charset=utf-8", o.toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) { OutputStream o = ex.getResponseBody(); o.write(body); o.close(); }
    }

    /** Set-Cookie spelled as sites send it: the JDK server would write "Set-cookie", which the app's
     *  lookup (and the JDK client's case-sensitive header map) does not find. */
    @SuppressWarnings("unchecked")
    private static void setCookie(HttpExchange ex, String value) {
        try {
            java.lang.reflect.Field f = com.sun.net.httpserver.Headers.class.getDeclaredField("map");
            f.setAccessible(true);
            ((Map<String, List<String>>) f.get(ex.getResponseHeaders())).put("Set-Cookie", new ArrayList<>(List.of(value)));
        } catch (ReflectiveOperationException | RuntimeException e) {
            ex.getResponseHeaders().add("Set-Cookie", value);
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> all = ex.getRequestHeaders().get("Cookie");
        if (all == null) return null;
        for (String h : all) for (String c : h.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Text parts go into q by name; a file part goes in as "@name", its bytes as ISO-8859-1. */
    private static void multipart(byte[] body, String boundary, Map<String, String> q) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!m.find()) continue;
            if (headers.contains("filename=")) q.put("@" + m.group(1), value);
            else q.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
