/*
 * Drives the player activity under Robolectric. Each test launches it through a Host and acts on
 * its views or toolbar menu. It then checks the views, toasts, saved preferences, started intents
 * and the AudioService's Playlist. setUp fixes Playlist's static random source and opens a
 * LocalServer that a test may load with responses before launching; tearDown closes it. The
 * helpers at the end reach rows by scrolling the RecyclerView, pick menu items, and read back
 * share intents and long-press menu entries.
 */
package com.ixlerel.dev5820.app759719;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The player screen from the app's start: the list, the controls, the mode buttons and menu items,
 * Share, the rows' context menu, Refresh, and a rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Set by launch; a second screen in the same test is launched through this same host.
     */
    private Host host;
    /**
     * The controller of the first launch; tests that pause, destroy or rotate the screen act
     * through it.
     */
    private ActivityController<Audioplayer_1590582989_cf8155f4a4> controller;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Playlist's random source is static: a fixed seed gives the same shuffled order each run.
        ReflectionHelpers.setStaticField(Playlist.class, "random", new Random(7));
        // Holding the port keeps other runs' servers away: what a test does not serve is a 404.
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Makes a new Host on every call and returns the created activity.
     */
    private Activity launch() {
        host = new Host();
        controller = host.launch(Audioplayer_1590582989_cf8155f4a4.class);
        return controller.get();
    }

    @Test
    @Config(qualifiers = "w360dp-h900dp")
    public void screenShowsTitleControlsAndOneRowPerTrack() {
        Activity a = launch();
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        assertEquals("Audio Player", toolbar.getTitle().toString());
        assertNull(toolbar.getNavigationIcon()); // no parent screen: no Up
        assertEquals("No track", text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals("0:00", text(a, R.id.time_total));
        String[] titles = array(a, R.array.Audioplayer_1590582989_cf8155f4a4_track_titles);
        String[] descriptions = array(a, R.array.Audioplayer_1590582989_cf8155f4a4_track_descriptions);
        // Each track is expected as its title row, then its description row, in resource order;
        // the size check of 10 pins the list at five tracks.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            rows.addAll(Arrays.asList(titles[i], descriptions[i]));
        }
        assertEquals(10, rows.size());
        assertEquals(rows, AppStart.shownTexts(a.findViewById(R.id.recycler)));
    }

    @Test
    public void shuffleButtonTurnsShuffleOnAndOff() {
        Activity a = launch();
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        // The icon's tint before any click is taken as the off colour. The title's text colour is
        // the tint that an active mode is expected to use.
        int offColor = filterColor(shuffle);
        int mainColor = ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor();

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(mainColor, filterColor(shuffle));
        // Without this, the on check above would pass unchanged if the off tint already equalled
        // the title colour.
        assertNotEquals(offColor, mainColor);
        assertEquals("SHUFFLE", savedMode(a, "PLAYLIST_MODE"));
        Playlist list = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        // With the seed fixed in setUp the shuffled order is the same every run, and it must
        // differ from plain order 0 to 4.
        assertNotEquals(Arrays.asList(0, 1, 2, 3, 4), playOrder(list));

        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(offColor, filterColor(shuffle));
        assertEquals("SEQUENTIAL", savedMode(a, "PLAYLIST_MODE"));
        // Turning shuffle off brings the same Playlist object back to sequential order.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), playOrder(list));
    }

    @Test
    public void repeatButtonCyclesOffOneAllOff() {
        Activity a = launch();
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        int offColor = filterColor(repeat);
        Playlist list = host.service(AudioService.class).getPlaylist();
        // Clicks cycle one track, all tracks, then off. The one-track icon differs, while all and
        // off share an icon and differ only in tint.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], list.repeatMode);
            assertEquals(modes[i].name(), savedMode(a, "REPEAT_MODE"));
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // The tint differs from the off colour after the first two clicks (i 0 and 1) and
            // returns to it on the third.
            assertEquals(i < 2, filterColor(repeat) != offColor);
        }
    }

    @Test
    public void menuModesAreSavedShownCheckedAndReadByANewScreen() {
        Activity a = launch();
        select(a, R.id.shuffle_mode_on);
        select(a, R.id.repeat_mode_all);
        Playlist list = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        assertModesChecked(a, R.id.shuffle_mode_on, R.id.repeat_mode_all);

        // The first screen is destroyed before the second is launched, so the checks that follow
        // are on a screen built afterwards.
        controller.pause().stop().destroy();
        Activity next = host.launch(Audioplayer_1590582989_cf8155f4a4.class).get();
        assertModesChecked(next, R.id.shuffle_mode_on, R.id.repeat_mode_all);
        int mainColor = ((TextView) next.findViewById(R.id.track_title)).getCurrentTextColor();
        assertEquals(mainColor, filterColor(next.findViewById(R.id.indicator_shuffle)));
        assertEquals(mainColor, filterColor(next.findViewById(R.id.indicator_repeat)));

        select(next, R.id.shuffle_mode_off);
        select(next, R.id.repeat_mode_single);
        assertModesChecked(next, R.id.shuffle_mode_off, R.id.repeat_mode_single);
        // The last select must change the service's Playlist, not only the menu's checks.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getPlaylist().repeatMode);
    }

    @Test
    public void shareSendsThePlayingTrackTheCurrentTrackOrTheAppName() {
        // Served so the downloadable track can be played; any other path on this server answers
        // 404.
        server.serve("/audio/download_track.wav", 200, "audio/x-wav", LocalServer.wav(5000));
        Activity a = launch();
        // With no track chosen yet, the shared text names the app.
        assertEquals("Listening to Audio Player", share(a));

        tapRow(a, 3);
        assertEquals("Downloadable Track", text(a, R.id.track_title));
        // A downloadable track's share text adds its URL after its title.
        assertEquals("Listening to Downloadable Track " + LocalServer.BASE + "/audio/download_track.wav", share(a));

        tapRow(a, 1);
        assertEquals(View.VISIBLE, mark(a, 1));
        assertEquals("Listening to Evening Chime", share(a));
        // After Stop the service holds no track and the row's mark is hidden. Share still names
        // the last track chosen.
        select(a, R.id.stop);
        assertFalse(host.service(AudioService.class).hasTrack());
        assertEquals(View.INVISIBLE, mark(a, 1));
        assertEquals("Listening to Evening Chime", share(a));

        // Share from row 2's long-press menu names that row's track, not the current one.
        clickContextItem(a, 2, "Share");
        assertEquals("Listening to Night Hum", sentText(a));
    }

    @Test
    public void longPressShowsTheRowsTitleAndEntriesRingtoneOnlyOnAPhone() {
        Activity a = launch();
        AlertDialog menu = longPress(a, 1);
        assertEquals("Evening Chime", shadowOf(menu).getTitle().toString());
        assertEquals(Arrays.asList("Track info", "Ringtone", "Notification sound", "Alarm sound", "Share"), entries(menu));
        menu.dismiss();

        TelephonyManager phone = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone radio, Ringtone is left out and the other four entries keep their order.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Track info", "Notification sound", "Alarm sound", "Share"), entries(longPress(a, 1)));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Activity a = launch();
        select(a, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshSpinsUntilTheExpandedListArrives() {
        Activity a = launch();
        RecyclerView list = a.findViewById(R.id.recycler);
        // Five rows before refresh. The served radio.pls holds two streams that take the place of
        // the fifth entry, giving six.
        assertEquals(5, list.getAdapter().getItemCount());
        server.serve("/radio.pls", "audio/x-scpls", "[playlist]\nFile1=" + LocalServer.BASE
                + "/live1\nTitle1=First Stream\nFile2=" + LocalServer.BASE + "/live2\nTitle2=Second Stream\nNumberOfEntries=2\n");

        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.refresh, 0);
        // The refresh item is expanded while the list is fetched and collapses once the host
        // settles.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.settle();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        assertEquals(6, adapter.getItemCount());
        assertEquals("First Stream", adapter.get(4).name);
        assertEquals("Second Stream", adapter.get(5).name);
    }

    @Test
    public void rotationKeepsListPositionModesAndStatus() {
        Activity a = launch();
        a.findViewById(R.id.indicator_shuffle).performClick();
        a.findViewById(R.id.indicator_repeat).performClick();
        tapRow(a, 1);
        RecyclerView list = a.findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(2, 0);
        host.advance(100);
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        // The landscape qualifier makes the configuration change recreate the activity, so b is a
        // new instance.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        controller.visible(); // the system shows the new screen; Robolectric's recreate leaves that out
        host.advance(100);
        Activity b = controller.get();
        assertNotEquals(a, b);
        list = b.findViewById(R.id.recycler);
        // The restored list starts at row 2 again, and the tapped track, shuffle tint and
        // one-track icon carry over.
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals("Evening Chime", text(b, R.id.track_title));
        int mainColor = ((TextView) b.findViewById(R.id.track_title)).getCurrentTextColor();
        assertEquals(mainColor, filterColor(b.findViewById(R.id.indicator_shuffle)));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) b.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    private static String[] array(Activity a, int id) {
        return a.getResources().getStringArray(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The row's view, once the list has scrolled to it and redrawn. */
    private View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        host.advance(100);
        // findViewHolderForAdapterPosition finds only rows that are laid out, so the scroll and
        // advance must come first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The visibility of a row's current-track mark. */
    private int mark(Activity a, int position) {
        return row(a, position).findViewById(R.id.track_indicator).getVisibility();
    }

    private static int filterColor(ImageView v) {
        // The cast expects the icon's filter to be a PorterDuffColorFilter.
        return ((PorterDuffColorFilter) v.getColorFilter()).getColor();
    }

    private static String savedMode(Activity a, String key) {
        // The preferences file is named after AudioActivity; a key not yet written reads as null.
        return a.getSharedPreferences("com.ixlerel.dev5820.app759719.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    /** The list's play order: the tracks it moves through from no current track. */
    private static List<Integer> playOrder(Playlist list) {
        // Clearing the current track first makes the first MANUAL advance land on the order's
        // first track. Clearing it again afterwards leaves the list with no current track.
        list.setCurrent(-1);
        List<Integer> order = new ArrayList<>();
        // One advance per track walks the list once: size 5 gives five indices.
        for (int i = 0; i < list.size(); i++) {
            list.advance(Playlist.AdvanceReason.MANUAL);
            order.add(list.currentIndex());
        }
        list.setCurrent(-1);
        return order;
    }

    /** Picks an options-menu item as the toolbar does, then lets the screen settle. */
    private void select(Activity a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.settle();
    }

    private void assertModesChecked(Activity a, int shuffleId, int repeatId) {
        // Rebuilding the menu and settling makes the checked items reflect the screen's present
        // state before they are read.
        a.invalidateOptionsMenu();
        host.settle();
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(shuffleId).isChecked());
        assertTrue(menu.findItem(repeatId).isChecked());
    }

    private String share(Activity a) {
        select(a, R.id.share);
        return sentText(a);
    }

    private static String sentText(Activity a) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each share is read
        // once, in the order sent.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void tapRow(Activity a, int position) {
        row(a, position).performClick();
        host.settle();
    }

    private AlertDialog longPress(Activity a, int position) {
        // performLongClick is true only if a listener handled the press; the menu it opened is
        // then the latest dialog.
        assertTrue(row(a, position).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add(adapter.getItem(i).toString());
        }
        return entries;
    }

    private void clickContextItem(Activity a, int position, String entry) {
        AlertDialog menu = longPress(a, position);
        // Clicks by the entry's position in the shown list, so the same text works whether or not
        // Ringtone is present.
        shadowOf(menu).clickOnItem(entries(menu).indexOf(entry));
        host.settle();
    }
}
