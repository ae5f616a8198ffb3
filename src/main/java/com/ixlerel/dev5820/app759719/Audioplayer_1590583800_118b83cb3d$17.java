package com.ixlerel.dev5820.app759719;

/**
 * Fills the track info fields from the looked-up info and then switches from dialog 3 to dialog 2.
 */
final class Audioplayer_1590583800_118b83cb3d$17
	implements TrackInfoListener
{
	final Audioplayer_1590583800_118b83cb3d activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		Audioplayer_1590583800_118b83cb3d.access$5300(activity);
		activity.infoTitle = item.title;
		// With null info the fields are blanked, so dialog 2 never shows values left over from a
		// previous track.
		if (info != null)
		{
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoGenre = info.genre;
		} else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		// The comment field is always cleared; TrackInfo does not supply it here.
		activity.infoComment = "";
		activity.infoFile = item.file;
		Audioplayer_1590583800_118b83cb3d.access$5100(activity);
		activity.trackInfoLoaded = true;
		Audioplayer_1590583800_118b83cb3d.access$5500(activity);
		activity.showDialog(2);
	}

	Audioplayer_1590583800_118b83cb3d$17(Audioplayer_1590583800_118b83cb3d audioplayer_1590583800_118b83cb3d, AudioItem audioitem)
	{
		activity = audioplayer_1590583800_118b83cb3d;
		item = audioitem;
	}
}
