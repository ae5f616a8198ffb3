/*
 * Plain holder for a track's artist, album and year tags, set field by field.
 */
package com.ixlerel.dev5820.app759719;

/**
 * Tags of a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
