package com.ixlerel.dev5820.app759719;

final class Audioplayer_1590582866_f8c9cdbc7b$17 implements TrackInfoListener {
	final Audioplayer_1590582866_f8c9cdbc7b this$0;
	final AudioItem val$item;
	Audioplayer_1590582866_f8c9cdbc7b$17(Audioplayer_1590582866_f8c9cdbc7b this$0,
										 AudioItem val$item) {
		this.this$0 = this$0; this.val$item = val$item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the fetched details.
		this$0.removeDialog(3);
		Audioplayer_1590582866_f8c9cdbc7b.access$5300(this$0);
		this$0.trackTitle = val$item.title;
		// With no track info, album, artist and genre become empty strings rather than null.
		if(trackInfo != null) {
			this$0.trackAlbum = trackInfo.album;
			this$0.trackArtist = trackInfo.artist;
			this$0.trackGenre = trackInfo.genre;
		}else {
			this$0.trackAlbum = "";
			this$0.trackArtist = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackFile = val$item.file;
		Audioplayer_1590582866_f8c9cdbc7b.access$5100(this$0);
		// Set before showDialog(2). The same sequence appears in $18, which calls access$5500
		// before filling the fields.
		this$0.showingSaveDialog = true;
		Audioplayer_1590582866_f8c9cdbc7b.access$5500(this$0);
		this$0.showDialog(2);
	}
}
