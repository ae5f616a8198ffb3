/*
 * Playback tests that drive the launched player screen through row taps, button clicks and menu
 * items, with AudioService running on Robolectric's MediaPlayer shadow. A LocalServer serves a
 * playlist file and 2 s WAVs for the remote entries, and a local receiver records each
 * STATE_CHANGED state in order. Helpers lay the list out so any row can be tapped, and they settle
 * the host after every action. This lets the assertions see both the service's state and the
 * screen's labels and buttons after the broadcasts have been handled.
 */
package com.ixlerel.dev5820.app759719;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player's controls play real audio: from the app's start, taps on the list and the
 * buttons drive AudioService's MediaPlayer, and its broadcasts drive the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PKG = Host.PKG;
    private static final String REMOTE = LocalServer.BASE + "/audio/download_track.wav";

    private LocalServer server;
    private Host host;
    private ActivityController<Audioplayer_1590582989_cf8155f4a4> controller;
    private Audioplayer_1590582989_cf8155f4a4 activity;
    private AudioService service;
    /**
     * Each STATE extra from the STATE_CHANGED broadcasts, in delivery order.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        // The list's playlist entry expands to one live stream; every remote source is a 2 s WAV.
        server = new LocalServer()
                .serve("/radio.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1="
                        + LocalServer.BASE + "/live.wav\nTitle1=Live\n")
                .serve("/live.wav", 200, "audio/wav", LocalServer.wav(2000))
                .serve("/audio/download_track.wav", 200, "audio/wav", LocalServer.wav(2000));
        host = new Host();
        controller = host.launch(Audioplayer_1590582989_cf8155f4a4.class);
        activity = controller.get();
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter(PKG + ".broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(PKG + ".extra.STATE"));
            }
        }, filter);
    }

    @After
    public void close() {
        server.close();
    }

    /** The row's view, with the list laid out tall enough for every row. */
    private View row(int position) {
        // An exact 4000 px tall layout binds every row, since findViewHolderForAdapterPosition
        // gives no holder for an unbound position.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(int position) {
        row(position).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        // Fires the options item with this id on the activity, as a menu tap would.
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Checks the service, its playlist position and the title label together, so a title shown for
     * the wrong index also fails.
     */
    private void assertPlaying(int index, String title) {
        assertTrue(service.isPlaying());
        assertEquals(index, service.getPlaylist().currentIndex());
        assertEquals(title, text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysThatBundledTrack() {
        tapRow(1);

        assertEquals(List.of("Preparing", "Playing"), states);
        assertPlaying(1, "Evening Chime");
        // "0:02" means a duration of 2000 to 2999 ms, because the label counts only whole seconds.
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playbackState);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.track_indicator).getVisibility());
    }

    @Test
    public void playStartsTheFirstTrackPauseBlinksTheTimePlayResumes() {
        // nothing chosen yet: the activity sends TRACK_INDEX -1
        click(R.id.play);
        assertPlaying(0, "Morning Tone");
        host.advance(500);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaylist().playbackState);
        assertTrue(shown(R.id.play));
        // The position is read while paused. After another 500 ms it must be unchanged, and the
        // current-time label is hidden at that moment.
        int position = service.getPosition();
        host.advance(500);
        assertEquals(position, service.getPosition());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertPlaying(0, "Morning Tone");
        assertTrue(shown(R.id.time_current));
        host.advance(500);
        // Resuming continues from the paused position rather than starting the track again.
        assertTrue(service.getPosition() > position);
    }

    @Test
    public void stopStopsAndResetsTheSeekBar() {
        tapRow(0);
        host.advance(1200);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() > 0);

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.hasTrack());
        // After stop the service has no track and reports position -1, while the seek bar and time
        // label go back to zero.
        assertEquals(-1, service.getPosition());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        tapRow(1);
        click(R.id.next);
        assertPlaying(2, "Night Hum");
        // From index 2, two steps back reach index 0.
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(0, "Morning Tone");
    }

    @Test
    public void draggingTheSeekBarMovesThePosition() {
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true. 1500 ms shows as "0:01"
        // because the label counts only whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertTrue(service.getPosition() >= 1500);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void atATracksEndTheRepeatModeDecides() {
        tapRow(0);
        // 2100 ms is past the end of a 2 s track, so each such advance ends the track that is
        // playing.
        host.advance(2100);
        assertPlaying(1, "Evening Chime");

        menu(R.id.repeat_mode_single);
        host.advance(2100);
        assertPlaying(1, "Evening Chime");
        // Single repeat plays the same track again from its start, so the position is back under
        // 500 ms.
        assertTrue(service.getPosition() < 500);

        menu(R.id.repeat_mode_all);
        tapRow(4);
        assertPlaying(4, "Live");
        // With repeat all, the end of the last row (index 4) wraps around to index 0.
        host.advance(2100);
        assertPlaying(0, "Morning Tone");

        menu(R.id.repeat_mode_off);
        tapRow(4);
        host.advance(2100);
        // With repeat off, the end of the last row stops playback in both the service and its
        // playlist.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playbackState);
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStops() {
        tapRow(2);
        // the new order starts at the track playing
        menu(R.id.shuffle_mode_on);
        // Starts with the index already playing, so four more track ends must reach the other four
        // indices.
        Set<Integer> played = new HashSet<>(List.of(2));
        for (int i = 0; i < 4; i++) {
            host.advance(2100);
            assertTrue(service.isPlaying());
            played.add(service.getPlaylist().currentIndex());
        }
        assertEquals(5, played.size());
        // The fifth end, after every track has played once, stops playback.
        host.advance(2100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aRemoteTrackStreamsFromItsUrl() {
        tapRow(3);
        assertPlaying(3, "Downloadable Track");
        assertTrue(service.isStreaming());
        assertEquals(2000, service.getDuration());
    }

    @Test
    public void aPauseWhileTheStreamBuffersKeepsItFromStarting() {
        // MediaInfo(2000, 1000) gives the live stream a 2000 ms duration and a 1000 ms preparation
        // delay, which leaves time to pause while it is still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LocalServer.BASE + "/live.wav"),
                new ShadowMediaPlayer.MediaInfo(2000, 1000));
        tapRow(4);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertTrue(shown(R.id.pause));
        click(R.id.pause);
        // 1500 ms passes the preparation delay. The pause given during preparation keeps playback
        // from starting, so the position stays 0.
        host.advance(1500);
        assertTrue(service.isPaused());
        assertEquals(0, service.getPosition());

        click(R.id.play);
        assertPlaying(4, "Live");
    }

    @Test
    public void aSourceThatCannotBePlayedShowsAnError() {
        // setDataSource for the remote URL throws this IOException, so playback never starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("Not Found"));
        tapRow(3);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Downloadable Track", text(R.id.track_title));

        // a stream that breaks while playing: the player reports the error
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // The error fires 500 ms into playback, so the 600 ms advance below passes it.
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LocalServer.BASE + "/live.wav"), broken);
        tapRow(4);
        assertPlaying(4, "Live");
        host.advance(600);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Live", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void playForAListTheServiceDoesNotHoldLoadsItFirst() {
        // The screen has gone and the player restarts without a list: a download's autoplay PLAY.
        controller.pause().stop().destroy();
        // The old service is destroyed as well, and the fresh one below is built with no playlist.
        service.onDestroy();
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        // The PendingIntent wraps a load request for the stored playlist file, and the PLAY intent
        // carries it for a service that lacks the list.
        Intent load = Audioplayer_1590582989_cf8155f4a4_PlaylistManager.createLoadIntent(host.app,
                "Audioplayer_1590582989_cf8155f4a4_playlist.json");
        Intent play = new Intent(PKG + ".audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(PKG + ".extra.TRACK_INDEX", 2)
                .putExtra(PKG + ".extra.PLAYLIST_ID", "Audioplayer_1590582989_cf8155f4a4/playlist_3")
                .putExtra(PKG + ".extra.TITLE", "Night Hum")
                .putExtra(PKG + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
        fresh.onStartCommand(play, 0, 1);
        // The title from the intent shows at once, but playback waits until the load has run.
        assertEquals("Night Hum", fresh.getTrackTitle());
        assertFalse(fresh.isPlaying());

        host.settle();
        assertTrue(fresh.isPlaying());
        assertEquals(2, fresh.getPlaylist().currentIndex());
        // After settling, the loaded list has all five entries and playback is at the requested
        // index 2.
        assertEquals(5, fresh.getPlaylist().size());
    }

    @Test
    public void timeFormat() {
        // 999 ms truncates to 0 s, and 3599000 ms is the last value before the hour form starts.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
