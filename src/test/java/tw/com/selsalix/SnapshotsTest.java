/*
 * Robolectric tests that fill a temporary folder with blank 320x240 JPEG snapshots plus one text
 * file, store that folder as the snapshot path before each test, then open ImageViewer or
 * PhotoViewer and check the "position/total" message. ImageViewer is driven by synthetic swipes
 * sent to onTouchEvent. PhotoViewer's counter is polled with Ui.waitFor, which idles the main
 * looper until the text matches.
 */
package tw.com.selsalix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapshotsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void snapshotFolder() {
        // commit() writes synchronously, so the path is stored before any test builds its
        // activity.
        Ui.prefs().edit().putString(Globals.SNAPSHOT_PATH, folder.getRoot().getPath()).commit();
    }

    private void snapshots(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", folder.newFile("shot" + i + ".jpg"));
        }
        // With this non-image file present, the tests still expect totals such as "1/3", so only
        // the JPEGs should be counted.
        folder.newFile("notes.txt");
    }

    private static String message(ImageViewer viewer) {
        return ((TextView) viewer.findViewById(R.id.image_viewer_message)).getText().toString();
    }

    /** A quick horizontal swipe from fromX to toX. */
    private static void fling(ImageViewer viewer, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        viewer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        // Events are 10 ms apart, so a swipe from 300 to 20 covers 280 px in 20 ms, fast enough to
        // count as a fling.
        viewer.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        viewer.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void photoTabShowsTheSnapshotsAndFlingsBetweenThem() throws Exception {
        snapshots(3);
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class).setup().get();
        assertEquals("1/3", message(viewer));
        // A right-to-left swipe is expected to advance from the first image to the second.
        fling(viewer, 300, 20);
        assertEquals("2/3", message(viewer));
        // The flipper is expected to hold only the shown image, not all three.
        assertEquals(1, ((ViewFlipper) viewer.findViewById(R.id.image_viewer)).getChildCount());
        Thread.sleep(650); // a second fling within 600 ms is ignored
        fling(viewer, 20, 300);
        assertEquals("1/3", message(viewer));
        Thread.sleep(650);
        // A backward swipe on the first image is expected to leave it at "1/3" rather than
        // wrapping to the last.
        fling(viewer, 20, 300);
        assertEquals("1/3", message(viewer));
    }

    @Test
    public void photoTabOpensWithOneSnapshot() throws Exception {
        snapshots(1);
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class).setup().get();
        assertEquals("1/1", message(viewer));
        assertEquals(1, ((ViewFlipper) viewer.findViewById(R.id.image_viewer)).getChildCount());
    }

    @Test
    public void galleryShowsTheSnapshotsAndCountsTheSelectedOne() throws Exception {
        snapshots(2);
        PhotoViewer viewer = Robolectric.buildActivity(PhotoViewer.class).setup().get();
        Gallery gallery = viewer.findViewById(R.id.picture_viewer_gallery);
        TextView message = viewer.findViewById(R.id.picture_viewer_message);
        assertEquals(2, gallery.getAdapter().getCount());
        // The counter is updated through the main looper, so it is polled instead of read at once.
        Ui.waitFor("first selection", () -> "1/2".equals(message.getText().toString()));
        gallery.setSelection(1);
        Ui.waitFor("second selection", () -> "2/2".equals(message.getText().toString()));
    }
}
