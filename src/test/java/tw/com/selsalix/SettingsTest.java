/*
 * Robolectric tests for SettingView's two settings. The snapshot folder is picked in
 * DirectoryBrowserView, started for a result: browsing lists only folders plus "..", Save writes
 * the preference itself and returns RESULT_OK, Discard returns RESULT_CANCELED and writes nothing.
 * Choosing a language stores its code, finishes SettingView and restarts Main on the Setting tab
 * in that language.
 */
package tw.com.selsalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Checks the result request targets DirectoryBrowserView and builds the browser from that same
     * intent, so it sees what SettingView passed.
     */
    private static DirectoryBrowserView browser(IntentForResult started) {
        assertEquals(DirectoryBrowserView.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(DirectoryBrowserView.class, started.intent).setup().get();
    }

    @Test
    public void browseIntoAFolderAndSaveStoresItAsTheSnapshotFolder() throws Exception {
        File root = folder.getRoot();
        File shots = folder.newFolder("shots");
        folder.newFile("note.txt");
        // The browser starts at the stored folder, which holds one subfolder and one plain file.
        Ui.prefs().edit().putString(Globals.SNAPSHOT_PATH, root.getPath()).commit();

        SettingView settings = Robolectric.buildActivity(SettingView.class).setup().get();
        assertEquals("Snapshot folder", text(settings, R.id.setting_snapshot_title));
        assertEquals(root.getPath(), text(settings, R.id.setting_snapshot_value));
        settings.findViewById(R.id.setting_path_button).performClick();
        IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        DirectoryBrowserView browser = browser(started);

        assertEquals("Folder", text(browser, R.id.directory_browser_path_title));
        assertEquals(root.getPath(), text(browser, R.id.directory_browser_path_value));
        ListView list = browser.getListView();
        assertEquals(2, list.getAdapter().getCount()); // ".." and shots; the file is left out
        // The adapter count is known at once, but clicks need laid-out rows, hence the wait.
        Ui.waitFor("rows", () -> list.getChildCount() == 2);
        assertTrue(shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("shots")));
        assertEquals(shots.getPath(), text(browser, R.id.directory_browser_path_value));
        // The empty shots folder shows only the ".." row.
        Ui.waitFor("rows", () -> list.getChildCount() == 1);
        assertTrue(shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("..")));
        assertEquals(root.getPath(), text(browser, R.id.directory_browser_path_value));
        Ui.waitFor("rows", () -> list.getChildCount() == 2);
        // Choosing shots again makes it the folder Save keeps.
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("shots"));

        browser.findViewById(R.id.directory_browser_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // The preference is already written by the browser before SettingView gets any result.
        assertEquals(shots.getPath(), Ui.prefs().getString(Globals.SNAPSHOT_PATH, null));
        // The two activities are built separately, so the result is handed to SettingView by hand;
        // it then shows the new path.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(shots.getPath(), text(settings, R.id.setting_snapshot_value));
    }

    @Test
    public void discardStoresNoFolder() {
        SettingView settings = Robolectric.buildActivity(SettingView.class).setup().get();
        // With no stored folder the value reads "Default folder".
        assertEquals("Default folder", text(settings, R.id.setting_snapshot_value));
        settings.findViewById(R.id.setting_path_button).performClick();
        DirectoryBrowserView browser = browser(shadowOf(settings).getNextStartedActivityForResult());
        browser.findViewById(R.id.directory_browser_discard).performClick();
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
        // Discard leaves the preference key absent, not empty.
        assertFalse(Ui.prefs().contains(Globals.SNAPSHOT_PATH));
    }

    @Test
    public void choosingALanguageStoresItAndRestartsMainOnTheSettingTab() {
        SettingView settings = Robolectric.buildActivity(SettingView.class).setup().get();
        assertEquals("English", text(settings, R.id.setting_language_value));
        settings.findViewById(R.id.setting_language_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Index 2 is Simplified Chinese, stored as the code zh-CN.
        assertArrayEquals(new CharSequence[] { "English", "繁體中文", "简体中文" }, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(2);

        assertEquals("zh-CN", Ui.prefs().getString(Globals.LANGUAGE, null));
        assertTrue(settings.isFinishing());
        // SettingView starts Main and finishes itself; building Main from that intent shows the
        // Setting tab selected and labelled in the new language.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(Main.class.getName(), restart.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, restart).setup().get();
        assertEquals(Main.TAB_SETTING, main.getTabHost().getCurrentTabTag());
        assertEquals("设置", shadowOf(shadowOf(main.getTabHost()).getSpecByTag(Main.TAB_SETTING)).getIndicatorLabel());
        // A fresh SettingView reads the stored code and shows both its value and its title in that
        // language.
        SettingView again = Robolectric.buildActivity(SettingView.class).setup().get();
        assertEquals("简体中文", text(again, R.id.setting_language_value));
        assertEquals("显示语言", text(again, R.id.setting_language_title));
    }
}
