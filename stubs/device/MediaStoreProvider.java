// Stand-in for the device's media store provider (authority "media"), which Robolectric lacks.
// It indexes the files under Environment.getExternalStorageDirectory() in SQLite, brought up to
// date before each query, and answers queries on the images, video, audio and files collections,
// deletes of an item (row and file), and MediaStore.createDeleteRequest's call with a
// PendingIntent for a confirmation screen.
package device;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

    /** What the confirmation screen's intent asks for. */
    public static final String ACTION_CONFIRM_DELETE = "device.media.CONFIRM_DELETE";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, media_type INTEGER, _size INTEGER, date_added INTEGER,"
                + " date_modified INTEGER)");
        return true;
    }

    /** 1 image, 2 audio, 3 video, else 0, as MediaStore.Files.FileColumns.MEDIA_TYPE. */
    private static int mediaType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (ext.matches("jpe?g|png|gif|webp|bmp|heic")) return 1;
        if (ext.matches("mp3|m4a|aac|wav|ogg|flac|amr")) return 2;
        if (ext.matches("mp4|3gp|mkv|webm|mov|avi")) return 3;
        return 0;
    }

    private void index(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                index(f);
                continue;
            }
            ContentValues v = new ContentValues();
            v.put("_data", f.getAbsolutePath());
            v.put("_display_name", f.getName());
            v.put("media_type", mediaType(f.getName()));
            v.put("_size", f.length());
            v.put("date_added", f.lastModified() / 1000);
            v.put("date_modified", f.lastModified() / 1000);
            db.insertWithOnConflict("files", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    private void sync() {
        try (Cursor c = db.query("files", new String[]{"_id", "_data"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                if (!new File(c.getString(1)).exists()) db.delete("files", "_id=?", new String[]{c.getString(0)});
            }
        }
        index(Environment.getExternalStorageDirectory());
    }

    /** The rows of a uri, content://media/external/{images|video|audio}/media[/id] or .../file[/id], that match. */
    private Cursor rows(Uri uri, String[] projection, String selection, String[] args, String order) {
        sync();
        List<String> seg = uri.getPathSegments();
        List<String> a = new ArrayList<>();
        String type = seg.contains("images") ? "1" : seg.contains("audio") ? "2" : seg.contains("video") ? "3" : null;
        String w = "1";
        if (type != null) {
            w += " AND media_type=?";
            a.add(type);
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            w += " AND _id=?";
            a.add(last);
        }
        if (selection != null) {
            w += " AND (" + selection + ")";
            if (args != null) a.addAll(Arrays.asList(args));
        }
        return db.query("files", projection, w, a.toArray(new String[0]), null, null, order);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return rows(uri, projection, selection, args, order);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = 0;
        try (Cursor c = rows(uri, new String[]{"_id", "_data"}, selection, args, null)) {
            while (c.moveToNext()) {
                new File(c.getString(1)).delete();
                n += db.delete("files", "_id=?", new String[]{c.getString(0)});
            }
        }
        return n;
    }

    /** MediaStore.createDeleteRequest: a PendingIntent, under "result", for a screen that confirms the delete. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) return null;
        Intent confirm = new Intent(ACTION_CONFIRM_DELETE).putExtras(extras);
        Bundle r = new Bundle();
        r.putParcelable("result", PendingIntent.getActivity(getContext(), 0, confirm,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return r;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gets null here, where the platform's media provider answers with the MIME type
        // of the collection or item.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting always throws here, while the platform's media store accepts inserts and
        // returns the new item's uri.
        throw new UnsupportedOperationException("insert");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Updates always throw here, unlike the platform's media store, which updates the matching
        // rows.
        throw new UnsupportedOperationException("update");
    }
}
