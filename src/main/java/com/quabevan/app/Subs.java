/*
 * Turns a subtitle file into a list of Cue objects sorted by start time. at() relies on that order
 * to binary-search the text shown at a playback position, after removing an offset such as the one
 * SubtitleSync.run computes.
 */
package com.quabevan.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** قراءة ملفات الترجمة (SRT/VTT) واختيار السطر المعروض عند موضع معيّن. */
final class Subs {

    /**
     * start and end are in milliseconds; at() treats end as exclusive.
     */
    static final class Cue {
        final long start, end;
        final String text;
        Cue(long s, long e, String t) { start = s; end = e; text = t; }
    }

    /**
     * Matches a timing line with optional hours and either '.' or ',' before the fraction, so both
     * SRT and VTT timings parse.
     */
    private static final Pattern TIME = Pattern.compile(
            "(?:(\\d{1,2}):)?(\\d{1,2}):(\\d{1,2})[.,](\\d{1,3})\\s*-->\\s*(?:(\\d{1,2}):)?(\\d{1,2}):(\\d{1,2})[.,](\\d{1,3})");

    static List<Cue> load(String path) {
        List<Cue> list = new ArrayList<>();
        if (path == null || path.isEmpty() || !new File(path).exists()) return list;
        try {
            // يُقرأ الملف كاملاً كبايتات ثم يُفك ترميزه UTF-8 دفعة واحدة
            InputStream in = new FileInputStream(path);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0;) bos.write(buf, 0, n);
            in.close();
            String raw = bos.toString("UTF-8");
            // Drops a leading byte-order mark so it cannot stick to the first line.
            if (raw.length() > 0 && raw.charAt(0) == '\uFEFF') raw = raw.substring(1);
            String data = raw.replace("\r\n", "\n").replace('\r', '\n');
            // Blocks are separated by an empty or whitespace-only line, after all line endings
            // have been normalized to \n.
            String[] blocks = data.split("\n\\s*\n");
            for (String blk : blocks) {
                String[] lines = blk.trim().split("\n");
                for (int i = 0; i < lines.length; i++) {
                    Matcher m = TIME.matcher(lines[i]);
                    // Lines before the first timing line, such as an SRT index or a VTT header,
                    // are skipped. The break below means each block gives at most one cue.
                    if (!m.find()) continue;
                    long start = toMs(m.group(1), m.group(2), m.group(3), m.group(4));
                    long end = toMs(m.group(5), m.group(6), m.group(7), m.group(8));
                    StringBuilder sb = new StringBuilder();
                    for (int j = i + 1; j < lines.length; j++) {
                        // Strips markup tags like <i> and brace codes like {\an8}; a line left
                        // empty is dropped.
                        String t = lines[j].replaceAll("<[^>]+>", "").replaceAll("\\{\\\\[^}]*\\}", "").trim();
                        if (t.isEmpty()) continue;
                        if (sb.length() > 0) sb.append('\n');
                        sb.append(t);
                    }
                    // Cues with no remaining text or with end not after start are discarded.
                    if (sb.length() > 0 && end > start) list.add(new Cue(start, end, sb.toString()));
                    break;
                }
            }
        } catch (Exception ignored) {}
        // Also runs after a parse error, so a partial list is still sorted for at().
        Collections.sort(list, new Comparator<Cue>() {
            public int compare(Cue a, Cue b) { return Long.compare(a.start, b.start); }
        });
        return list;
    }

    private static long toMs(String h, String m, String s, String ms) {
        // Pads the fraction to three digits, so ",4" means 400 ms: 01:02:03,4 gives
        // (3600+120+3)*1000+400 = 3723400.
        ms = (ms + "00").substring(0, 3);
        return ((h == null ? 0 : Long.parseLong(h)) * 3600L + Long.parseLong(m) * 60L + Long.parseLong(s)) * 1000L
                + Long.parseLong(ms);
    }

    static String at(List<Cue> cues, long posMs, long offsetMs) {
        // Example: playback at 10000 ms with offset 2000 looks up cues at 8000 ms.
        long p = posMs - offsetMs;
        int lo = 0, hi = cues.size() - 1, ans = -1;
        // Binary search for the last cue whose start is at or before p; -1 means every cue starts
        // later.
        while (lo <= hi) { int mid = (lo + hi) >>> 1; if (cues.get(mid).start <= p) { ans = mid; lo = mid + 1; } else hi = mid - 1; }
        if (ans < 0) return "";
        StringBuilder sb = new StringBuilder();
        // Only that cue and the two before it are checked for covering p, so up to three
        // overlapping cues are joined with newlines.
        for (int i = Math.max(0, ans - 2); i <= ans; i++) {
            Cue c = cues.get(i);
            if (c.start <= p && p < c.end) { if (sb.length() > 0) sb.append('\n'); sb.append(c.text); }
        }
        return sb.toString();
    }
}
