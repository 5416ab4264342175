/*
 * Runs queued downloads one at a time on a single worker thread while the service stays in the
 * foreground with a progress notification. start sends an ACTION_START intent, and onStartCommand
 * then marks the matching Store item queued, counts it in pending, takes a wake lock and submits
 * runItem. runItem moves the item from running to done, paused or failed, and refreshes the
 * notification from the Downloader progress callback. The static cancelled set is shared between
 * cancel callers and the worker, which polls it through that callback. When pending drops to zero,
 * finishIfIdle releases the lock and stops the service.
 */
package com.quabevan.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * خدمة تنزيل في الخلفية عبر Foreground Service — يمكنك إغلاق
 * التطبيق والتنزيل يستمر، مع إشعار بالتقدّم يمكن ضغطه لفتح القائمة.
 * الطابور يعمل بتوازي واحد: تنزيل واحد في كل مرة، والبقية "في قائمة الانتظار".
 */
public class DownloadService extends Service {

    static final String ACTION_START = "com.quabevan.app.START";
    static final String ACTION_CANCEL = "com.quabevan.app.CANCEL";
    static final String EXTRA_ID = "id";
    /**
     * Ids asked to stop, written from any caller and read by the worker thread, hence the
     * synchronized wrapper. An entry is removed when the id is started again or when runItem
     * finishes with it.
     */
    static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private static final String CHANNEL = "downloads";
    private static final int NOTIF_ID = 4101;

    /**
     * The single thread gives the queue its one-at-a-time behaviour: later submissions wait until
     * the current runItem returns.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Items submitted but not yet finished by runItem; the service stops only when this reaches
     * zero.
     */
    private final AtomicInteger pending = new AtomicInteger();
    /** The last start id that onStartCommand has finished queuing; stopSelf stops only at it. */
    private volatile int lastStart;
    private NotificationManager nm;
    private PowerManager.WakeLock wake;

    static void start(Context ctx, String id) {
        Intent i = new Intent(ctx, DownloadService.class)
                .setAction(ACTION_START).putExtra(EXTRA_ID, id);
        // On API 26 and up a background start must use startForegroundService, so onStartCommand
        // calls goForeground before anything else.
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    static void cancel(Context ctx, String id) {
        // Added first so a running download sees the cancel on its next progress poll, and a
        // queued one is dropped by runItem's first check.
        cancelled.add(id);
        // إن كان في الطابور أو يعمل → علّمه موقوفاً فوراً
        Store.Item it = Store.get(ctx).find(id);
        // Done or failed items keep their status; only waiting or active ones become paused.
        if (it != null && ("queued".equals(it.status) || "running".equals(it.status))) {
            it.status = "paused";
            Store.get(ctx).changed();
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "التنزيلات",
                    NotificationManager.IMPORTANCE_LOW);   // منخفضة = صامتة بلا صوت
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cimax:download");
            // With reference counting off, one release frees the lock however many items called
            // acquire.
            wake.setReferenceCounted(false);
        } catch (Throwable ignored) {}
    }

    private boolean foreground;
    private void goForeground(Notification n) {
        // Once in the foreground, later calls only replace the notification under the same
        // NOTIF_ID.
        if (foreground) { nm.notify(NOTIF_ID, n); return; }
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTIF_ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NOTIF_ID, n);
        foreground = true;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // اجعلها "أولوية" فوراً: لا تغلب نظام الذاكرة عليها أثناء التنزيل في الخلفية
        goForeground(build("جارٍ تجهيز التنزيل…", "", 0, true));
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            final String id = intent.getStringExtra(EXTRA_ID);
            final Store.Item it = Store.get(this).find(id);
            if (it != null) {
                // Clears an earlier cancel so the restarted item is not skipped by runItem's first
                // check.
                cancelled.remove(id);
                it.status = "queued"; it.error = "";
                Store.get(this).changed();
                pending.incrementAndGet();
                // The timeout is 6 × 60 × 60 × 1000 = 21,600,000 ms, i.e. six hours; each queued
                // item calls acquire again.
                if (wake != null) wake.acquire(6 * 60 * 60 * 1000L);
                exec.submit(new Runnable() { @Override public void run() { runItem(id); } });
            }
        } else if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancel(this, intent.getStringExtra(EXTRA_ID));
        }
        // Set after queuing so stopSelf(startId) in finishIfIdle matches the newest command
        // handled.
        lastStart = startId;
        // A cancel or an unknown id leaves pending at zero when nothing else is queued, so the
        // service stops at once.
        if (pending.get() == 0) finishIfIdle();
        return START_NOT_STICKY;
    }

    private void runItem(String id) {
        Store st = Store.get(this);
        Store.Item it = st.find(id);
        // The item vanished from the Store while waiting; pending is still decremented so the
        // count stays balanced.
        if (it == null) { cancelled.remove(id); if (pending.decrementAndGet() <= 0) finishIfIdle(); return; }
        try {
            // remove both tests and clears the mark; the return still runs finally, which
            // decrements pending.
            if (cancelled.remove(id)) { return; }           // أُلغي قبل أن يبدأ
            // Catches items that cancel set to paused while they waited.
            if (!"queued".equals(it.status)) return;        // لم يعد في الطابور
            it.status = "running"; st.changed();
            fetchThumb(this, it);                            // صورة المصغّرة في السجل (ثانوية)
            st.changed();

            // A one-element array lets the anonymous callback update the timestamp; only the
            // worker thread touches it.
            final long[] lastUi = {0};
            Downloader.download(this, it, new Downloader.Progress() {
                @Override public boolean cancelled() {
                    // Also true when the item was deleted from the Store, so the download stops
                    // and the catch blocks clean up its files.
                    return DownloadService.cancelled.contains(id) || st.find(id) == null;
                }
                @Override public void update(int prog, long got, long total) {
                    it.progress = prog;
                    // A negative got marks the conversion stage; bytes and totalBytes keep their
                    // last download values.
                    if (got >= 0) { it.bytes = got; it.totalBytes = total; it.stage = "download"; }
                    else it.stage = "convert";
                    long now = System.currentTimeMillis();
                    // حدّث الإشعار/الواجهة بحدّ أقصى ~مرة كل 0.7 ثانية
                    if (now - lastUi[0] > 700 || prog >= 1000) {
                        // Progress runs 0 to 1000 in tenths of a percent, so prog 457 shows "45%".
                        // Updates are throttled to one per 700 ms, except the final 1000.
                        lastUi[0] = now;
                        st.changed();
                        String top = it.displayTitle();
                        String sub = "convert".equals(it.stage)
                                ? ("تجهيز الصوت والترجمة… " + (prog / 10) + "%")
                                : ((prog / 10) + "%  •  " + DownloadsActivity.size(it.bytes));
                        goForeground(build(top, sub, prog, false));
                    }
                }
            });
            // Reached only when download returns without throwing.
            it.status = "done"; it.progress = 1000; it.error = "";
            st.changed();
            notifyDone(it, true);
        } catch (Net.CancelledException c) {
            // Net.CancelledException lands here: no notification is posted, and an item deleted
            // meanwhile has its partial files removed.
            if (it != null) {
                it.status = "paused";
                if (st.find(id) == null) cleanup(this, it);   // حُذف أثناء التنزيل → نظّف لا ترك رمادي
                st.changed();
            }
        } catch (Throwable e) {
            if (it != null) {
                // A deleted item is cleaned silently. Otherwise it is marked failed with the
                // exception message, or the class's simple name when that is null or empty.
                if (st.find(id) == null) cleanup(this, it);   // حُذف أثناء التنزيل → نظّف
                else {
                    it.status = "failed";
                    String m = e.getMessage();
                    it.error = (m == null || m.isEmpty()) ? e.getClass().getSimpleName() : m;
                    notifyDone(it, false);
                }
                st.changed();
            }
        } finally {
            // Runs on every path, including the early returns, so pending is decremented exactly
            // once per submitted item.
            cancelled.remove(id);
            if (pending.decrementAndGet() <= 0) finishIfIdle();
        }
    }

    /** ينزّل صورة الغلاف للسجلّ (لا يؤثر على التنزيل). */
    static void fetchThumb(Context ctx, Store.Item it) {
        try {
            // Skips the fetch when the saved thumbnail file still exists. thumb is preferred over
            // poster, and only URLs starting with http are fetched.
            if (it.thumbPath != null && !it.thumbPath.isEmpty() && new File(it.thumbPath).exists()) return;
            String url = it.thumb != null && !it.thumb.isEmpty() ? it.thumb : it.poster;
            if (url == null || !url.startsWith("http")) return;
            byte[] b = Net.fetch(url, null, 0, -1, null);
            // A body under 500 bytes is taken as not an image and nothing is saved.
            if (b.length < 500) return;                 // رد صغير = ليس صورة
            File dir = new File(Store.dir(ctx), ".thumbs"); dir.mkdirs();
            File o = new File(dir, it.id + ".jpg");
            Downloader.write(o, b);
            // The caller saves this through st.changed(). The catch swallows every error, so a
            // thumbnail never affects the download.
            it.thumbPath = o.getPath();
        } catch (Throwable ignored) {}
    }

    /** ينظّف كل ما يخصّ عنصراً: مجلّده المؤقت، ملفاته (حتى المنسي)، ترجمته، صورته. */
    static void cleanup(Context ctx, Store.Item it) {
        File root = Store.dir(ctx);
        com.quabevan.app.Downloader.deleteTree(new File(root, ".tmp_" + it.id));   // المجلّد المؤقت
        // أي ملف نشأ من الاسم الأساسي (الفيديو/الصوت/المسار/الترجمات)
        if (it.baseName != null && !it.baseName.isEmpty()) {
            File[] files = root.listFiles();
            if (files != null) for (File f : files) {
                String n = f.getName();
                // With baseName "Show", "Show.mp4" and "Show.ar.srt" are deleted but "Show. Part
                // 2.mp4" is kept.
                if (n.startsWith(it.baseName + ".") && !n.startsWith(it.baseName + ". ")) f.delete(); // لا تطاول اسماً آخر
            }
        }
        if (it.filePath != null && !it.filePath.isEmpty()) new File(it.filePath).delete();
        if (it.subPath  != null && !it.subPath.isEmpty())  new File(it.subPath).delete();
        if (it.thumbPath != null && !it.thumbPath.isEmpty()) new File(it.thumbPath).delete();
        if (it.subCache != null && !it.subCache.isEmpty()) new File(it.subCache).delete();
    }

    private void finishIfIdle() {
        // Another item was submitted after the caller's check, so the service keeps running. A
        // start that arrives after this check has a newer id, so stopSelf(start) leaves it running.
        int start = lastStart;
        if (pending.get() > 0) return;
        if (wake != null && wake.isHeld()) { try { wake.release(); } catch (Throwable ignored) {} }
        // Removes the progress notification; resetting foreground makes the next goForeground call
        // startForeground again.
        stopForeground(true);
        foreground = false;
        stopSelf(start);
    }

    private PendingIntent openList() {
        Intent i = new Intent(this, DownloadsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The fixed request code 1 with FLAG_UPDATE_CURRENT gives every notification the same
        // PendingIntent to the downloads list.
        return PendingIntent.getActivity(this, 1, i, flags);
    }

    private Notification build(String title, String text, int progress, boolean indeterminate) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        // The maximum of 1000 matches the tenths-of-percent scale; ongoing and alert-once keep the
        // frequent updates silent and non-dismissable.
        b.setSmallIcon(android.R.drawable.stat_sys_download)
         .setContentTitle(title)
         .setContentText(text)
         .setOngoing(true)
         .setOnlyAlertOnce(true)
         .setContentIntent(openList())
         .setProgress(1000, progress, indeterminate);
        return b.build();
    }

    private void notifyDone(Store.Item it, boolean ok) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        b.setSmallIcon(ok ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
         .setContentTitle(ok ? "اكتمل التنزيل" : "فشل التنزيل")
         .setContentText(it.displayTitle() + (ok ? "" : (" — " + it.error)))
         .setAutoCancel(true)
         .setContentIntent(openList());
        // Keyed by the id's hashCode, so each item gets its own result notification, and a later
        // result replaces the earlier one.
        nm.notify(it.id.hashCode(), b.build());
    }

    @Override public void onDestroy() {
        // Interrupts the running item and drops any still queued.
        exec.shutdownNow();
        if (wake != null && wake.isHeld()) { try { wake.release(); } catch (Throwable ignored) {} }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
