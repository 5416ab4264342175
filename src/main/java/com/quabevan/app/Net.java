package com.quabevan.app;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Networking helpers: browser-like headers (User-Agent plus cookies from the WebView's
 * CookieManager), manual redirect following, Range access and retries.
 */
final class Net {
    static volatile String userAgent =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36";

    /** Open a URL with browser headers; throws IOException on HTTP error codes. */
    static HttpURLConnection open(String url, Map<String, String> extraHeaders,
                                  long rangeFrom, long rangeTo) throws IOException {
        // Each hop reads cookies for, and saves cookies from, its own URL, so redirect targets on
        // other hosts get their own cookies.
        String current = url;
        for (int hop = 0; ; hop++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(90000);
            // Redirects are followed here rather than by the connection, so every hop gets the
            // same headers and Range again and its Set-Cookie is stored. The caller's Cookie and
            // Authorization go only to the first URL's host; another host gets its own cookies.
            conn.setInstanceFollowRedirects(false);
            boolean uaSet = false, cookieSet = false;
            boolean otherHost = !new URL(current).getHost().equalsIgnoreCase(new URL(url).getHost());
            if (extraHeaders != null) {
                for (Map.Entry<String, String> h : extraHeaders.entrySet()) {
                    String name = h.getKey();
                    if (name == null || h.getValue() == null) continue;
                    String lower = name.toLowerCase(Locale.US);
                    // headers set here or by the connection itself are not forwarded
                    if (lower.equals("range") || lower.equals("accept-encoding")
                            || lower.equals("host") || lower.equals("content-length")
                            || lower.equals("connection")) continue;
                    if (otherHost && (lower.equals("cookie") || lower.equals("authorization"))) continue;
                    if (lower.equals("user-agent")) uaSet = true;
                    if (lower.equals("cookie")) cookieSet = true;
                    conn.setRequestProperty(name, h.getValue());
                }
            }
            if (!uaSet) conn.setRequestProperty("User-Agent", userAgent);
            // cookies the WebView store holds for this URL
            if (!cookieSet) {
                try {
                    String cookies = CookieManager.getInstance().getCookie(current);
                    if (cookies != null && !cookies.isEmpty()) {
                        conn.setRequestProperty("Cookie", cookies);
                    }
                } catch (Throwable ignored) {}
            }
            // Range is sent only for a slice: from 0 with to -1 asks for the whole resource. From
            // 100 with to -1 sends "bytes=100-"; from 0 with to 499 sends "bytes=0-499".
            if (rangeFrom > 0 || rangeTo >= 0) {
                conn.setRequestProperty("Range", "bytes=" + Math.max(0, rangeFrom) + "-"
                        + (rangeTo >= 0 ? rangeTo : ""));
            }
            int code = conn.getResponseCode();
            // Cookies are stored before the status check, so Set-Cookie on redirect and error
            // responses is kept too.
            saveCookies(current, conn);
            // after 10 hops a further redirect response is returned as is
            if ((code == 301 || code == 302 || code == 303 || code == 307 || code == 308) && hop < 10) {
                String loc = conn.getHeaderField("Location");
                conn.disconnect();
                if (loc == null) throw new IOException("redirect without location");
                // Location may be relative and is resolved against the URL of this hop.
                current = new URL(new URL(current), loc).toString();
                continue;
            }
            if (code >= 400) {
                conn.disconnect();
                // fetch matches on this "HTTP <code>" text to decide on retries, so the format
                // must stay.
                throw new IOException("HTTP " + code);
            }
            return conn;
        }
    }

    /** Persist Set-Cookie responses back into the phone's CookieManager for the webview. */
    static void saveCookies(String url, HttpURLConnection conn) {
        try {
            // only save cookies issued by our own site into the shared store
            if (!url.contains(android.net.Uri.parse(Api.url("")).getAuthority())) return;
            java.util.List<String> set = conn.getHeaderFields().get("Set-Cookie");
            // Header map key case is up to the connection, so both spellings are tried.
            if (set == null) set = conn.getHeaderFields().get("set-cookie");
            if (set == null || set.isEmpty()) return;
            CookieManager cm = CookieManager.getInstance();
            for (String c : set) cm.setCookie(url, c);
            cm.flush();
        } catch (Throwable ignored) {}
    }

    /** Fetch a whole resource into memory (optionally a Range: [from..to], to inclusive, -1 = EOF). */
    static byte[] fetch(String url, Map<String, String> headers, long from, long to, Cancel cancel)
            throws IOException {
        IOException last = null;
        // A failed attempt waits 800 ms times its number: 0.8, 1.6, 2.4, 3.2 and 4.0 s, or 12 s in
        // all before the last error is thrown.
        for (int attempt = 0; attempt < 5; attempt++) {
            if (cancel != null && cancel.cancelled()) throw new CancelledException();
            HttpURLConnection conn = null;
            try {
                conn = open(url, headers, from, to);
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream(
                        Math.max(conn.getContentLength(), 65536));
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (cancel != null && cancel.cancelled()) throw new CancelledException();
                    out.write(buf, 0, n);
                }
                in.close();
                return out.toByteArray();
            } catch (CancelledException e) {
                throw e;
            } catch (IOException e) {
                last = e;
                // 4xx won't get better on retry (except 408/429)
                String msg = String.valueOf(e.getMessage());
                if (msg.startsWith("HTTP 4") && !msg.equals("HTTP 429") && !msg.equals("HTTP 408")) {
                    throw e;
                }
            } finally {
                if (conn != null) conn.disconnect();
            }
            // An interrupt during the wait ends the download as a cancellation.
            try { Thread.sleep(800L * (attempt + 1)); } catch (InterruptedException e) {
                throw new CancelledException();
            }
        }
        throw last != null ? last : new IOException("download failed");
    }

    /** Convenience: fetch a resource as UTF-8 text. */
    static String fetchText(String url, Map<String, String> headers, Cancel cancel) throws IOException {
        byte[] data = fetch(url, headers, 0, -1, cancel);
        String s = new String(data, "UTF-8");
        // strip BOM if any
        if (s.length() > 0 && s.charAt(0) == '\uFEFF') s = s.substring(1);
        return s;
    }

    /** Resolve a possibly-relative URI against a base. */
    static String resolve(String base, String relative) {
        try {
            // Input that does not parse is returned as given, without trimming.
            return new URL(new URL(base), relative.trim()).toString();
        } catch (Exception e) {
            return relative;
        }
    }

    interface Cancel { boolean cancelled(); }

    /**
     * Being an IOException lets it pass through the throws IOException signatures here.
     */
    static final class CancelledException extends IOException {
        CancelledException() { super("cancelled"); }
    }
}
