package com.ixlerel.dev5820.app759719;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; this$0 serves as the Context for Toast.makeText.
 */
final class Audioplayer_1590582866_f8c9cdbc7b$19 implements Runnable {
	final Audioplayer_1590582989_cf8155f4a4 this$0;
	Audioplayer_1590582866_f8c9cdbc7b$19(Audioplayer_1590582989_cf8155f4a4 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
