/*
 * Exposes vault operations to uni-app JavaScript. Each annotated method reads its arguments from a
 * JSON object, hands the work to Perm, MediaFinder, VaultRepo or IconSwitcher, and answers through
 * one callback envelope holding code, msg and optional data. The Context is fetched again by
 * reflection on every call, and the module keeps no state beyond two request codes. A media type
 * must be granted before scan will run, and scan leaves out items whose original path is already
 * recorded by VaultRepo, so hidden files do not show up again.
 */
package com.dalmero.vault;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * uniapp ⇄ 原生 Module
 */
public class SiYuVaultModule extends UniModule {

    /**
     * Request code passed to Perm.request; no result handling appears here, so callers only learn
     * that a request was started.
     */
    private static final int REQ_PERM = 23056;
    /**
     * Request code for the system delete confirmation started in confirmDelete.
     */
    private static final int REQ_DELETE = 23057;

    // 统一回调
    private void ok(UniJSCallback cb, JSONObject data) {
        // Success always uses code 0 with msg "ok"; data is attached only when non-null.
        reply(cb, 0, "ok", data);
    }

    private void fail(UniJSCallback cb, String msg) {
        // Failures use code -1, and a null message, which is common from exceptions without text,
        // is replaced by a default.
        reply(cb, -1, msg == null ? "操作失败" : msg, null);
    }

    private void reply(UniJSCallback cb, int code, String msg, JSONObject data) {
        // With no callback the result is silently dropped, so each JS method is safe to call
        // fire-and-forget.
        if (cb == null) return;
        JSONObject r = new JSONObject();
        r.put("code", code);
        r.put("msg", msg);
        if (data != null) r.put("data", data);
        cb.invoke(r);
    }

    /**
     * getField only finds public fields, inherited ones included; getContext is then invoked
     * reflectively. Any failure yields null, so callers must handle a missing Context.
     */
    private Context ctx() {
        try {
            // 通过反射取 mUniSDKInstance 的 Context
            Object uni = this.getClass().getField("mUniSDKInstance").get(this);
            if (uni == null) return null;
            Object c = uni.getClass().getMethod("getContext").invoke(uni);
            return (c instanceof Context) ? (Context) c : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Only an Activity can start permission dialogs or intent senders, so any other Context type
     * is treated as absent.
     */
    private Activity activity() {
        Context c = ctx();
        return (c instanceof Activity) ? (Activity) c : null;
    }

    /** 当前设备的权限状态 */
    @UniJSMethod(uiThread = false)
    public void env(UniJSCallback cb) {
        try {
            Context c = ctx();
            if (c == null) { fail(cb, "上下文不可用"); return; }
            JSONObject perm = new JSONObject();
            // The three media types go through Perm.granted, while "file" uses Perm.allFiles; the
            // same allFiles value is also repeated at the top level.
            perm.put("image", Perm.granted(c, "image"));
            perm.put("video", Perm.granted(c, "video"));
            perm.put("audio", Perm.granted(c, "audio"));
            perm.put("file", Perm.allFiles(c));
            JSONObject data = new JSONObject();
            data.put("sdk", Build.VERSION.SDK_INT);
            data.put("android", Build.VERSION.RELEASE);
            data.put("permissions", perm);
            data.put("allFiles", Perm.allFiles(c));
            ok(cb, data);
        } catch (Throwable t) { fail(cb, t.getMessage()); }
    }

    /** 申请权限：file 类型跳转“所有文件访问”系统设置，其余类型走运行时申请 */
    @UniJSMethod(uiThread = true)
    public void requestPermission(JSONObject param, UniJSCallback cb) {
        try {
            Context c = ctx();
            // The type falls back to "image" both when param is null and when it lacks a "type"
            // key.
            String type = param != null ? param.getString("type") : "image";
            if (type == null) type = "image";
            // For "file" the reply comes right after opening settings and only says they were
            // opened, not that access was granted.
            if ("file".equals(type)) {
                Perm.openAllFilesSettings(c);
                JSONObject d = new JSONObject(); d.put("openedSettings", true);
                ok(cb, d);
                return;
            }
            Activity a = activity();
            if (a == null) { fail(cb, "当前没有 Activity，无法申请权限"); return; }
            // The callback fires straight after asking, so the outcome has to be read later, for
            // example through env.
            Perm.request(a, type, REQ_PERM);
            JSONObject d = new JSONObject(); d.put("requested", true);
            ok(cb, d);
        } catch (Throwable t) { fail(cb, t.getMessage()); }
    }

    /**
     * Same as the "file" branch of requestPermission, but with no type argument.
     */
    @UniJSMethod(uiThread = true)
    public void openAllFilesSettings(UniJSCallback cb) {
        try {
            Perm.openAllFilesSettings(ctx());
            JSONObject d = new JSONObject(); d.put("opened", true);
            ok(cb, d);
        } catch (Throwable t) { fail(cb, t.getMessage()); }
    }

    @UniJSMethod(uiThread = false)
    public void scan(JSONObject param, UniJSCallback cb) {
        try {
            Context c = ctx();
            String type = param != null ? param.getString("type") : "image";
            if (type == null) type = "image";
            // The grant is checked before any query, so an ungranted type fails early with
            // guidance instead of a SecurityException.
            if (!Perm.granted(c, type)) {
                fail(cb, "还没有授权，请先点「去授权」");
                return;
            }
            // When param is present but has no "keyword", this is null and is passed through
            // unchanged.
            String keyword = param != null ? param.getString("keyword") : "";
            File cache = c.getCacheDir();
            List<JSONObject> found = MediaFinder.scan(c, type, keyword, cache);
            // 去掉已经隐藏过的
            JSONArray done = VaultRepo.list(c, type);
            if (done.size() > 0) {
                List<String> origs = new ArrayList<>();
                for (int i = 0; i < done.size(); i++) {
                    JSONObject d = done.getJSONObject(i);
                    String o = d == null ? null : d.getString("orig");
                    if (o != null) origs.add(o);
                }
                List<JSONObject> fresh = new ArrayList<>();
                for (JSONObject f : found) if (!origs.contains(f.getString("path"))) fresh.add(f);
                found = fresh;
            }
            JSONArray arr = new JSONArray();
            arr.addAll(found);
            JSONObject data = new JSONObject();
            data.put("items", arr);
            data.put("count", arr.size());
            ok(cb, data);
        } catch (SecurityException se) {
            fail(cb, "没有读取权限，请在系统设置里授权后重试");
        } catch (Throwable t) {
            fail(cb, t.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void hide(JSONObject param, UniJSCallback cb) {
        try {
            Context c = ctx();
            String type = param != null ? param.getString("type") : "image";
            if (type == null) type = "image";
            JSONArray items = param == null ? null : param.getJSONArray("items");
            // An empty selection is rejected before the repository is touched; whatever
            // VaultRepo.hide returns becomes the data object.
            if (items == null || items.isEmpty()) { fail(cb, "没有选中任何文件"); return; }
            ok(cb, VaultRepo.hide(c, type, items));
        } catch (Throwable t) { fail(cb, t.getMessage()); }
    }

    @UniJSMethod(uiThread = false)
    public void list(JSONObject param, UniJSCallback cb) {
        try {
            Context c = ctx();
            String type = param != null ? param.getString("type") : "image";
            if (type == null) type = "image";
            JSONArray arr = VaultRepo.list(c, type);
            JSONObject d = new JSONObject();
            d.put("items", arr);
            d.put("count", arr.size());
            ok(cb, d);
        } catch (Throwable t) { fail(cb, t.getMessage()); }
    }

    @UniJSMethod(uiThread = false)
    public void restore(JSONObject param, UniJSCallback cb) {
        try {
            Context c = ctx();
            String type = param != null ? param.getString("type") : "image";
            if (type == null) type = "image";
            JSONArray ids = param == null ? null : param.getJSONArray("ids");
            if (ids == null || ids.isEmpty()) { fail(cb, "没有选中任何项目"); return; }
            // Ids are converted to strings first; the reported count is whatever VaultRepo.restore
            // returns.
            int n = VaultRepo.restore(c, type, toStringArray(ids));
            JSONObject d = new JSONObject(); d.put("restored", n);
            ok(cb, d);
        } catch (Throwable t) { fail(cb, t.getMessage()); }
    }

    @UniJSMethod(uiThread = false)
    public void remove(JSONObject param, UniJSCallback cb) {
        try {
            Context c = ctx();
            String type = param != null ? param.getString("type") : "image";
            if (type == null) type = "image";
            JSONArray ids = param == null ? null : param.getJSONArray("ids");
            if (ids == null || ids.isEmpty()) { fail(cb, "没有选中任何项目"); return; }
            // Same flow as restore, with the count taken from VaultRepo.remove.
            int n = VaultRepo.remove(c, type, toStringArray(ids));
            JSONObject d = new JSONObject(); d.put("removed", n);
            ok(cb, d);
        } catch (Throwable t) { fail(cb, t.getMessage()); }
    }

    @UniJSMethod(uiThread = false)
    public void stats(UniJSCallback cb) {
        try {
            // Per-type counts come straight from VaultRepo.stats and are wrapped under "counts".
            JSONObject r = new JSONObject(); r.put("counts", VaultRepo.stats(ctx()));
            ok(cb, r);
        } catch (Throwable t) { fail(cb, t.getMessage()); }
    }

    /** Android 11+：系统级批量删除确认 */
    @UniJSMethod(uiThread = true)
    public void confirmDelete(JSONObject param, UniJSCallback cb) {
        try {
            // MediaStore.createDeleteRequest exists only from API 30 (R), so older systems fail
            // here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                fail(cb, "系统版本不支持批量删除确认");
                return;
            }
            Context c = ctx();
            Activity a = activity();
            if (a == null) { fail(cb, "当前没有 Activity，无法发起确认"); return; }
            JSONArray uris = param == null ? null : param.getJSONArray("uris");
            if (uris == null || uris.isEmpty()) { fail(cb, "没有待确认的条目"); return; }
            List<Uri> list = new ArrayList<>();
            for (int i = 0; i < uris.size(); i++) {
                String s = uris.getString(i);
                if (s != null && s.startsWith("content://")) list.add(Uri.parse(s));
            }
            if (list.isEmpty()) { fail(cb, "没有可用的 content uri"); return; }
            PendingIntent pi = MediaStore.createDeleteRequest(c.getContentResolver(), list);
            // The system result arrives in the Activity under REQ_DELETE, not here; the callback
            // reports how many URIs were submitted, not how many were deleted.
            a.startIntentSenderForResult(pi.getIntentSender(), REQ_DELETE, null, 0, 0, 0);
            JSONObject d = new JSONObject(); d.put("requested", list.size());
            ok(cb, d);
        } catch (Throwable t) { fail(cb, t.getMessage()); }
    }

    // ===== 应用图标 =====

    @UniJSMethod(uiThread = true)
    public void iconList(UniJSCallback cb) {
        try {
            // The object returned by IconSwitcher.list is sent unchanged as data.
            ok(cb, IconSwitcher.list(ctx()));
        } catch (Throwable t) { fail(cb, t.getMessage()); }
    }

    @UniJSMethod(uiThread = true)
    public void changeIcon(JSONObject param, UniJSCallback cb) {
        try {
            String key = param == null ? null : param.getString("key");
            // A null or empty key fails before IconSwitcher is called.
            if (key == null || key.isEmpty()) { fail(cb, "缺少图标标识"); return; }
            ok(cb, IconSwitcher.change(ctx(), key));
        } catch (Throwable t) { fail(cb, t.getMessage()); }
    }

    @UniJSMethod(uiThread = true)
    public void pinShortcut(JSONObject param, UniJSCallback cb) {
        try {
            String label = param == null ? null : param.getString("label");
            String iconKey = param == null ? null : param.getString("icon");
            // A missing or blank label gets a default and is trimmed before use; the icon key may
            // stay null.
            if (label == null || label.trim().isEmpty()) label = "快捷方式";
            ok(cb, IconSwitcher.pin(ctx(), label.trim(), iconKey));
        } catch (Throwable t) { fail(cb, t.getMessage()); }
    }

    /**
     * Null elements stay null and other values take their String.valueOf form, so the number 42
     * becomes "42".
     */
    private static String[] toStringArray(JSONArray arr) {
        String[] out = new String[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            Object o = arr.get(i);
            out[i] = o == null ? null : String.valueOf(o);
        }
        return out;
    }
}
