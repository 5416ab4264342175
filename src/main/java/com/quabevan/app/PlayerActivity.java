/*
 * Plays a network stream or a local file through a MediaPlayer drawn on a SurfaceView, with
 * overlay controls built in code. For a stream the stream extra is true, path is a URL and a
 * headers map is passed. Everything is read from the intent in onCreate, and prepareAsync starts
 * playback once the player is ready; the prepared flag gates every player call before that. A 200
 * ms tick on the main handler moves the seek bar and elapsed time and shows the cue for the
 * current position shifted by offsetMs, which sync can set from a background thread's result.
 * onDestroy stops the tick and releases the player.
 */
package com.quabevan.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The native player: a stream from WatchActivity (with its replay headers) or a finished download,
 * with the Arabic subtitle over the video, its sync, the next episode and the download button.
 */
public class PlayerActivity extends Activity {
    /**
     * A main-looper handler, so tick and its view updates run on the UI thread. onDestroy clears
     * all its callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * prepared turns true only in the prepared listener. Until then, seeking, toggling and the
     * tick leave the player alone.
     */
    private boolean stream, prepared;
    private String path, title, subtitle, poster;
    private int contentId, season, episode;
    private String contentType;
    /**
     * Empty unless a sub extra was passed. It is set only in onCreate, and sync works on this
     * list.
     */
    private List<Subs.Cue> cues = new ArrayList<>();
    /**
     * A shift applied to every cue lookup. It is 0 until a reliable sync sets it, and it is
     * written only on the UI thread.
     */
    private long offsetMs;
    private TextView subView, playBtn, elapsed, total;
    private SeekBar seek;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Fonts.installGlobal(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setStatusBarColor(0xFF000000);
        getWindow().setNavigationBarColor(0xFF000000);
        stream = getIntent().getBooleanExtra("stream", false);
        path = getIntent().getStringExtra("path");
        title = str("title"); subtitle = str("subtitle"); poster = str("poster");
        contentId = getIntent().getIntExtra("content_id", 0);
        contentType = str("content_type");
        season = getIntent().getIntExtra("season", 0);
        episode = getIntent().getIntExtra("episode", 0);
        String sub = str("sub");
        if (!sub.isEmpty()) cues = Subs.load(sub);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        SurfaceView surface = new SurfaceView(this);
        root.addView(surface, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        subView = Ui.text(this, "", 18, 600, 0xFFFFFFFF);
        subView.setGravity(Gravity.CENTER);
        subView.setShadowLayer(4, 0, 0, 0xFF000000);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        sp.bottomMargin = Ui.dp(this, 96);
        root.addView(subView, sp);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), 0);
        top.addView(button("fa-solid fa-arrow-right", "رجوع", v -> finish()));
        // The download button is shown only for a stream and passes the content fields to
        // WatchActivity.download.
        if (stream) top.addView(button("fa-solid fa-download", "تنزيل", v -> WatchActivity.download(this,
                contentId, contentType, season, episode, title, poster)));
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPaddingRelative(Ui.dp(this, 10), 0, 0, 0);
        titles.addView(Ui.line(this, title, 16, 700, 0xFFFFFFFF));
        if (!subtitle.isEmpty()) titles.addView(Ui.line(this, subtitle, 12, 400, Ui.TEXT2));
        top.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        // Sync is offered only for a local file with cues, since it is handed path; next episode
        // is offered only for a streamed series.
        if (!stream && !cues.isEmpty()) top.addView(button("fa-solid fa-wand-magic-sparkles", "مزامنة", v -> sync()));
        if (stream && "tv".equals(contentType)) top.addView(button("fa-solid fa-arrow-left", "التالية", v -> next()));
        root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // The root is right-to-left, but the time bar is forced left-to-right. Play and elapsed
        // time then sit on the left, and the seek bar fills from the left.
        bar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        bar.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 16));
        playBtn = button("fa-solid fa-play", null, v -> toggle());
        bar.addView(playBtn);
        elapsed = Ui.text(this, "0:00", 12, 500, 0xFFFFFFFF);
        bar.addView(elapsed);
        seek = new SeekBar(this);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags seek, because the tick's own setProgress also fires this listener
            // with user false. Progress is in milliseconds, since the max is the duration.
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) { if (user && prepared) player.seekTo(p); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        bar.addView(seek, new LinearLayout.LayoutParams(0, -2, 1));
        total = Ui.text(this, "0:00", 12, 500, 0xFFFFFFFF);
        bar.addView(total);
        root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(root);

        player = new MediaPlayer();
        try {
            if (stream) {
                // The stream's replay headers arrive as a serialized HashMap extra.
                @SuppressWarnings("unchecked") HashMap<String, String> h =
                        (HashMap<String, String>) getIntent().getSerializableExtra("headers");
                player.setDataSource(this, Uri.parse(path), h);
            } else player.setDataSource(path);
        } catch (Exception e) {
            Toast.makeText(this, "تعذّر تشغيل الفيديو", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        player.setOnPreparedListener(mp -> {
            prepared = true;
            seek.setMax(mp.getDuration());
            total.setText(time(mp.getDuration()));
            // Playback starts automatically once the player is prepared.
            toggle();
        });
        // A finished streamed episode of a series moves on to the next one.
        player.setOnCompletionListener(mp -> { Ui.setIcon(this, playBtn, "fa-solid fa-play"); if (stream && "tv".equals(contentType)) next(); });
        player.setOnErrorListener((mp, what, extra) -> {
            Toast.makeText(this, "تعذّر تشغيل الفيديو", Toast.LENGTH_LONG).show();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and no next episode is opened.
            return true;
        });
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            // The surface can be created or destroyed while the activity lives, and the display
            // follows it. The null checks cover callbacks arriving after onDestroy released the
            // player.
            @Override public void surfaceCreated(SurfaceHolder h) { if (player != null) player.setDisplay(h); }
            @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {}
            @Override public void surfaceDestroyed(SurfaceHolder h) { if (player != null) player.setDisplay(null); }
        });
        player.prepareAsync();
        // The tick starts now but skips the player until it is prepared.
        handler.post(tick);
    }

    private String str(String key) {
        // Missing extras become "", so later isEmpty checks need no null checks.
        String v = getIntent().getStringExtra(key);
        return v == null ? "" : v;
    }

    private TextView button(String icon, String label, View.OnClickListener onClick) {
        TextView t = Ui.icon(this, icon, 16, 0xFFFFFFFF);
        // With a label, the icon glyph and the text share one TextView at a smaller size; without
        // one, only the icon shows.
        if (label != null) { t.setText(t.getText() + " " + label); t.setTextSize(13); }
        t.setBackground(Ui.pill(this, 0x33FFFFFF, 0x26FFFFFF));
        t.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        t.setOnClickListener(onClick);
        return t;
    }

    /** The position drives the seek bar, the elapsed time and the subtitle line. */
    private final Runnable tick = new Runnable() { @Override public void run() {
        if (player == null) return;
        if (prepared) {
            int pos = player.getCurrentPosition();
            seek.setProgress(pos);
            elapsed.setText(time(pos));
            subView.setText(Subs.at(cues, pos, offsetMs));
        }
        // Reposts itself every 200 ms until onDestroy removes it or the player is null.
        handler.postDelayed(this, 200);
    }};

    private void toggle() {
        // Keeps the icon in step with the player: it shows play while paused and pause while
        // playing.
        if (!prepared) return;
        if (player.isPlaying()) { player.pause(); Ui.setIcon(this, playBtn, "fa-solid fa-play"); }
        else { player.start(); Ui.setIcon(this, playBtn, "fa-solid fa-pause"); }
    }

    private void next() {
        // Asks WatchActivity for the episode after this one and then closes this screen.
        WatchActivity.playNext(this, contentId, season, episode, title, poster);
        finish();
    }

    private void sync() {
        // A one-element array lets the cancel listener and the worker thread share a mutable flag.
        final boolean[] cancelled = {false};
        final ProgressDialog d = new ProgressDialog(this);
        d.setMessage("جارٍ مزامنة الترجمة مع الصوت…");
        d.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        d.setMax(100);
        d.setCancelable(true);
        d.setOnCancelListener(x -> cancelled[0] = true);
        d.show();
        // The worker gets the current cue list. The result is only an offset; the cues themselves
        // are not replaced.
        final List<Subs.Cue> c = cues;
        new Thread(() -> {
            String msg;
            try {
                SubtitleSync.Result r = SubtitleSync.run(path, c, new SubtitleSync.Listener() {
                    @Override public void progress(int percent) { runOnUiThread(() -> d.setProgress(percent)); }
                    @Override public boolean cancelled() { return cancelled[0]; }
                });
                if (r.reliable) {
                    final long off = r.offsetMs;
                    // offsetMs is written on the UI thread, where the tick reads it.
                    runOnUiThread(() -> offsetMs = off);
                    // Example: an offset of -1500 ms reads as -1.5 with an explicit sign.
                    msg = String.format(Locale.US, "تمت المزامنة: %+.1f ث", off / 1000.0);
                } else msg = "لم تُحدَّد الإزاحة بثقة — بقي التوقيت كما هو";
            } catch (Exception e) {
                msg = "تعذّرت المزامنة: " + e.getMessage();
            }
            final String m = msg;
            runOnUiThread(() -> {
                d.dismiss();
                // A cancelled dialog shows no toast.
                if (!cancelled[0]) Toast.makeText(this, m, Toast.LENGTH_LONG).show();
            });
        }).start();
    }

    private static String time(long ms) {
        // Example: 3,725,000 ms gives 1:02:05, and 65,000 ms gives 1:05.
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    @Override protected void onPause() {
        super.onPause();
        // Leaving the screen pauses through toggle so the play icon stays correct.
        if (prepared && player.isPlaying()) toggle();
    }

    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // player is set to null so late surface callbacks and the tick find no player.
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }
}
