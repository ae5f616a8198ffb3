/*
 * Value type for one playlist entry: a TrackType, a path that is either an asset path or a URL,
 * display text and optional tag fields. TrackType maps the words of the track_types arrays to
 * types. The Parcel constructor and writeToParcel carry every field, with the type written by its
 * enum name. isSameItem is the test the player uses to tell whether a PLAY is for the track
 * already open.
 */
package com.ixlerel.dev5820.app759719;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. Parcelable, so the activity can keep it in its saved state and hand it
 * to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * The track type words of the track_types arrays: "asset" (a file bundled under assets/, path
     * relative to the list's folder), "remote" (a downloadable http URL), "live" (a live stream URL)
     * and "playlist" (a .pls or .m3u file, bundled or http, that the expander reads).
     */
    public enum TrackType {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE("live"),
        PLAYLIST("playlist");

        /**
         * The lower-case word fromWord matches; the Parcel code uses the enum's name instead.
         */
        private final String word;

        TrackType(String word) {
            this.word = word;
        }

        /**
         * A playlist file entry stands for a live stream, so it counts as live too.
         */
        public boolean isLive() {
            return this == LIVE || this == PLAYLIST;
        }

        /**
         * The type named by an arrays.xml word (case and surrounding blanks ignored). An unknown word
         * throws IllegalArgumentException.
         */
        public static TrackType fromWord(String word) {
            // Example: " Remote " and "REMOTE" both give REMOTE; null counts as empty and so
            // throws.
            String w = word != null ? word.trim() : "";
            for (TrackType t : values()) {
                if (t.word.equalsIgnoreCase(w)) {
                    return t;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + word);
        }
    }

    private static final AudioItem EMPTY = new AudioItem(TrackType.ASSET, "", "", "");

    public TrackType type;
    /** asset path relative to the list's folder, or a URL */
    public String path;
    /** the track's title */
    public String name;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(TrackType type, String path, String name, String description) {
        this.type = type;
        this.path = path;
        this.name = name;
        this.description = description;
    }

    protected AudioItem(Parcel in) {
        String t = in.readString();
        // Fields are read in the order writeToParcel writes them; a type written as null comes
        // back as null.
        type = t != null ? TrackType.valueOf(t) : null;
        path = in.readString();
        name = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /**
     * The one item with no type-specific content: empty path and name. It is the same item only to
     * itself.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** bundled under the app's assets */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** its path is a network URL */
    public boolean isRemote() {
        // Checks the path's scheme, not the type: a PLAYLIST entry with a bundled .pls path is a
        // remote item but not remote.
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    /** fetched from the network rather than bundled (remote file, live stream or playlist file) */
    public boolean isRemoteItem() {
        return type != null && type != TrackType.ASSET;
    }

    /** Same type and same path. */
    public boolean isSameItem(AudioItem other) {
        if (other == this) {
            return true;
        }
        // Name and description are ignored, so a retitled copy of a track counts as the same item.
        return other != null && type == other.type && (path == null ? other.path == null : path.equals(other.path));
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and a non-null are not.
        return a == b || (a != null && a.isSameItem(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so a null type survives the round trip.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
