package com.ixlerel.dev5820.app759719;

import android.widget.Toast;

/**
 * Removes the loading dialog and shows a long toast, leaving the info fields unchanged.
 */
final class Audioplayer_1590582428_d0c9d395e9$19 implements Runnable {
    final Audioplayer_1590582989_cf8155f4a4  player;

    Audioplayer_1590582428_d0c9d395e9$19(Audioplayer_1590582989_cf8155f4a4 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_LOADING);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
