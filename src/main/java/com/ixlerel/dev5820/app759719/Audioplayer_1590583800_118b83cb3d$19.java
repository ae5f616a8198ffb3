package com.ixlerel.dev5820.app759719;

import android.widget.Toast;

/**
 * Gives up on track info: closes dialog 3 and shows a message instead of dialog 2.
 */
final class Audioplayer_1590583800_118b83cb3d$19
	implements Runnable
{
	final Audioplayer_1590582989_cf8155f4a4 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	Audioplayer_1590583800_118b83cb3d$19(Audioplayer_1590582989_cf8155f4a4 audioplayer_1590583800_118b83cb3d)
	{
		activity = audioplayer_1590583800_118b83cb3d;
	}
}
