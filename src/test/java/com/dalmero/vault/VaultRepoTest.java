/*
 * Drives the vault module's list, restore, remove and stats calls as a page would, through
 * callbacks that the inherited data(reply(...)) turns into the reply's data object. Each test
 * first hides real files with hide, then checks the replies against the files left on disk.
 */
package com.dalmero.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** list, restore, remove and stats, and the vault rules they rest on. */
public class VaultRepoTest extends ModuleTestBase {

    /**
     * Filters to type image, so the counts below read only the image entries.
     */
    private JSONObject list() {
        return data(reply(cb -> module.list(param("{\"type\":\"image\"}"), cb)));
    }

    private JSONObject entry() {
        // Takes the first item; with a.png and b.png hidden, the first test expects it to be
        // a.png.
        return list().getJSONArray("items").getJSONObject(0);
    }

    @Test
    public void listAndStatsShowWhatIsHidden() throws Exception {
        hide(image("DCIM/a.png"), image("DCIM/b.png"));
        assertEquals(2, list().getIntValue("count"));
        assertEquals("a.png", entry().getString("name"));
        JSONObject counts = data(reply(cb -> module.stats(cb))).getJSONObject("counts");
        assertEquals(2, counts.getIntValue("image"));
        assertEquals(0, counts.getIntValue("file"));
    }

    @Test
    public void listDropsEntriesWhoseStoredFileIsGone() throws Exception {
        hide(image("DCIM/a.png"), image("DCIM/b.png"));
        // Removes the stored copy outside the module, so list and stats must both skip the entry
        // whose file is gone: 2 hidden, 1 counted.
        new File(entry().getString("stored")).delete();
        assertEquals(1, list().getIntValue("count"));
        assertEquals(1, data(reply(cb -> module.stats(cb))).getJSONObject("counts").getIntValue("image"));
    }

    @Test
    public void restoreOntoATakenNameGivesANumberedName() throws Exception {
        File orig = image("DCIM/cat.png");
        byte[] hidden = Files.readAllBytes(orig.toPath());
        hide(orig);
        // Refills the original path with three bytes so the name is taken; restore must leave it
        // at length 3 and write the hidden bytes to cat(1).png instead.
        Files.write(orig.toPath(), new byte[]{1, 2, 3});
        String id = entry().getString("id");
        JSONObject r = data(reply(cb -> module.restore(param("{\"type\":\"image\",\"ids\":[\"" + id + "\"]}"), cb)));
        assertEquals(1, r.getIntValue("restored"));
        assertEquals(3, orig.length());
        assertTrue(java.util.Arrays.equals(hidden, Files.readAllBytes(new File(storage, "DCIM/cat(1).png").toPath())));
        assertEquals(0, list().getIntValue("count"));
    }

    @Test
    public void removeDeletesStoredFileAndThumbnail() throws Exception {
        hide(image("DCIM/cat.png"));
        JSONObject e = entry();
        File stored = new File(e.getString("stored"));
        File thumb = new File(e.getString("thumb").substring("file://".length()));
        assertTrue(thumb.exists());
        JSONObject r = data(reply(cb -> module.remove(param("{\"type\":\"image\",\"ids\":[\"" + e.getString("id") + "\"]}"), cb)));
        assertEquals(1, r.getIntValue("removed"));
        assertFalse(stored.exists());
        assertFalse(thumb.exists());
        assertEquals(0, list().getIntValue("count"));
    }

    @Test
    public void unreadableIndexReadsAsEmpty() throws Exception {
        // A malformed index.json in the vault directory must read as no entries in both list and
        // stats rather than make them fail.
        Files.write(new File(VaultRepo.baseDir(app), "index.json").toPath(), "{not json".getBytes());
        assertEquals(0, list().getIntValue("count"));
        assertEquals(0, data(reply(cb -> module.stats(cb))).getJSONObject("counts").getIntValue("image"));
    }

    @Test
    public void restoreAndRemoveWithoutIdsFail() {
        // An empty ids array and a missing ids field give the same failure message.
        assertFails("没有选中任何项目", reply(cb -> module.restore(param("{\"type\":\"image\",\"ids\":[]}"), cb)));
        assertFails("没有选中任何项目", reply(cb -> module.remove(param("{\"type\":\"image\"}"), cb)));
    }
}
