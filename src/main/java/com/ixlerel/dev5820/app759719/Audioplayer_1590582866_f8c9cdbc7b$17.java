package com.ixlerel.dev5820.app759719;

final class Audioplayer_1590582866_f8c9cdbc7b$17 implements TrackInfoListener {
	final Audioplayer_1590582989_cf8155f4a4 this$0;
	final AudioItem val$item;
	Audioplayer_1590582866_f8c9cdbc7b$17(Audioplayer_1590582989_cf8155f4a4 this$0,
										 AudioItem val$item) {
		this.this$0 = this$0; this.val$item = val$item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the fetched details.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.gettingTrackInfo = null;
		this$0.trackInfoTitle = val$item.name;
		// With no track info, album, artist and year become empty strings rather than null.
		if(trackInfo != null) {
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoYear = trackInfo.year;
		}else {
			this$0.trackInfoAlbum = "";
			this$0.trackInfoArtist = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// Set before showDialog(2). The same sequence appears in $18, which resets the scroll
		// position before filling the fields.
		this$0.showingTrackInfo = true;
		this$0.trackInfoScrollY = 0;
		this$0.showDialog(2);
	}
}
