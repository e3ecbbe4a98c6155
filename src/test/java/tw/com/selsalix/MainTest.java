package tw.com.selsalix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private static ShadowTabHost tabs(Main main) {
        return shadowOf(main.getTabHost());
    }

    @Test
    public void startShowsThreeTabsWithTheirActivities() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ShadowTabHost tabs = tabs(main);
        assertEquals("Site", shadowOf(tabs.getSpecByTag(Main.TAB_SITE)).getIndicatorLabel());
        assertEquals("Photo", shadowOf(tabs.getSpecByTag(Main.TAB_PHOTO)).getIndicatorLabel());
        assertEquals("Setting", shadowOf(tabs.getSpecByTag(Main.TAB_SETTING)).getIndicatorLabel());
        assertEquals(SiteListView.class.getName(), shadowOf(tabs.getSpecByTag(Main.TAB_SITE)).getContentAsIntent().getComponent().getClassName());
        assertEquals(ImageViewer.class.getName(), shadowOf(tabs.getSpecByTag(Main.TAB_PHOTO)).getContentAsIntent().getComponent().getClassName());
        assertEquals(SettingView.class.getName(), shadowOf(tabs.getSpecByTag(Main.TAB_SETTING)).getContentAsIntent().getComponent().getClassName());
        assertEquals("Camera Viewer  1.0", main.getTitle().toString());
    }
}
