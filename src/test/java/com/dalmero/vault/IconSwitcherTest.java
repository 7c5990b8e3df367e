/*
 * Checks the module's icon calls, both by their callback replies and by the enabled settings and
 * pinned shortcuts they leave behind.
 */
package com.dalmero.vault;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** iconList, changeIcon and pinShortcut. */
public class IconSwitcherTest extends ModuleTestBase {

    private JSONObject iconList() {
        return data(reply(cb -> module.iconList(cb)));
    }

    @Test
    public void iconListShowsTheIconsAndTheCurrentOne() {
        JSONObject d = iconList();
        // On a fresh install "default" is current, and the labels come from the aliases in ICONS
        // order.
        assertEquals("default", d.getString("current"));
        assertEquals(JSON.parseArray("[{\"key\":\"default\",\"label\":\"保险柜\"},{\"key\":\"calculator\",\"label\":\"计算器\"}]"),
                d.getJSONArray("icons"));
    }

    @Test
    public void changeIconSwitchesTheLauncherEntry() {
        // Both the reply and a fresh list afterwards report calculator.
        assertEquals("calculator", data(reply(cb -> module.changeIcon(param("{\"key\":\"calculator\"}"), cb))).getString("current"));
        assertEquals("calculator", iconList().getString("current"));
        // The previous alias is explicitly disabled, not merely reset to its manifest default.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, "com.dalmero.vault.IconDefault")));

        // An unknown key carries the switcher's exception message, while a missing key is rejected
        // with the module's own message.
        assertFails("未知的图标：nope", reply(cb -> module.changeIcon(param("{\"key\":\"nope\"}"), cb)));
        assertFails("缺少图标标识", reply(cb -> module.changeIcon(param("{}"), cb)));
    }

    @Test
    public void pinShortcutPinsLabelAndIcon() {
        // Labels are expected trimmed: " Secret " is pinned as Secret, and a blank label is pinned
        // as 快捷方式.
        data(reply(cb -> module.pinShortcut(param("{\"label\":\" Secret \",\"icon\":\"calculator\"}"), cb)));
        data(reply(cb -> module.pinShortcut(param("{\"label\":\"  \"}"), cb)));
        // The shortcuts are keyed by short label because the two shortcuts differ in label and
        // their ids come from it.
        Map<CharSequence, ShortcutInfo> pinned = new HashMap<>();
        for (ShortcutInfo si : app.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            pinned.put(si.getShortLabel(), si);
        }
        // The chosen calculator key only sets the picture.
        assertEquals(R.drawable.icon_calculator, pinned.get("Secret").getIcon().getResId());
        // without an icon key the current icon is taken; the shortcut opens the app
        ShortcutInfo plain = pinned.get("快捷方式");
        assertEquals(R.drawable.icon_default, plain.getIcon().getResId());
        assertEquals(new ComponentName(app, "com.dalmero.vault.IconDefault"), plain.getIntent().getComponent());

        // When the launcher cannot pin, the call fails before any shortcut is built.
        shadowOf(app.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);
        assertFails("当前桌面不支持固定快捷方式", reply(cb -> module.pinShortcut(param("{}"), cb)));
    }
}
