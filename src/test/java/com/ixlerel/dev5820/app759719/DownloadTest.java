/*
 * Drives downloads of the remote track from a LocalServer and checks the cache, the status
 * broadcasts, the progress notification and playback. launch() opens the player through Host and
 * registers local-broadcast listeners. One listener fills statuses with REMOTE's statuses only,
 * and the other fills progress with the download notification as it stands at each progress
 * broadcast. Each test then picks context items with select(), lets Host.settle() deliver the
 * started intents and drain the workers, and asserts. The server must serve the track's path
 * before a download is set off, and launch() must run before select() because it sets activity.
 */
package com.ixlerel.dev5820.app759719;

import static com.ixlerel.dev5820.app759719.AudioCacheTest.PKG;
import static com.ixlerel.dev5820.app759719.AudioCacheTest.REMOTE;
import static com.ixlerel.dev5820.app759719.AudioCacheTest.actions;
import static com.ixlerel.dev5820.app759719.AudioCacheTest.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Downloading the remote track into the cache from the player screen's context items
 * and the cache service's intents, playing it when done, cancelling and deleting it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * A 3000 ms tone from LocalServer.wav: 8000 one-byte samples a second gives 24000 samples
     * after the 44-byte header, 24044 bytes in all, which is also the progress value and maximum
     * that assertDownloaded expects at the end.
     */
    static final byte[] TRACK = LocalServer.wav(3000);
    /**
     * Row passed with every context item selected here; assertDownloaded then checks REMOTE, so
     * this row's items act on that entry.
     */
    static final int ROW = 3;

    private Host host;
    private Audioplayer_1590582989_cf8155f4a4 activity;
    private AudioCacheService cache;
    /**
     * REMOTE's statuses in the order they were broadcast; the listener only appends, so a test
     * clears the list before a second round it checks.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * The download notification captured at each progress broadcast, so the last entry shows the
     * final progress.
     */
    private final List<Notification> progress = new ArrayList<>();

    /** Opens the player and records the remote track's statuses and the download notification. */
    private void launch() {
        host = new Host();
        activity = host.launch(Audioplayer_1590582989_cf8155f4a4.class).get();
        cache = host.service(AudioCacheService.class);
        // Status changes of other files are dropped, so the queued download in the cancel test
        // leaves this list untouched.
        listen(PKG + ".AudioCache.broadcast.STATUS_CHANGE", intent -> {
            if (REMOTE.equals(intent.getStringExtra(PKG + ".extra.FILE"))) {
                statuses.add(intent.getStringExtra(PKG + ".extra.STATUS"));
            }
        });
        // Reads the notification when the broadcast arrives, so each entry holds the progress as
        // it stood at that moment.
        listen(PKG + ".FileDownloader.broadcast.PROGRESS", intent -> progress.add(notifications()
                .getNotification(R.id.audio_download_notification)));
    }

    /**
     * Registers on the app's LocalBroadcastManager, which each new Host resets, so receivers last
     * only for this test. The default category is added so that broadcasts carrying it still
     * match, since a filter must list every category of the intent.
     */
    private void listen(String action, java.util.function.Consumer<Intent> onReceive) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceive.accept(intent);
            }
        }, filter);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The context item of the given group on the given row, as a long press offers it. */
    private void select(int group, int row) {
        // The row goes in as the item id and the group as the group id, as a long press on that
        // row would hand them to the activity.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Checks the end state of one whole download of REMOTE. The file must sit in
     * filesDir/audio_cache with TRACK's bytes, the statuses must be exactly QUEUED, DOWNLOADING,
     * DOWNLOADED, and the item must be pinned. The last progress must read 24044 of 24044, and the
     * notification must be gone afterwards.
     */
    private void assertDownloaded() throws IOException {
        File file = new File(cache.getFilePath(REMOTE));
        assertEquals(new File(host.app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(cache.getItem(REMOTE).pinned);
        // Needs at least one progress broadcast; with an empty list this get throws.
        Notification note = progress.get(progress.size() - 1);
        assertEquals(TRACK.length, note.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(TRACK.length, note.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNull(notifications().getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/audio/download_track.wav", 200, "audio/wav", TRACK);
            launch();
            // Group 11's item must end with REMOTE cached and then played from the cached file
            // rather than streamed, as the asserts below check.
            select(11, ROW);
            // settle() returns once the started intents are delivered and the download worker is
            // idle, so the file is whole by the asserts.
            host.settle();
            assertDownloaded();
            AudioService audio = host.service(AudioService.class);
            assertTrue(audio.isPlaying());
            assertEquals(REMOTE, audio.getCurrentItem().path);
            assertFalse(audio.isStreaming());
        }
    }

    @Test
    public void plainDownloadStoresWithoutPlayingThenAnswersAlreadyInCache() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/audio/download_track.wav", 200, "audio/wav", TRACK);
            launch();
            // Group 12 stores the file only: no playback follows.
            select(12, ROW);
            host.settle();
            assertDownloaded();
            assertFalse(host.service(AudioService.class).isPlaying());

            // Recording starts after the first download, so only the answer to the second request
            // is caught.
            List<Intent> got = record(host.app, PKG + ".AudioCache.broadcast.ALREADY_IN_CACHE");
            // Asks the cache service directly for a track it already holds: exactly one
            // ALREADY_IN_CACHE answer and no notification are expected.
            host.app.startService(new Intent(PKG + ".AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                    .putExtra(PKG + ".extra.FROM_URI", REMOTE));
            host.settle();
            assertEquals(1, got.size());
            assertNull(notifications().getNotification(R.id.audio_download_notification));
        }
    }

    @Test
    public void cancelUnderWayEndsCancelled() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The handler waits on this latch after the first 1000 bytes, and the CANCELLED
            // listener counts it down, so the cancel always lands in the middle of the transfer.
            CountDownLatch cancelled = new CountDownLatch(1);
            // Sends part of the track, then the rest once the downloader has taken the cancel.
            server.serve("/audio/download_track.wav", exchange -> {
                exchange.getResponseHeaders().add("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, TRACK.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(TRACK, 0, 1000);
                    out.flush();
                    // Waits at most 20 seconds; the write after it may then hit a closed
                    // connection and end in the catch.
                    cancelled.await(20, TimeUnit.SECONDS);
                    out.write(TRACK, 1000, TRACK.length - 1000);
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
            });
            launch();
            // On the first DOWNLOADING broadcast, group 13 is selected on the same row. Once the
            // latch is at zero, later DOWNLOADING broadcasts (the queued file's, or the rerun's at
            // the end) start no further cancel.
            listen(PKG + ".AudioCache.broadcast.DOWNLOADING", intent -> {
                if (cancelled.getCount() > 0) {
                    select(13, ROW);
                }
            });
            listen(PKG + ".FileDownloader.broadcast.CANCELLED", intent -> cancelled.countDown());
            // Only the queued file reaches DOWNLOADED in this round, so one broadcast is expected.
            List<Intent> done = record(host.app, PKG + ".AudioCache.broadcast.DOWNLOADED");
            // Starts the download that group 13 then cancels.
            select(12, ROW);
            // another download waits in the queue behind the one that is cancelled
            String queued = LocalServer.BASE + "/audio/queued.wav";
            server.serve("/audio/queued.wav", 200, "audio/wav", TRACK);
            host.app.startService(new Intent(PKG + ".AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                    .putExtra(PKG + ".extra.FROM_URI", queued));
            host.settle();
            // The cancelled entry ends CANCELLED, and the queue moves on to the queued file, which
            // ends DOWNLOADED.
            assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), statuses);
            assertEquals(1, done.size());
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(queued).status);
            // A cancelled download leaves no partial file behind.
            assertFalse(new File(cache.getFilePath(REMOTE)).exists());
            assertNull(notifications().getNotification(R.id.audio_download_notification));
            // the cancel ended that download only: the next one is whole
            statuses.clear();
            select(12, ROW);
            host.settle();
            // statuses was cleared, so this checks a fresh three-status run; the handler now sends
            // the whole body at once because the latch is already at zero.
            assertDownloaded();
        }
    }

    @Test
    public void refusedOrFailedDownloadEndsInErrorAndNoNetworkStartsNothing() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // A 200 answer with a text/html body must not be stored: the download ends in ERROR,
            // and the message names the content type.
            server.serve("/audio/download_track.wav", 200, "text/html", "<html>Sign in</html>".getBytes(StandardCharsets.UTF_8));
            launch();
            List<Intent> errors = record(host.app, PKG + ".AudioCache.broadcast.ERROR");
            select(12, ROW);
            host.settle();
            assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR"), statuses);
            assertTrue(errors.get(0).getStringExtra(PKG + ".extra.ERROR_MESSAGE").contains("text/html"));

            // No context is registered for this path, so the server answers 404 and the error
            // message carries that code.
            String missing = LocalServer.BASE + "/audio/missing.wav";
            host.app.startService(new Intent(PKG + ".AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                    .putExtra(PKG + ".extra.FROM_URI", missing));
            host.settle();
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(missing).status);
            assertTrue(errors.get(1).getStringExtra(PKG + ".extra.ERROR_MESSAGE").contains("404"));
            assertNull(notifications().getNotification(R.id.audio_download_notification));

            ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With the active network disconnected, group 11 must start no service at all.
            // peekNextStartedService checks this before settle() would take the intent off the
            // queue.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            statuses.clear();
            select(11, ROW);
            assertNull(shadowOf(host.app).peekNextStartedService());
            host.settle();
            // Not even QUEUED is broadcast: nothing entered the queue.
            assertEquals(List.of(), statuses);
            assertNull(notifications().getNotification(R.id.audio_download_notification));
        }
    }

    @Test
    public void restartSeeksPlayingTrackAndDeleteRemovesItsFile() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/audio/download_track.wav", 200, "audio/wav", TRACK);
            launch();
            select(11, ROW);
            host.settle();
            AudioService audio = host.service(AudioService.class);
            // A count of 5 lets the restart below be seen resetting it to 0.
            cache.setItemCount(REMOTE, 5);
            // Runs the main looper's clock on by 1000 ms, so playback moves past the first second.
            host.advance(1000);
            assertTrue(audio.getPosition() >= 1000);

            // Group 18 resets the count and seeks the playing track back to near its start, under
            // 100 ms.
            select(18, ROW);
            host.settle();
            assertEquals(0, cache.getItem(REMOTE).count);
            assertTrue(audio.getPosition() < 100);

            File file = new File(cache.getFilePath(REMOTE));
            // Recording starts just before the delete, so actions() holds only that one broadcast.
            List<Intent> deleted = record(host.app, PKG + ".AudioCache.broadcast.DELETED");
            select(19, ROW);
            host.settle();
            assertEquals(List.of("DELETED"), actions(deleted));
            assertFalse(file.exists());
            // Deleting keeps the entry in the cache, but as READY and no longer pinned.
            assertEquals(CacheItem.CacheStatus.READY, cache.getItem(REMOTE).status);
            assertFalse(cache.getItem(REMOTE).pinned);
        }
    }
}
