/*
 * Serves the radio playlist from a LocalServer and launches the activity, so row LIVE is a live
 * stream; it then opens Track info through the group 6 menu entry and reads each dialog's texts in
 * screen order through AppStart.shownTexts. The app's background work is queued on AsyncTask's
 * serial executor, so holdTasks parks a blocking task there. That lets a test cancel the loading
 * dialog or rotate the screen while the work is still waiting, and then let it run with release.
 * Closing the server, or serving other status pages, exercises the fallbacks.
 */
package com.ixlerel.dev5820.app759719;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ScrollView;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Track info from a row's context menu, for a bundled track, a live stream whose server
 * answers with its status page (or not) and a remote file; cancelling; rotation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackInfoTest {
    private static final int LIVE = 4;
    /**
     * The stream URL given in the playlist; a status page that cannot be read is expected to be
     * recorded under this URL.
     */
    private static final String STREAM = LocalServer.BASE + "/stream";

    private Host host;
    private ActivityController<Audioplayer_1590582989_cf8155f4a4> controller;
    private final CountDownLatch hold = new CountDownLatch(1);

    /** The app's start with the radio playlist served, so the list holds a live item at LIVE. */
    private void start(LocalServer server) {
        // A single entry, so the stream's title is "Test Radio".
        server.serve("/radio.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + STREAM + "\nTitle1=Test Radio\n");
        host = new Host();
        controller = host.launch(Audioplayer_1590582989_cf8155f4a4.class);
    }

    /** Track info in the context menu of the row at position. */
    private void choose(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
    }

    /** Rotates the screen; the managed dialog that was up is shown again as the activity is restored. */
    private void rotate() {
        // Adding the landscape qualifier makes recreate act as a real configuration change.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
    }

    /** Track info on the row at position: the dialog shown once all settles. */
    private Dialog trackInfo(int position) {
        choose(position);
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    /** Holds the app's background tasks in their queue until release (at the latest, the test's end). */
    private void holdTasks() {
        // SERIAL_EXECUTOR runs one task at a time in submission order, so every task queued after
        // this blocker waits until the latch reaches zero.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    @After
    public void release() {
        // The serial executor is static and shared, so it is freed even when a test fails before
        // releasing; otherwise later tests' tasks would stay stuck behind the blocker.
        hold.countDown();
    }

    private static List<Dialog> showing() {
        // getShownDialogs also keeps dismissed dialogs, so only those still showing are kept.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
    }

    private static List<String> texts(Dialog dialog) {
        // Asserting isShowing first stops a dismissed dialog from being read by mistake.
        assertTrue(dialog.isShowing());
        return AppStart.shownTexts(dialog.getWindow().getDecorView());
    }

    @Test
    public void bundledTrackShowsTitleAndDescription() throws Exception {
        try (LocalServer server = new LocalServer()) {
            start(server);
            Dialog info = trackInfo(0);
            assertEquals(Arrays.asList("Morning Tone", "Description", "A bundled 440 Hz tone", "OK"), texts(info));
            // the loading dialog is gone: the info dialog is the only one up, and none after its OK
            assertEquals(List.of(info), showing());
            info.findViewById(android.R.id.button1).performClick();
            host.settle();
            assertEquals(List.of(), showing());
        }
    }

    @Test
    public void liveStreamShowsSongAndServerStatus() throws Exception {
        try (LocalServer server = new LocalServer()) {
            start(server);
            // The status page is served after start. Its comma-separated fields map as traced by
            // the expected texts: 3 listeners, 1 unused, peak 10, max 100, 42 unique, 128 kbps.
            // The rest, "Artist - Song, live", keeps its own comma as the song title.
            server.serve("/7.html", "text/html", "<html><body>3,1,10,100,42,128,Artist - Song, live</body></html>");
            assertEquals(Arrays.asList("Test Radio\n\nArtist - Song, live", "Stream",
                    "Online\nListeners: 3 (42 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                    "Description", "A live stream served on this machine", "OK"), texts(trackInfo(LIVE)));
        }
    }

    @Test
    public void liveStreamWithoutStatusPageShowsNoStatus() throws Exception {
        // Both failures below must give the same plain texts, with no song and no status.
        List<String> plain = Arrays.asList("Test Radio", "Description", "A live stream served on this machine", "OK");
        try (LocalServer server = new LocalServer()) {
            start(server);
        }
        // no server answers
        assertEquals(plain, texts(trackInfo(LIVE)));
        // Dismissed so the next trackInfo call gets a new latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        try (LocalServer server = new LocalServer()) {
            // A page without the comma fields gives no status and records the stream as having
            // unreadable HTML.
            server.serve("/7.html", "text/html", "<html><body>Stream is up</body></html>");
            assertEquals(plain, texts(trackInfo(LIVE)));
            assertEquals(STREAM, controller.get().lastBadHtml);
        }
    }

    @Test
    public void remoteFileShowsTitleAndDescription() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/audio/download_track.wav", 200, "audio/x-wav", LocalServer.wav(500));
            start(server);
            assertEquals(Arrays.asList("Downloadable Track", "Description", "A file served on this machine", "OK"),
                    texts(trackInfo(3)));
        }
    }

    @Test
    public void cancellingTheLoadingDialogStopsTheTask() throws Exception {
        try (LocalServer server = new LocalServer()) {
            start(server);
            server.serve("/7.html", "text/html", "<html><body>3,1,10,100,42,128,Song</body></html>");
            holdTasks();
            // No settle here, so the task stays queued and its progress dialog stays up.
            choose(LIVE);
            InfoTask task = controller.get().infoTask;
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading instanceof ProgressDialog && loading.isShowing());
            loading.cancel();
            // Idling the main looper runs the cancel callbacks before the blocker is released.
            shadowOf(Looper.getMainLooper()).idle();
            release();
            host.settle();
            assertTrue(task.isCancelled());
            assertFalse(loading.isShowing());
            // The loading dialog is still the latest, so no info dialog appeared after cancelling.
            assertTrue(ShadowDialog.getLatestDialog() == loading);
        }
    }

    @Test
    public void rotationWhileLoadingStillShowsTheInfo() throws Exception {
        try (LocalServer server = new LocalServer()) {
            start(server);
            holdTasks();
            // Row 0 is chosen while its task is held, and the screen is rotated before the task
            // may finish.
            choose(0);
            rotate();
            release();
            host.settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The result must land on the new activity, not on the destroyed one.
            assertTrue(dialog.getOwnerActivity() == controller.get());
            assertEquals("Morning Tone", texts(dialog).get(0));
        }
    }

    @Test
    public void dialogSurvivesRotationWithItsScrollPosition() throws Exception {
        try (LocalServer server = new LocalServer()) {
            start(server);
            // Forty repeats make the song text taller than the scroll view, so it can scroll.
            server.serve("/7.html", "text/html", "<html><body>3,1,10,100,42,128,"
                    + "A song title long enough to scroll. ".repeat(40) + "</body></html>");
            ScrollView scroll = trackInfo(LIVE).findViewById(R.id.scrollview);
            scroll.scrollTo(0, 120);
            // Confirms the content really scrolled before rotating; otherwise the check after
            // rotation would prove nothing.
            assertEquals(120, scroll.getScrollY());
            rotate();
            host.settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.getOwnerActivity() == controller.get());
            assertTrue(texts(dialog).get(0).startsWith("Test Radio\n\nA song title long enough"));
            assertEquals(120, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
        }
    }
}
