/*
 * Shared fixture for the module tests. Before each test it makes a fresh storage folder, starts
 * the module as HostExample does, and keeps the activity and application. The static helpers turn
 * a callback-taking call into its reply and split each reply into data or a failure check.
 */
package com.dalmero.vault;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalmero.vault.example.HostExample;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The module as the host example starts it, over an empty shared storage folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    SiYuVaultModule module;
    Activity activity;
    Application app;
    File storage;

    /**
     * TemporaryFolder gives each test an empty folder, so files from one test never reach the
     * next.
     */
    @Before
    public void start() throws IOException {
        storage = tmp.newFolder("storage");
        module = HostExample.start(storage);
        activity = (Activity) module.mUniSDKInstance.getContext();
        app = RuntimeEnvironment.getApplication();
    }

    /** What the module answers to one call, made with the page's callback. */
    static JSONObject reply(Consumer<UniJSCallback> call) {
        // The one-element array lets the lambda store the reply. It is read right after the call,
        // so only a callback made before the method returns is seen; otherwise the result is null.
        JSONObject[] r = new JSONObject[1];
        call.accept(o -> r[0] = (JSONObject) o);
        return r[0];
    }

    static JSONObject param(String json) {
        return JSON.parseObject(json);
    }

    static JSONObject data(JSONObject reply) {
        // Code 0 means success, and the whole reply is the assertion message, so a failing call
        // shows its msg.
        assertEquals(reply.toJSONString(), 0, reply.getIntValue("code"));
        return reply.getJSONObject("data");
    }

    static void assertFails(String msg, JSONObject reply) {
        // Failures carry code -1 and a msg.
        assertEquals(-1, reply.getIntValue("code"));
        assertEquals(msg, reply.getString("msg"));
    }

    /** A real PNG in the shared storage folder. */
    File image(String path) throws IOException {
        File f = new File(storage, path);
        // Parent folders are created so nested paths such as DCIM/cat.png work.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 640x480 PNG is large enough that makeThumb samples it down by 2, to 320x240.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Hides those image files as the page does with scan's items, and gives hide's data. */
    JSONObject hide(File... files) {
        JSONObject p = param("{\"type\":\"image\",\"items\":[]}");
        for (File f : files) {
            // Each item carries the same path and name fields that a scan item has.
            p.getJSONArray("items").add(param("{}").fluentPut("path", f.getPath()).fluentPut("name", f.getName()));
        }
        return data(reply(cb -> module.hide(p, cb)));
    }
}
