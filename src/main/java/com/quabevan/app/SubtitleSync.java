/*
 * Estimates how far a subtitle track is shifted from a video's audio. It decodes the video's first
 * audio track, band-pass filters it around speech frequencies, and reduces it to a clamped
 * loudness score per 100 ms frame. It then slides a 0/1 "a cue is shown" mask built from the Subs
 * cues across those scores and picks the shift with the highest correlation. run does all of this
 * in one synchronous call. It polls the Listener for cancellation, reports progress up to 95 while
 * decoding and 100 at the end, and releases the decoder and extractor on every exit path.
 */
package com.quabevan.app;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class SubtitleSync {

    static final class Result {
        /**
         * offsetMs uses the same sign as the offsetMs argument of Subs.at. confidence is how many
         * standard deviations the winning correlation stands above the mean of all tried shifts.
         */
        long offsetMs;
        double confidence;
        boolean reliable;
    }

    interface Listener {
        /**
         * Receives 0-95 while audio is decoded and 100 on success; cancelled() is polled during
         * decoding and before each shift, and a true result ends run with Net.CancelledException.
         */
        void progress(int percent);
        boolean cancelled();
    }

    /**
     * Length of one analysis frame; loudness and the cue mask are both sampled at this step.
     */
    private static final int FRAME_MS = 100;
    private static final int MAX_SHIFT_FRAMES = 900; // ±90 ثانية

    /** يحلّل صوت الفيديو ويلائم نمط الحوار مع توقيت الترجمة عبر بحث أقصى ارتباط. */
    static Result run(String videoPath, List<Subs.Cue> cues, Listener lis) throws Exception {
        // An empty cue list throws before any media is opened.
        if (cues.isEmpty()) throw new Exception("لا توجد ترجمة");

        MediaExtractor ex = new MediaExtractor();
        try { ex.setDataSource(videoPath); } catch (Exception e) { ex.release(); throw e; }
        int track = -1;
        MediaFormat fmt = null;
        for (int i = 0; i < ex.getTrackCount(); i++) {
            MediaFormat f = ex.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            // Uses the first audio track; a file without one throws after releasing the extractor.
            if (mime != null && mime.startsWith("audio/")) { track = i; fmt = f; break; }
        }
        if (track < 0) { ex.release(); throw new Exception("الفيديو لا يحتوي على صوت لتحليله"); }
        ex.selectTrack(track);

        long durUs = fmt.containsKey(MediaFormat.KEY_DURATION) ? fmt.getLong(MediaFormat.KEY_DURATION) : 0;
        long lastEndUs = cues.get(cues.size() - 1).end * 1000L;
        // Without a known duration, the last cue end plus 120 s is used; a last cue ending at
        // 3000000 ms gives 3120000000 us.
        if (durUs <= 0) durUs = lastEndUs + 120_000_000L;

        // حتى 22 دقيقة يُحلَّل الصوت كله، وإلا ٤ نوافذ موزعة كل منها ٥ دقائق
        List<long[]> windows = new ArrayList<>();
        // Example: a 100-minute file gives windows starting at 8, 32, 56 and 80 minutes, each 5
        // minutes long and capped at the duration.
        if (durUs <= 22 * 60_000_000L) windows.add(new long[]{0, durUs});
        else {
            double[] fr = {0.08, 0.32, 0.56, 0.80};
            for (double f : fr) {
                long s = (long) (durUs * f);
                windows.add(new long[]{s, Math.min(durUs, s + 5 * 60_000_000L)});
            }
        }

        // One slot per 100 ms plus two spare, so a sample stamped at the very end still has an
        // index: 20 minutes gives 12002 frames.
        int frames = (int) (durUs / (FRAME_MS * 1000L)) + 2;
        double[] energy = new double[frames];
        int[] count = new int[frames];

        long totalWin = 0;
        for (long[] w : windows) totalWin += (w[1] - w[0]);

        MediaCodec codec = null;
        try {
            codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
            codec.configure(fmt, null, null, 0);
            codec.start();
        } catch (Exception e) { if (codec != null) codec.release(); ex.release(); throw e; }
        // These defaults are used until the decoder reports its real output format.
        int sampleRate = fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
        int channels = fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;

        long winsDoneUs = 0;
        try {
            for (long[] w : windows) {
                // Seeking lands on the sync frame before the window start. The flush drops decoder
                // state left from the previous window, and samples before w[0] are filtered out
                // below.
                ex.seekTo(w[0], MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                codec.flush();
                // فلتر تمرير نطاق حول 1kHz (نطاق الكلام)
                double[] bq = biquad(sampleRate);
                // The filter history is reset for each window, so the previous window's audio does
                // not bleed into this one.
                double x1 = 0, x2 = 0, y1 = 0, y2 = 0;
                boolean sawEos = false, done = false;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                while (!done) {
                    if (lis != null && lis.cancelled()) throw new Net.CancelledException();
                    if (!sawEos) {
                        int in = codec.dequeueInputBuffer(10000);
                        if (in >= 0) {
                            ByteBuffer buf = codec.getInputBuffer(in);
                            int sz = buf == null ? -1 : ex.readSampleData(buf, 0);
                            long pts = ex.getSampleTime();
                            // The window ends when the extractor runs out of data or passes w[1];
                            // either case sends an empty end-of-stream buffer, which later marks
                            // the end of output.
                            if (sz < 0 || pts > w[1]) {
                                codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                sawEos = true;
                            } else {
                                codec.queueInputBuffer(in, 0, sz, pts, 0);
                                ex.advance();
                            }
                        }
                    }
                    int out = codec.dequeueOutputBuffer(info, 10000);
                    // The real output rate and channel count replace the track's values, and the
                    // filter is redesigned for the new rate.
                    if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat of = codec.getOutputFormat();
                        if (of.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        if (of.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        bq = biquad(sampleRate);
                    } else if (out >= 0) {
                        // Output more than 2 s before the window start is dropped unread but still
                        // released; this is leftover from the sync-frame seek.
                        if (info.size > 0 && info.presentationTimeUs >= w[0] - 2_000_000L) {
                            ByteBuffer ob = codec.getOutputBuffer(out);
                            if (ob != null) {
                                ((Buffer) ob).position(info.offset);
                                ((Buffer) ob).limit(info.offset + info.size);
                                // The output is read as 16-bit samples in native byte order,
                                // interleaved by channel.
                                ShortBuffer sb = ob.slice().order(ByteOrder.nativeOrder()).asShortBuffer();
                                int frames16 = sb.remaining() / Math.max(1, channels);
                                double usPerFrame = 1e6 / sampleRate;
                                for (int f = 0; f < frames16; f++) {
                                    // مزج إلى أحادي ثم ترشيح
                                    double s = 0;
                                    for (int c = 0; c < channels; c++) s += sb.get(f * channels + c);
                                    // Averaging the channels and dividing by 32768 gives a mono
                                    // value in [-1, 1).
                                    s /= (32768.0 * channels);
                                    // Direct-form difference equation: x1 and x2 hold the previous
                                    // inputs, y1 and y2 the previous outputs.
                                    double y = bq[0] * s + bq[1] * x1 + bq[2] * x2 - bq[3] * y1 - bq[4] * y2;
                                    x2 = x1; x1 = s; y2 = y1; y1 = y;
                                    long ptsUs = info.presentationTimeUs + (long) (f * usPerFrame);
                                    // Sample timestamp to 100 ms frame, e.g. 12345678 us falls in
                                    // frame 123. Samples outside the array or the window are not
                                    // counted.
                                    int fi = (int) (ptsUs / (FRAME_MS * 1000L));
                                    if (fi >= 0 && fi < frames && ptsUs >= w[0] && ptsUs <= w[1]) {
                                        // Sum of squares plus a sample count, later divided into
                                        // the mean power of the frame.
                                        energy[fi] += y * y;
                                        count[fi]++;
                                    }
                                }
                            }
                            long winDone = winsDoneUs + Math.max(0, Math.min(info.presentationTimeUs, w[1]) - w[0]);
                            // Progress is the share of total window time decoded so far, capped at
                            // 95 until the analysis finishes.
                            if (lis != null && totalWin > 0) lis.progress((int) Math.min(95, winDone * 95 / totalWin));
                        }
                        codec.releaseOutputBuffer(out, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) done = true;
                    }
                }
                winsDoneUs += (w[1] - w[0]);
            }
        } finally {
            // stop() may throw in an odd decoder state; ignoring that lets release still free the
            // decoder and extractor.
            try { codec.stop(); } catch (Throwable ignored) {}
            codec.release();
            ex.release();
        }

        // تحويل الطاقة إلى لوغاريتم + z-score متين (الوسيط و MAD) لكل نافذة
        double[] z = new double[frames];
        boolean[] valid = new boolean[frames];
        for (long[] w : windows) {
            // The window's frame range in the same 100 ms units, clipped to the last array slot.
            int f0 = (int) (w[0] / (FRAME_MS * 1000L)), f1 = (int) (w[1] / (FRAME_MS * 1000L));
            f1 = Math.min(frames - 1, f1);
            List<Double> logs = new ArrayList<>();
            // Log of the mean power, with a tiny floor so a silent frame does not give log10(0).
            for (int f = f0; f <= f1; f++) if (count[f] > 0) logs.add(Math.log10(energy[f] / count[f] + 1e-10));
            // A window with fewer than 50 decoded frames (5 s) is skipped, and its frames stay
            // invalid.
            if (logs.size() < 50) continue;
            double med = median(toArr(logs));
            double[] devs = toArr(logs);
            for (int i = 0; i < devs.length; i++) devs[i] = Math.abs(devs[i] - med);
            // The median absolute deviation times 1.4826 estimates a standard deviation that loud
            // outliers cannot inflate; adding 1e-6 prevents division by zero on flat audio.
            double mad = median(devs), sd = 1.4826 * mad + 1e-6;
            for (int f = f0; f <= f1; f++) {
                if (count[f] > 0) {
                    double lv = Math.log10(energy[f] / count[f] + 1e-10);
                    // Scores are clamped to ±3, so a few very loud frames cannot dominate the
                    // correlation.
                    z[f] = Math.max(-3.0, Math.min(3.0, (lv - med) / sd));
                    valid[f] = true;
                }
            }
        }

        // نمط الحوار من التوقيت: كل إطار يقع تحت سطر ترجمة = 1
        double[] cueMask = new double[frames];
        for (Subs.Cue c : cues) {
            // Cue times in ms divided by 100 give frame indexes; a cue at 1234-2567 ms marks
            // frames 12 through 25 inclusive.
            int f0 = (int) (c.start / FRAME_MS), f1 = (int) (c.end / FRAME_MS);
            for (int f = Math.max(0, f0); f <= f1 && f < frames; f++) cueMask[f] = 1.0;
        }

        // ارتباط مع إزاحة ±90 ثانية (= ±900 إطار)
        int n = 0;
        double meanC = 0;
        // n counts frames with audio data, and meanC becomes the share of them that fall under a
        // cue.
        for (int f = 0; f < frames; f++) if (valid[f]) { n++; meanC += cueMask[f]; }
        // Fewer than 300 valid frames (30 s of audio) is too little to correlate.
        if (n < 300) throw new Exception("الصوت قصير جداً للتحليل");
        meanC /= n;
        double meanZ = 0;
        for (int f = 0; f < frames; f++) if (valid[f]) meanZ += z[f];
        meanZ /= n;

        double[] corr = new double[2 * MAX_SHIFT_FRAMES + 1];
        // نسخة صفرية مركزة من z لتسريع الارتباط
        int[] idx = new int[n];
        double[] zc = new double[n];
        // Compacts the valid frames into idx and mean-centred zc, so each shift loops over only n
        // entries.
        for (int i = 0, k = 0; k < frames; k++) if (valid[k]) { idx[i] = k; zc[i] = z[k] - meanZ; i++; }
        for (int s = -MAX_SHIFT_FRAMES; s <= MAX_SHIFT_FRAMES; s++) {
            if (lis != null && lis.cancelled()) throw new Net.CancelledException();
            double sum = 0;
            for (int i = 0; i < n; i++) {
                // Audio frame k is compared with cue frame k - s. Subs.at later shows the cue at
                // (posMs - offset), so shifting by s*100 ms lines these frames up.
                int t = idx[i] - s; // إزاحة بالإطار: offsetSeconds = s * 0.1
                // Cue frames off either end count as silence, giving -meanC.
                double cm = (t >= 0 && t < frames) ? cueMask[t] : 0;
                sum += zc[i] * (cm - meanC);
            }
            corr[s + MAX_SHIFT_FRAMES] = sum;
        }
        int best = 0;
        // On equal correlations the first one wins, which is the most negative shift.
        for (int i = 1; i < corr.length; i++) if (corr[i] > corr[best]) best = i;

        // الثقة = أقوى قمة فوق المتوسط بوحدات الانحراف المعياري لكل الإزاحات
        double mu = 0, sq = 0;
        for (double c : corr) { mu += c; sq += c * c; }
        mu /= corr.length;
        // Population standard deviation over all 1801 shifts; the floor prevents division by zero
        // when every value is equal.
        double sd = Math.sqrt(Math.max(1e-12, sq / corr.length - mu * mu));

        Result r = new Result();
        // Index back to a shift: best = 925 means s = 25, an offset of 2500 ms.
        r.offsetMs = (best - MAX_SHIFT_FRAMES) * (long) FRAME_MS;
        r.confidence = (corr[best] - mu) / sd;
        // A peak at least 3.5 standard deviations above the mean is marked reliable.
        r.reliable = r.confidence >= 3.5;
        if (lis != null) lis.progress(100);
        return r;
    }

    private static double[] toArr(List<Double> l) {
        double[] a = new double[l.size()];
        for (int i = 0; i < a.length; i++) a[i] = l.get(i);
        return a;
    }

    /**
     * Sorts the given array in place and returns the upper middle element for even lengths; an
     * empty array gives 0.
     */
    private static double median(double[] a) {
        Arrays.sort(a);
        if (a.length == 0) return 0;
        return a[a.length / 2];
    }

    /** فلتر ثنائي لتمرير نطاق حول 1kHz. */
    private static double[] biquad(int sampleRate) {
        // [b0/a0, b1/a0, b2/a0, a1/a0, a2/a0]
        double fs = sampleRate;
        double w0 = 6283.185307179586 / fs; // 2π·1000Hz / fs
        // Dividing by 1.1 corresponds to Q = 0.55, a wide band. At 48000 Hz, w0 is about 0.131
        // rad.
        double alpha = Math.sin(w0) / 1.1;
        double a0 = 1 + alpha;
        return new double[]{alpha / a0, 0.0, -alpha / a0, Math.cos(w0) * -2.0 / a0, (1 - alpha) / a0};
    }
}
