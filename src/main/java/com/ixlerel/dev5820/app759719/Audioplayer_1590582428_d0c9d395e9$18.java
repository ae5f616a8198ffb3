package com.ixlerel.dev5820.app759719;

/**
 * Opens the info dialog with only the item's title and description. Artist, album, year and stream
 * status are set to empty strings.
 */
final class Audioplayer_1590582428_d0c9d395e9$18  implements Runnable {
    final Audioplayer_1590582989_cf8155f4a4  player;
    final AudioItem  item;

    Audioplayer_1590582428_d0c9d395e9$18(Audioplayer_1590582989_cf8155f4a4 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_LOADING);
        player.infoTask = null;
        player.gettingTrackInfo = null;
        player.trackInfoScrollY = 0;
        player.trackInfoTitle = item.name;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_INFO);
    }
}
