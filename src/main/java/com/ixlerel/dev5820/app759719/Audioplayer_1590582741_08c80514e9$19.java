package com.ixlerel.dev5820.app759719;

import android.widget.Toast;

/**
 * Removes the loading dialog and reports, with a long toast, that track info could not be fetched.
 */
final class Audioplayer_1590582741_08c80514e9$19
    implements Runnable
{

    final Audioplayer_1590582989_cf8155f4a4 owner;

    Audioplayer_1590582741_08c80514e9$19(Audioplayer_1590582989_cf8155f4a4 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_LOADING);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
