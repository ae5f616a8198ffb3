package com.ixlerel.dev5820.app759719;

/**
 * Shows the track info dialog with only the item's title and description. All the other info
 * fields are blank.
 */
final class Audioplayer_1590583800_118b83cb3d$18
	implements Runnable
{
	final Audioplayer_1590582989_cf8155f4a4 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		activity.removeDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_LOADING);
		activity.infoTask = null;
		activity.gettingTrackInfo = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.name;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Marked as showing even without info, so onPrepareDialog fills the dialog.
		activity.showingTrackInfo = true;
		activity.showDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_INFO);
	}

	Audioplayer_1590583800_118b83cb3d$18(Audioplayer_1590582989_cf8155f4a4 player, AudioItem audioitem)
	{
		activity = player;
		item = audioitem;
	}
}
