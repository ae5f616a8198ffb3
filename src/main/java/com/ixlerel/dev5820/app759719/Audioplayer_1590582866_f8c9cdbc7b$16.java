package com.ixlerel.dev5820.app759719;

/**
 * Callback bound to one item; results are forwarded to the outer activity together with that item.
 */
final class Audioplayer_1590582866_f8c9cdbc7b$16 implements InfoTask.Listener {
	final Audioplayer_1590582989_cf8155f4a4 this$0;
	final AudioItem val$item;
	Audioplayer_1590582866_f8c9cdbc7b$16(Audioplayer_1590582989_cf8155f4a4 this$0,
										 AudioItem val$item) {
		this.this$0 = this$0; this.val$item = val$item;
	}
	
	@Override
	public final void onInfoReady(final StreamInfo result) {
		this$0.showTrackInfo(val$item, result);
	}
	
	@Override
	public final void onBadHtml(final String aOutputpath, final int aErrorcode) {
		// Only error codes -3 and -1 record the URL; other codes are ignored.
		if(aErrorcode == -3 || aErrorcode == -1) {
			this$0.lastBadHtml = aOutputpath;
		}
	}
}
