/*
 * Fetch listener bound to one audio item. A finished fetch goes to the activity's applyLoadedData
 * together with that item, and a failing status may leave its description in the activity's
 * streamError.
 */
package com.bririvia.sherine;

final class Audioplayer_1586101871_aa1433b760_TrackLoadHandler implements Callbacks.ResultListener {
	final Audioplayer_1586101871_aa1433b760 activity;
	final AudioItem item;

	Audioplayer_1586101871_aa1433b760_TrackLoadHandler(Audioplayer_1586101871_aa1433b760 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(FetchResult result) {
		//Loading was asynchronous; hand the result back to the activity.
		activity.applyLoadedData(item, result);
	}

	@Override
	public final void onStatus(String errorDesc, int error) {
		// Only codes -3 and -1 store the description. Any other code is dropped without a trace.
		if (error == Callbacks.FETCH_NOT_STARTED || error == Callbacks.FETCH_FAILED) {
			// A later failure overwrites the earlier description, and a success does not clear it
			// here.
			activity.streamError = errorDesc;
		}
	}
}
