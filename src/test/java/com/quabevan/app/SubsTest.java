/*
 * Loads one SRT-style file with a byte order mark, CRLF lines, cues out of order, styling tags and
 * a cue whose end precedes its start. It then checks the parsed starts and texts, and how Subs.at
 * moves cue spans by an offset in milliseconds.
 */
package com.quabevan.app;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class SubsTest {
    /** SRT and VTT timings (hours optional, comma or dot, short fractions), tags dropped, cues in order. */
    @Test public void loadParsesTimingsAndAtFollowsTheOffset() throws Exception {
        File f = File.createTempFile("subs", ".srt");
        Files.write(f.toPath(), ("\uFEFF2\r\n00:00:05,5 --> 00:00:07,000\r\n<i>الثاني</i>\r\n\r\n"
                + "1\r\n01:02.250 --> 01:03.000\r\n{\\an8}الأول\r\nسطر آخر\r\n\r\n3\r\n00:00:09,000 --> 00:00:08,000\r\nمقلوب\r\n").getBytes("UTF-8"));
        List<Subs.Cue> cues = Subs.load(f.getPath());
        assertEquals(2, cues.size());
        assertEquals(5500, cues.get(0).start);
        assertEquals("الثاني", cues.get(0).text);
        // 01:02.250 has no hours: 1 minute 2.250 s gives 62250 ms; the reversed third cue is
        // dropped, leaving two.
        assertEquals(62250, cues.get(1).start);
        assertEquals("الأول\nسطر آخر", cues.get(1).text);
        assertEquals("الثاني", Subs.at(cues, 6000, 0));
        // Offset 1000 moves the 5500 to 7000 cue to 6500 to 8000, so 6000 misses it and 7400 hits;
        // -1000 makes it 4500 to 6000.
        assertEquals("", Subs.at(cues, 6000, 1000));
        assertEquals("الثاني", Subs.at(cues, 7400, 1000));
        assertEquals("الثاني", Subs.at(cues, 4600, -1000));
        assertEquals("", Subs.at(cues, 6600, -1000));
    }
}
