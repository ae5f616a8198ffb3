/*
 * Holds an ordered list of audio items and a current position, and works out the next or previous
 * track from a sequential or shuffled play order under the repeat mode. Builder gathers settings
 * and items, and build makes the list, shuffling it first when asked. PlaylistExpander swaps each
 * playlist-type entry for the streams its .pls or .m3u file lists, read over HTTP or from assets,
 * and hands back a Builder. PlaylistFile writes a list as JSON with a timestamp to the app's
 * private files and reads it back, checking for cancellation between reads. A static application
 * context, recorded by the builders and the file calls, is what the expander opens assets with.
 */
package com.ixlerel.dev5820.app759719;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The player's list of tracks: its items, the current track (-1 when none), the shuffle and repeat
 * modes and the play order they give. Built from the player's resource arrays by Builder, made from
 * them with the playlist files read by PlaylistExpander, and kept in the app's files by PlaylistFile.
 */
public class Playlist {

    public enum Source {
        /** made by the app from its resource arrays */
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum AdvanceReason {
        /** the user asked for the next track */
        MANUAL,
        /** the current track played to its end */
        COMPLETED
    }

    /** The folder under assets/ that holds the bundled tracks and playlist files. */
    static final String ASSET_FOLDER = "audio";

    /**
     * Shared by every list; created lazily by prepare, which shuffle always calls first.
     */
    private static Random random;
    /** The app's context, for the expander's reads of bundled playlist files. */
    private static volatile Context appContext;

    public String id;
    public String title;
    public Source source;
    /** class name of the activity that owns the list */
    public String ownerClass;
    /** asset folder the ASSET items' paths are relative to */
    public String folder;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** stream buffer size the list was made with (0: the player's default) */
    public int bufferSize;
    /** true once the play order has been shuffled */
    public boolean shuffle;
    /** true when the list was made to repeat */
    public boolean repeat;
    public boolean wifiLockEnabled;

    private final List<AudioItem> items;
    /** item indices in shuffled play order; null until shuffled */
    private int[] order;
    /**
     * Kept at -1 or a valid item index by setCurrent and fromJson; advance and previous set it
     * from play-order entries.
     */
    private int current = -1;

    /**
     * Copies the builder's fields; shuffling is left to Builder.build so that a list restored by
     * fromJson can put its saved order in place afterwards.
     */
    private Playlist(Builder b) {
        id = b.id;
        title = b.title;
        source = b.source;
        ownerClass = b.ownerClass;
        folder = b.folder;
        shuffleMode = b.shuffleMode;
        repeatMode = b.repeatMode;
        bufferSize = b.bufferSize;
        wifiLockEnabled = b.wifiLockEnabled;
        // repeat is derived here from the mode, so ONE_TRACK and ALL_TRACKS both give true;
        // fromJson then overwrites it with the saved value.
        repeat = b.repeatMode != RepeatMode.OFF;
        // A copy, so items added to the builder later don't change this list.
        items = new ArrayList<>(b.items);
    }

    /**
     * Keeps the application context rather than the one passed in, so the static field doesn't
     * hold on to an activity; a null context leaves the earlier one in place.
     */
    private static void remember(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    /**
     * Makes the random source that shuffle uses, once.
     */
    public static synchronized void prepare() {
        // synchronized, so two threads calling this at once can't each create a Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the arrays hold a "playlist" entry, a playlist file that must be expanded.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        remember(context);
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Walks only as far as the shorter of the two arrays; extra entries in either are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A playlist-type entry with an empty or null file is not counted.
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.PLAYLIST
                    && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String pathAt(int index) {
        return isValidIndex(index) ? items.get(index).path : null;
    }

    public int currentIndex() {
        return current;
    }

    /** The current item, or null when there is none. */
    public AudioItem current() {
        return get(current);
    }

    /**
     * Makes index the current track; an invalid index leaves no current track. Returns the new
     * current item.
     */
    public AudioItem setCurrent(int index) {
        // Any index outside 0..size-1, such as -1 or size, clears the current track, so current()
        // returns null afterwards.
        current = isValidIndex(index) ? index : -1;
        return current();
    }

    /**
     * True when index is the list's current track, the one a pause, stop or restart acts on.
     */
    public boolean canSelect(int index) {
        // False when there is no current track, because -1 fails isValidIndex.
        return isValidIndex(index) && index == current;
    }

    /** The first index of the same item (same type and path), or -1. */
    public int indexOf(AudioItem item) {
        // Matches by isSameItem, so two separate AudioItem objects with the same type and path
        // count as the same item.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first index of an item with this path, or -1. */
    public int indexOf(String path) {
        for (int i = 0; i < items.size(); i++) {
            // A null path never matches, so indexOf(null) returns -1.
            if (path != null && path.equals(items.get(i).path)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order (shuffled in SHUFFLE mode) and returns it. A track that
     * COMPLETED with repeat ONE_TRACK is played again. Past the last track the list starts over
     * with repeat ALL_TRACKS or on a MANUAL advance; otherwise the current track stays and null is
     * returned: the list has ended.
     */
    public AudioItem advance(AdvanceReason reason) {
        // An empty list clears the current track, so later calls also see no current track.
        int n = items.size();
        if (n == 0) {
            current = -1;
            return null;
        }
        // Repeat-one only applies when a track is actually current; with current -1 the call falls
        // through to a normal advance.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            return current();
        }
        int[] playOrder = playOrder();
        // With no current track positionOf gives -1, so pos+1 is 0 and the first track in play
        // order is chosen.
        int pos = positionOf(playOrder, current);
        // Example with 3 tracks in SEQUENTIAL order and current 1: pos is 1 and 2 < 3, so track 2
        // is chosen. With current 2: pos+1 is 3, which is not < 3, so the code takes the wrap or
        // end branch.
        if (pos + 1 < n) {
            current = playOrder[pos + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
            current = playOrder[0];
        } else {
            // current is left on the last track, so a later previous() still steps back from it.
            return null;
        }
        return current();
    }

    /**
     * Moves to the previous track in play order and returns it; before the first track (or with no
     * current track) it goes round to the last.
     */
    public AudioItem previous() {
        int n = items.size();
        if (n == 0) {
            current = -1;
            return null;
        }
        int[] playOrder = playOrder();
        int pos = positionOf(playOrder, current);
        // Example with 3 tracks: pos 2 goes to 1; pos 0 or -1 (no current) goes to index n-1, the
        // last track in play order.
        current = playOrder[pos > 0 ? pos - 1 : n - 1];
        return current();
    }

    /**
     * Makes a new random play order. The current track, if any, comes first in it, so playback
     * goes on from there.
     */
    public void shuffle() {
        // random is null until prepare has run.
        prepare();
        int n = items.size();
        int[] o = new int[n];
        for (int i = 0; i < n; i++) {
            o[i] = i;
        }
        // A Fisher–Yates shuffle: each slot from the end is swapped with a random slot at or
        // before it, so every order is equally likely.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = o[i];
            o[i] = o[j];
            o[j] = t;
        }
        // Swaps the current track into first place. Example: order [2,0,1] with current 0 becomes
        // [0,2,1]. With current -1 nothing matches and the shuffled order stays as it is.
        for (int i = 0; i < n; i++) {
            if (o[i] == current) {
                o[i] = o[0];
                o[0] = current;
                break;
            }
        }
        order = o;
        shuffle = true;
    }

    /**
     * In SHUFFLE mode the stored order is reused, and reshuffled only when missing or when its
     * length no longer matches the item count (for example an order loaded with a different number
     * of items). SEQUENTIAL builds a fresh 0..n-1 array on every call.
     */
    private int[] playOrder() {
        int n = items.size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != n) {
                shuffle();
            }
            return order;
        }
        int[] o = new int[n];
        for (int i = 0; i < n; i++) {
            o[i] = i;
        }
        return o;
    }

    /**
     * Returns -1 when index isn't in the order, which advance and previous rely on for "no current
     * track".
     */
    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: the same object or the same id. */
    public boolean sameAs(Playlist other) {
        // Two different objects whose ids are both null are never the same list.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same list with the same items in the same order. */
    public boolean matches(Playlist other) {
        if (!sameAs(other) || other.size() != size()) {
            return false;
        }
        // Compares position by position; sameAs and the size check come first, so other is never
        // null here.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same list with the same items, in any order. */
    public boolean isCompatibleWith(Playlist other) {
        if (!sameAs(other) || other.size() != size()) {
            return false;
        }
        // Checks only that each of other's items appears somewhere in this list, without counting
        // repeats. For example, [a,a,b] and [a,b,b] pass.
        for (int i = 0; i < other.size(); i++) {
            if (indexOf(other.get(i)) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * The keys written here are the ones fromJson reads; renaming one on either side stops saved
     * lists from loading.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("title", title);
        o.put("source", source != null ? source.name() : null);
        o.put("ownerClass", ownerClass);
        o.put("folder", folder);
        o.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
        o.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        o.put("bufferSize", bufferSize);
        o.put("repeat", repeat);
        o.put("wifiLockEnabled", wifiLockEnabled);
        o.put("current", current);
        // The order is written only once the list has been shuffled; without it, a loaded SHUFFLE
        // list gets a new order from build.
        if (order != null) {
            JSONArray a = new JSONArray();
            for (int i : order) {
                a.put(i);
            }
            o.put("order", a);
        }
        JSONArray a = new JSONArray();
        for (AudioItem item : items) {
            JSONObject j = new JSONObject();
            j.put("type", item.type != null ? item.type.name() : null);
            j.put("path", item.path);
            j.put("name", item.name);
            j.put("description", item.description);
            j.put("artist", item.artist);
            j.put("album", item.album);
            j.put("year", item.year);
            a.put(j);
        }
        o.put("items", a);
        return o;
    }

    /**
     * The inverse of toJson. An unknown enum name makes valueOf throw IllegalArgumentException,
     * which toPlaylist turns into an IOException.
     */
    private static Playlist fromJson(Context context, JSONObject o) throws JSONException {
        Builder b = new Builder(context);
        b.id = o.optString("id", null);
        b.title = o.optString("title", null);
        // A missing key sets the field to null, replacing the Builder's default.
        b.source = o.has("source") ? Source.valueOf(o.getString("source")) : null;
        b.ownerClass = o.optString("ownerClass", null);
        b.folder = o.optString("folder", null);
        b.shuffleMode = o.has("shuffleMode") ? ShuffleMode.valueOf(o.getString("shuffleMode")) : null;
        b.repeatMode = o.has("repeatMode") ? RepeatMode.valueOf(o.getString("repeatMode")) : null;
        // optInt and optBoolean give 0 and false when the key is missing.
        b.bufferSize = o.optInt("bufferSize");
        b.wifiLockEnabled = o.optBoolean("wifiLockEnabled");
        // getJSONArray throws when "items" is missing, so a list without items cannot be restored.
        JSONArray a = o.getJSONArray("items");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            AudioItem item = new AudioItem(j.has("type") ? AudioItem.TrackType.valueOf(j.getString("type")) : null,
                    j.optString("path", null), j.optString("name", null), j.optString("description", null));
            item.artist = j.optString("artist", null);
            item.album = j.optString("album", null);
            item.year = j.optString("year", null);
            b.items.add(item);
        }
        // build shuffles a SHUFFLE list at once; a saved order read below replaces that fresh one.
        Playlist p = b.build();
        p.repeat = o.optBoolean("repeat");
        // A saved index outside the loaded items becomes -1. Example: current 5 with 3 items gives
        // no current track.
        p.current = p.isValidIndex(o.optInt("current", -1)) ? o.optInt("current", -1) : -1;
        // The saved order is taken as it is; if its length doesn't match the items, playOrder
        // reshuffles on first use.
        JSONArray order = o.optJSONArray("order");
        if (order != null) {
            p.order = new int[order.length()];
            for (int i = 0; i < p.order.length; i++) {
                p.order[i] = order.getInt(i);
            }
            p.shuffle = true;
        }
        return p;
    }

    /**
     * Collects a list's settings and items; build makes the Playlist.
     */
    public static class Builder {
        public String id;
        public String title;
        /**
         * Defaults for a list made from resource arrays: AUTOMATIC, the bundled asset folder,
         * sequential, no repeat.
         */
        public Source source = Source.AUTOMATIC;
        public String ownerClass;
        public String folder = ASSET_FOLDER;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int bufferSize;
        public boolean wifiLockEnabled;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Records the context for the expander; a null context leaves the recorded one unchanged.
         */
        public Builder(Context context) {
            remember(context);
        }

        /**
         * Adds one item per entry of the four string arrays: file (asset path or URL), title,
         * description and track type word.
         */
        public Builder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                     int trackTypesResId) {
            Resources res = context.getResources();
            addAll(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
            return this;
        }

        private void addAll(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // One item per file entry; the other arrays are indexed by the same position.
            for (int i = 0; i < files.length; i++) {
                items.add(itemAt(i, files, titles, descriptions, trackTypes));
            }
        }

        /**
         * The list, shuffled when its mode is SHUFFLE.
         */
        public Playlist build() {
            // The current track is still -1 here, so a new SHUFFLE list gets a fully random order.
            Playlist p = new Playlist(this);
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * Titles and descriptions shorter than files give "" for the missing entries.
     */
    private static AudioItem itemAt(int i, String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        return new AudioItem(AudioItem.TrackType.fromWord(trackTypes[i]), files[i],
                i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "");
    }

    /**
     * Reads and writes a list as JSON, with the time it was saved, in the app's own files. A load
     * stops when cancelMode becomes ABORT.
     */
    public static class PlaylistFile {
        public enum CancelMode {
            NONE,
            /** stop a load that is pending or under way */
            ABORT
        }

        /**
         * Moves from PENDING to RUNNING and then to DONE, FAILED or CANCELLED; set by load and
         * save and read through the is/has methods.
         */
        private enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so that another thread can set ABORT while a load runs and the reading loop
         * will see it.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** when the loaded file was saved, in milliseconds since the epoch */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;
        /**
         * volatile so another thread's isRunning or hasFailed sees the latest state.
         */
        private volatile State state = State.PENDING;

        /** for loading */
        public PlaylistFile() {
            this(null);
        }

        /** for saving p */
        public PlaylistFile(Playlist p) {
            playlist = p;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the file saved under filename. Throws FileNotFoundException when there is none and
         * IOException when it can't be read or is not a saved list. Returns early, cancelled, when
         * cancelMode is ABORT.
         */
        public void load(Context context, String filename) throws IOException {
            remember(context);
            // An ABORT set before the call means the file is never opened and json stays null.
            if (cancelMode == CancelMode.ABORT) {
                state = State.CANCELLED;
                return;
            }
            state = State.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                // openFileInput throws FileNotFoundException when no such file exists; it passes
                // out through the IOException catch below.
                Reader in = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8);
                try {
                    char[] buf = new char[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        // Checked between 4096-char chunks; the finally below still closes the
                        // reader on this early return.
                        if (cancelMode == CancelMode.ABORT) {
                            state = State.CANCELLED;
                            return;
                        }
                        text.append(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
                JSONObject o = new JSONObject(text.toString());
                // Called only to make the load fail when the file has no "items" array.
                o.getJSONArray("items");
                // A file without a timestamp also fails as not being a saved list.
                timestamp = o.getLong("timestamp");
                json = o;
                // An ABORT that arrives after the read still marks the load cancelled, but json
                // and timestamp stay set, so toPlaylist can still build the list.
                state = cancelMode == CancelMode.ABORT ? State.CANCELLED : State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * The loaded list, equal to the one saved; null when nothing was loaded.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            // Also null after a cancelled or failed load.
            if (json == null) {
                return null;
            }
            try {
                return fromJson(context, json);
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes the list with the time of saving to the app's file filename.
         */
        public void save(Context context, String filename) throws IOException {
            remember(context);
            state = State.RUNNING;
            try {
                // Taken before writing, so timestamp holds the save time even when the write
                // fails.
                timestamp = System.currentTimeMillis();
                JSONObject o = playlist.toJson();
                o.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file with the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }
    }

    /**
     * Makes a list from the four resource arrays, reading every "playlist" entry (a .pls or .m3u
     * file, bundled under the asset folder or at an http URL) into the streams it lists. An entry
     * that can't be read is kept as given. The playback settings are set on the expander before
     * expand.
     */
    public static class PlaylistExpander {
        public int bufferSize;
        public boolean shuffle;
        public boolean repeat;
        public boolean wifiLockEnabled;

        private final String id;
        private final String title;
        /**
         * All volatile because cancel runs on another thread than expand.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            // Pending means expand has not started yet; once expand returns, done keeps this
            // false.
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Stops a running expansion, breaking off a fetch under way.
         */
        public void cancel() {
            // Disconnecting the fetch under way makes its blocking read throw; read then returns
            // null and the entry is kept as given.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /**
         * Returns a Builder holding the expanded items and the expander's settings: the list is
         * shuffled when shuffle is set and repeats all tracks when repeat is set.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            // Passing null leaves the context recorded by earlier calls in place; local playlist
            // files can only be read after some other call has recorded one.
            Builder b = new Builder(null);
            b.id = id;
            b.title = title;
            b.bufferSize = bufferSize;
            b.wifiLockEnabled = wifiLockEnabled;
            // shuffle and repeat are mapped onto the Builder's modes; build shuffles when needed.
            b.shuffleMode = shuffle ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
            b.repeatMode = repeat ? RepeatMode.ALL_TRACKS : RepeatMode.OFF;
            // Once cancelled, the loop stops and the returned Builder holds only the items added
            // so far.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = itemAt(i, files, titles, descriptions, trackTypes);
                if (item.type == AudioItem.TrackType.PLAYLIST) {
                    List<AudioItem> entries = read(item, b.folder);
                    // A file that can't be read, or that lists no streams, falls through and the
                    // playlist entry itself is added.
                    if (entries != null && !entries.isEmpty()) {
                        b.items.addAll(entries);
                        continue;
                    }
                }
                b.items.add(item);
            }
            running = false;
            done = true;
            return b;
        }

        /** The entries of a playlist file, or null when it can't be read. */
        private List<AudioItem> read(AudioItem entry, String folder) {
            try {
                InputStream in;
                HttpURLConnection c = null;
                if (entry.isRemote()) {
                    c = (HttpURLConnection) new URL(entry.path).openConnection();
                    // Stored before getInputStream, so a cancel arriving during the connect or
                    // read can disconnect it.
                    connection = c;
                    if (cancelled) {
                        return null;
                    }
                    in = c.getInputStream();
                } else {
                    // null when no context has been recorded yet; the entry is then kept as given.
                    Context context = appContext;
                    if (context == null) {
                        return null;
                    }
                    in = context.getAssets().open(folder != null && !"".equals(folder)
                            ? folder + "/" + entry.path : entry.path);
                }
                List<String> lines = new ArrayList<>();
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String line;
                    // Lines are trimmed and blank ones dropped, so the parsers see only non-empty
                    // lines; a cancel stops reading with what has been read so far.
                    while ((line = r.readLine()) != null && !cancelled) {
                        line = line.trim();
                        if (line.length() > 0) {
                            lines.add(line);
                        }
                    }
                } finally {
                    in.close();
                    if (c != null) {
                        c.disconnect();
                    }
                    // Cleared so a later cancel doesn't disconnect a connection that has already
                    // finished.
                    connection = null;
                }
                // A file is treated as PLS only when its first non-blank line is "[playlist]" (any
                // case); everything else is parsed as M3U.
                List<String[]> streams = !lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")
                        ? parsePls(lines) : parseM3u(lines);
                List<AudioItem> result = new ArrayList<>();
                for (String[] s : streams) {
                    String url = entry.isRemote() ? new URL(new URL(entry.path), s[0]).toString() : s[0];
                    // A stream without a title takes the playlist entry's name.
                    String name = s[1] != null && s[1].length() > 0 ? s[1] : entry.name;
                    result.add(new AudioItem(AudioItem.TrackType.LIVE, url, name, entry.description));
                }
                return result;
            } catch (IOException e) {
                return null;
            }
        }

        /** FileN= and TitleN= lines, in N's order; each result is {url, title}. */
        private static List<String[]> parsePls(List<String> lines) {
            // Keyed by N so that the streams come out in numeric order, whatever order the lines
            // are in.
            Map<Integer, String[]> entries = new TreeMap<>();
            for (String line : lines) {
                int eq = line.indexOf('=');
                // Skips lines with no '=' and lines that start with one, such as "[playlist]".
                if (eq <= 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim().toLowerCase();
                String value = line.substring(eq + 1).trim();
                // Keys are lowercased first, so "File1" and "FILE1" both match. Other keys, like
                // "numberofentries" or "version", are skipped.
                int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
                if (field == -1) {
                    continue;
                }
                try {
                    // The digits after the prefix give N. Example: "file2" gives 2, "title10"
                    // gives 10; a key like "filename" fails to parse and is skipped.
                    int n = Integer.parseInt(key.substring(field == 0 ? 4 : 5));
                    String[] e = entries.get(n);
                    if (e == null) {
                        e = new String[2];
                        entries.put(n, e);
                    }
                    e[field] = value;
                } catch (NumberFormatException ignored) {
                    // not a numbered entry
                }
            }
            List<String[]> result = new ArrayList<>();
            for (String[] e : entries.values()) {
                // Entries that have only a Title are dropped.
                if (e[0] != null && e[0].length() > 0) {
                    result.add(e);
                }
            }
            return result;
        }

        /** URL lines, each titled by the #EXTINF line before it; each result is {url, title}. */
        private static List<String[]> parseM3u(List<String> lines) {
            List<String[]> result = new ArrayList<>();
            String title = null;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Example: "#EXTINF:-1,My Radio" gives "My Radio"; a line with no comma gives
                    // no title.
                    title = comma != -1 ? line.substring(comma + 1).trim() : null;
                } else if (!line.startsWith("#")) {
                    result.add(new String[]{line, title});
                    // Reset so that a title applies only to the next URL line.
                    title = null;
                }
            }
            return result;
        }
    }
}
