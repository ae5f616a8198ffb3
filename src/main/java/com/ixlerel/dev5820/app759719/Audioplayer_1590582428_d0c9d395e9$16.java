package com.ixlerel.dev5820.app759719;

/**
 * Bound to one player and item, this callback passes track info on to the player.
 */
final class Audioplayer_1590582428_d0c9d395e9$16 implements Callbacks.Callback {
    final Audioplayer_1590582428_d0c9d395e9  player;
    final AudioItem  item;

    Audioplayer_1590582428_d0c9d395e9$16(Audioplayer_1590582428_d0c9d395e9 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ItemResult info) {
        Audioplayer_1590582428_d0c9d395e9.access$3300(player, item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message, and any other code leaves trackInfoError
        // unchanged.
        if (code == -3 || code == -1) {
            player.trackInfoError = message;
        }
    }
}
