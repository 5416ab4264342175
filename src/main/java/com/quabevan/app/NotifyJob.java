/*
 * Keeps server notifications flowing to the phone while the app is closed. `enable` stores the
 * enabled flag, resets the `last_id` watermark to -1, schedules the periodic job and runs one
 * `check` on a new thread. `onStartJob` runs `check` off the main thread, then reports completion.
 * `check` fetches the list through `Net.fetchText` and posts unread entries newer than the
 * watermark through `show`. It then stores the highest id seen. All state lives in the "notify"
 * preferences under the keys "enabled" and "last_id".
 */
package com.quabevan.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background notifications: a JobScheduler job polls the server's seen.php list and posts
 * android notifications for new server notifications (compared by id against the last run).
 * Runs every ~15 min, network-connected only, and persisted across reboots.
 */
public class NotifyJob extends JobService {
    static final int JOB_ID = 7301;
    static final String PREFS = "notify";
    static final String CHANNEL = "cimax_news";

    static boolean enabled(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("enabled", false);
    }

    static void enable(final Context c) {
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("enabled", true)
                .putLong("last_id", -1).apply();
        JobScheduler js = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(c, NotifyJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)   // survives reboot (needs RECEIVE_BOOT_COMPLETED)
                .build();
        js.schedule(job);
        // no backlog spam on first enable: the watermark was reset, the first check only sets it
        final Context app = c.getApplicationContext();
        // With the watermark at -1, this first check posts nothing and only records the highest
        // current id.
        new Thread(new Runnable() { public void run() { check(app); } }).start();
    }

    static void disable(Context c) {
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
        ((JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            public void run() {
                check(getApplicationContext());
                jobFinished(params, false);
            }
        }).start();
        // Returning true tells the scheduler the work continues on the thread; `jobFinished` with
        // false then marks the run done without asking for a retry.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; }

    /** Fetch the list, post notifications for unread items newer than last_id. */
    static void check(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        // This guards runs that start after `disable`, including the thread started by `enable`.
        if (!prefs.getBoolean("enabled", false)) return;
        try {
            String url = Api.url("api/seen.php?action=list");
            String body = Net.fetchText(url, null, null);
            JSONArray arr = new JSONObject(body).optJSONArray("notifications");
            if (arr == null) return;
            long lastId = prefs.getLong("last_id", -1);
            long maxId = lastId;
            NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
            // Channels are required from API 26; creating an existing channel again does not
            // change the importance the user set.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = new NotificationChannel(CHANNEL,
                        "إشعارات سيماكس", NotificationManager.IMPORTANCE_DEFAULT);
                nm.createNotificationChannel(ch);
            }
            int shown = 0;
            // walk the list from its last entry to its first
            for (int i = arr.length() - 1; i >= 0; i--) {
                JSONObject n = arr.getJSONObject(i);
                long id = n.optLong("id");
                if (id > maxId) maxId = id;
                // For example, with the watermark at -1 and ids 3, 7 and 5, nothing is shown and 7
                // is stored.
                if (lastId < 0) continue;            // first run: just establish watermark
                // At most five notifications per run, taken from the end of the list first. With
                // `lastId` 7 and ids 6, 8 and 9, where 9 is read, only 8 is shown, and `maxId`
                // becomes 9.
                if (id > lastId && n.optInt("is_read") != 1 && shown < 5) {
                    show(c, nm, (int) id, n.optString("title", "سيماكس"), n.optString("body", ""));
                    shown++;
                }
            }
            // An empty list on the first run leaves -1, which is stored as 0 so the next run is
            // not treated as first. Any exception skips this write, so the next run compares
            // against the same watermark.
            prefs.edit().putLong("last_id", Math.max(maxId, 0)).apply();
        } catch (Throwable t) {
            // network/parse hiccup: silently retry on the next scheduled run
        }
    }

    private static void show(Context c, NotificationManager nm, int id, String title, String body) {
        Intent open = new Intent(c, HomeActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the id as request code keeps one `PendingIntent` per notification, so
        // `FLAG_UPDATE_CURRENT` does not replace another's.
        PendingIntent pi = PendingIntent.getActivity(c, id, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(c, CHANNEL);
        else b = new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_bell)
         .setContentTitle(title)
         .setContentText(body)
         .setStyle(new Notification.BigTextStyle().bigText(body))
         .setAutoCancel(true)
         .setContentIntent(pi);
        nm.notify(10000 + id, b.build());
    }
}
