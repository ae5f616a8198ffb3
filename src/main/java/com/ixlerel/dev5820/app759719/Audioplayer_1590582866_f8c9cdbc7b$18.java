package com.ixlerel.dev5820.app759719;

/**
 * Fallback that opens dialog 2 with only the item's title and file, all other fields empty.
 */
final class Audioplayer_1590582866_f8c9cdbc7b$18 implements Runnable {
	final Audioplayer_1590582866_f8c9cdbc7b this$0;
	final AudioItem val$item;
	Audioplayer_1590582866_f8c9cdbc7b$18(Audioplayer_1590582866_f8c9cdbc7b this$0,
										 AudioItem val$item) {
		this.this$0 = this$0; this.val$item = val$item;
	}
	
	@Override
	public final void run() {
		// Same steps as the TrackInfoListener in $17, minus the fetched metadata.
		this$0.removeDialog(3);
		Audioplayer_1590582866_f8c9cdbc7b.access$5300(this$0);
		Audioplayer_1590582866_f8c9cdbc7b.access$5500(this$0);
		this$0.trackTitle = val$item.title;
		this$0.trackAlbum = "";
		this$0.trackArtist = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackFile = val$item.file;
		Audioplayer_1590582866_f8c9cdbc7b.access$5100(this$0);
		this$0.showingSaveDialog = true;
		this$0.showDialog(2);
	}
}
