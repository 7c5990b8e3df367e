package com.dalmero.vault.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.dalmero.vault.SiYuVaultModule;

import device.MediaStoreProvider;
import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the uni-app runtime's part, under Robolectric as Android: opens the host's Activity,
 * creates SiYuVaultModule, attaches the page instance, and calls the module's @UniJSMethod
 * methods named on standard input, one "method {json}" a line. It also plays the device's user:
 * it allows the permission requests and the all-files access that the module asks for, and
 * prints a line for each thing the module starts on the device.
 * Usage: example/start STORAGE_FOLDER &lt; calls
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    public static void main(String[] args) {
        // The sandbox reloads this class, so the folder goes through a system property.
        System.setProperty("vault.storage", new File(args[0]).getAbsolutePath());
        Result r = new JUnitCore().run(Request.method(HostExample.class, "host"));
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The device's shared storage is that folder with the media store over it; the module is attached to the host's Activity. */
    public static SiYuVaultModule start(File storage) {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        allFilesAccess(AppOpsManager.MODE_DEFAULT);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Activity activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        SiYuVaultModule module = new SiYuVaultModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        return module;
    }

    /** A new device gives no all-files access; the user switches it on in the settings page (MODE_ALLOWED). */
    public static void allFilesAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    @Test
    public void host() throws Exception {
        SiYuVaultModule module = start(new File(System.getProperty("vault.storage")));
        Activity activity = (Activity) module.mUniSDKInstance.getContext();
        UniJSCallback cb = data -> System.out.println(JSON.toJSONString(data));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int sp = line.indexOf(' ');
            String name = sp < 0 ? line : line.substring(0, sp);
            Method method = find(name);
            if (method == null) {
                System.out.println("{\"error\":\"no such method: " + name + "\"}");
                continue;
            }
            if (method.getParameterCount() == 1) {
                method.invoke(module, cb);
            } else {
                method.invoke(module, sp < 0 ? null : JSON.parseObject(line.substring(sp + 1)), cb);
            }
            shadowOf(Looper.getMainLooper()).idle();
            actAsUser(activity);
        }
    }

    private static Method find(String name) {
        for (Method m : SiYuVaultModule.class.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class)) return m;
        }
        return null;
    }

    private ShadowActivity.PermissionsRequest lastPermissions;
    private final Set<String> pinned = new HashSet<>();

    private void actAsUser(Activity activity) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity.PermissionsRequest p = shadowOf(activity).getLastRequestedPermission();
        if (p != null && p != lastPermissions) {
            lastPermissions = p;
            shadowOf(app).grantPermissions(p.requestedPermissions);
            System.out.println("device: permission request allowed: " + String.join(", ", p.requestedPermissions));
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            // The delete confirmation too: the module starts it through its PendingIntent.
            System.out.println("device: started " + i + (i.getExtras() == null ? "" : " " + i.getExtras()));
            if (String.valueOf(i.getAction()).contains("ALL_FILES_ACCESS")) {
                allFilesAccess(AppOpsManager.MODE_ALLOWED);
                System.out.println("device: all-files access switched on");
            }
        }
        for (ShortcutInfo si : app.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            if (pinned.add(si.getId())) {
                System.out.println("device: pinned shortcut " + si.getShortLabel() + " -> " + si.getIntent());
            }
        }
    }
}
