package com.ixlerel.dev5820.app759719;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows a toast; the activity serves as the Context for
 * Toast.makeText.
 */
final class Audioplayer_1590582866_f8c9cdbc7b$19 implements Runnable {
	final Audioplayer_1590582989_cf8155f4a4 activity;
	Audioplayer_1590582866_f8c9cdbc7b$19(Audioplayer_1590582989_cf8155f4a4 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_LOADING);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
