/*
 * Parses HLS playlist text into plain holder objects. isMaster tells a master playlist from a
 * media playlist. parseMaster collects the variant streams and one audio URI per group, sorted
 * best first. parseMedia walks a media playlist line by line, carrying key, duration and
 * byte-range tags forward until the next URI line turns them into a Seg. attr reads one attribute
 * from a tag line and is shared by both parsers, while byteRange and hex decode BYTERANGE and IV
 * values; every URI is passed through Net.resolve with the playlist's base.
 */
package com.quabevan.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** يحلّل ملفات تشغيل HLS: اختيار الجودة من الماستر، وتحليل السجلّات (بما فيها
 *  الحالة الشائعة لـ EXT-X-MAP + سجلات #EXT-X-BYTERANGE على ملف MP4 واحد). */
final class Hls {

    /**
     * One #EXT-X-STREAM-INF entry; height is taken from the part of RESOLUTION after the 'x' and
     * stays 0 when that is missing or not a number.
     */
    static final class Variant {
        String url;
        String resolution = "";
        int height;
        long bandwidth;
        String audioGroup;

        String label() {
            // Prefers the height, for example 1080p; with no height it falls back to the raw
            // resolution text, or to the automatic label when that is empty too. A bandwidth of
            // 2500000 appends "  •  2.5 Mbps", formatted with Locale.US so the decimal mark is
            // always a dot.
            String name = height > 0 ? height + "p" : (resolution.isEmpty() ? "تلقائي" : resolution);
            if (bandwidth > 0) {
                name += String.format(Locale.US, "  •  %.1f Mbps", bandwidth / 1000000.0);
            }
            return name;
        }
    }

    /** سجلّ واحد — ملف كامل، أو مقطع ByteRange داخل ملف أكبر. */
    static final class Seg {
        String url;
        double duration;
        long seq;
        String keyMethod;
        String keyUri;
        byte[] iv;
        /**
         * -1 in brStart and brLen means the segment is a whole file with no byte range; parseMedia
         * sets both together.
         */
        long brStart = -1;
        long brLen = -1;
    }

    static final class Media {
        double duration;
        final List<Seg> segs = new ArrayList<>();
        /** مفتاح تشفير غير مدعوم (DRM). */
        boolean drm;
        /** #EXT-X-MAP — مقطع التهيئة. */
        String mapUri;
        /**
         * mapStart and mapLen stay -1 when the map tag has no BYTERANGE.
         */
        long mapStart = -1;
        long mapLen = -1;
    }

    static final class Master {
        final List<Variant> variants = new ArrayList<>();
        final Map<String, String> audio = new HashMap<>();   // مجموعة السمعي -> رابط
    }

    static boolean isMaster(String body) {
        // A plain substring test: any body containing a stream-inf tag anywhere counts as a
        // master.
        return body.contains("#EXT-X-STREAM-INF");
    }

    /** يلتقط قيمة مفتاح من سطر #EXT-... */
    static String attr(String line, String key) {
        // The key must follow the line start, a colon or a comma, so a lookup of URI does not
        // match inside a longer name such as XURI. The value is either a quoted string, which may
        // hold commas, or everything up to the next comma.
        Matcher m = Pattern.compile("(?:^|[:,])" + Pattern.quote(key) + "=(\"[^\"]*\"|[^,]*)")
                .matcher(line);
        if (!m.find()) return null;
        String v = m.group(1).trim();
        // Surrounding quotes are stripped, so URI="a,b.ts" yields a,b.ts; the length check keeps a
        // lone quote character from being cut to an invalid range.
        if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
        return v;
    }

    static Master parseMaster(String body, String base) {
        Master master = new Master();
        String[] lines = body.split("\\r?\\n");
        // Holds the groups whose stored URI came from a DEFAULT=YES line.
        Map<String, String> audioDefault = new HashMap<>();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("#EXT-X-MEDIA:")) {
                if ("AUDIO".equals(attr(line, "TYPE"))) {
                    String group = attr(line, "GROUP-ID");
                    String uri = attr(line, "URI");
                    if (group != null && uri != null) {
                        String full = Net.resolve(base, uri);
                        boolean isDefault = "YES".equals(attr(line, "DEFAULT"));
                        // The first URI of a group is kept unless a DEFAULT=YES line for that
                        // group comes later and none came before; after that the group is fixed.
                        // Lines en (no default), fr (default), de (default) leave fr.
                        if (!master.audio.containsKey(group) || (isDefault && !audioDefault.containsKey(group))) {
                            master.audio.put(group, full);
                            if (isDefault) audioDefault.put(group, full);
                        }
                    }
                }
            } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                Variant v = new Variant();
                String bw = attr(line, "BANDWIDTH");
                // A missing or unparsable BANDWIDTH leaves 0, which sorts that variant last among
                // equal heights.
                try { v.bandwidth = bw != null ? Long.parseLong(bw) : 0; } catch (Exception ignored) {}
                String res = attr(line, "RESOLUTION");
                if (res != null) {
                    v.resolution = res;
                    int x = res.indexOf('x');
                    if (x > 0) {
                        // For 1920x1080 the text after the x gives height 1080; with no x, or an x
                        // at position 0, height stays 0.
                        try { v.height = Integer.parseInt(res.substring(x + 1)); } catch (Exception ignored) {}
                    }
                }
                v.audioGroup = attr(line, "AUDIO");
                // The variant's URI is the next non-empty line that is not a tag; i jumps to it so
                // the outer loop does not read it again. A stream-inf tag with no URI after it is
                // dropped.
                for (int j = i + 1; j < lines.length; j++) {
                    String l2 = lines[j].trim();
                    if (l2.isEmpty() || l2.startsWith("#")) continue;
                    v.url = Net.resolve(base, l2);
                    i = j;
                    break;
                }
                if (v.url != null) master.variants.add(v);
            }
        }
        // Tallest first, then highest bandwidth; variants with unknown height (0) end up after all
        // others.
        Collections.sort(master.variants, new Comparator<Variant>() {
            @Override public int compare(Variant a, Variant b) {
                if (a.height != b.height) return b.height - a.height;
                return Long.compare(b.bandwidth, a.bandwidth);
            }
        });
        return master;
    }

    static Media parseMedia(String body, String base) {
        Media media = new Media();
        String[] lines = body.split("\\r?\\n");
        // State set by tags (sequence, key, duration, pending byte range) lives in these locals
        // and is applied to the next URI line.
        long seq = 0;
        String keyMethod = null, keyUri = null;
        byte[] keyIv = null;
        double dur = 0;
        long prevBrEnd = 0;
        long nextBrStart = -1, nextBrLen = -1;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                // The 22-character tag prefix is cut off; a bad number leaves the running sequence
                // unchanged.
                try { seq = Long.parseLong(line.substring(22).trim()); } catch (Exception ignored) {}
            } else if (line.startsWith("#EXT-X-KEY:")) {
                String method = attr(line, "METHOD");
                String format = attr(line, "KEYFORMAT");
                // A missing METHOD or NONE clears the key for later segments; otherwise a key
                // stays in force for every segment until the next key tag.
                if (method == null || "NONE".equals(method)) {
                    keyMethod = null; keyUri = null; keyIv = null;
                } else if ("AES-128".equals(method) && (format == null || "identity".equals(format))) {
                    // Only AES-128 with the default identity format is kept as a usable key;
                    // without an IV attribute the segment's iv stays null.
                    String uri = attr(line, "URI");
                    keyUri = uri != null ? Net.resolve(base, uri) : null;
                    String iv = attr(line, "IV");
                    keyIv = iv != null ? hex(iv) : null;
                    keyMethod = method;
                } else {
                    media.drm = true;   // SAMPLE-AES أو نظام إدارة حقوق مثل com.widevine
                }
            } else if (line.startsWith("#EXT-X-MAP:")) {
                String uri = attr(line, "URI");
                if (uri != null) media.mapUri = Net.resolve(base, uri);
                String range = attr(line, "BYTERANGE");
                if (range != null) {
                    // The map has no previous segment to follow, so a value without @ starts at
                    // offset 0. byteRange returns length first, then start.
                    long[] r = byteRange(range, 0);
                    media.mapLen = r[0];
                    media.mapStart = r[1];
                }
            } else if (line.startsWith("#EXTINF:")) {
                String d = line.substring(8);
                int comma = d.indexOf(',');
                if (comma >= 0) d = d.substring(0, comma);
                // Only the number before the comma is read, so a title after it is ignored; an
                // unparsable value gives 0.
                try { dur = Double.parseDouble(d.trim()); } catch (Exception ignored) { dur = 0; }
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                // The default start is the end of the last ranged segment, so 500 after a segment
                // at 1000 of length 200 means 500 bytes from 1200.
                long[] r = byteRange(line.substring(17), prevBrEnd);
                nextBrLen = r[0];
                nextBrStart = r[1];
            } else if (!line.startsWith("#")) {
                Seg s = new Seg();
                s.url = Net.resolve(base, line);
                s.seq = seq++;
                s.duration = dur;
                s.keyMethod = keyMethod;
                s.keyUri = keyUri;
                s.iv = keyIv;
                // Only a segment preceded by a BYTERANGE tag gets a range, and only such a segment
                // moves prevBrEnd forward.
                if (nextBrLen >= 0) {
                    s.brLen = nextBrLen;
                    s.brStart = nextBrStart;
                    prevBrEnd = nextBrStart + nextBrLen;
                }
                media.duration += dur;
                media.segs.add(s);
                // Duration and pending range are reset so they never carry into the next segment;
                // the key state is deliberately kept.
                dur = 0;
                nextBrStart = -1;
                nextBrLen = -1;
            }
        }
        return media;
    }

    /** يحلّل قيمة ByteRange (الطول[@البداية]) مع رجوع إلى "البداية بعد المقطع السابق". */
    private static long[] byteRange(String value, long defaultStart) {
        String range = value.trim();
        int at = range.indexOf('@');
        // Format is length[@start]: 1000@200 gives {1000, 200} and 1000 gives {1000,
        // defaultStart}. A non-numeric part throws NumberFormatException to the caller.
        long length = Long.parseLong(at >= 0 ? range.substring(0, at) : range);
        long start = at >= 0 ? Long.parseLong(range.substring(at + 1)) : defaultStart;
        return new long[]{length, start};
    }

    /** يحوّل متّجهاً سداسي عشرياً إلى 16 بايت، مستنداً إلى اليمين كما في HLS. */
    static byte[] hex(String value) {
        String h = value.trim();
        if (h.startsWith("0x") || h.startsWith("0X")) h = h.substring(2);
        // An odd digit count gets a leading zero so digits pair into bytes from the right: 0x123
        // becomes 01 23.
        if (h.length() % 2 == 1) h = "0" + h;
        byte[] all = new byte[h.length() / 2];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
        }
        byte[] out = new byte[16];
        int n = Math.min(16, all.length);
        // Right-aligns into 16 bytes: shorter input is zero-padded on the left, so 0x0102 fills
        // only the last two bytes, and longer input keeps only its last 16 bytes.
        System.arraycopy(all, Math.max(0, all.length - 16), out, Math.max(0, 16 - all.length), n);
        return out;
    }
}
