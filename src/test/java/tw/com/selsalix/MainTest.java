/*
 * Robolectric tests for Main's tab host, reading each tab's label and content intent through the
 * shadow TabSpec for its tag. The stored language preference picks the labels, with an unknown
 * code falling back to English, and a TAB_NAME extra chooses the opening tab. The last test builds
 * the Site tab's own activity from its intent and checks that a stored site is listed.
 */
package tw.com.selsalix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private static String label(Main main, String tag) {
        // Both helpers go through the shadow of the spec found by tag, so they fail if a tag is
        // missing.
        return shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getIndicatorLabel();
    }

    private static Intent content(Main main, String tag) {
        return shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
    }

    @Test
    public void startShowsThreeTabsWithTheirActivities() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("Site", label(main, Main.TAB_SITE));
        assertEquals("Photo", label(main, Main.TAB_PHOTO));
        assertEquals("Setting", label(main, Main.TAB_SETTING));
        assertEquals(SiteListView.class.getName(), content(main, Main.TAB_SITE).getComponent().getClassName());
        assertEquals(ImageViewer.class.getName(), content(main, Main.TAB_PHOTO).getComponent().getClassName());
        assertEquals(SettingView.class.getName(), content(main, Main.TAB_SETTING).getComponent().getClassName());
        // The title is compared exactly, both spaces included.
        assertEquals("Camera Viewer  1.0", main.getTitle().toString());
    }

    @Test
    public void storedLanguageLabelsTheTabsAndTheExtraPicksOne() {
        // Written before Main is built so its creation reads the language.
        Ui.prefs().edit().putString(Globals.LANGUAGE, "zh-tw").commit();
        // The extra names a tag; here Photo must become the current tab instead of the first.
        Intent start = new Intent().putExtra(Main.TAB_NAME, Main.TAB_PHOTO);
        Main main = Robolectric.buildActivity(Main.class, start).setup().get();
        assertEquals("站台", label(main, Main.TAB_SITE));
        assertEquals("相片", label(main, Main.TAB_PHOTO));
        assertEquals("設定", label(main, Main.TAB_SETTING));
        assertEquals(Main.TAB_PHOTO, main.getTabHost().getCurrentTabTag());
    }

    @Test
    public void unknownStoredLanguageFallsBackToEnglish() {
        // A code not among the offered languages leaves the English labels.
        Ui.prefs().edit().putString(Globals.LANGUAGE, "fr-FR").commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("Setting", label(main, Main.TAB_SETTING));
    }

    @Test
    public void siteTabListsStoredSitesAsNameAndAddress() throws Exception {
        Ui.store("Gate", 8080, "pw", "VGA", "1");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        SiteListView sites = Robolectric.buildActivity(SiteListView.class, content(main, Main.TAB_SITE)).setup().get();
        ListView list = sites.getListView();
        // Rows are counted as child views, so the test waits until the list has laid out one.
        Ui.waitFor("the stored row", () -> list.getChildCount() == 1);
        assertEquals("Gate", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("127.0.0.1:8080", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }
}
