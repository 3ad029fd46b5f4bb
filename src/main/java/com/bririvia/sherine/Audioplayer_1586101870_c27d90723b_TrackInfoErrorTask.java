/*
 * Runnable the page hands out for a failed lookup. Unlike the callback and the fallback, it
 * neither clears nor fills the info fields, so showingTrackInfo keeps its value.
 */
package com.bririvia.sherine;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports by toast that track info could not be obtained. No info dialog is
 * opened.
 */
final class Audioplayer_1586101870_c27d90723b_TrackInfoErrorTask implements Runnable {

	final Audioplayer_1586101870_c27d90723b activity;

	Audioplayer_1586101870_c27d90723b_TrackInfoErrorTask(
			 Audioplayer_1586101870_c27d90723b activity) {
		super();

		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
