/*
 * Tests the playlist managers, and Playlist itself, under Robolectric. setUp registers one local
 * receiver for the five broadcasts of all six managers. It records each broadcast as its action's
 * last segment plus any STATUS extra, tagged "copy" for the copied manager, so tests compare got
 * with an expected sequence. start serves radio.pls only while the player launches, leave tears a
 * screen down and clears got, and stamp ages, post-dates or truncates the saved JSON. The last
 * tests build a Playlist from the player's resource arrays and check navigation, a save and load,
 * and a parcel.
 */
package com.ixlerel.dev5820.app759719;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The player's list: expanded, saved and loaded by the playlist managers from the app's start,
 * their error and cancel paths, one copied manager, and the list's own rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The saved list's name in the app's files directory, read by saved and written by stamp.
     */
    static final String FILE = "Audioplayer_1590582989_cf8155f4a4_playlist.json";
    /**
     * The common prefix of every extra key the managers read, and of the STATUS extra they send.
     */
    static final String X = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.";
    /**
     * The action prefixes of the player's manager and of the copied one; the receiver tags
     * broadcasts starting with CP as copy.
     */
    static final String P = Audioplayer_1590582989_cf8155f4a4_PlaylistManager.getActionPrefix();
    static final String CP = Audioplayer_1590583930_9b03fd2bd5_PlaylistManager.getActionPrefix();
    /**
     * One day in milliseconds. In the tests below, a saved file younger than this is loaded and an
     * older one is expanded again.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;
    /** the player's manager and its five copies */
    static final String[] MANAGERS = {"1590582989_cf8155f4a4", "1590582428_d0c9d395e9", "1590582741_08c80514e9",
            "1590582866_f8c9cdbc7b", "1590583800_118b83cb3d", "1590583930_9b03fd2bd5"};

    /**
     * Actions and broadcasts are formed from this prefix plus "action.NAME" or "broadcast.NAME".
     */
    static String prefix(String manager) {
        return "com.ixlerel.dev5820.app759719.Audioplayer_" + manager + ".PlaylistManager.";
    }

    Host host;
    /** every manager broadcast, as "action-suffix STATUS" */
    final List<String> got = new ArrayList<>();

    @Before
    public void setUp() {
        // The copied manager keeps its list in a static field that outlives a test.
        Audioplayer_1590583930_9b03fd2bd5_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // All five broadcasts for all six managers: 30 actions in one filter.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            for (String m : MANAGERS) {
                filter.addAction(prefix(m) + "broadcast." + b);
            }
        }
        // An intent carrying the DEFAULT category matches only a filter that lists it, so the
        // category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String a = intent.getAction();
                String status = intent.getStringExtra(X + "STATUS");
                // E.g. "...broadcast.ERROR" with STATUS ERROR_LOADING is recorded as "ERROR
                // ERROR_LOADING", and as "copy ERROR ERROR_LOADING" from the copied manager.
                got.add((a.startsWith(CP) ? "copy " : "") + a.substring(a.lastIndexOf('.') + 1)
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    static String pls(String... titles) {
        // pls("A") gives "[playlist]\nNumberOfEntries=1\nFile1=/live1.wav\nTitle1=A\n". Its file
        // paths are relative and come back resolved against the server's base, as the first test
        // shows.
        StringBuilder s = new StringBuilder("[playlist]\nNumberOfEntries=" + titles.length + "\n");
        for (int i = 1; i <= titles.length; i++) {
            s.append("File").append(i).append("=/live").append(i).append(".wav\nTitle").append(i).append('=')
                    .append(titles[i - 1]).append('\n');
        }
        return s.toString();
    }

    /** Starts the player while this machine serves radio.pls (null: it answers 404). */
    ActivityController<Audioplayer_1590582989_cf8155f4a4> start(String radioPls) throws Exception {
        // try-with-resources closes the server when start returns, so radio.pls is served only
        // while the launch runs.
        try (LocalServer s = new LocalServer()) {
            s.serve("/radio.pls", radioPls != null ? 200 : 404, "audio/x-scpls",
                    (radioPls != null ? radioPls : "").getBytes(StandardCharsets.UTF_8));
            return host.launch(Audioplayer_1590582989_cf8155f4a4.class);
        }
    }

    void leave(ActivityController<?> c) {
        // Settling after teardown lets pending manager work finish before got is cleared, so the
        // next start records only its own broadcasts.
        c.pause().stop().destroy();
        host.settle();
        got.clear();
    }

    static List<String> shown(Activity a) {
        RecyclerView r = a.findViewById(R.id.recycler);
        // A fixed 480 by 4000 size is tall enough to lay out and report every row.
        r.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 480, 4000);
        return AppStart.shownTexts(r);
    }

    PlaylistStatus status() {
        return Audioplayer_1590582989_cf8155f4a4_PlaylistManager.readStatus(host.app);
    }

    Playlist saved() throws Exception {
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        f.load(host.app, FILE);
        return f.toPlaylist(host.app);
    }

    /** Rewrites the saved list's time; 0 cuts the file short, as a write broken off would. */
    void stamp(long timestamp) throws Exception {
        File f = new File(host.app.getFilesDir(), FILE);
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // For 0 only the first 40 characters are kept, which leaves unreadable JSON. Any other
        // value replaces the file's timestamp field.
        text = timestamp != 0 ? new JSONObject(text).put("timestamp", timestamp).toString() : text.substring(0, 40);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    Intent intent(String action, Class<?> cls) {
        return new Intent(action, null, host.app, cls);
    }

    /** An EXPAND for the manager with this prefix, naming the player's four track arrays. */
    Intent expandIntent(String prefix, Class<?> cls) {
        return intent(prefix + "action.EXPAND", cls)
                .putExtra(X + "FILES_RES_ID", R.array.Audioplayer_1590582989_cf8155f4a4_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audioplayer_1590582989_cf8155f4a4_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590582989_cf8155f4a4_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1590582989_cf8155f4a4_track_types);
    }

    @Test
    public void firstStartExpandsServedPlaylistAndSavesIt() throws Exception {
        // First start: no saved file (NOT_FOUND), then radio.pls is expanded into two streams and
        // saved.
        List<String> texts = shown(start(pls("Radio One", "Radio Two")).get());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Morning Tone", "Evening Chime", "Night Hum",
                "Downloadable Track", "Radio One", "Radio Two")));
        // Local Radio is the playlist entry that the two streams replaced.
        assertFalse(texts.contains("Local Radio"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist p = saved();
        assertEquals(6, p.size());
        // Index 5 is the second stream, with its relative File2 resolved against the server.
        assertEquals(LocalServer.BASE + "/live2.wav", p.pathAt(5));
        assertTrue(p.get(5).type.isLive());
    }

    @Test
    public void playlistThatCannotBeFetchedIsKeptAsGiven() throws Exception {
        // With radio.pls answering 404, the entry stays an unexpanded PLAYLIST item pointing at
        // the pls URL.
        assertTrue(shown(start(null).get()).contains("Local Radio"));
        Playlist p = saved();
        assertEquals(5, p.size());
        assertEquals(LocalServer.BASE + "/radio.pls", p.pathAt(4));
        assertEquals(AudioItem.TrackType.PLAYLIST, p.get(4).type);
    }

    @Test
    public void secondStartWithinADayLoadsTheSavedFile() throws Exception {
        leave(start(pls("Radio One")));
        // Dated a minute inside the day, so the second start loads it, never shows Radio Three,
        // and still saves afterwards.
        stamp(System.currentTimeMillis() - DAY + 60000);
        List<String> texts = shown(start(pls("Radio Three")).get());
        assertTrue(texts.contains("Radio One"));
        assertFalse(texts.contains("Radio Three"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), got);
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void fileOverADayOldFromTheFutureOrUnreadableIsExpandedAgain() throws Exception {
        ActivityController<?> c = start(pls("Radio One"));
        String[] radio = {"Radio Old", "Radio Future", "Radio Mended"};
        // A minute past a day old, an hour ahead, and truncated: the first two are reported STALE,
        // the third ERROR_LOADING.
        long[] times = {System.currentTimeMillis() - DAY - 60000, System.currentTimeMillis() + 3600000, 0};
        for (int i = 0; i < 3; i++) {
            leave(c);
            stamp(times[i]);
            c = start(pls(radio[i]));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED " + (i < 2 ? "STALE" : "ERROR_LOADING"),
                    "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
            assertTrue(shown(c.get()).contains(radio[i]));
            // get(4) is the first stream, taken from that round's pls.
            assertEquals(radio[i], saved().get(4).name);
        }
    }

    @Test
    public void missingFileNameOrListEndsInErrors() {
        Class<?> m = Audioplayer_1590582989_cf8155f4a4_PlaylistManager.class;
        // LOAD without FILENAME fails loading and EXPAND without resource extras fails expanding.
        // SAVE with a file but no current list fails saving, and no file is written.
        host.app.startService(intent(P + "action.LOAD", m));
        host.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        host.app.startService(intent(P + "action.EXPAND", m));
        host.settle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        host.app.startService(intent(P + "action.SAVE", m).putExtra(X + "FILENAME", FILE));
        host.settle();
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals(Arrays.asList("ERROR ERROR_LOADING", "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), got);
        assertFalse(new File(host.app.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelDuringLoadEndsCancelled() throws Exception {
        // The saved list is a pipe: its load is under way, waiting for the text, when CANCEL comes.
        File pipe = new File(host.app.getFilesDir(), FILE);
        // Needs the mkfifo command; reading the pipe blocks until text is written, which holds the
        // load open.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Class<Audioplayer_1590582989_cf8155f4a4_PlaylistManager> m = Audioplayer_1590582989_cf8155f4a4_PlaylistManager.class;
        Audioplayer_1590582989_cf8155f4a4_PlaylistManager manager = host.service(m);
        manager.onStartCommand(Audioplayer_1590582989_cf8155f4a4_PlaylistManager.createLoadIntent(host.app, FILE), 0, 1);
        long end = System.currentTimeMillis() + 20000;
        Playlist.PlaylistFile loader;
        // Waits up to 20 s for the manager's loader to exist and run, yielding so its thread can
        // get on.
        while ((loader = ReflectionHelpers.getField(manager, "loader")) == null || !loader.isRunning()) {
            assertTrue("load never ran", System.currentTimeMillis() < end);
            Thread.yield();
        }
        // CANCEL comes while the read is blocked. The write after it unblocks the read so the load
        // can finish and find itself cancelled.
        manager.onStartCommand(intent(P + "action.CANCEL", m), 0, 2);
        Files.write(pipe.toPath(), ("{\"id\":\"x\",\"timestamp\":" + System.currentTimeMillis() + ",\"items\":[]}")
                .getBytes(StandardCharsets.UTF_8));
        host.settle();
        assertTrue(loader.isCancelled());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), got);
        // A cancelled load leaves no current list.
        assertNull(Audioplayer_1590582989_cf8155f4a4_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void copiedManagerLoadsExpandsAndSavesUnderItsPrefix() throws Exception {
        Class<?> m = Audioplayer_1590583930_9b03fd2bd5_PlaylistManager.class;
        String file = "copy.json";
        Playlist.Builder seed = new Playlist.Builder(host.app);
        seed.id = "copy/playlist";
        try (LocalServer s = new LocalServer()) {
            s.serve("/radio.pls", "audio/x-scpls", pls("Radio One"));
            // This LOAD finds no copy.json. The current list is then seeded by hand before an
            // EXPAND that saves afterwards.
            host.app.startService(intent(CP + "action.LOAD", m).putExtra(X + "FILENAME", file));
            host.settle();
            Audioplayer_1590583930_9b03fd2bd5_PlaylistManager.setCurrentPlaylist(seed.build());
            host.app.startService(expandIntent(CP, m).putExtra(X + "FILENAME", file)
                    .putExtra(X + "SAVE_AFTER_EXPANDING", true));
            host.settle();
        }
        Playlist expanded = Audioplayer_1590583930_9b03fd2bd5_PlaylistManager.getCurrentPlaylist();
        assertEquals("Radio One", expanded.get(4).name);
        host.app.startService(intent(CP + "action.LOAD", m).putExtra(X + "FILENAME", file));
        // Started together, LOAD then SAVE run in that order; the loaded list is a new object that
        // matches the expanded one.
        host.app.startService(intent(CP + "action.SAVE", m).putExtra(X + "FILENAME", file));
        host.settle();
        assertEquals(Arrays.asList("copy PLAYLIST_NOT_LOADED NOT_FOUND", "copy PLAYLIST_EXPANDED",
                "copy PLAYLIST_SAVED", "copy PLAYLIST_LOADED", "copy PLAYLIST_SAVED"), got);
        Playlist loaded = Audioplayer_1590583930_9b03fd2bd5_PlaylistManager.getCurrentPlaylist();
        assertNotEquals(expanded, loaded);
        assertTrue(loaded.matches(expanded));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1590583930_9b03fd2bd5_PlaylistManager.readStatus(host.app));
        // Status is kept per manager, so the player's manager is still UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
    }

    @Test
    public void everyManagerHandsTheExpandedListToThePlayerAndReportsACancelOnce() throws Exception {
        AudioService player = host.service(AudioService.class);
        for (String name : MANAGERS) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> m = (Class<? extends Service>) Class.forName(
                    "com.ixlerel.dev5820.app759719.Audioplayer_" + name + "_PlaylistManager");
            // The player and the manager start from the same seed object, so the manager's
            // expansion shows in the player's list.
            Playlist seed = appList();
            player.setPlaylist(seed);
            ReflectionHelpers.setStaticField(m, "currentPlaylist", seed);
            Intent expand = expandIntent(prefix(name), m);
            try (LocalServer s = new LocalServer()) {
                s.serve("/radio.pls", "audio/x-scpls", pls("Radio One"));
                host.app.startService(expand);
                host.settle();
            }
            // The manager's id is the failure message, naming the manager that failed.
            assertEquals(name, "Radio One", player.getPlaylist().get(4).name);

            // A CANCEL while the EXPAND waits in the queue: one error, CANCELLED_EXPANDING.
            got.clear();
            Service manager = host.service(m);
            // Called directly with start ids 1 and 2, so CANCEL is handled before the EXPAND
            // behind it.
            manager.onStartCommand(intent(prefix(name) + "action.CANCEL", m), 0, 1);
            manager.onStartCommand(expand, 0, 2);
            host.settle();
            // Dropping the copy tag lets all six managers share one expected list.
            assertEquals(name, "[ERROR CANCELLED_EXPANDING]", got.toString().replace("copy ", ""));
        }
    }

    Playlist appList() {
        Playlist.Builder b = new Playlist.Builder(host.app);
        b.id = "list";
        return b.fromResources(host.app, R.array.Audioplayer_1590582989_cf8155f4a4_track_files,
                R.array.Audioplayer_1590582989_cf8155f4a4_track_titles,
                R.array.Audioplayer_1590582989_cf8155f4a4_track_descriptions,
                R.array.Audioplayer_1590582989_cf8155f4a4_track_types).build();
    }

    /** the indices visited by n advances */
    static List<Integer> walk(Playlist p, Playlist.AdvanceReason reason, int n) {
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // null marks an advance that found no next track; the current index stays where it
            // was.
            seen.add(p.advance(reason) != null ? p.currentIndex() : null);
        }
        return seen;
    }

    @Test
    public void navigationFollowsRepeatAndShuffle() {
        Playlist p = appList();
        // With repeat off, completion stops after the last track. A MANUAL advance still wraps
        // from 4 to 0, and previous wraps from 0 back to 4.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, null), walk(p, Playlist.AdvanceReason.COMPLETED, 6));
        assertEquals(4, p.currentIndex());
        assertEquals(Arrays.asList(0), walk(p, Playlist.AdvanceReason.MANUAL, 1));
        p.previous();
        assertEquals(4, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(Arrays.asList(0, 1), walk(p, Playlist.AdvanceReason.COMPLETED, 2));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats track 1 on completion, while a MANUAL advance still moves on to 2.
        assertEquals(Arrays.asList(1, 1), walk(p, Playlist.AdvanceReason.COMPLETED, 2));
        assertEquals(Arrays.asList(2), walk(p, Playlist.AdvanceReason.MANUAL, 1));

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<List<Integer>> orders = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            // Each round shuffles from track 2, which the walk then leaves out: four advances
            // visit 0, 1, 3 and 4 in some order, and the fifth finds none.
            p.setCurrent(2);
            p.shuffle();
            List<Integer> order = walk(p, Playlist.AdvanceReason.COMPLETED, 5);
            assertNull(order.remove(4));
            assertEquals(new HashSet<>(Arrays.asList(0, 1, 3, 4)), new HashSet<>(order));
            orders.add(order);
        }
        // Ten rounds that all gave one order would fail here.
        assertTrue(orders.size() > 1);
    }

    @Test
    public void savedListLoadsBackEqual() throws Exception {
        Playlist p = appList();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.get(1).artist = "Artist";
        p.setCurrent(3);
        p.shuffle();
        Playlist.PlaylistFile out = new Playlist.PlaylistFile(p);
        out.save(host.app, "round.json");
        Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        in.load(host.app, "round.json");
        Playlist q = in.toPlaylist(host.app);
        // The timestamp written is the one read back.
        assertEquals(out.timestamp, in.timestamp);
        assertTrue(q.matches(p));
        assertEquals(3, q.currentIndex());
        assertEquals("Artist", q.get(1).artist);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        // Both lists walk the same six steps, so the shuffled order was saved too.
        assertEquals(walk(p, Playlist.AdvanceReason.COMPLETED, 6), walk(q, Playlist.AdvanceReason.COMPLETED, 6));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem(AudioItem.TrackType.LIVE, LocalServer.BASE + "/live1.wav", "Radio One", "A stream");
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds so the read starts at the written data.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(back.isSameItem(item));
        // artist was never set and stays null after the round trip.
        assertEquals(Arrays.asList("Radio One", "A stream", "1999", null),
                Arrays.asList(back.name, back.description, back.year, back.artist));
    }
}
