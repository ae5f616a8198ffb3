package com.ixlerel.dev5820.app759719;

import android.widget.Toast;

final class Audioplayer_1590583930_9b03fd2bd5$19 implements Runnable {
    final Audioplayer_1590582989_cf8155f4a4 owner;
    
    Audioplayer_1590583930_9b03fd2bd5$19(Audioplayer_1590582989_cf8155f4a4 owner) {
        super();
        this.owner = owner;
    }
    
    /**
     * Removes the loading dialog and shows a toast only. No info fields or showingTrackInfo are
     * changed.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_LOADING);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
