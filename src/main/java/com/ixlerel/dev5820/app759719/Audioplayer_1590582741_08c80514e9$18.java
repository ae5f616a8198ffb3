package com.ixlerel.dev5820.app759719;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, genre and notes are
 * cleared.
 */
final class Audioplayer_1590582741_08c80514e9$18 implements Runnable
{
    final Audioplayer_1590582741_08c80514e9 owner;
    final AudioItem item;

    Audioplayer_1590582741_08c80514e9$18(Audioplayer_1590582741_08c80514e9 audioplayer_1590582741_08c80514e9, AudioItem audioitem)
    {
        owner = audioplayer_1590582741_08c80514e9;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1590582741_08c80514e9.clearPendingState(owner);
        // Unlike the track-info listener, prepareTrackView runs here before the info fields are
        // filled in.
        Audioplayer_1590582741_08c80514e9.prepareTrackView(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoNotes = "";
        owner.infoDescription = item.description;
        Audioplayer_1590582741_08c80514e9.applyTrackFields(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
