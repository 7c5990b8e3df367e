/*
 * Switches which launcher entry the app shows, by enabling one activity-alias from ICONS and
 * disabling the others, and pins launcher shortcuts that open the app. Every step turns a key into
 * an alias through component, which throws IllegalArgumentException with the key in its message
 * for any key not in ICONS, null included. current reads the live enabled state from the package
 * manager, so list and pin reflect the most recent change call.
 */
package com.dalmero.vault;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 桌面图标切换与快捷方式。可切换的图标是 AndroidManifest.xml 里的 activity-alias，标题和图标取自它们。
 */
final class IconSwitcher {

    /** key → activity-alias */
    private static final String[][] ICONS = {
            {"default", "com.dalmero.vault.IconDefault"},
            {"calculator", "com.dalmero.vault.IconCalculator"},
    };

    private IconSwitcher() {
    }

    /**
     * This is a linear match on the key column, and null never equals a key, so a null key falls
     * through to the exception.
     */
    private static ComponentName component(Context c, String key) {
        for (String[] icon : ICONS) {
            if (icon[0].equals(key)) return new ComponentName(c, icon[1]);
        }
        throw new IllegalArgumentException("未知的图标：" + key);
    }

    private static ActivityInfo info(Context c, String key) throws PackageManager.NameNotFoundException {
        // MATCH_DISABLED_COMPONENTS lets the lookup find an alias that change has switched off, so
        // list can still read that alias's label.
        return c.getPackageManager().getActivityInfo(component(c, key),
                PackageManager.MATCH_DISABLED_COMPONENTS);
    }

    /** The first alias that is enabled, by its setting or else by the manifest. */
    private static String current(Context c) throws PackageManager.NameNotFoundException {
        PackageManager pm = c.getPackageManager();
        for (String[] icon : ICONS) {
            int s = pm.getComponentEnabledSetting(component(c, icon[0]));
            // An explicit DISABLED setting skips the alias, and the manifest's enabled flag
            // decides only when there is no setting. For example, on a fresh install "default" has
            // no setting and is enabled in the manifest, so it is current.
            if (s == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    || s == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && info(c, icon[0]).enabled) {
                return icon[0];
            }
        }
        // null means no alias is enabled, either by its setting or by the manifest.
        return null;
    }

    static JSONObject list(Context c) throws PackageManager.NameNotFoundException {
        JSONArray icons = new JSONArray();
        for (String[] icon : ICONS) {
            JSONObject o = new JSONObject();
            o.put("key", icon[0]);
            o.put("label", String.valueOf(info(c, icon[0]).loadLabel(c.getPackageManager())));
            icons.add(o);
        }
        JSONObject r = new JSONObject();
        r.put("icons", icons);
        r.put("current", current(c));
        return r;
    }

    /** 启用该图标、停用其余的，不结束应用 */
    static JSONObject change(Context c, String key) {
        // The target is resolved before the loop, so an unknown key throws before any alias is
        // touched and the launcher stays as it was.
        ComponentName target = component(c, key);
        PackageManager pm = c.getPackageManager();
        for (String[] icon : ICONS) {
            ComponentName cn = component(c, icon[0]);
            // The target is enabled explicitly rather than reset to default, so current finds it
            // by its setting. DONT_KILL_APP keeps the running process alive while the launcher
            // entry changes.
            pm.setComponentEnabledSetting(cn, cn.equals(target)
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
        JSONObject r = new JSONObject();
        // The key is echoed back here, not read back from the package manager.
        r.put("current", key);
        return r;
    }

    /** Asks the launcher to pin a shortcut that opens the app, with that label and icon. */
    static JSONObject pin(Context c, String label, String iconKey) throws PackageManager.NameNotFoundException {
        // ShortcutManager exists only from Android 8 (O). Below that, sm stays null and the call
        // fails with the same message as a launcher that does not support pinning.
        ShortcutManager sm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? c.getSystemService(ShortcutManager.class) : null;
        if (sm == null || !sm.isRequestPinShortcutSupported()) {
            throw new IllegalStateException("当前桌面不支持固定快捷方式");
        }
        String current = current(c);
        // iconKey only chooses the picture, and null falls back to the current icon.
        String key = iconKey == null ? current : iconKey;
        // The shortcut launches through the alias that is current now, whatever icon key was
        // chosen.
        Intent open = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(component(c, current));
        // The id is built from the label, so pinning the same label again uses the same id, for
        // example "vault_Secret".
        ShortcutInfo si = new ShortcutInfo.Builder(c, "vault_" + label)
                .setShortLabel(label)
                .setIcon(Icon.createWithResource(c, info(c, key).getIconResource()))
                .setIntent(open)
                .build();
        // requestPinShortcut returns false when the request could not be sent to the launcher.
        if (!sm.requestPinShortcut(si, null)) throw new IllegalStateException("桌面拒绝了固定快捷方式");
        JSONObject r = new JSONObject();
        r.put("label", label);
        r.put("icon", key);
        return r;
    }
}
