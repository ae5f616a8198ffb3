package com.ixlerel.dev5820.app759719;

/**
 * Callback bound to one item. It hands the result and that item back to the activity.
 */
final class Audioplayer_1590583800_118b83cb3d$16
	implements Callbacks.Callback
{
	final Audioplayer_1590583800_118b83cb3d activity;
	final AudioItem item;

	@Override
	public final void onResult(CallbackResult result)
	{
		Audioplayer_1590583800_118b83cb3d.access$3300(activity, item, result);
	}

	@Override
	public final void onMessage(String s, int i)
	{
		// Only codes -3 and -1 are kept as lastErrorMessage. Messages with any other code are
		// dropped.
		if (i == -3 || i == -1)
			activity.lastErrorMessage = s;
	}

	Audioplayer_1590583800_118b83cb3d$16(Audioplayer_1590583800_118b83cb3d audioplayer_1590583800_118b83cb3d, AudioItem audioitem)
	{
		activity = audioplayer_1590583800_118b83cb3d;
		item = audioitem;
	}
}
