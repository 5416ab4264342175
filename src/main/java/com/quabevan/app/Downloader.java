/*
 * Downloads one Store.Item into the download directory and turns it into an MP4 with Transcoder,
 * with an Arabic .vtt beside it when the cached subtitle qualifies. download fetches kind "file"
 * directly; otherwise it treats the URL as HLS, resolves a master playlist to one variant and its
 * audio group, and hls fetches, decrypts and joins the segments. Every intermediate piece lives in
 * .tmp_<id> and is written under a .part name and then renamed, so a later call skips finished
 * pieces and resumes. Progress runs 0 to 900 while downloading and leaves the rest to conversion.
 * The temp directory is deleted only after a successful conversion.
 */
package com.quabevan.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * محرّك التنزيل: HLS (ماستر أو قائمة وسائط، مع AES-128 وByteRange وEXT-X-MAP) أو ملف مباشر،
 * ثم التحويل إلى MP4 مع الترجمة العربية عبر Transcoder. العمل الجاري في Store.dir/.tmp_<id>،
 * فيكمل التنزيل من حيث توقّف بعد الإيقاف أو الفشل.
 */
final class Downloader {

    /** permille 0..1000؛ got/total بالبايت أثناء التنزيل، و-1 أثناء التحويل. */
    interface Progress extends Net.Cancel {
        /**
         * Receives a permille with byte counts. cancelled(), inherited from Net.Cancel, is polled
         * between segments and between buffer writes, and a true answer aborts with
         * CancelledException.
         */
        void update(int permille, long got, long total);
    }

    /** The download stage runs up to this permille; the conversion takes the rest. */
    private static final int DOWNLOAD_END = 900;

    private Downloader() {}

    /**
     * Fills in it: baseName, audioUrl, log, filePath, subPath, bytes and totalBytes. It throws on
     * network failure, DRM, an empty playlist or failed conversion and leaves the temp directory
     * in place, so a retry reuses what was already fetched.
     */
    static void download(Context ctx, Store.Item it, Progress p) throws Exception {
        File root = Store.dir(ctx);
        File tmp = new File(root, ".tmp_" + it.id);
        tmp.mkdirs();
        // The name is chosen once and saved through Store.changed. A resumed download therefore
        // keeps the same output names instead of picking a new free one.
        if (it.baseName == null || it.baseName.isEmpty()) {
            it.baseName = baseName(ctx, root, it);
            Store.get(ctx).changed();
        }
        File video, audio = null;
        if ("file".equals(it.kind)) {
            video = new File(tmp, "video");
            fetchFile(it.streamUrl, it.headers, video, p);
        } else {
            String body = Net.fetchText(it.streamUrl, it.headers, p);
            String mediaUrl = it.streamUrl, audioUrl = null;
            if (Hls.isMaster(body)) {
                Hls.Master m = Hls.parseMaster(body, it.streamUrl);
                if (m.variants.isEmpty()) throw new IOException("لا توجد جودة في قائمة التشغيل");
                // Defaults to the first variant. A variant whose URL equals it.variantUrl replaces
                // it; if several match, the last one wins.
                Hls.Variant v = m.variants.get(0);
                for (Hls.Variant x : m.variants) if (x.url.equals(it.variantUrl)) v = x;
                mediaUrl = v.url;
                if (v.audioGroup != null) audioUrl = m.audio.get(v.audioGroup);
                body = Net.fetchText(mediaUrl, it.headers, p);
            }
            it.audioUrl = audioUrl == null ? "" : audioUrl;
            // With separate audio, the video takes 0..675 and the audio 675..900 (900 * 3 / 4 =
            // 675). Without separate audio, the video takes the whole 0..900.
            int split = audioUrl == null ? DOWNLOAD_END : DOWNLOAD_END * 3 / 4;
            video = hls(body, mediaUrl, it.headers, new File(tmp, "v"), p, 0, split);
            if (audioUrl != null) {
                String ab = Net.fetchText(audioUrl, it.headers, p);
                audio = hls(ab, audioUrl, it.headers, new File(tmp, "a"), p, split, DOWNLOAD_END);
            }
        }

        File sub = null;
        if (it.subCache != null && !it.subCache.isEmpty()) {
            File cached = new File(it.subCache);
            // The cached subtitle is kept only if more than half its letters are Arabic. Otherwise
            // no subtitle is passed to the conversion and subPath stays empty.
            if (cached.exists() && isArabic(new String(readAll(cached), "UTF-8"))) {
                sub = new File(root, it.baseName + ".vtt");
                copy(cached, sub);
            }
        }
        File out = new File(root, it.baseName + ".mp4");
        Transcoder.Info info = Transcoder.toMp4(video, audio, sub, out, p, DOWNLOAD_END, it);
        it.log = info.log;
        // A failed conversion removes the partial MP4 but keeps tmp, so the next attempt converts
        // again without refetching.
        if (!info.ok) {
            out.delete();
            throw new IOException("فشل تحويل الملف إلى MP4");
        }
        it.filePath = out.getPath();
        it.subPath = sub == null ? "" : sub.getPath();
        it.bytes = out.length();
        it.totalBytes = it.bytes;
        deleteTree(tmp);
    }

    /** The title (with season and episode for a series), safe as a file name and unused in dir. */
    private static String baseName(Context ctx, File dir, Store.Item it) {
        // Example: title "Show: A/B", type tv, season 1, episode 2 becomes "Show: A/B S01E02".
        // Then ":" and "/" turn into spaces and the runs collapse to "Show A B S01E02". Leading
        // and trailing dots are stripped, and a name left empty becomes "video".
        String name = it.title == null ? "" : it.title;
        if ("tv".equals(it.type) && it.season > 0) {
            name += String.format(java.util.Locale.US, " S%02dE%02d", it.season, it.episode);
        }
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim()
                .replaceAll("^\\.+|\\.+$", "");
        if (name.isEmpty()) name = "video";
        String base = name;
        // A taken name is retried as "name (2)", "name (3)" and so on until a free one is found.
        for (int n = 2; taken(ctx, dir, base, it); n++) base = name + " (" + n + ")";
        return base;
    }

    private static boolean taken(Context ctx, File dir, String base, Store.Item self) {
        File[] files = dir.listFiles();
        // A name counts as taken when any file in dir starts with base plus a dot, so Film.mp4 or
        // Film.vtt block Film. It is also taken when another store item holds it; only the item's
        // own store entry is skipped.
        if (files != null) for (File f : files) if (f.getName().startsWith(base + ".")) return true;
        for (Store.Item o : Store.get(ctx).all()) {
            if (o != self && base.equals(o.baseName)) return true;
        }
        return false;
    }

    /** Downloads an HLS media playlist into dir, one file a piece, and joins them in order. */
    private static File hls(String body, String url, Map<String, String> headers, File dir, Progress p,
                            int from, int to) throws Exception {
        Hls.Media media = Hls.parseMedia(body, url);
        if (media.drm) throw new IOException("هذا البث محمي بنظام DRM ولا يمكن تنزيله");
        if (media.segs.isEmpty()) throw new IOException("قائمة التشغيل فارغة");
        dir.mkdirs();
        // Segment i is stored as seg_i. An existing seg_i is a finished piece from an earlier run
        // and is not fetched again, but its size still counts toward got.
        int n = media.segs.size();
        File[] parts = new File[n];
        long got = 0;
        int done = 0;
        File init = null;
        if (media.mapUri != null) {
            init = new File(dir, "init");
            if (!init.exists()) {
                // Byte ranges are inclusive: start 100 with length 50 requests 100..149. A
                // negative length gives end -1, meaning to the end of the resource.
                long start = Math.max(0, media.mapStart);
                writeAtomic(init, Net.fetch(media.mapUri, headers, start,
                        media.mapLen >= 0 ? start + media.mapLen - 1 : -1, p));
            }
            got += init.length();
        }
        // Keys are fetched once per key URI within this playlist and reused for every segment
        // naming the same URI.
        Map<String, byte[]> keys = new HashMap<>();
        for (int i = 0; i < n; i++) {
            if (p.cancelled()) throw new Net.CancelledException();
            Hls.Seg s = media.segs.get(i);
            parts[i] = new File(dir, "seg_" + i);
            if (!parts[i].exists()) {
                byte[] data = Net.fetch(s.url, headers, Math.max(0, s.brStart),
                        s.brLen >= 0 ? s.brStart + s.brLen - 1 : -1, p);
                if ("AES-128".equals(s.keyMethod) && s.keyUri != null) {
                    byte[] key = keys.get(s.keyUri);
                    if (key == null) {
                        key = Net.fetch(s.keyUri, headers, 0, -1, p);
                        keys.put(s.keyUri, key);
                    }
                    // Uses the playlist's IV when one is given, else the one derived from the
                    // segment's media sequence number.
                    data = decrypt(data, key, s.iv != null ? s.iv : ivOf(s.seq));
                }
                writeAtomic(parts[i], data);
            }
            got += parts[i].length();
            done++;
            // The total is extrapolated from the average size so far. For example, 3 of 10
            // segments totalling 6 MB give 6 * 10 / 3 = 20 MB.
            long total = got * n / done;
            // The permille steps per segment within from..to. For example, from 0 to 675 with 3 of
            // 10 done gives 675 * 3 / 10 = 202.
            p.update(from + (int) ((long) (to - from) * done / n), got, total);
        }
        // The joined file sits beside dir in the temp folder, e.g. v.ts, or v.mp4 when an init
        // section exists. The init section goes first, then the parts in playlist order, and the
        // file is rewritten on every call.
        File joined = new File(dir.getParentFile(), dir.getName() + (init != null ? ".mp4" : ".ts"));
        OutputStream out = new FileOutputStream(joined);
        try {
            if (init != null) copyInto(init, out);
            for (File f : parts) copyInto(f, out);
        } finally { out.close(); }
        return joined;
    }

    /** The IV HLS gives a segment without one: its media sequence number, 16 bytes big-endian. */
    static byte[] ivOf(long seq) {
        // Example: seq 258 puts 1 in iv[14] and 2 in iv[15]; the first eight bytes stay zero.
        byte[] iv = new byte[16];
        for (int i = 0; i < 8; i++) iv[15 - i] = (byte) (seq >>> (8 * i));
        return iv;
    }

    static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        // HLS AES-128 is CBC with PKCS7 padding, which Java names PKCS5Padding. doFinal strips the
        // padding, so the output is shorter than the input.
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    /** A whole file, continued from the bytes already in out.part after a pause or a failure. */
    private static void fetchFile(String url, Map<String, String> headers, File out, Progress p) throws Exception {
        // A finished file from an earlier run is kept as it is.
        if (out.exists()) return;
        File part = new File(out.getPath() + ".part");
        long have = part.length();
        HttpURLConnection c = Net.open(url, headers, have, -1);
        try {
            // A server that ignores Range sends the whole file again.
            boolean append = have > 0 && c.getResponseCode() == 206;
            // Without a 206 the body is the whole file. Opening the part file without append
            // truncates it, and counting restarts at 0.
            if (!append) have = 0;
            long len = c.getContentLengthLong();
            // The total is the bytes already on disk plus this response's length. For example,
            // have 40 MB and a 60 MB response give 100 MB, and 50 MB received reports 900 * 50 /
            // 100 = 450. An unknown length gives -1, and the permille stays 0.
            long total = len >= 0 ? have + len : -1;
            InputStream in = c.getInputStream();
            OutputStream o = new FileOutputStream(part, append);
            try {
                byte[] buf = new byte[65536];
                long got = have;
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (p.cancelled()) throw new Net.CancelledException();
                    o.write(buf, 0, n);
                    got += n;
                    p.update(total > 0 ? (int) (DOWNLOAD_END * got / total) : 0, got, total);
                }
            } finally { o.close(); in.close(); }
        } finally { c.disconnect(); }
        // The rename to out marks the file finished, and the next call returns early on it.
        if (!part.renameTo(out)) throw new IOException("تعذّرت كتابة الملف");
    }

    /**
     * Writes to f.part and then renames it, so f only appears once the data is fully written. The
     * existence checks in hls rely on that.
     */
    private static void writeAtomic(File f, byte[] data) throws IOException {
        File t = new File(f.getPath() + ".part");
        write(t, data);
        if (!t.renameTo(f)) throw new IOException("تعذّرت كتابة الملف");
    }

    private static void copyInto(File f, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally { in.close(); }
    }

    static byte[] readAll(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally { in.close(); }
    }

    static void write(File f, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try { out.write(data); } finally { out.close(); }
    }

    static void copy(File src, File dst) throws IOException {
        OutputStream out = new FileOutputStream(dst);
        try { copyInto(src, out); } finally { out.close(); }
    }

    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        // Children are deleted first because File.delete does not remove a non-empty directory.
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /** True when most of the text's letters are Arabic letters. */
    static boolean isArabic(String text) {
        int arabic = 0, letters = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!Character.isLetter(ch)) continue;
            letters++;
            Character.UnicodeBlock b = Character.UnicodeBlock.of(ch);
            if (b == Character.UnicodeBlock.ARABIC || b == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A
                    || b == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B) arabic++;
        }
        // Strictly more than half: 3 Arabic of 5 letters passes (6 > 5), but 2 of 4 fails (4 > 4
        // is false). Digits, punctuation and cue timings are not letters and are ignored. Text
        // with no letters is never Arabic.
        return letters > 0 && arabic * 2 > letters;
    }
}
