/*
 * Shows the download records from Store as cards in a right-to-left layout built entirely in code,
 * and lets the user play, open externally, export, pause, resume or delete each one. onResume
 * registers the refresh Runnable with Store and runs it once, and onPause unregisters it, so the
 * list follows Store only while the screen is visible. Adapter.getView builds each card from the
 * shared items list and picks its status text and buttons from the item's status string. Export
 * copies the video, plus an optional subtitle, into Download/CIMAX on a background thread: through
 * MediaStore on API 29 and above, or by a direct file copy after a storage permission request
 * below that.
 */
package com.quabevan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** شاشة التنزيلات — بطاقات كبيرة واضحة، مسافات وتباعد مريح. */
public class DownloadsActivity extends Activity {

	/**
	 * Snapshot of Store.all(). Only refresh fills it, by clearing and reloading it before it
	 * notifies the adapter, which reads it by position.
	 */
	private final List<Store.Item> items = new ArrayList<Store.Item>();
	private Adapter adapter;
	private TextView empty;
	/**
	 * sizeOf is not overridden, so the limit of 40 counts bitmaps, not bytes. At most 40 decoded
	 * thumbnails stay cached, keyed by file path.
	 */
	private final LruCache<String, Bitmap> thumbs = new LruCache<String, Bitmap>(40);

	// ألوان ثابتة
	static final int BG = 0xFF050609;
	static final int CARD = 0xFF10131B;
	static final int ACCENT = 0xFF2563EB;
	static final int MUTED = 0xFF9AA3B2;
	static final int TEXT = 0xFFFFFFFF;

	@Override protected void onCreate(Bundle b) {
		super.onCreate(b);
		// Fonts is set up before any view is created, and Fonts.apply runs again on the finished
		// tree just before setContentView.
		Fonts.installGlobal(this);
		getWindow().setStatusBarColor(BG);
		getWindow().setNavigationBarColor(BG);
		getWindow().setBackgroundDrawable(new ColorDrawable(BG));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		root.setBackgroundColor(BG);

		// رأس أنيق: زر رجوع + عنوان
		LinearLayout head = new LinearLayout(this);
		head.setGravity(Gravity.CENTER_VERTICAL);
		head.setPadding(dp(14), dp(14), dp(14), dp(10));
		ImageButton back = new ImageButton(this);
		back.setImageResource(R.drawable.ic_back);
		back.setScaleType(ImageView.ScaleType.FIT_CENTER);
		back.setPadding(dp(11), dp(11), dp(11), dp(11));
		back.setContentDescription("رجوع");
		back.setBackground(glassCircle(false));
		back.setFocusable(true);
		// A new background is made on every focus change, so the focus ring appears when focus
		// moves with a keyboard or remote.
		back.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) { v.setBackground(glassCircle(hasFocus)); }
		});
		back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
		head.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
		TextView title = new TextView(this);
		title.setText("التنزيلات");
		title.setTextColor(TEXT); title.setTypeface(Fonts.bold700(this)); title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		title.setPadding(dp(12), 0, dp(12), 0);
		head.addView(title);
		root.addView(head);

		empty = new TextView(this);
		empty.setText("لا توجد تنزيلات بعد.\n\nافتح أي فلم أو حلقة، شغّل الفيديو، ثم اضغط زر «تنزيل» بجانب زر الرجوع.");
		empty.setTextColor(MUTED);
		empty.setGravity(Gravity.CENTER);
		empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		empty.setPadding(dp(32), dp(48), dp(32), dp(32));
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The empty text stays in the tree and
		// refresh toggles its visibility.
		root.addView(empty, new LinearLayout.LayoutParams(-1, -2));

		ListView lv = new ListView(this);
		// Removing the divider drawable while keeping its height leaves a plain 10dp gap between
		// cards.
		lv.setDivider(null); lv.setDividerHeight(dp(10));
		lv.setPadding(dp(14), dp(4), dp(14), dp(20));
		lv.setClipToPadding(false);
		// Lets the action pills inside each card take focus. Combined with Adapter.isEnabled
		// returning false, the rows themselves are never selectable.
		lv.setItemsCanFocus(true);
		adapter = new Adapter();
		lv.setAdapter(adapter);
		// Zero height with weight 1 makes the list fill whatever height the header and empty text
		// leave.
		root.addView(lv, new LinearLayout.LayoutParams(-1, 0, 1));
		Fonts.apply(root);
		setContentView(root);
	}

	/** خلفية زر رجوع زجاجية واضحة مع حلقة تركيز. */
	private android.graphics.drawable.GradientDrawable glassCircle(boolean focused) {
		// Faint white fill and stroke normally, accent-tinted fill with a lighter blue stroke when
		// focused. Each call returns a new drawable, so no two views share one.
		android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
		d.setShape(android.graphics.drawable.GradientDrawable.OVAL);
		d.setColor(focused ? 0x662563EB : 0x1FFFFFFF);
		d.setStroke(dp(1), focused ? 0xFF60A5FA : 0x33FFFFFF);
		return d;
	}

	/**
	 * Kept as a field so onPause can unlisten the same instance that onResume registered.
	 */
	private final Runnable refresh = new Runnable() {
		@Override public void run() {
			items.clear();
			items.addAll(Store.get(DownloadsActivity.this).all());
			adapter.notifyDataSetChanged();
			empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		}
	};

	/**
	 * Reloading on every resume also picks up changes made while another screen was in front,
	 * because no listener was registered during that time.
	 */
	@Override protected void onResume() { super.onResume(); Store.get(this).listen(refresh); refresh.run(); }
	@Override protected void onPause() { super.onPause(); Store.get(this).unlisten(refresh); }

	/**
	 * Rounds to the nearest pixel. For example, 14dp at density 2.75 gives 38.5 + 0.5, which
	 * truncates to 39.
	 */
	private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

	/**
	 * Uses binary units and Locale.US so the decimal point stays ASCII. 1610612736 bytes gives
	 * "1.50 GB", 5242880 gives "5.0 MB", and zero or negative sizes give "0 MB".
	 */
	static String size(long bytes) {
		if (bytes <= 0) return "0 MB";
		if (bytes >= 1024L * 1024 * 1024) return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
		return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
	}

	/**
	 * convert is ignored, so every call builds a fresh card. Each card captures its own item for
	 * its listeners.
	 */
	private final class Adapter extends BaseAdapter {
		@Override public int getCount() { return items.size(); }
		@Override public Object getItem(int p) { return items.get(p); }
		@Override public long getItemId(int p) { return p; }
		@Override public boolean isEnabled(int p) { return false; }
		@Override public View getView(int pos, View convert, ViewGroup parent) {
			final Store.Item it = items.get(pos);
			LinearLayout card = new LinearLayout(DownloadsActivity.this);
			card.setOrientation(LinearLayout.VERTICAL);
			card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
			card.setPadding(dp(12), dp(12), dp(12), dp(10));
			GradientDrawable cb = new GradientDrawable();
			cb.setCornerRadius(dp(18));
			cb.setColor(CARD);
			cb.setStroke(1, 0x22FFFFFF);
			card.setBackground(cb);
			card.setOnLongClickListener(new View.OnLongClickListener() {
				@Override public boolean onLongClick(View v) {
					// The long press is consumed even when there is no log to show.
					if (it.log != null && !it.log.isEmpty()) showLog(it); return true;
				}
			});

			LinearLayout top = new LinearLayout(DownloadsActivity.this);
			top.setOrientation(LinearLayout.HORIZONTAL);
			top.setGravity(Gravity.CENTER_VERTICAL);

			// مصغّرة: عريضة للحلقة (بنر)، عمودية للفلم (بوستر)
			boolean wide = "tv".equals(it.type) && it.thumb != null && !it.thumb.isEmpty() && !it.thumb.equals(it.poster);
			ImageView ph = new ImageView(DownloadsActivity.this);
			ph.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Clipping to the rounded background outline makes the cropped bitmap take the 12dp
			// corners.
			ph.setClipToOutline(true);
			GradientDrawable phb = new GradientDrawable(); phb.setCornerRadius(dp(12)); phb.setColor(0xFF1E2330);
			ph.setBackground(phb);
			// When thumbPath has no decodable image, a centered play icon is shown instead of a
			// cropped bitmap.
			Bitmap th = thumb(it.thumbPath);
			if (th != null) ph.setImageBitmap(th);
			else { ph.setImageResource(R.drawable.ic_play); ph.setScaleType(ImageView.ScaleType.CENTER); }
			LinearLayout.LayoutParams ppr = wide
					? new LinearLayout.LayoutParams(dp(128), dp(72))
					: new LinearLayout.LayoutParams(dp(68), dp(100));
			ppr.setMarginEnd(dp(12));
			top.addView(ph, ppr);
			// Tapping the thumbnail plays only finished downloads.
			if ("done".equals(it.status)) ph.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { play(it); } });

			LinearLayout mid = new LinearLayout(DownloadsActivity.this);
			mid.setOrientation(LinearLayout.VERTICAL);
			TextView t = new TextView(DownloadsActivity.this);
			t.setText(it.title); t.setTextColor(TEXT); t.setTypeface(Fonts.bold700(DownloadsActivity.this)); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END);
			mid.addView(t);
			if ("tv".equals(it.type) && it.season > 0) {
				TextView se = new TextView(DownloadsActivity.this);
				se.setText("الموسم " + it.season + " • الحلقة " + it.episode);
				se.setTextColor(0xFF93C5FD); se.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				mid.addView(se);
			}
			TextView st = new TextView(DownloadsActivity.this);
			st.setTextColor(MUTED); st.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			st.setPadding(0, dp(4), 0, 0);
			// Any "  •  " already inside the quality text is collapsed to a space, so it cannot
			// look like an extra field separator.
			String q = (it.quality != null && !it.quality.isEmpty()) ? "  •  " + it.quality.replace("  •  ", " ") : "";
			String txt;
			// progress is counted in tenths of a percent (0–1000), so 456 shows as 45%. Every
			// status not listed here falls to the paused text.
			switch (it.status) {
				case "done": txt = size(it.bytes) + q + ((it.subPath != null && !it.subPath.isEmpty()) ? "  •  ترجمة عربية" : ""); break;
				// The "convert" stage shows only a percentage. The download stage adds the bytes
				// so far, and adds the approximate total only when totalBytes exceeds bytes.
				case "running": txt = "convert".equals(it.stage) ? "جارٍ تجهيز الصوت والترجمة… " + (it.progress / 10) + "%" : "جارٍ التنزيل " + (it.progress / 10) + "%  •  " + size(it.bytes) + (it.totalBytes > it.bytes ? " من ~" + size(it.totalBytes) : ""); break;
				case "queued": txt = "في الانتظار…"; break;
				case "failed": txt = "فشل التنزيل — اضغط استئناف للمحاولة مجدداً"; break;
				default: txt = "متوقف مؤقتاً  •  " + (it.progress / 10) + "%"; break;
			}
			st.setText(txt);
			if ("failed".equals(it.status)) st.setTextColor(0xFFF87171);
			mid.addView(st);
			top.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));
			card.addView(top);

			if (!"done".equals(it.status)) {
				ProgressBar pb = new ProgressBar(DownloadsActivity.this, null, android.R.attr.progressBarStyleHorizontal);
				// A max of 1000 matches the progress scale. Queued items get an indeterminate bar
				// because they have no progress yet.
				pb.setMax(1000); pb.setProgress(it.progress); pb.setIndeterminate("queued".equals(it.status));
				pb.setProgressTintList(android.content.res.ColorStateList.valueOf(ACCENT));
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(5));
				lp.topMargin = dp(10);
				card.addView(pb, lp);
			}

			// فاصل رفيع ثم صف أزرار واضح
			View sep = new View(DownloadsActivity.this);
			sep.setBackgroundColor(0x14FFFFFF);
			LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, 1);
			sp.topMargin = dp(10);
			card.addView(sep, sp);

			LinearLayout row = new LinearLayout(DownloadsActivity.this);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(0, dp(8), 0, 0);
			// Done items get play, external player and save. Running or queued items get pause,
			// which calls DownloadService.cancel. Every other status, such as failed or paused,
			// gets resume through DownloadService.start.
			if ("done".equals(it.status)) {
				row.addView(action(R.drawable.ic_play, "تشغيل", true, new View.OnClickListener() { public void onClick(View v){ play(it); } }));
				row.addView(action(R.drawable.ic_open, "مشغّل خارجي", false, new View.OnClickListener() { public void onClick(View v){ openExternal(it); } }));
				row.addView(action(R.drawable.ic_save, "حفظ", false, new View.OnClickListener() { public void onClick(View v){ export(it); } }));
			} else {
				if ("running".equals(it.status) || "queued".equals(it.status)) {
					row.addView(action(R.drawable.ic_pause_dl, "إيقاف مؤقت", false, new View.OnClickListener() { public void onClick(View v){ DownloadService.cancel(DownloadsActivity.this, it.id); } }));
				} else {
					row.addView(action(R.drawable.ic_resume, "استئناف", true, new View.OnClickListener() { public void onClick(View v){ DownloadService.start(DownloadsActivity.this, it.id); } }));
				}
			}
			// This weighted empty view pushes the delete button to the far end of the row.
			row.addView(new View(DownloadsActivity.this), new LinearLayout.LayoutParams(0, 1, 1));
			row.addView(action(R.drawable.ic_delete, "حذف", false, new View.OnClickListener() {
				public void onClick(View v) { confirmDelete(it); }
			}));
			card.addView(row, new LinearLayout.LayoutParams(-1, -2));
			Fonts.apply(card);
			return card;
		}
	}

	// ======== أزرار وعمليات ========

	private View action(int icon, String label, boolean primary, View.OnClickListener l) {
		// A pill-shaped button made from a LinearLayout holding an icon and a label. It sets its
		// own layout params, so callers add it without passing any.
		LinearLayout b = new LinearLayout(this);
		b.setOrientation(LinearLayout.HORIZONTAL);
		b.setGravity(Gravity.CENTER_VERTICAL);
		b.setPadding(dp(10), dp(7), dp(12), dp(7));
		b.setBackground(pill(primary ? ACCENT : 0x14FFFFFF, false));
		// A LinearLayout is neither focusable nor clickable by default, so both must be turned on
		// for the remote and the click listener.
		b.setFocusable(true); b.setClickable(true);
		b.setContentDescription(label);
		b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) { v.setBackground(pill(primary ? ACCENT : 0x14FFFFFF, hasFocus)); }
		});
		ImageView iv = new ImageView(this);
		iv.setImageResource(icon);
		// The delete action is detected by its icon id, and both its icon and its label are tinted
		// red.
		if (icon == R.drawable.ic_delete) iv.setColorFilter(0xFFF87171);
		LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(20), dp(20));
		b.addView(iv, ip);
		TextView t = new TextView(this);
		t.setText(label); t.setTextColor(icon == R.drawable.ic_delete ? 0xFFF87171 : TEXT);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		t.setPadding(dp(6), 0, 0, 0);
		b.addView(t);
		b.setOnClickListener(l);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(38));
		lp.setMarginEnd(dp(8));
		b.setLayoutParams(lp);
		return b;
	}

	private GradientDrawable pill(int color, boolean focused) {
		GradientDrawable g = new GradientDrawable();
		// A 19dp radius is half of the 38dp height that action gives its pills, so the ends are
		// fully round. The stroke is drawn only while focused.
		g.setCornerRadius(dp(19));
		g.setColor(color);
		if (focused) g.setStroke(dp(2), 0xFF60A5FA);
		return g;
	}

	private Button button(String txt, boolean primary, View.OnClickListener l) {
		Button b = new Button(this);
		b.setText(txt); b.setAllCaps(false); b.setTextColor(TEXT); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		b.setMinHeight(0); b.setMinimumHeight(0); b.setPadding(dp(12), dp(8), dp(12), dp(8));
		GradientDrawable g = new GradientDrawable(); g.setCornerRadius(dp(18));
		g.setColor(primary ? ACCENT : 0xFF1E2330);
		b.setBackground(g);
		b.setOnClickListener(l); b.setFocusable(true);
		return b;
	}

	private Bitmap thumb(String path) {
		// Checks the cache before the disk. inSampleSize 2 halves each dimension, a quarter of the
		// pixels. A decode that fails is not cached, so it is tried again on the next getView.
		if (path == null || path.isEmpty()) return null;
		Bitmap b = thumbs.get(path);
		if (b != null) return b;
		if (!new File(path).exists()) return null;
		BitmapFactory.Options o = new BitmapFactory.Options(); o.inSampleSize = 2;
		b = BitmapFactory.decodeFile(path, o);
		if (b != null) thumbs.put(path, b);
		return b;
	}

	private File file(Store.Item it) {
		// Returns null for an empty path, so callers must check both null and exists().
		return (it.filePath == null || it.filePath.isEmpty()) ? null : new File(it.filePath);
	}

	private void play(Store.Item it) {
		File f = file(it);
		// The player gets the video path, subtitle path, id and title, plus a subtitle line that
		// shows season and episode for TV items and the quality otherwise.
		if (f == null || !f.exists()) { Toast.makeText(this, "الملف غير موجود", Toast.LENGTH_LONG).show(); return; }
		startActivity(new Intent(this, PlayerActivity.class)
				.putExtra("path", f.getPath())
				.putExtra("sub", it.subPath).putExtra("id", it.id).putExtra("title", it.title)
				.putExtra("subtitle", "tv".equals(it.type) && it.season > 0 ? ("الموسم " + it.season + " • الحلقة " + it.episode) : it.quality));
	}

	private void openExternal(Store.Item it) {
		File f = file(it);
		// Does nothing at all when the file is missing.
		if (f != null && f.exists()) FileShareProvider.openExternal(this, f, it.subPath, it.displayTitle());
	}

	private void showLog(Store.Item it) {
		// The same text is shown in the dialog and copied to the clipboard by the copy button.
		String msg = "CIMAX " + it.displayTitle() + "\n" + it.status
				+ (it.error.isEmpty() ? "" : " — " + it.error) + "\n" + it.log;
		new AlertDialog.Builder(this).setTitle("تفاصيل التنزيل").setMessage(msg)
				.setPositiveButton("نسخ", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) {
						((android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
								.setPrimaryClip(android.content.ClipData.newPlainText("cimax", msg));
						Toast.makeText(DownloadsActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton("إغلاق", null).show();
	}

	private void confirmDelete(final Store.Item it) {
		new AlertDialog.Builder(this).setTitle("حذف التنزيل")
				.setMessage("سيتم حذف «" + it.displayTitle() + "» من التطبيق.")
				.setPositiveButton("حذف", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) {
						// Order matters: the id is marked in DownloadService.cancelled first, then
						// the record is removed from Store. DownloadService.cleanup runs 1.5
						// seconds later on its own thread, and changed() is called right away so
						// listeners such as refresh drop the card at once.
						DownloadService.cancelled.add(it.id);
						Store.get(DownloadsActivity.this).remove(it.id);
						new Thread(new Runnable() { public void run() {
							try { Thread.sleep(1500); } catch (InterruptedException ignore) { }
							DownloadService.cleanup(DownloadsActivity.this, it);
						}}).start();
						Store.get(DownloadsActivity.this).changed();
					}
				}).setNegativeButton("إلغاء", null).show();
	}

	/**
	 * Holds the item across a storage permission request. onRequestPermissionsResult clears it
	 * after any result.
	 */
	private Store.Item pendingExport;

	private void export(final Store.Item it) {
		// Below API 29, writing into the public Downloads folder needs WRITE_EXTERNAL_STORAGE.
		// Request code 21 is matched in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			pendingExport = it;
			requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 21);
			return;
		}
		Toast.makeText(this, "جارٍ الحفظ في مجلد Download/CIMAX…", Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() {
			public void run() {
				String msg;
				try {
					File f = file(it);
					if (f == null || !f.exists()) throw new Exception("الملف غير موجود");
					exportOne(f);
					// The subtitle is copied next to itself under the video's base name, so
					// "Movie.mp4" gets "Movie.srt" and both export as a pair. An existing .srt is
					// reused. dot > 0 keeps a name like ".mkv" whole.
					if (it.subPath != null && !it.subPath.isEmpty() && new File(it.subPath).exists()) {
						File sub = new File(it.subPath);
						String fn = f.getName();
						int dot = fn.lastIndexOf('.');
						String base = dot > 0 ? fn.substring(0, dot) : fn;
						File srt = new File(sub.getParentFile(), base + ".srt");
						if (!srt.exists()) Downloader.copy(sub, srt);
						exportOne(srt);
					}
					msg = "✓ تم الحفظ في Download/CIMAX";
				} catch (Exception e) { msg = "تعذّر الحفظ: " + e.getMessage(); }
				final String result = msg;
				runOnUiThread(new Runnable() { public void run() {
					Toast.makeText(DownloadsActivity.this, result, Toast.LENGTH_LONG).show();
				}});
			}
		}).start();
	}

	private void exportOne(File src) throws Exception {
		// On API 29 and above, a Downloads row is inserted under Download/CIMAX with IS_PENDING
		// set to 1. The bytes are streamed into it, and IS_PENDING is then cleared so the entry
		// becomes visible to other apps.
		if (Build.VERSION.SDK_INT >= 29) {
			ContentResolver cr = getContentResolver();
			ContentValues cv = new ContentValues();
			cv.put(MediaStore.Downloads.DISPLAY_NAME, src.getName());
			cv.put(MediaStore.Downloads.MIME_TYPE, FileShareProvider.mime(src.getName()));
			cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/CIMAX");
			cv.put(MediaStore.Downloads.IS_PENDING, 1);
			Uri dst = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
			if (dst == null) throw new Exception("MediaStore");
			// Copies in 512 KiB chunks. read returns -1 at end of stream, which stops the loop. A
			// failed copy closes both streams and removes the half-written row.
			try (OutputStream out = cr.openOutputStream(dst); InputStream in = new FileInputStream(src)) {
				byte[] buf = new byte[512 * 1024];
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			} catch (Exception e) { cr.delete(dst, null, null); throw e; }
			cv.clear(); cv.put(MediaStore.Downloads.IS_PENDING, 0);
			cr.update(dst, cv, null, null);
		} else {
			// Before API 29, the file is copied straight into the public Download/CIMAX folder,
			// and the media scanner is told about the new path.
			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CIMAX");
			dir.mkdirs();
			File dst = new File(dir, src.getName());
			Downloader.copy(src, dst);
			android.media.MediaScannerConnection.scanFile(this, new String[]{dst.getPath()}, null, null);
		}
	}

	@Override public void onRequestPermissionsResult(int rc, String[] p, int[] g) {
		super.onRequestPermissionsResult(rc, p, g);
		// export runs again only for request 21 when the permission was granted; a denial just
		// drops the pending item.
		if (rc == 21 && pendingExport != null && g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) export(pendingExport);
		pendingExport = null;
	}
}
