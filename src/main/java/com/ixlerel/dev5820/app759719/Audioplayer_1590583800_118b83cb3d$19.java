package com.ixlerel.dev5820.app759719;

import android.widget.Toast;

/**
 * Gives up on track info: closes the loading dialog and shows a message instead of the track
 * info dialog.
 */
final class Audioplayer_1590583800_118b83cb3d$19
	implements Runnable
{
	final Audioplayer_1590582989_cf8155f4a4 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_LOADING);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audioplayer_1590583800_118b83cb3d$19(Audioplayer_1590582989_cf8155f4a4 player)
	{
		activity = player;
	}
}
