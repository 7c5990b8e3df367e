/*
 * Exercises scan, hide and confirmDelete against the media store provider that HostExample
 * installs over a temporary storage folder. Images written into that folder are then found by
 * scan, hide moves them into the vault and lists them, and confirmDelete hands content uris to the
 * provider's confirmation activity.
 */
package com.dalmero.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import device.MediaStoreProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** scan, hide and confirmDelete over the media store. */
public class MediaFinderTest extends ModuleTestBase {

    private JSONArray scan(String param) {
        JSONObject d = data(reply(cb -> module.scan(param(param), cb)));
        // Every scan reply's count must equal its number of items.
        assertEquals(d.getJSONArray("items").size(), d.getIntValue("count"));
        return d.getJSONArray("items");
    }

    @Test
    public void scanFindsTheTypesItemsByKeywordLessTheHidden() throws Exception {
        File cat = image("DCIM/cat.png");
        image("Pictures/dog.png");
        // A one-byte mp3 sits beside the images, so the image scan can be seen to leave other
        // types out.
        Files.write(new File(storage, "song.mp3").toPath(), new byte[]{1});
        // The grant comes first because scan checks the type's permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        JSONArray all = scan("{\"type\":\"image\"}");
        assertEquals(2, all.size());
        // The hit is picked by name rather than by position, so the test does not depend on the
        // order of two files added together.
        JSONObject hit = all.getJSONObject(all.getJSONObject(0).getString("name").equals("cat.png") ? 0 : 1);
        assertEquals(cat.getPath(), hit.getString("path"));
        assertTrue(hit.getString("uri").startsWith("content://media/external/images/media/"));
        assertTrue(new File(hit.getString("thumb").substring("file://".length())).length() > 0);

        // "do" matches dog.png only.
        JSONArray dogs = scan("{\"type\":\"image\",\"keyword\":\"do\"}");
        assertEquals(1, dogs.size());
        assertEquals("dog.png", dogs.getJSONObject(0).getString("name"));

        // a file whose original is in the vault is not offered again, even where a copy is back
        byte[] bytes = Files.readAllBytes(cat.toPath());
        hide(cat);
        Files.write(cat.toPath(), bytes);
        JSONArray left = scan("{\"type\":\"image\"}");
        assertEquals(1, left.size());
        assertEquals("dog.png", left.getJSONObject(0).getString("name"));
    }

    @Test
    public void hideMovesFilesIntoTheVault() throws Exception {
        File cat = image("DCIM/cat.png");
        long size = cat.length();
        // ghost.png never exists, so it is reported by name in failed while cat.png is moved.
        JSONObject r = hide(cat, new File(storage, "DCIM/ghost.png"));
        assertEquals(1, r.getIntValue("moved"));
        assertEquals("ghost.png", r.getJSONArray("failed").getString(0));
        assertFalse(cat.exists());
        // The vault entry records the original path, a stored copy of the same size and a
        // thumbnail on disk.
        JSONObject e = data(reply(cb -> module.list(param("{}"), cb))).getJSONArray("items").getJSONObject(0);
        assertEquals(cat.getPath(), e.getString("orig"));
        assertEquals(size, new File(e.getString("stored")).length());
        assertTrue(new File(e.getString("thumb").substring("file://".length())).exists());

        // When the index can't be written the source stays where it was.
        new File(VaultRepo.baseDir(app), "index.json.tmp").mkdir();
        File dog = image("DCIM/dog.png");
        r = hide(dog);
        assertEquals(0, r.getIntValue("moved"));
        assertEquals("dog.png", r.getJSONArray("failed").getString(0));
        assertTrue(dog.exists());

        // An empty items list is rejected outright.
        assertFails("没有选中任何文件", reply(cb -> module.hide(param("{\"type\":\"image\",\"items\":[]}"), cb)));
    }

    @Test
    public void confirmDeleteLaunchesTheSystemConfirmation() {
        // Only content uris are counted: the plain /sdcard path is skipped, so requested is 1.
        JSONObject d = data(reply(cb -> module.confirmDelete(
                param("{\"uris\":[\"content://media/external/images/media/7\",\"/sdcard/a.png\"]}"), cb)));
        assertEquals(1, d.getIntValue("requested"));
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStoreProvider.ACTION_CONFIRM_DELETE, confirm.getAction());
        // The uris travel in the intent's clip_data extra as ClipData, one item per content uri.
        ClipData clip = confirm.getParcelableExtra("clip_data");
        assertEquals("content://media/external/images/media/7", clip.getItemAt(0).getUri().toString());
        assertEquals(1, clip.getItemCount());

        // With no content uri at all, the call fails instead of starting the confirmation.
        assertFails("没有可用的 content uri", reply(cb -> module.confirmDelete(param("{\"uris\":[\"file:///a.png\"]}"), cb)));
    }
}
