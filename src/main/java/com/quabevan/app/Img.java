/*
 * Loads images into ImageViews through one shared instance: an in-memory LruCache keyed by URL and
 * target size, a disk cache of raw downloads named by the MD5 of the URL, and four worker threads.
 * load answers from memory on the main thread when it can; otherwise fetch downloads or reads the
 * file and decodes it scaled down, and the result is posted back to the main thread. Each view is
 * tagged with its current key, so a result for a view since given another URL is dropped.
 */
package com.quabevan.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** محمّل صور خفيف: فكّ ترميز مصغّر بحجم العرض، كاش ذاكرة + قرص، وتجاهل النتائج المتأخرة عند إعادة الاستخدام. */
final class Img {

    private final LruCache<String, Bitmap> memory;
    private final File diskDir;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());

    private static Img instance;

    private Img(Context app) {
        // The budget is a sixth of the heap, capped at 96 MB; a 256 MB heap gives about 42.7 MB.
        int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 6, 96 * 1024 * 1024);
        memory = new LruCache<String, Bitmap>(maxBytes) {
            // Entries are weighed in bytes to match the byte budget above.
            @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); }
        };
        diskDir = new File(app.getCacheDir(), "img");
        diskDir.mkdirs();
    }

    static synchronized Img get(Context c) {
        // The application context is stored so the shared instance does not hold on to the calling
        // activity.
        if (instance == null) instance = new Img(c.getApplicationContext());
        return instance;
    }

    void load(final ImageView view, final String url, final int width, final int height, final boolean opaque) {
        if (url == null || url.isEmpty()) {
            // Clearing the tag means a pending load for the old URL will not paint this view.
            view.setTag(R.id.img_url, null);
            view.setImageDrawable(null);
            return;
        }
        // The size is part of the key because one URL decoded for different sizes gives different
        // bitmaps.
        final String key = url + "@" + width + "x" + height;
        view.setTag(R.id.img_url, key);
        Bitmap hit = memory.get(key);
        if (hit != null) {
            view.setImageBitmap(hit);
            // Full alpha here because cache hits skip the fade-in.
            view.setAlpha(1f);
            return;
        }
        // Cleared so the view does not show its previous image while the new one loads.
        view.setImageDrawable(null);
        pool.execute(new Runnable() {
            @Override public void run() {
                final Bitmap b = fetch(url, width, height, opaque);
                // A failed fetch leaves the view empty and caches nothing.
                if (b == null) return;
                memory.put(key, b);
                main.post(new Runnable() {
                    @Override public void run() {
                        if (!key.equals(view.getTag(R.id.img_url))) return;   // أُعيد استخدام الحاوية
                        view.setImageBitmap(b);
                        view.setAlpha(0f);
                        view.animate().alpha(1f).setDuration(180).start();
                    }
                });
            }
        });
    }

    private Bitmap fetch(String url, int reqW, int reqH, boolean noAlpha) {
        try {
            File cached = new File(diskDir, md5(url));
            // A zero-length file counts as absent and is downloaded again.
            if (!cached.exists() || cached.length() == 0) {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(25000);
                c.setRequestProperty("User-Agent", Net.userAgent);
                // An HTTP status of 400 or above counts as failure.
                if (c.getResponseCode() >= 400) { c.disconnect(); return null; }
                // The download goes to a ".part" file of this thread and is renamed only when
                // complete, so a cut-off transfer is never read as cached, and two loads of one URL
                // never write the same file.
                File tmp = new File(cached.getPath() + "." + Thread.currentThread().getId() + ".part");
                try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[32 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                } finally { c.disconnect(); }
                if (!tmp.renameTo(cached)) return null;
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            o.inJustDecodeBounds = true;
            try (FileInputStream fis = new FileInputStream(cached)) { BitmapFactory.decodeStream(fis, null, o); }
            int sample = 1;
            // The sample size doubles while the halved image still covers the requested box:
            // 2000x1500 for 400x300 goes to 2, then 4 (500x375), and stops since 250x187 is too
            // small. A zero width or height skips scaling.
            if (reqW > 0 && reqH > 0) {
                while (o.outWidth / (sample * 2) >= reqW && o.outHeight / (sample * 2) >= reqH) sample *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            // Opaque images use RGB_565, two bytes per pixel instead of four.
            o2.inPreferredConfig = noAlpha ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            try (FileInputStream fis = new FileInputStream(cached)) { return BitmapFactory.decodeStream(fis, null, o2); }
        } catch (Throwable t) {
            // Any error, including running out of memory while decoding, gives null.
            return null;
        }
    }

    /** يُفرّغ نصف كاش الذاكرة. */
    void trim() { memory.trimToSize(memory.maxSize() / 2); }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Lowercase hex of the 16-byte digest gives a 32-character file name.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // Falls back to the string's hash code as the file name if the digest cannot be made.
            return String.valueOf(s.hashCode());
        }
    }
}
