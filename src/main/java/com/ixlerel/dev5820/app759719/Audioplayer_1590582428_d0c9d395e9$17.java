package com.ixlerel.dev5820.app759719;

final class Audioplayer_1590582428_d0c9d395e9$17 implements TrackInfoListener {
    final Audioplayer_1590582428_d0c9d395e9  player;
    final AudioItem  item;

    Audioplayer_1590582428_d0c9d395e9$17(Audioplayer_1590582428_d0c9d395e9 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        player.removeDialog(3);
        Audioplayer_1590582428_d0c9d395e9.access$5300(player);
        player.infoTitle = item.title;
        // With null track info, artist, album and genre are set to empty strings so the dialog
        // shows no values left from an earlier track.
        if (trackInfo != null) {
            // track info
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoGenre = trackInfo.genre;
        } else {
            player.infoAlbum = "";
            player.infoArtist = "";
            player.infoGenre = "";
        }
        player.infoExtra = "";
        player.infoLocation = item.location;
        Audioplayer_1590582428_d0c9d395e9.access$5100(player);
        // The open flag is set before showDialog(2).
        player.infoDialogOpen = true;
        Audioplayer_1590582428_d0c9d395e9.access$5500(player);
        player.showDialog(2);
    }
}
