/*
 * Forwards InfoTask results for one AudioItem to the activity: finished StreamInfo goes to
 * showTrackInfo, and a bad-HTML report leaves its URL in lastBadHtml.
 */
package com.ixlerel.dev5820.app759719;

final class Audioplayer_1590582866_f8c9cdbc7b$16 implements InfoTask.Listener {
	final Audioplayer_1590582989_cf8155f4a4 activity;
	final AudioItem item;
	Audioplayer_1590582866_f8c9cdbc7b$16(Audioplayer_1590582989_cf8155f4a4 activity,
										 AudioItem item) {
		this.activity = activity; this.item = item;
	}
	
	@Override
	public final void onInfoReady(final StreamInfo result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onBadHtml(final String url, final int code) {
		// Only these two error codes record the URL; other codes are ignored.
		if(code == InfoTask.BAD_HTML_VALUES || code == InfoTask.BAD_HTML_NO_BODY) {
			activity.lastBadHtml = url;
		}
	}
}
