package com.ixlerel.dev5820.app759719;

final class Audioplayer_1590582428_d0c9d395e9$17 implements TrackInfoListener {
    final Audioplayer_1590582989_cf8155f4a4  player;
    final AudioItem  item;

    Audioplayer_1590582428_d0c9d395e9$17(Audioplayer_1590582989_cf8155f4a4 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The loading dialog is removed before the track info dialog is shown.
        player.removeDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_LOADING);
        player.infoTask = null;
        player.gettingTrackInfo = null;
        player.trackInfoTitle = item.name;
        // With null track info, artist, album and year are set to empty strings so the dialog
        // shows no values left from an earlier track.
        if (trackInfo != null) {
            // track info
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoAlbum = "";
            player.trackInfoArtist = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        // The open flag is set before showDialog(DIALOG_TRACK_INFO).
        player.showingTrackInfo = true;
        player.trackInfoScrollY = 0;
        player.showDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_INFO);
    }
}
