/*
 * Runnable that closes the activity's track loading dialog and shows a long toast saying the track
 * info could not be fetched.
 */
package com.ixlerel.dev5820.app759719;

import android.widget.Toast;

final class Audioplayer_1590582989_cf8155f4a4$19 implements Runnable {
    final Audioplayer_1590582989_cf8155f4a4 outer;

    Audioplayer_1590582989_cf8155f4a4$19(Audioplayer_1590582989_cf8155f4a4 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        // Unlike the blank-details fallback, no track info dialog follows, and infoTask and
        // gettingTrackInfo keep their values.
        outer.removeDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_LOADING);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
