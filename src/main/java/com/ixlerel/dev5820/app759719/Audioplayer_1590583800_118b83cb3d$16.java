package com.ixlerel.dev5820.app759719;

/**
 * Callback bound to one item. It hands the result and that item back to the activity.
 */
final class Audioplayer_1590583800_118b83cb3d$16
	implements InfoTask.Listener
{
	final Audioplayer_1590582989_cf8155f4a4 activity;
	final AudioItem item;

	@Override
	public final void onInfoReady(StreamInfo result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onBadHtml(String s, int i)
	{
		// Only codes -3 and -1 are kept as lastBadHtml. Messages with any other code are
		// dropped.
		if (i == -3 || i == -1)
			activity.lastBadHtml = s;
	}

	Audioplayer_1590583800_118b83cb3d$16(Audioplayer_1590582989_cf8155f4a4 audioplayer_1590583800_118b83cb3d, AudioItem audioitem)
	{
		activity = audioplayer_1590583800_118b83cb3d;
		item = audioitem;
	}
}
