/*
 * Listener bound to one page and one item: onResult routes the fetch result and the captured item
 * through the static handleFetchResult to handleTrackLoaded, while onStatus writes errorMessage
 * only for FETCH_NOT_STARTED or FETCH_FAILED.
 */
package com.bririvia.sherine;

// Callback for a track's media; keeps the error message for error codes -3 and -1.
final class Audioplayer_1586101868_7bf131c78c_TrackLoadHandler implements Callbacks.ResultListener {

	final Audioplayer_1586101868_7bf131c78c owner;
	final AudioItem item;
	
	Audioplayer_1586101868_7bf131c78c_TrackLoadHandler(Audioplayer_1586101868_7bf131c78c activity, AudioItem audioItem) {
		owner = activity; item = audioItem;
	}
	
	@Override public final void onResult(FetchResult result) {
		Audioplayer_1586101868_7bf131c78c.handleFetchResult(owner, item, result);
	}
	
	/**
	 * Only codes -3 and -1 keep the message for the owner. All other codes are dropped without
	 * effect.
	 */
	@Override public final void onStatus(String message, int code) {
		if(code == Callbacks.FETCH_NOT_STARTED
				|| code == Callbacks.FETCH_FAILED) {
			// A later failure overwrites the earlier message; nothing in this class clears it.
			owner.errorMessage = message;
		}
	}
}
