/*
 * Failure runnable for one page that touches no details field and leaves showingDetails as it was;
 * it only removes dialog 3 and shows unable_to_get_track_info as a long toast.
 */
package com.bririvia.sherine;

import android.widget.Toast;

final class Audioplayer_1586101868_7bf131c78c_TrackInfoErrorTask implements Runnable {

	final Audioplayer_1586101868_7bf131c78c owner;

	Audioplayer_1586101868_7bf131c78c_TrackInfoErrorTask(Audioplayer_1586101868_7bf131c78c activity) {
		owner = activity;
	}

	/**
	 * Removes dialog 3 before the toast so it does not stay open after the lookup fails.
	 */
	@Override public final void run() {
		owner.removeDialog(3);
       	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
