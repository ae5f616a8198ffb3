package com.ixlerel.dev5820.app759719;

/**
 * Fills the track info fields from the looked-up info and then switches from the loading dialog
 * to the track info dialog.
 */
final class Audioplayer_1590583800_118b83cb3d$17
	implements TrackInfoListener
{
	final Audioplayer_1590582989_cf8155f4a4 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_LOADING);
		activity.infoTask = null;
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = item.name;
		// With null info the fields are blanked, so the track info dialog never shows values left
		// over from a previous track.
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The stream status field is always cleared; TrackInfo does not supply it here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_INFO);
	}

	Audioplayer_1590583800_118b83cb3d$17(Audioplayer_1590582989_cf8155f4a4 player, AudioItem audioitem)
	{
		activity = player;
		item = audioitem;
	}
}
