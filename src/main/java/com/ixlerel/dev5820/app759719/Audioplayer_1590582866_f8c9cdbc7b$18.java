package com.ixlerel.dev5820.app759719;

/**
 * Fallback that opens dialog 2 with only the item's title and description, all other fields empty.
 */
final class Audioplayer_1590582866_f8c9cdbc7b$18 implements Runnable {
	final Audioplayer_1590582989_cf8155f4a4 this$0;
	final AudioItem val$item;
	Audioplayer_1590582866_f8c9cdbc7b$18(Audioplayer_1590582989_cf8155f4a4 this$0,
										 AudioItem val$item) {
		this.this$0 = this$0; this.val$item = val$item;
	}
	
	@Override
	public final void run() {
		// Same steps as the TrackInfoListener in $17, minus the fetched metadata.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.gettingTrackInfo = null;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = val$item.name;
		this$0.trackInfoAlbum = "";
		this$0.trackInfoArtist = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
