/*
 * Runnable the player activity runs when a track-info lookup fails. It touches no track fields,
 * autoPlay or playback, so those keep their earlier values.
 */
package com.bririvia.sherine;

import android.widget.Toast;

final class Audioplayer_1586101871_aa1433b760_TrackInfoErrorTask implements Runnable {
	final Audioplayer_1586101871_aa1433b760 activity;

	Audioplayer_1586101871_aa1433b760_TrackInfoErrorTask(Audioplayer_1586101871_aa1433b760 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Failure path: closes dialog 3 and shows a long toast instead of the track.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
