/*
 * Runnable that removes the loading dialog and clears infoTask and gettingTrackInfo, then fills
 * the info fields from the item alone. It sets showingTrackInfo and a zero scroll offset before
 * showDialog is called.
 */
package com.ixlerel.dev5820.app759719;

/**
 * Fallback that opens the track info dialog with only the item's title and description, all
 * other fields empty.
 */
final class Audioplayer_1590582866_f8c9cdbc7b$18 implements Runnable {
	final Audioplayer_1590582989_cf8155f4a4 activity;
	final AudioItem item;
	Audioplayer_1590582866_f8c9cdbc7b$18(Audioplayer_1590582989_cf8155f4a4 activity,
										 AudioItem item) {
		this.activity = activity; this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_LOADING);
		activity.infoTask = null;
		activity.gettingTrackInfo = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.name;
		activity.trackInfoAlbum = "";
		activity.trackInfoArtist = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_INFO);
	}
}
