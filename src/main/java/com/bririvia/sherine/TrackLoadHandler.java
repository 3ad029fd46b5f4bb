/*
 * Hands each fetch result, paired with its item, to the owner activity's handleTrackLoaded, and
 * records the source on the activity for the two failure codes.
 */
package com.bririvia.sherine;

final class TrackLoadHandler implements Callbacks.ResultListener {
	final AudioplayerActivity owner;
	final AudioItem item;

	TrackLoadHandler(AudioplayerActivity _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onResult(FetchResult result) {
		owner.handleTrackLoaded(item, result);
	}

	@Override
	public final void onStatus(String source, int error) {
		// Remember the failed source only for these error codes
		if (error == Callbacks.FETCH_NOT_STARTED || error == Callbacks.FETCH_FAILED) {
			// Any other code leaves the previous failedSource in place.
			owner.failedSource = source;
		}
	}
}
