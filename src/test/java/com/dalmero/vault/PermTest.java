/*
 * Checks how the module reports and asks for storage access. Access starts off, since
 * HostExample.start sets all-files access to MODE_DEFAULT and grants no permission. The tests then
 * grant access through Robolectric shadows and check env, the recorded permission request and the
 * settings intents that are started.
 */
package com.dalmero.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.dalmero.vault.example.HostExample;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;

/** env, requestPermission, openAllFilesSettings, and scan before access is given. */
public class PermTest extends ModuleTestBase {

    private JSONObject env() {
        return data(reply(cb -> module.env(cb)));
    }

    @Test
    public void envReportsAccessBeforeAndAfterItIsGiven() {
        JSONObject before = env();
        // SDK 35 is expected, so the per-type media permissions of Android 13 and later apply.
        assertEquals(35, before.getIntValue("sdk"));
        assertFalse(before.getBooleanValue("allFiles"));
        assertFalse(before.getJSONObject("permissions").getBooleanValue("image"));
        // Only the images permission and all-files access are given.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        HostExample.allFilesAccess(AppOpsManager.MODE_ALLOWED);
        JSONObject after = env();
        assertTrue(after.getBooleanValue("allFiles"));
        assertTrue(after.getJSONObject("permissions").getBooleanValue("image"));
        assertTrue(after.getJSONObject("permissions").getBooleanValue("file"));
        // video stays false because it needs its own READ_MEDIA_VIDEO.
        assertFalse(after.getJSONObject("permissions").getBooleanValue("video"));
    }

    @Test
    public void requestPermissionAsksForTheTypesPermission() {
        // The Activity's shadow records READ_MEDIA_IMAGES as the only permission requested.
        assertTrue(data(reply(cb -> module.requestPermission(param("{\"type\":\"image\"}"), cb))).getBooleanValue("requested"));
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void requestPermissionWithoutActivity() {
        // An instance built on the Application leaves the module without an Activity.
        module.mUniSDKInstance = new UniSDKInstance(app);
        assertFails("当前没有 Activity，无法申请权限", reply(cb -> module.requestPermission(param("{}"), cb)));
        // file only opens the settings page, which a Context outside an Activity starts in a new task
        assertTrue(data(reply(cb -> module.requestPermission(param("{\"type\":\"file\"}"), cb))).getBooleanValue("openedSettings"));
        // Nothing is registered for the page for this package, so the general all-files page is
        // started.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, i.getAction());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openAllFilesSettingsOpensThisAppsPageWhereThereIsOne() {
        // Without a registered handler for the package page, the general page opens.
        assertTrue(data(reply(cb -> module.openAllFilesSettings(cb))).getBooleanValue("opened"));
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());

        Intent page = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                android.net.Uri.parse("package:" + app.getPackageName()));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AllFilesAccess";
        // Registering a handler for the package page lets resolveActivity find it, so the second
        // call starts that page with the package uri as its data.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(page, settings);
        reply(cb -> module.openAllFilesSettings(cb));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(page.getAction(), i.getAction());
        assertEquals(page.getData(), i.getData());
    }

    @Test
    public void scanFailsBeforeAccessIsGiven() {
        // Video has no READ_MEDIA_VIDEO grant, so scan refuses and asks the user to grant access.
        assertFails("还没有授权，请先点「去授权」", reply(cb -> module.scan(param("{\"type\":\"video\"}"), cb)));
    }
}
