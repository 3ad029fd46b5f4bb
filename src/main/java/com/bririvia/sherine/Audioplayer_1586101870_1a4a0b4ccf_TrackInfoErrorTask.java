/*
 * Failure path for the track info lookup. It closes dialog 3 and shows a long toast; the edit
 * fields and editingTrack keep their values.
 */
package com.bririvia.sherine;

import android.widget.Toast;

final class Audioplayer_1586101870_1a4a0b4ccf_TrackInfoErrorTask
	implements Runnable
{
	final Audioplayer_1586101870_1a4a0b4ccf outer;

	Audioplayer_1586101870_1a4a0b4ccf_TrackInfoErrorTask(Audioplayer_1586101870_1a4a0b4ccf outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
