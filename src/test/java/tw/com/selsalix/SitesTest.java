/*
 * Robolectric tests for the site list and its editor. Adding starts SiteSettingView for a result
 * from the button or the Add menu; Save returns RESULT_OK and Discard RESULT_CANCELED, and the
 * list reloads once the result is handed back. Editing and deleting go through the row's context
 * menu, item 0 and item 1. stored() reads CameraProvider directly, so each test checks what was
 * written as well as what is shown.
 */
package tw.com.selsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SitesTest {

    /**
     * Opens its own provider on the application context, reads every row as a map keyed by
     * CameraProvider's column names, and closes it before returning.
     */
    private static List<HashMap<String, String>> stored() {
        CameraProvider provider = new CameraProvider(org.robolectric.RuntimeEnvironment.getApplication());
        List<HashMap<String, String>> rows = provider.getCameras();
        provider.close();
        return rows;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** Opens the row's context menu as a long press does and picks the item at index. */
    private static void contextMenu(SiteListView sites, int row, int index) throws Exception {
        ListView list = sites.getListView();
        // Waits for the row's view, since the context menu is opened for a laid-out child.
        Ui.waitFor("rows", () -> list.getChildCount() > row);
        assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
        // Robolectric shows the context menu as an AlertDialog, so the latest dialog is the menu
        // and the item is clicked by index.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private static SiteSettingView editor(IntentForResult started) {
        assertEquals(SiteSettingView.class.getName(), started.intent.getComponent().getClassName());
        // Builds the editor from the intent the list started, so edits carry whatever row the list
        // passed.
        return Robolectric.buildActivity(SiteSettingView.class, started.intent).setup().get();
    }

    @Test
    public void addWithTheButtonSavesAndTheListReloads() throws Exception {
        SiteListView sites = Robolectric.buildActivity(SiteListView.class).setup().get();
        sites.findViewById(R.id.site_list_add).performClick();
        IntentForResult started = shadowOf(sites).getNextStartedActivityForResult();
        SiteSettingView edit = editor(started);

        assertEquals("Name", text(edit, R.id.site_setting_name));
        assertEquals("Resolution", text(edit, R.id.site_setting_resolution));
        assertEquals("Save", text(edit, R.id.site_setting_save));
        Spinner resolution = edit.findViewById(R.id.site_setting_resolution_spinner);
        Spinner channel = edit.findViewById(R.id.site_setting_channel_spinner);
        // Both spinners hold four items; the resolution list ends with D1 and the channel list
        // with 4.
        assertEquals(4, resolution.getCount());
        assertEquals("D1", resolution.getItemAtPosition(3));
        assertEquals("4", channel.getItemAtPosition(3));

        type(edit, R.id.site_setting_name_edit, "Gate");
        type(edit, R.id.site_setting_ip_edit, "127.0.0.1");
        type(edit, R.id.site_setting_port_edit, "8080");
        type(edit, R.id.site_setting_account_edit, "admin");
        type(edit, R.id.site_setting_password_edit, "pw");
        // Position 2 is VGA and position 1 is channel 2, as the stored row confirms below.
        resolution.setSelection(2);
        channel.setSelection(1);
        edit.findViewById(R.id.site_setting_save).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // The result is handed back by hand; the list then reloads and shows name over IP and
        // port.
        shadowOf(sites).receiveResult(started.intent, Activity.RESULT_OK, null);
        ListView list = sites.getListView();
        Ui.waitFor("the new row", () -> list.getChildCount() == 1);
        assertEquals("Gate", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("127.0.0.1:8080", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        HashMap<String, String> row = stored().get(0);
        assertEquals("VGA", row.get(CameraProvider.RESOLUTION));
        assertEquals("2", row.get(CameraProvider.CHANNEL));
        // The password is stored as typed.
        assertEquals("pw", row.get(CameraProvider.PASSWORD));
    }

    @Test
    public void addFromTheMenuThenDiscardStoresNothing() {
        SiteListView sites = Robolectric.buildActivity(SiteListView.class).setup().get();
        Ui.chooseMenu(sites, "Add");
        SiteSettingView edit = editor(shadowOf(sites).getNextStartedActivityForResult());
        type(edit, R.id.site_setting_name_edit, "Gate");
        Ui.chooseMenu(edit, "Discard");
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        // Nothing was saved, so the provider has no rows.
        assertTrue(stored().isEmpty());
    }

    @Test
    public void editFromTheContextMenuOpensTheRowAndSaveUpdatesIt() throws Exception {
        Ui.store("Gate", 8080, "pw", "CIF", "3");
        SiteListView sites = Robolectric.buildActivity(SiteListView.class).setup().get();
        contextMenu(sites, 0, 0);
        IntentForResult started = shadowOf(sites).getNextStartedActivityForResult();
        SiteSettingView edit = editor(started);

        // The editor opens with the row's values, spinners set to the stored CIF and channel 3.
        assertEquals("Gate", text(edit, R.id.site_setting_name_edit));
        assertEquals("8080", text(edit, R.id.site_setting_port_edit));
        assertEquals("pw", text(edit, R.id.site_setting_password_edit));
        assertEquals("CIF", ((Spinner) edit.findViewById(R.id.site_setting_resolution_spinner)).getSelectedItem());
        assertEquals("3", ((Spinner) edit.findViewById(R.id.site_setting_channel_spinner)).getSelectedItem());

        type(edit, R.id.site_setting_name_edit, "Back door");
        // Save from the menu acts like the button, returning RESULT_OK.
        Ui.chooseMenu(edit, "Save");
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(sites).receiveResult(started.intent, Activity.RESULT_OK, null);

        // Still one row, so saving an edited site updates it instead of adding one; the resolution
        // is kept.
        assertEquals(1, stored().size());
        assertEquals("Back door", stored().get(0).get(CameraProvider.NAME));
        assertEquals("CIF", stored().get(0).get(CameraProvider.RESOLUTION));
        // The adapter items are maps whose "name" key holds the shown name.
        assertEquals("Back door", ((HashMap<?, ?>) sites.getListAdapter().getItem(0)).get("name"));
    }

    @Test
    public void deleteFromTheContextMenuRemovesTheRow() throws Exception {
        Ui.store("Gate", 8080, "pw", "CIF", "1");
        Ui.store("Yard", 8081, "pw", "VGA", "2");
        SiteListView sites = Robolectric.buildActivity(SiteListView.class).setup().get();
        // Row 1 is Yard and item 1 is delete; no result is handed back, yet both the adapter and
        // the provider drop to the one Gate row.
        contextMenu(sites, 1, 1);

        assertEquals(1, sites.getListAdapter().getCount());
        assertEquals("Gate", ((HashMap<?, ?>) sites.getListAdapter().getItem(0)).get("name"));
        assertEquals(1, stored().size());
    }
}
