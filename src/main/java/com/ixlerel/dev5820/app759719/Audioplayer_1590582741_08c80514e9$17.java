package com.ixlerel.dev5820.app759719;

/**
 * Fills the owner's info fields from the track info, then shows dialog 2 after removing dialog 3.
 */
final class Audioplayer_1590582741_08c80514e9$17 implements TrackInfoListener
{
    final Audioplayer_1590582741_08c80514e9 owner;
    final AudioItem item;

    Audioplayer_1590582741_08c80514e9$17(Audioplayer_1590582741_08c80514e9 audioplayer_1590582741_08c80514e9, AudioItem audioitem)
    {
        owner = audioplayer_1590582741_08c80514e9;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audioplayer_1590582741_08c80514e9.clearPendingState(owner);
        owner.infoTitle = item.title;
        // A null trackinfo leaves artist, album and genre empty rather than null; notes are always
        // cleared.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoNotes = "";
        owner.infoDescription = item.description;
        // Called only after every info field is set, and trackInfoShown is set before
        // showDialog(2).
        Audioplayer_1590582741_08c80514e9.applyTrackFields(owner);
        owner.trackInfoShown = true;
        Audioplayer_1590582741_08c80514e9.prepareTrackView(owner);
        owner.showDialog(2);
    }
}
