/*
 * Holds the counts and title read from a stream's status page in final fields. The package-private
 * int fields are read directly, and the title only through getName().
 */
package com.ixlerel.dev5820.app759719;

/**
 * What a stream's server reports about it. empty() is the one value for "no information"; callers
 * compare against it by reference.
 */
public class StreamInfo {

    /**
     * Every empty() call returns this one instance, so a reference test against empty() tells it
     * apart even from another instance with the same values.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * Non-zero when the server has a source connected
     */
    final int online;
    final int currentListeners;
    final int peakListeners;
    final int maxListeners;

    /**
     * Unique listeners
     */
    final int totalListeners;

    /**
     * Bitrate in kbps
     */
    final int bitrate;

    private final String name;

    StreamInfo(int online, int currentListeners, int peakListeners, int maxListeners,
               int totalListeners, int bitrate, String name) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.totalListeners = totalListeners;
        this.bitrate = bitrate;
        // A null name becomes the empty string, which keeps getName() from ever returning null.
        this.name = name != null ? name : "";
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * The stream's current song title or name; never null, empty when unknown.
     */
    public String getName() {
        return name;
    }
}
