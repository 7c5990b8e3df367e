package com.dalmero.vault;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 从媒体库查找设备上的文件，并生成缩略图。
 */
final class MediaFinder {

    /** 缩略图最长边 */
    private static final int THUMB = 256;

    private MediaFinder() {
    }

    /**
     * Any type other than video, audio or file, null included, falls back to the images
     * collection.
     */
    private static Uri collection(String type) {
        if ("video".equals(type)) return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        if ("audio".equals(type)) return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // "file" queries the whole Files table, and scan then excludes the image, video and audio
        // rows by MEDIA_TYPE.
        if ("file".equals(type)) return MediaStore.Files.getContentUri("external");
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Items of that type, newest first, whose display name contains keyword (all when it is null
     * or empty). Image and video hits get a thumbnail made under cache.
     */
    static List<JSONObject> scan(Context c, String type, String keyword, File cache) {
        Uri col = collection(type);
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if ("file".equals(type)) {
            // 其他文件：不是图片、视频、音频的条目
            where.add(MediaStore.Files.FileColumns.MEDIA_TYPE + " NOT IN (?,?,?)");
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));
        }
        // null and "" both mean no keyword filter.
        if (keyword != null && !keyword.isEmpty()) {
            // LIKE 的通配符按字面匹配
            where.add(MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ? ESCAPE '\\'");
            // The backslash is doubled first, so the escapes added for % and _ are not escaped
            // again. For example, the keyword 50%_off becomes %50\%\_off%, which matches that
            // literal text anywhere in the name.
            args.add("%" + keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
        }
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME};
        List<JSONObject> out = new ArrayList<>();
        // With no conditions the selection is null and the args array is empty, so no placeholder
        // is left without a value.
        Cursor cur = c.getContentResolver().query(col, projection,
                where.isEmpty() ? null : TextUtils.join(" AND ", where), args.toArray(new String[0]),
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        // A null cursor gives an empty list rather than an error.
        if (cur == null) return out;
        try {
            while (cur.moveToNext()) {
                // Column indexes follow the projection order: 0 is _ID, 1 is DATA and 2 is
                // DISPLAY_NAME.
                String path = cur.getString(1);
                // 媒体库里可能留有已不存在的文件或目录
                if (path == null || !new File(path).isFile()) continue;
                String name = cur.getString(2);
                // A row without a display name uses the file's own name from its path.
                if (name == null) name = new File(path).getName();
                JSONObject it = new JSONObject();
                it.put("path", path);
                it.put("name", name);
                it.put("uri", ContentUris.withAppendedId(col, cur.getLong(0)).toString());
                // Audio items and other files get no thumb field.
                if ("image".equals(type) || "video".equals(type)) {
                    String thumb = makeThumb(cache, path, type, name);
                    if (thumb != null) it.put("thumb", thumb);
                }
                out.add(it);
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            cur.close();
        }
        return out;
    }

    /**
     * Writes a small JPEG of the image, or of a frame of the video, into cache/thumbs and returns
     * it as a "file://" path; null when none can be made. One path always maps to one file.
     */
    static String makeThumb(File cache, String path, String type, String name) {
        try {
            Bitmap b;
            if ("video".equals(type)) {
                MediaMetadataRetriever r = new MediaMetadataRetriever();
                try {
                    r.setDataSource(path);
                    // The retriever is released in finally, whether or not a frame is read.
                    b = r.getFrameAtTime();
                } finally {
                    r.release();
                }
                if (b != null) {
                    // k is capped at 1, so small frames are never enlarged. The longer side
                    // becomes THUMB, the other side keeps the ratio, and each side is at least 1
                    // px. For example, a 1920x1080 frame gives k = 0.1333 and a 256x144 thumbnail.
                    float k = Math.min(1f, (float) THUMB / Math.max(b.getWidth(), b.getHeight()));
                    b = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * k)),
                            Math.max(1, Math.round(b.getHeight() * k)), true);
                }
            } else {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // This first decode reads only the size, without allocating pixels.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, o);
                int sample = 1;
                while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= THUMB) sample *= 2;
                o.inJustDecodeBounds = false;
                o.inSampleSize = sample;
                b = BitmapFactory.decodeFile(path, o);
            }
            // A file that cannot be decoded gives null here.
            if (b == null) return null;
            File dir = new File(cache, "thumbs");
            dir.mkdirs();
            // The name is a name-based UUID of the path's UTF-8 bytes, so a rescan of the same
            // path overwrites the earlier thumbnail instead of adding a file.
            File f = new File(dir, UUID.nameUUIDFromBytes(path.getBytes("UTF-8")) + ".jpg");
            FileOutputStream out = new FileOutputStream(f);
            try {
                b.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                out.close();
            }
            return "file://" + f.getAbsolutePath();
        } catch (Throwable t) {
            return null;
        }
    }
}
