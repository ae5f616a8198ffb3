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
	public final void onBadHtml(String url, int code)
	{
		// Only these two codes keep the URL as lastBadHtml. URLs with any other code are
		// dropped.
		if (code == InfoTask.BAD_HTML_VALUES || code == InfoTask.BAD_HTML_NO_BODY)
			activity.lastBadHtml = url;
	}

	Audioplayer_1590583800_118b83cb3d$16(Audioplayer_1590582989_cf8155f4a4 player, AudioItem audioitem)
	{
		activity = player;
		item = audioitem;
	}
}
