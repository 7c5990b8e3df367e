/*
 * Checks and requests storage access for each media type. granted maps "file" to all-files access
 * and every other type to the runtime permissions that permsOf picks for the running Android
 * version. request asks for those same permissions. openAllFilesSettings starts the settings page
 * where all-files access is switched on.
 */
package com.dalmero.vault;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

/**
 * 存储权限：按类型检查、申请；“所有文件访问”的检查与设置页。
 */
final class Perm {

    private Perm() {
    }

    /** The runtime permissions that let the app read that type on this Android version. */
    private static String[] permsOf(String type) {
        // From Android 13 each media type has its own permission. Any type other than video or
        // audio maps to images, and that includes "file" and null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if ("video".equals(type)) return new String[]{Manifest.permission.READ_MEDIA_VIDEO};
            if ("audio".equals(type)) return new String[]{Manifest.permission.READ_MEDIA_AUDIO};
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        // Before Android 13 one read permission covers every type.
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * Every listed permission must be granted, each checked against this process's pid and uid.
     */
    private static boolean has(Context c, String[] perms) {
        for (String p : perms) {
            int r = c.checkPermission(p, Process.myPid(), Process.myUid());
            if (r != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    static boolean granted(Context c, String type) {
        if ("file".equals(type)) return allFiles(c);
        return has(c, permsOf(type));
    }

    static boolean allFiles(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11 the answer is the all-files (manage storage) state for primary
            // shared storage, not a runtime permission.
            return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
        }
        // Earlier versions count read plus write storage permission as full access.
        return has(c, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    /** 打开“所有文件访问”设置页（Android 11 以下为应用详情页） */
    static void openAllFilesSettings(Context c) {
        Uri pkg = Uri.parse("package:" + c.getPackageName());
        Intent i;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, pkg);
            // When no activity handles the page for this package, the general list of apps with
            // that access is opened instead.
            if (i.resolveActivity(c.getPackageManager()) == null) {
                i = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            }
        } else {
            i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg);
        }
        // Starting an activity from a Context that is not an Activity requires a new task.
        if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    /** Before Android 6 the permissions come with the install, so there is nothing to ask. */
    static void request(Activity a, String type, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            a.requestPermissions(permsOf(type), requestCode);
        }
    }
}
