package com.ixlerel.dev5820.app759719;

final class Audioplayer_1590582866_f8c9cdbc7b$17 implements TrackInfoListener {
	final Audioplayer_1590582989_cf8155f4a4 activity;
	final AudioItem item;
	Audioplayer_1590582866_f8c9cdbc7b$17(Audioplayer_1590582989_cf8155f4a4 activity,
										 AudioItem item) {
		this.activity = activity; this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The loading dialog is removed before the track info dialog is shown with the fetched
		// details.
		activity.removeDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_LOADING);
		activity.infoTask = null;
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = item.name;
		// With no track info, album, artist and year become empty strings rather than null.
		if(trackInfo != null) {
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoYear = trackInfo.year;
		}else {
			activity.trackInfoAlbum = "";
			activity.trackInfoArtist = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Set before showDialog(DIALOG_TRACK_INFO). The same sequence appears in $18, which resets
		// the scroll position before filling the fields.
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_INFO);
	}
}
