/*
 * Robolectric tests that drive LiveView against camera stubs on the loopback address. Each test
 * stores a site with Ui.store, opens it through watch() the way a user taps a site row, then
 * presses buttons, dialogs or touches and waits with Ui.waitFor for frames, stub queries or status
 * text. Frames are checked by size and colour, and commands by the exact query string a stub last
 * saw for a path. stop() tears down the controller and every stub after each test, and
 * snapshotFolder() points the snapshot preference at a fresh temporary folder before each one.
 */
package tw.com.selsalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import camera.CameraStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
    /**
     * A new folder per test, removed afterwards; snapshotFolder() stores its path so saved images
     * land here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every stub made by camera(), kept so stop() can close each one after the test.
     */
    private final List<CameraStub> cameras = new ArrayList<>();
    /**
     * Set only by watch(); stays null in tests that never open LiveView, which is why stop()
     * checks it.
     */
    private ActivityController<LiveView> controller;
    /**
     * Each text the live_message view took, in order, recorded by the watcher from watch(); tests
     * check membership because a message may already be replaced when they look.
     */
    private final List<String> status = new ArrayList<>();

    @Before
    public void snapshotFolder() {
        // Stored before any activity is built, so the snapshot test finds its file in the
        // temporary folder.
        Ui.prefs().edit().putString(Globals.SNAPSHOT_PATH, folder.getRoot().getPath()).commit();
    }

    @After
    public void stop() throws Exception {
        // The activity goes through pause, stop and destroy before the stubs close, with a 300 ms
        // wait between, so the stubs are still up while the activity winds down.
        if (controller != null) controller.pause().stop().destroy();
        Thread.sleep(300);
        for (CameraStub camera : cameras) camera.stop();
    }

    private CameraStub camera() throws Exception {
        // Stubs take account admin with password pw; a site stored with another password gets the
        // login error dialog.
        CameraStub camera = new CameraStub(0, "admin", "pw");
        cameras.add(camera);
        return camera;
    }

    /** Taps the first stored site in the Site tab and starts the LiveView it asks for. */
    private LiveView watch() {
        SiteListView sites = Robolectric.buildActivity(SiteListView.class).setup().get();
        // populateItems makes the list create its row views so the click at position 0 has a row
        // to hit.
        shadowOf(sites.getListView()).populateItems();
        shadowOf(sites.getListView()).performItemClick(0);
        // Robolectric only records the started intent; it is read back, checked to name LiveView,
        // and used to build the activity below.
        Intent intent = shadowOf(sites).getNextStartedActivity();
        assertEquals(LiveView.class.getName(), intent.getComponent().getClassName());
        // Only create runs here: the watcher is attached once the view exists but before start and
        // resume, so status shown from start onward is recorded.
        controller = Robolectric.buildActivity(LiveView.class, intent).create();
        ((TextView) controller.get().findViewById(R.id.live_message)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { status.add(s.toString()); }
        });
        return controller.start().postCreate(null).resume().visible().get();
    }

    private static <T extends View> T view(LiveView live, int id) {
        return live.findViewById(id);
    }

    /** The frame on screen, or null. */
    private static Bitmap shown(LiveView live) {
        ImageView screen = view(live, R.id.live_view);
        // Any drawable other than a BitmapDrawable, including none, reads as null, so null means
        // no frame on screen.
        return screen.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) screen.getDrawable()).getBitmap() : null;
    }

    /** Waits for a frame of that width and returns it. */
    private static Bitmap frame(LiveView live, int width) throws Exception {
        Ui.waitFor("a " + width + " pixels wide frame", () -> shown(live) != null && shown(live).getWidth() == width);
        return shown(live);
    }

    /** The channel's colour fills the frame but for one moving white bar. */
    private static void assertColour(Bitmap frame, int red, int green, int blue) {
        // Three points on the middle row, 10 pixels in from each edge and at the centre, are
        // compared per channel with a tolerance under 40; two of three must match since the white
        // bar can cover one. For 640 by 480 the points are (10,240), (320,240) and (630,240).
        int matching = 0;
        for (int x : new int[] { 10, frame.getWidth() / 2, frame.getWidth() - 10 }) {
            int p = frame.getPixel(x, frame.getHeight() / 2);
            if (Math.abs(Color.red(p) - red) < 40 && Math.abs(Color.green(p) - green) < 40 && Math.abs(Color.blue(p) - blue) < 40) matching++;
        }
        assertTrue(matching >= 2);
    }

    private static void waitForQuery(CameraStub camera, String path, String query) throws Exception {
        // The whole query string is compared, so parameter order and case must match exactly.
        Ui.waitFor(path + "?" + query, () -> query.equals(camera.lastQuery(path)));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void optionsRead(LiveView live) throws Exception {
        // An enabled PTZ button is taken as the sign that the camera's options were read.
        Ui.waitFor("the camera's options", () -> view(live, R.id.btn_ptz).isEnabled());
    }

    @Test
    public void videoShowsFramesAndTheVideoButtonStopsAndRestartsIt() throws Exception {
        CameraStub camera = camera();
        Ui.store("Gate", camera.getPort(), "pw", "VGA", "1");
        LiveView live = watch();
        // VGA arrives as 640 by 480, and channel 1 as red.
        Bitmap first = frame(live, 640);
        assertEquals(480, first.getHeight());
        assertColour(first, 255, 0, 0);
        // The stored "VGA" goes out lower case as Size=vga, with codec jpeg and the stored
        // channel.
        assertEquals("Codec=jpeg&CH=1&Size=vga", camera.lastQuery("/GetData.cgi"));
        assertTrue(status.contains("Connecting..."));
        assertTrue(status.contains("Reading camera settings..."));
        assertTrue(view(live, R.id.btn_ptz).isEnabled());
        assertTrue(view(live, R.id.btn_audio).isEnabled());
        Parcel parcel = Parcel.obtain();
        live.getIntent().writeToParcel(parcel, 0); // the camera, now with its options, still serializes
        parcel.recycle();

        // Stopping is immediate for videoConnected and the button's tag, while the blank screen
        // and Disconnected status follow later.
        view(live, R.id.btn_video).performClick();
        assertFalse(live.videoConnected());
        assertNull(view(live, R.id.btn_video).getTag());
        Ui.waitFor("the stream to stop", () -> shown(live) == null && status.contains("Disconnected"));

        view(live, R.id.btn_video).performClick();
        assertTrue(live.videoConnected());
        frame(live, 640);
    }

    @Test
    public void wrongPasswordShowsTheLocalizedError() throws Exception {
        Ui.store("Gate", camera().getPort(), "wrong", "VGA", "1");
        LiveView live = watch();
        // The refused login shows up as a dialog with the English title and message.
        Ui.waitFor("the error dialog", () -> dialog() != null);
        assertEquals("Wrong account or password.", shadowOf(dialog()).getMessage().toString());
        assertEquals("Error", shadowOf(dialog()).getTitle().toString());
        Ui.waitFor("the stream to end", () -> !live.videoConnected());
    }

    @Test
    public void aStreamThatBreaksOffIsRetried() throws Exception {
        // a camera that breaks off its stream after 500 of 2000 bytes of a frame, then goes away
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Answers exactly two connections in turn, whatever they ask, then try-with-resources
        // closes the server so any later connection, such as a second retry, is refused.
        new Thread(() -> {
            try (ServerSocket closing = server) {
                for (String body : new String[] { "VideoNum=1",
                        "Content-Type: image/jpeg;\r\nContent-Length: 2000\r\n\r\n" + " ".repeat(500) }) {
                    try (Socket s = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                        // Reads request lines up to the blank line that ends the headers before
                        // replying.
                        while (!in.readLine().isEmpty()) { }
                        // HTTP/1.0 with no Content-Length, so closing the socket ends the body.
                        s.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII));
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).start();
        Ui.store("Gate", server.getLocalPort(), "pw", "VGA", "1");
        LiveView live = watch();
        Ui.waitFor("the retry to fail", () -> !live.videoConnected());
        // The status list is printed in the failure message if Retry 1 never appeared.
        assertTrue(status.toString(), status.contains("Retry 1"));
    }

    @Test
    public void resolutionDialogReconnectsWithTheNewSize() throws Exception {
        CameraStub camera = camera();
        Ui.store("Gate", camera.getPort(), "pw", "VGA", "1");
        LiveView live = watch();
        frame(live, 640);
        view(live, R.id.btn_resolution).performClick();
        // Items come in this order, so index 1 is CIF, which arrives as 352 by 288 and is sent as
        // Size=cif.
        assertArrayEquals(new CharSequence[] { "QCIF", "CIF", "VGA", "D1" }, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(1);
        waitForQuery(camera, "/GetData.cgi", "Codec=jpeg&CH=1&Size=cif");
        assertEquals(288, frame(live, 352).getHeight());
    }

    @Test
    public void channelDialogReconnectsWithTheNewChannel() throws Exception {
        CameraStub camera = camera();
        Ui.store("Gate", camera.getPort(), "pw", "QCIF", "1");
        LiveView live = watch();
        frame(live, 176);
        view(live, R.id.btn_channel).performClick();
        assertArrayEquals(new CharSequence[] { "1", "2", "3", "4" }, shadowOf(dialog()).getItems());
        // Index 2 is channel 3, whose frames are blue; the pixel at (10,10) must have blue above
        // 200.
        shadowOf(dialog()).clickOnItem(2);
        waitForQuery(camera, "/GetData.cgi", "Codec=jpeg&CH=3&Size=qcif");
        Ui.waitFor("a blue frame", () -> shown(live) != null && Color.blue(shown(live).getPixel(10, 10)) > 200);
    }

    @Test
    public void siteDialogSwitchesToAnotherStoredSite() throws Exception {
        CameraStub gate = camera();
        CameraStub yard = camera();
        Ui.store("Gate", gate.getPort(), "pw", "VGA", "1");
        Ui.store("Yard", yard.getPort(), "pw", "CIF", "2");
        LiveView live = watch();
        frame(live, 640);
        view(live, R.id.btn_site).performClick();
        // Stored names are listed in the order stored; picking Yard connects to the second stub
        // with Yard's CIF and channel 2, whose frames are green.
        assertArrayEquals(new CharSequence[] { "Gate", "Yard" }, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(1);
        waitForQuery(yard, "/GetData.cgi", "Codec=jpeg&CH=2&Size=cif");
        assertColour(frame(live, 352), 0, 255, 0);
    }

    @Test
    public void ptzToolbarMovesTheCamera() throws Exception {
        CameraStub camera = camera();
        Ui.store("Gate", camera.getPort(), "pw", "VGA", "2");
        LiveView live = watch();
        optionsRead(live);
        View toolbar = view(live, R.id.ptz_toolbar);
        view(live, R.id.btn_ptz).performClick();
        // The PTZ button toggles the toolbar between VISIBLE and INVISIBLE.
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        view(live, R.id.ptz_left).performClick();
        // PTZ commands carry the resolution as stored, upper case VGA, unlike GetData.cgi's
        // lower-case Size, and the stored channel 2.
        waitForQuery(camera, "/SetPTZ.cgi", "Dir=Left&CH=2&Size=VGA");
        view(live, R.id.ptz_zoom_in).performClick();
        waitForQuery(camera, "/SetPTZ.cgi", "Dir=ZoomIn&CH=2&Size=VGA");
        assertEquals("pan=-1 tilt=0 zoom=1", camera.ptzPosition());
        view(live, R.id.btn_ptz).performClick();
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
    }

    @Test
    public void ptzDialogSendsDirectionsAndPresets() throws Exception {
        CameraStub camera = camera();
        Ui.store("Gate", camera.getPort(), "pw", "VGA", "1");
        LiveView live = watch();
        optionsRead(live);
        Ui.chooseMenu(live, "PTZ");
        CharSequence[] items = shadowOf(dialog()).getItems();
        // Ten items; the test relies on index 1 being Left, 3 being Up and 8 sending Dir=Point2.
        assertEquals(10, items.length);
        assertEquals("Left", items[1]);
        assertEquals("P2:Window", items[8]);
        shadowOf(dialog()).clickOnItem(8);
        waitForQuery(camera, "/SetPTZ.cgi", "Dir=Point2&CH=1&Size=VGA");
        Ui.chooseMenu(live, "PTZ");
        shadowOf(dialog()).clickOnItem(3);
        waitForQuery(camera, "/SetPTZ.cgi", "Dir=Up&CH=1&Size=VGA");
        assertEquals("pan=60 tilt=1 zoom=0", camera.ptzPosition());
    }

    @Test
    public void gpioDialogSetsTheOutputs() throws Exception {
        CameraStub camera = camera();
        Ui.store("Gate", camera.getPort(), "pw", "VGA", "1");
        LiveView live = watch();
        optionsRead(live);
        Ui.chooseMenu(live, "GPIO");
        assertArrayEquals(new CharSequence[] { "GPIO 1", "GPIO 2" }, shadowOf(dialog()).getItems());
        // Ticks GPIO 1 only and confirms, so one SetGPIO.cgi request sets output 1 to 1 and output
        // 2 to 0.
        shadowOf(dialog()).clickOnItem(0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForQuery(camera, "/SetGPIO.cgi", "CH=1&Out1STA=1&Out2STA=0");
        // A separate HttpSender built from the first stored row reads the outputs back, showing
        // the stub kept the state.
        HttpSender sender = new HttpSender(CameraBuilder.create(new CameraProvider(live).getCameras().get(0)));
        assertEquals(ErrorCodes.ERR_NONE, sender.Get("http://127.0.0.1:" + camera.getPort() + "/GetGPIO.cgi?CH=1"));
        assertEquals("Output1=1<br>Output2=0", sender.getContext());
    }

    /** Keeps what the app writes to its AudioTrack. */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        /**
         * Static and never cleared in this class; both sides hold its lock because writes and the
         * test's polling may run on different threads.
         */
        static final List<Short> samples = new ArrayList<>();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            synchronized (samples) {
                for (int i = 0; i < size; i++) samples.add(data[offset + i]);
            }
            return size;
        }
    }

    @Test
    @Config(shadows = RecordingAudioTrack.class)
    public void audioButtonPlaysTheDecodedStream() throws Exception {
        CameraStub camera = camera();
        Ui.store("Gate", camera.getPort(), "pw", "VGA", "1");
        LiveView live = watch();
        optionsRead(live);
        view(live, R.id.btn_audio).performClick();
        assertTrue(live.audioConnected());
        // Waits for at least 11 times 320 samples, 3520 in all, though only the first 320 are
        // checked below.
        Ui.waitFor("played audio", () -> { synchronized (RecordingAudioTrack.samples) { return RecordingAudioTrack.samples.size() >= 11 * 320; } });
        assertEquals("Audio=0&CH=1", camera.lastQuery("/GetStream.cgi"));
        synchronized (RecordingAudioTrack.samples) {
            // a 1 kHz tone at 8 kHz: the sign flips every 4 samples, the peak near 8000
            int peak = 0;
            for (int i = 0; i < 320; i++) {
                short s = RecordingAudioTrack.samples.get(i);
                peak = Math.max(peak, Math.abs(s));
                // Positions 2 and 6 of each 8-sample period sit in opposite half-waves, so their
                // signs are fixed.
                if (i % 8 == 2) assertTrue(s > 0);
                if (i % 8 == 6) assertTrue(s < 0);
            }
            assertTrue(peak > 7500 && peak < 8500);
        }
        view(live, R.id.btn_audio).performClick();
        assertFalse(live.audioConnected());
    }

    @Test
    public void snapshotButtonSavesTheLastFrame() throws Exception {
        Ui.store("Gate", camera().getPort(), "pw", "CIF", "1");
        LiveView live = watch();
        frame(live, 352);
        view(live, R.id.btn_snapshot).performClick();
        // Exactly one .jpg lands in the temporary folder, at the CIF width of 352; the toast names
        // only the file.
        File[] saved = folder.getRoot().listFiles(new ExtensionFileFilter("jpg"));
        assertEquals(1, saved.length);
        assertEquals(352, ImageIO.read(saved[0]).getWidth());
        assertEquals("Save Image to " + saved[0].getName(), ShadowToast.getTextOfLatestToast());
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // Only down and up events 50 ms apart are sent, with no moves between them.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void dragPansWithinTheFrameAndFitToScreenToggles() throws Exception {
        Ui.store("Gate", camera().getPort(), "pw", "VGA", "1");
        LiveView live = watch();
        frame(live, 640);
        HuntView screen = view(live, R.id.live_view);
        // Waits until the view has a width and its drawable is laid out at 640 pixels, so the
        // scroll limits are known.
        Ui.waitFor("layout", () -> screen.getWidth() > 0 && screen.getDrawable().getBounds().width() == 640);
        // The furthest scroll is frame size minus view size; the check needs room for a 100 pixel
        // pan.
        int maxX = 640 - screen.getWidth();
        int maxY = 480 - screen.getHeight();
        assertTrue(maxX > 100 && maxY >= 0);

        // Dragging 100 pixels left scrolls 100 right; drags past either end clamp at 0 or at maxX
        // and maxY.
        drag(screen, 150, 150, 50, 150);
        assertEquals(100, screen.getScrollX());
        drag(screen, 10, 10, 1000, 1000);
        assertEquals(0, screen.getScrollX());
        assertEquals(0, screen.getScrollY());
        drag(screen, 1000, 1000, 0, 0);
        assertEquals(maxX, screen.getScrollX());
        assertEquals(maxY, screen.getScrollY());

        // Fit to screen switches to FIT_XY, fills the parent's width and resets the scroll; the
        // menu item switches back to MATRIX and WRAP_CONTENT.
        view(live, R.id.btn_fit_screen).performClick();
        assertEquals(ScaleType.FIT_XY, screen.getScaleType());
        assertEquals(LayoutParams.FILL_PARENT, screen.getLayoutParams().width);
        assertEquals(0, screen.getScrollX());
        Ui.chooseMenu(live, "Fit to screen");
        assertEquals(ScaleType.MATRIX, screen.getScaleType());
        assertEquals(LayoutParams.WRAP_CONTENT, screen.getLayoutParams().width);
    }
}
