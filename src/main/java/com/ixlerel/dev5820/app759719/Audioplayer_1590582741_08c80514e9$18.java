package com.ixlerel.dev5820.app759719;

/**
 * Shows the track info dialog with only the item's title and description; artist, album, year
 * and stream status are cleared.
 */
final class Audioplayer_1590582741_08c80514e9$18 implements Runnable
{
    final Audioplayer_1590582989_cf8155f4a4 owner;
    final AudioItem item;

    Audioplayer_1590582741_08c80514e9$18(Audioplayer_1590582989_cf8155f4a4 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_LOADING);
        owner.infoTask = null;
        owner.gettingTrackInfo = null;
        // Unlike the track-info listener, the scroll position is reset here before the info fields are
        // filled in.
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.name;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_INFO);
    }
}
