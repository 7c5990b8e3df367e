/*
 * Keeps a private store of files moved out of shared storage, grouped by the four TYPES, with a
 * JSON index as the only record of each stored file's id, name and origin. Every public operation
 * loads the whole index, edits the array for one type in memory and writes the whole index back.
 * loadIndex and saveIndex are each synchronized, but the load, edit and save sequence as a whole
 * is not. hide copies sources in, records metadata, saves, and only then deletes originals.
 * restore and remove work from the same metadata, and list also prunes entries whose stored file
 * has vanished.
 */
package com.dalmero.vault;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 保险柜文件仓库。
 * <p>
 * 目录结构（应用专属内部存储）：
 * &lt;filesDir&gt;/vault/index.json        索引
 * &lt;filesDir&gt;/vault/image/*           图片
 * &lt;filesDir&gt;/vault/video/*           视频
 * &lt;filesDir&gt;/vault/audio/*           音频
 * &lt;filesDir&gt;/vault/file/*            其他
 * <p>
 * 隐藏时：把原文件内容拷入仓库目录 → 记入 index → 调 deleteSource 删原文件。
 * 恢复时：把仓库中的文件拷回原 path，删除仓库文件，移出 index。
 */
public final class VaultRepo {

    /**
     * Fixed set of index keys and subdirectory names; loadIndex and stats only look at these four
     * keys, while the other public methods accept any type string.
     */
    public static final String[] TYPES = {"image", "video", "audio", "file"};

    private VaultRepo() {
    }

    /**
     * Creates the directory on each call if it is missing; the mkdirs result is not checked, so a
     * failure only shows later when files are written.
     */
    public static File baseDir(Context ctx) {
        File f = new File(ctx.getFilesDir(), "vault");
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    public static File dirFor(Context ctx, String type) {
        File d = new File(baseDir(ctx), type);
        if (!d.exists()) {
            d.mkdirs();
        }
        return d;
    }

    private static File indexFile(Context ctx) {
        return new File(baseDir(ctx), "index.json");
    }

    /**
     * Starts from an index with an empty array per type, so callers get all four keys even when
     * the file is absent, empty, unreadable or not valid JSON. Any exception is swallowed and the
     * defaults are returned. Keys other than TYPES in the file are not copied here, so they are
     * dropped on the next save.
     */
    public static synchronized JSONObject loadIndex(Context ctx) {
        JSONObject idx = new JSONObject();
        for (String t : TYPES) {
            idx.put(t, new JSONArray());
        }
        File f = indexFile(ctx);
        if (!f.exists()) {
            return idx;
        }
        try {
            // Reads the file in a single call into a buffer sized by its length; n <= 0 covers an
            // empty file.
            byte[] buf = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            int n = in.read(buf);
            in.close();
            if (n <= 0) {
                return idx;
            }
            JSONObject parsed = JSON.parseObject(new String(buf, 0, n, "UTF-8"));
            if (parsed != null) {
                for (String t : TYPES) {
                    JSONArray a = parsed.getJSONArray(t);
                    if (a != null) {
                        idx.put(t, a);
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        return idx;
    }

    /**
     * @return false when the index could not be written; the old index then stays in place
     */
    public static synchronized boolean saveIndex(Context ctx, JSONObject idx) {
        try {
            File f = indexFile(ctx);
            // 原子写：先写到 .tmp 再 rename（覆盖旧索引），避免中途崩溃留下半截 JSON
            File tmp = new File(f.getAbsolutePath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(idx.toJSONString().getBytes("UTF-8"));
                out.flush();
            } finally {
                out.close();
            }
            // The result of renameTo is the result of the whole save; any exception while writing
            // the tmp file also yields false.
            return tmp.renameTo(f);
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Puts a new empty array into idx when the key is missing, so later list.add calls are written
     * out when idx is saved.
     */
    public static JSONArray listOf(JSONObject idx, String type) {
        JSONArray a = idx.getJSONArray(type);
        if (a == null) {
            a = new JSONArray();
            idx.put(type, a);
        }
        return a;
    }

    /**
     * 隐藏：把 items 搬入保险柜。
     *
     * @return 结果对象：{ "moved": n, "failed": [...], "pending": [...] }（pending 为删除时遇到权限异常的 uri 列表）
     */
    public static JSONObject hide(Context ctx, String type, JSONArray items) {
        // The index is loaded once and saved once after the loop, so every item moved in this call
        // lands in a single write; the sources are deleted only after that write succeeds.
        JSONObject idx = loadIndex(ctx);
        JSONArray list = listOf(idx, type);
        // Size before this call's additions; the rollback below walks from here so it touches only
        // entries added now.
        int first = list.size();
        // Holds the original item objects because deleteSource needs their uri, which the stored
        // metadata does not keep.
        JSONArray copied = new JSONArray();
        File dir = dirFor(ctx, type);
        File cache = ctx.getCacheDir();
        JSONArray failed = new JSONArray();
        JSONArray pending = new JSONArray();
        int moved = 0;
        for (int i = 0; i < items.size(); i++) {
            JSONObject it = items.getJSONObject(i);
            if (it == null) {
                continue;
            }
            String path = it.getString("path");
            String name = it.getString("name");
            String uri = it.getString("uri");
            // Items without a path or name are skipped without being reported in failed.
            if (TextUtils.isEmpty(path) || TextUtils.isEmpty(name)) {
                continue;
            }
            File src = new File(path);
            if (!src.exists() || !src.isFile()) {
                failed.add(name);
                continue;
            }
            // A 32-character hex id, a UUID without dashes, prefixes the stored file name and is
            // the key restore and remove match on.
            String id = UUID.randomUUID().toString().replace("-", "");
            // 目标文件名：id_原名（避免重名）
            File dest = new File(dir, id + "_" + sanitize(name));
            if (!copy(src, dest)) {
                failed.add(name);
                continue;
            }

            // 拷贝成功后再删除原文件；即使删除失败，也把保险柜中的文件保留下来
            String thumbPath = null;
            // Thumbnails are requested for every type except audio and file; a null result simply
            // leaves out the thumb key.
            if (!"audio".equals(type) && !"file".equals(type)) {
                thumbPath = MediaFinder.makeThumb(cache, dest.getAbsolutePath(), type, name);
            }

            copied.add(it);

            JSONObject meta = new JSONObject();
            meta.put("id", id);
            meta.put("name", name);
            meta.put("stored", dest.getAbsolutePath());
            meta.put("orig", path);
            // Size is taken from the copy, which copy has already checked is non-empty.
            meta.put("size", dest.length());
            meta.put("added", System.currentTimeMillis());
            if (thumbPath != null) {
                meta.put("thumb", thumbPath);
            }
            list.add(meta);
            moved++;
        }
        // Example: with three items where the second fails to copy, two entries are appended after
        // first and failed holds the second name. If the save then fails, both new copies are
        // deleted, both names join failed and moved becomes 0.
        if (saveIndex(ctx, idx)) {
            // 删除原文件
            for (int i = 0; i < copied.size(); i++) {
                JSONObject it = copied.getJSONObject(i);
                deleteSource(ctx, it.getString("path"), it.getString("uri"), pending);
            }
        } else {
            // 索引写入失败：保留原文件，移除仓库中的副本
            for (int i = first; i < list.size(); i++) {
                // The added entries stay in the in-memory list, which is discarded because idx is
                // not saved again.
                new File(list.getJSONObject(i).getString("stored")).delete();
                failed.add(list.getJSONObject(i).getString("name"));
            }
            moved = 0;
        }
        JSONObject r = new JSONObject();
        r.put("moved", moved);
        r.put("failed", failed);
        r.put("pending", pending);
        return r;
    }

    /**
     * 列出指定类型的所有项；同时清理已丢失的文件残片。
     */
    public static JSONArray list(Context ctx, String type) {
        JSONObject idx = loadIndex(ctx);
        JSONArray list = listOf(idx, type);
        JSONArray alive = new JSONArray();
        boolean changed = false;
        // Null entries are left out of alive but do not set changed, so they disappear from the
        // file only when some other entry is pruned in the same call.
        for (int i = 0; i < list.size(); i++) {
            JSONObject it = list.getJSONObject(i);
            if (it == null) {
                continue;
            }
            String stored = it.getString("stored");
            File f = TextUtils.isEmpty(stored) ? null : new File(stored);
            if (f != null && f.exists()) {
                alive.add(it);
            } else {
                changed = true;
            }
        }
        if (changed) {
            idx.put(type, alive);
            // The save result is ignored; the pruned list is returned either way.
            saveIndex(ctx, idx);
        }
        return alive;
    }

    /**
     * 恢复：把指定 ids 的文件搬回原 orig 路径。
     *
     * @return 成功恢复的数量
     */
    public static int restore(Context ctx, String type, String[] ids) {
        JSONObject idx = loadIndex(ctx);
        JSONArray list = listOf(idx, type);
        JSONArray rest = new JSONArray();
        int ok = 0;
        for (int i = 0; i < list.size(); i++) {
            JSONObject it = list.getJSONObject(i);
            if (it == null) {
                continue;
            }
            String id = it.getString("id");
            if (!contains(ids, id)) {
                rest.add(it);
                continue;
            }
            String stored = it.getString("stored");
            String orig = it.getString("orig");
            File src = new File(stored == null ? "" : stored);
            if (!src.exists() || TextUtils.isEmpty(orig)) {
                // 源已丢失或没有原路径，直接丢弃记录
                continue;
            }
            // Example: if DCIM/a.jpg exists again, the copy goes to DCIM/a(1).jpg rather than
            // overwriting it.
            File dest = uniqueTarget(new File(orig));
            File parent = dest.getParentFile();
            // Recreates the original folder if it has gone since hiding; a mkdirs failure shows up
            // as a copy failure, which keeps the entry.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            if (copy(src, dest)) {
                // 让媒体库立即索引（外部可见）
                try {
                    MediaScannerConnection.scanFile(ctx, new String[]{dest.getAbsolutePath()}, null, null);
                } catch (Throwable ignore) {
                }
                // The stored copy is deleted only after a successful copy back; its delete result
                // is not checked and the entry leaves the index either way.
                src.delete();
                ok++;
            } else {
                rest.add(it);
            }
        }
        // The new list holds unselected entries and those whose copy back failed; ok counts only
        // successful copies.
        idx.put(type, rest);
        saveIndex(ctx, idx);
        return ok;
    }

    /**
     * 从保险柜删除（同时清除仓库文件）。
     */
    public static int remove(Context ctx, String type, String[] ids) {
        JSONObject idx = loadIndex(ctx);
        JSONArray list = listOf(idx, type);
        JSONArray rest = new JSONArray();
        int n = 0;
        for (int i = 0; i < list.size(); i++) {
            JSONObject it = list.getJSONObject(i);
            if (it == null) {
                continue;
            }
            String id = it.getString("id");
            // Entries that do not match are kept unchanged, and null ids never match.
            if (!contains(ids, id)) {
                rest.add(it);
                continue;
            }
            String stored = it.getString("stored");
            if (!TextUtils.isEmpty(stored)) {
                File f = new File(stored);
                if (f.exists()) {
                    f.delete();
                }
            }
            String thumb = it.getString("thumb");
            if (!TextUtils.isEmpty(thumb)) {
                if (thumb.startsWith("file://")) {
                    thumb = thumb.substring(7);
                }
                File f = new File(thumb);
                if (f.exists()) {
                    f.delete();
                }
            }
            // n counts every matched entry, whether or not its files still existed.
            n++;
        }
        idx.put(type, rest);
        saveIndex(ctx, idx);
        return n;
    }

    /**
     * 每种类型的数量统计。
     */
    public static JSONObject stats(Context ctx) {
        JSONObject idx = loadIndex(ctx);
        JSONObject out = new JSONObject();
        for (String t : TYPES) {
            JSONArray a = idx.getJSONArray(t);
            // Counts raw array length, including entries whose stored file is gone; list prunes
            // those, this does not.
            out.put(t, a == null ? 0 : a.size());
        }
        return out;
    }

    // ----------------- 内部工具 -----------------

    private static boolean deleteSource(Context ctx, String path, String uri, JSONArray pending) {
        // 拥有全部文件访问权限时先尝试直接删除
        if (Perm.allFiles(ctx)) {
            File f = new File(path);
            if (f.delete()) {
                // A direct delete leaves the media store record behind, so a scan of the
                // now-missing path is requested.
                notifyDeleted(ctx, path);
                return true;
            }
        }
        // 尝试通过 ContentResolver 删除
        if (!TextUtils.isEmpty(uri)) {
            try {
                ContentResolver cr = ctx.getContentResolver();
                // A SecurityException here records the uri in pending and returns at once,
                // skipping the File.delete fallback; any other error or zero deleted rows falls
                // through to it.
                int n = cr.delete(Uri.parse(uri), null, null);
                if (n > 0) {
                    return true;
                }
            } catch (SecurityException se) {
                // 无权删除，标记待删除
                pending.add(uri);
                return false;
            } catch (Throwable ignore) {
            }
        }
        // 兜底：直接 File.delete
        File f = new File(path);
        if (f.delete()) {
            notifyDeleted(ctx, path);
            return true;
        }
        return false;
    }

    private static void notifyDeleted(Context ctx, String path) {
        try {
            MediaScannerConnection.scanFile(ctx, new String[]{path}, null, null);
        } catch (Throwable ignore) {
        }
    }

    private static boolean contains(String[] ids, String id) {
        // A null ids array or a null entry id never matches, so restore and remove keep such
        // entries.
        if (ids == null || id == null) {
            return false;
        }
        for (String s : ids) {
            if (id.equals(s)) {
                return true;
            }
        }
        return false;
    }

    private static String sanitize(String name) {
        // Example: "a/../b.jpg" becomes "a_.._b.jpg" after the slash replacement and then
        // "a___b.jpg".
        String n = name.replace('/', '_').replace('\\', '_').replace("..", "_");
        // Keeps the last 96 characters so the extension survives; a 120-character name loses its
        // first 24.
        if (n.length() > 96) {
            n = n.substring(n.length() - 96);
        }
        return n;
    }

    /**
     * 避免 恢复到原路径时与已有同名文件冲突，自动追加 (1)/(2)...
     */
    private static File uniqueTarget(File want) {
        if (!want.exists()) {
            return want;
        }
        String name = want.getName();
        String base = name;
        String ext = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name with only a leading dot, such as .nomedia, whole as base, giving
        // .nomedia(1).
        if (dot > 0) {
            base = name.substring(0, dot);
            ext = name.substring(dot);
        }
        File parent = want.getParentFile();
        // Tries suffixes (1) through (998); if all exist, it falls back to a millisecond timestamp
        // suffix that is not checked for existence.
        for (int i = 1; i < 999; i++) {
            File cand = new File(parent, base + "(" + i + ")" + ext);
            if (!cand.exists()) {
                return cand;
            }
        }
        return new File(parent, base + "_" + System.currentTimeMillis() + ext);
    }

    private static boolean copy(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            // Opening the output truncates any existing file; hide targets a fresh id-prefixed
            // name and restore a name from uniqueTarget.
            out = new FileOutputStream(dst);
            // Copies in 64 KiB chunks; read returns -1 at end of stream, which ends the loop.
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
            // 保留原文件的 lastModified
            dst.setLastModified(src.lastModified());
            // A zero-byte result counts as failure and is removed, so empty source files are never
            // moved.
            if (dst.length() > 0) {
                return true;
            }
            dst.delete();
            return false;
        } catch (Throwable t) {
            // Any failure, such as an unreadable source or unwritable target, removes a partial
            // destination so no half-written copy remains.
            try {
                if (dst.exists()) {
                    dst.delete();
                }
            } catch (Throwable ignore) {
            }
            return false;
        } finally {
            // Streams are closed in finally, also after the early returns above; close errors are
            // ignored.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable ignore) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Throwable ignore) {
            }
        }
    }
}
