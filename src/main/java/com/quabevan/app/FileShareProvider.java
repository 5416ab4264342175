package com.quabevan.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * يشارك ملفات التنزيل مع المشغلات الخارجية عبر content:// بدل file://.
 * الرابط: content://authority/<اسم الملف>  ويُمنح صلاحية قراءة مؤقتة (FLAG_GRANT_READ_URI_PERMISSION).
 */
public class FileShareProvider extends ContentProvider {

    /** رابط محتوى لملف داخل مجلد التنزيلات. */
    static Uri uriFor(Context ctx, File file) {
        // Only the file name is kept, so the URI reaches only files directly inside the Store
        // directory, where resolve looks.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(ctx.getPackageName() + ".files")
                .appendPath(file.getName())
                .build();
    }

    /** يفتح ملفاً محلياً (فيديو/صوت) في مشغّل خارجي مع اقتراح الترجمة العربية تلقائياً. */
    static void openExternal(Activity a, File file, String arSubPath, String title) {
        Uri uri = uriFor(a, file);
        Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime(file.getName()))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (title != null && !title.isEmpty()) {
            // Set under both a plain "title" key and EXTRA_TITLE because players read different
            // keys.
            i.putExtra("title", title);
            i.putExtra(Intent.EXTRA_TITLE, title);
        }
        if (arSubPath != null && !arSubPath.isEmpty()) {
            File subFile = new File(arSubPath);
            if (subFile.exists()) {
                Uri subUri = uriFor(a, subFile);
                // عدة أسماء للمفاتيح لأن المشغلات تختلف بتسميتها
                i.putExtra("subs",        new Parcelable[]{subUri});
                i.putExtra("subs.name",   new String[]{"العربية"});
                i.putExtra("subs.enable", new Parcelable[]{subUri});
                i.putExtra("subtitles_location", subUri.toString());
                // الرابط داخل ClipData يجعل النظام يمنح إذن قراءته مع الـ Intent
                i.setClipData(ClipData.newRawUri("subtitle", subUri));
            }
        }
        try {
            // If starting the chooser throws, a short toast is shown instead.
            a.startActivity(Intent.createChooser(i, "فتح بواسطة"));
        } catch (Exception e) {
            Toast.makeText(a, "لا يوجد مشغّل خارجي", Toast.LENGTH_SHORT).show();
        }
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Rejects a missing segment, any slash and names starting with a dot. That rules out "..",
        // plus the .thumbs and .tmp_ entries in the same directory.
        if (name == null || name.contains("/") || name.startsWith(".")) {
            throw new FileNotFoundException();
        }
        File f = new File(Store.dir(getContext()), name);
        if (!f.exists()) throw new FileNotFoundException();
        return f;
    }

    static String mime(String name) {
        // Locale.US lowercasing avoids locale-specific case rules, so "MOVIE.MKV" still maps to
        // video/x-matroska.
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".mp4") || n.endsWith(".m4v")) return "video/mp4";
        if (n.endsWith(".ts"))  return "video/mp2t";
        if (n.endsWith(".mkv")) return "video/x-matroska";
        if (n.endsWith(".webm")) return "video/webm";
        if (n.endsWith(".m4a")) return "audio/mp4";
        if (n.endsWith(".srt")) return "application/x-subrip";
        if (n.endsWith(".vtt")) return "text/vtt";
        return "application/octet-stream";
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        String last = uri.getLastPathSegment();
        return last == null ? null : mime(last);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = resolve(uri);
        // Always opened read-only, whatever mode the caller asks for.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String sort) {
        try {
            File f = resolve(uri);
            MatrixCursor c = new MatrixCursor(new String[]{
                    android.provider.OpenableColumns.DISPLAY_NAME,
                    android.provider.OpenableColumns.SIZE});
            // Returns the DISPLAY_NAME and SIZE columns of OpenableColumns and ignores the
            // projection, selection and sort arguments.
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (FileNotFoundException e) {
            // A missing or rejected file yields a null cursor rather than an exception.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues v)                       { return null; }
    @Override public int delete(Uri u, String s, String[] a)                    { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a)   { return 0; }
}
