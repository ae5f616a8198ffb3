/*
 * Tests of the audio cache map and the services that hold it, driven through Host-launched
 * activities, real service intents and local broadcasts. Helpers record broadcasts by action,
 * shorten their names and write map files to the app's storage as an earlier run would. The tests
 * cover saving and then reloading into a fresh service, a one-time merge of an older map file, and
 * the updater writing into a map file that is not the service's own. They also cover eviction past
 * capacity and the sync that runs when the player screen comes back.
 */
package com.ixlerel.dev5820.app759719;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The audio cache map kept, saved, loaded, merged and updated through the cache service's
 * intents and the player screen's start.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    static final String PKG = Host.PKG;
    static final String REMOTE = LocalServer.BASE + "/audio/download_track.wav";
    /**
     * An older map file name that the player screen merges into the service's map when it starts.
     */
    static final String OLD_FILE = "Audioplayer_1590582989_cf8155f4a4_cache.dat";

    /** Records the local broadcasts with the given actions. */
    static List<Intent> record(Context context, String... actions) {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An IntentFilter matches only when every category of the intent is in the filter, so
        // adding the default category also lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent);
            }
        }, filter);
        // The returned list fills as matching broadcasts are delivered, so the tests read it after
        // host.settle().
        return got;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps the text after the last dot: "<pkg>.AudioCache.broadcast.SAVED" becomes
            // "SAVED".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /** Stores a map file in the app's files as a former run would have left it. */
    static void store(Application app, String filename, String key, String path, CacheItem.CacheStatus status,
                      boolean pinned) throws IOException {
        // The map holds only the one entry, well under its capacity of 10.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemPath(key, path);
        map.setItemStatus(key, status);
        map.setItemPinned(key, pinned);
        map.save(app, filename, new CancelSignal());
    }

    @Test
    public void saveCacheThenNewServiceLoadsSameEntries() {
        Host host = new Host();
        host.launch(Audioplayer_1590582989_cf8155f4a4.class);
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setItemStatus(REMOTE, CacheItem.CacheStatus.STOPPED);
        service.setItemPinned(REMOTE, true);
        service.setItemCount(REMOTE, 7);
        List<Intent> got = record(host.app, PKG + ".AudioCache.broadcast.SAVED", PKG + ".AudioCache.broadcast.LOADED");

        host.app.startService(new Intent(PKG + ".AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertEquals(List.of("SAVED"), actions(got));
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        // This service is built apart from the host and starts with its own map, so whatever
        // getItem returns below comes from the loaded file.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.onStartCommand(new Intent(PKG + ".AudioCache.action.LOAD_CACHE")
                .putExtra(PKG + ".extra.FILENAME", "audio_cache.dat"), 0, 1);
        host.settle();
        assertTrue(actions(got).contains("LOADED"));
        CacheItem item = fresh.getItem(REMOTE);
        assertEquals(CacheItem.CacheStatus.STOPPED, item.status);
        assertTrue(item.pinned);
        assertEquals(7, item.count);
    }

    @Test
    public void openingPlayerMergesItsOldCacheFileOnce() throws IOException {
        Host host = new Host();
        store(host.app, OLD_FILE, REMOTE, "", CacheItem.CacheStatus.STOPPED, false);

        host.launch(Audioplayer_1590582989_cf8155f4a4.class);
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheStatus.STOPPED, service.getItem(REMOTE).status);
        // After the merge the old file is deleted, and a notfound_ flag for its name is stored in
        // the service's preferences.
        assertFalse(host.app.getFileStreamPath(OLD_FILE).exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_" + OLD_FILE, false));

        // The same name again: nothing is read or deleted.
        store(host.app, OLD_FILE, "http://localhost:8089/other.wav", "", CacheItem.CacheStatus.PAUSED, false);
        // The flag stored by the first merge is what turns this call into a no-op, even though a
        // new file now exists under that name.
        service.mergeAndDelete(OLD_FILE);
        host.settle();
        assertFalse(service.isItemAvailable("http://localhost:8089/other.wav"));
        assertTrue(host.app.getFileStreamPath(OLD_FILE).exists());
    }

    @Test
    public void updaterMarksDownloadedInAnotherMapFile() throws IOException {
        Host host = new Host();
        host.launch(Audioplayer_1590582989_cf8155f4a4.class);
        store(host.app, "other.dat", "http://localhost:8089/kept.wav", "", CacheItem.CacheStatus.STOPPED, false);
        List<Intent> got = record(host.app, PKG + ".AudioCacheUpdater.broadcast.SAVED",
                PKG + ".AudioCacheUpdater.broadcast.ERROR", PKG + ".AudioCache.broadcast.DOWNLOADED");
        String path = new File(host.app.getFilesDir(), "audio_cache/t.wav").getAbsolutePath();

        Intent update = new Intent(PKG + ".AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra(PKG + ".extra.AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra(PKG + ".extra.KEY", REMOTE);
        // Only this copy carries PATH. The update intent itself keeps just the filename and key
        // for the failure cases below.
        host.app.startService(new Intent(update).putExtra(PKG + ".extra.PATH", path));
        host.settle();
        // The updater saves the other map file first and then announces the download.
        assertEquals(List.of("SAVED", "DOWNLOADED"), actions(got));
        AudioCacheMap stored = new AudioCacheMap();
        stored.load(host.app, "other.dat", new CancelSignal());
        CacheItem item = stored.getItem(REMOTE);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(path, item.path);
        assertEquals(CacheItem.CacheStatus.STOPPED, stored.getItemStatus("http://localhost:8089/kept.wav"));
        // The updater changed only other.dat, so the running service's own map does not gain the
        // key.
        assertFalse(host.service(AudioCacheService.class).isItemAvailable(REMOTE));

        got.clear();
        // Without PATH, and then with no extras at all, the updater answers each request with
        // ERROR.
        host.app.startService(update);
        host.app.startService(new Intent(update.getAction(), null, host.app, AudioCacheUpdater.class));
        host.settle();
        assertEquals(List.of("ERROR", "ERROR"), actions(got));
    }

    @Test
    public void mapPastCapacityDropsOldestUnpinnedEntryAndItsFile() throws IOException {
        Application app = new Host().app;
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records each evicted key together with its file-deletion
        // result.
        AudioCacheMap map = new AudioCacheMap(2, (name, path, result) -> deleted.add(name + " " + result));
        File pinned = new File(app.getFilesDir(), "a.wav");
        File oldest = new File(app.getFilesDir(), "b.wav");
        assertTrue(pinned.createNewFile() && oldest.createNewFile());
        map.setItemPath("a", pinned.getPath());
        map.setItemPinned("a", true);
        map.setItemPath("b", oldest.getPath());
        // Adding a third key passes capacity. "a" is oldest but pinned, so "b" is dropped and its
        // file deleted, which the listener reports as "b true".
        map.setItemStatus("c", CacheItem.CacheStatus.READY);

        assertEquals(List.of("b true"), deleted);
        assertFalse(oldest.exists());
        assertFalse(map.isItemAvailable("b"));
        assertTrue(map.isItemAvailable("a") && map.isItemAvailable("c") && pinned.exists());
    }

    @Test
    public void cacheSyncUnpinsMissingFileAndStopsStalePlaying() throws IOException {
        Host host = new Host();
        String gone = new File(host.app.getFilesDir(), "audio_cache/gone.wav").getAbsolutePath();
        // The stored entry is pinned and downloaded but points at a file that was never created.
        store(host.app, "audio_cache.dat", REMOTE, gone, CacheItem.CacheStatus.DOWNLOADED, true);
        ActivityController<Audioplayer_1590582989_cf8155f4a4> controller = host.launch(Audioplayer_1590582989_cf8155f4a4.class);
        AudioCacheService service = host.service(AudioCacheService.class);
        // Nothing is actually playing, so this PLAYING status is stale when the sync runs.
        service.setItemStatus("morning_tone.wav", CacheItem.CacheStatus.PLAYING);

        // The user leaves the screen and comes back: the sync runs with the loaded map.
        controller.pause().stop();
        controller.restart().resume();
        host.settle();
        assertFalse(service.getItem(REMOTE).pinned);
        assertEquals(CacheItem.CacheStatus.STOPPED, service.getItem("morning_tone.wav").status);
    }
}
