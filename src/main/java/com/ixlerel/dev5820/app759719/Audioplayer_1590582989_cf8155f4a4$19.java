package com.ixlerel.dev5820.app759719;

import android.widget.Toast;

final class Audioplayer_1590582989_cf8155f4a4$19 implements Runnable {
    final Audioplayer_1590582989_cf8155f4a4 outer;

    Audioplayer_1590582989_cf8155f4a4$19(Audioplayer_1590582989_cf8155f4a4 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
