package com.ixlerel.dev5820.app759719;

/**
 * Opens the info dialog with only the item's title and location. Artist, album, genre and extra
 * are set to empty strings.
 */
final class Audioplayer_1590582428_d0c9d395e9$18  implements Runnable {
    final Audioplayer_1590582428_d0c9d395e9  player;
    final AudioItem  item;

    Audioplayer_1590582428_d0c9d395e9$18(Audioplayer_1590582428_d0c9d395e9 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1590582428_d0c9d395e9.access$5300(player);
        Audioplayer_1590582428_d0c9d395e9.access$5500(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoExtra = "";
        player.infoLocation = item.location;
        Audioplayer_1590582428_d0c9d395e9.access$5100(player);
        player.infoDialogOpen = true;
        player.showDialog(2);
    }
}
