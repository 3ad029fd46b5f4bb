package com.bririvia.sherine;

/**
 * Forwards load results for one item to the activity. Errors only record the failing source.
 */
final class TrackLoadHandler implements MediaCallbacks.Callback {
	final AudioplayerActivity owner;
	final AudioItem item;

	TrackLoadHandler(AudioplayerActivity _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onTrackLoaded(LoadResult result) {
		owner.handleTrackLoaded(item, result);
	}

	@Override
	public final void onLoadError(String source, int error) {
		// Remember the failed source only for these error codes
		if (error == -3 || error == -1) {
			owner.failedSource = source;
		}
	}
}
