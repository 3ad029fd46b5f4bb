/*
 * Replaces dialog 3 on the owner activity with a long toast of the unable_to_get_track_info
 * string.
 */
package com.bririvia.sherine;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final AudioplayerActivity owner;

	TrackInfoErrorTask(AudioplayerActivity _owner) {
		owner = _owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dismisses dialog 3 first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
