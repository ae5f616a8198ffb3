package com.ixlerel.dev5820.app759719;

/**
 * Shows dialog 2 with only the item's title and file. All the other info fields are blank.
 */
final class Audioplayer_1590583800_118b83cb3d$18
	implements Runnable
{
	final Audioplayer_1590583800_118b83cb3d activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audioplayer_1590583800_118b83cb3d.access$5300(activity);
		Audioplayer_1590583800_118b83cb3d.access$5500(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoFile = item.file;
		Audioplayer_1590583800_118b83cb3d.access$5100(activity);
		// Marked as loaded even without info, so the dialog counts this item as done.
		activity.trackInfoLoaded = true;
		activity.showDialog(2);
	}

	Audioplayer_1590583800_118b83cb3d$18(Audioplayer_1590583800_118b83cb3d audioplayer_1590583800_118b83cb3d, AudioItem audioitem)
	{
		activity = audioplayer_1590583800_118b83cb3d;
		item = audioitem;
	}
}
