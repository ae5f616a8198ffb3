package com.ixlerel.dev5820.app759719;

/**
 * Fills the owner's info fields from the track info, then shows the track info dialog after
 * removing the loading dialog.
 */
final class Audioplayer_1590582741_08c80514e9$17 implements TrackInfoListener
{
    final Audioplayer_1590582989_cf8155f4a4 owner;
    final AudioItem item;

    Audioplayer_1590582741_08c80514e9$17(Audioplayer_1590582989_cf8155f4a4 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_LOADING);
        owner.infoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.name;
        // A null trackinfo leaves artist, album and year empty rather than null; the stream status is
        // always cleared.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // showingTrackInfo is set before showDialog(DIALOG_TRACK_INFO).
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_INFO);
    }
}
