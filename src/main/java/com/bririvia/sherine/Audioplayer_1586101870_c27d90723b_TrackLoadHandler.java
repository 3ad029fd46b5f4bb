/*
 * Listener created by the page for each fetch. It carries the audio item so the static handler
 * knows which item a result belongs to.
 */
package com.bririvia.sherine;

/**
 * Fetch callback bound to one activity and item. Success is forwarded with the item. Only error
 * codes -1 and -3 record the file in lastErrorFile; other codes are ignored.
 */
final class Audioplayer_1586101870_c27d90723b_TrackLoadHandler implements Callbacks.ResultListener {

	final Audioplayer_1586101870_c27d90723b activity;

	final AudioItem item;

	Audioplayer_1586101870_c27d90723b_TrackLoadHandler(
			 Audioplayer_1586101870_c27d90723b activity,
			AudioItem item) {
		super();

		this.activity = activity;

		this.item = item;
	}

	@Override
	public final void onResult(FetchResult fetched) {	
		Audioplayer_1586101870_c27d90723b.handleFetchResult(this.activity, item, fetched);
	}

	@Override
	public final void onStatus(String audioFile, int error) {
		// Both cases fall through to one assignment. Each matching call replaces the previous
		// value with whatever string it was given.
		switch(error){
		case Callbacks.FETCH_FAILED:
		case Callbacks.FETCH_NOT_STARTED:
			this.activity.lastErrorFile = audioFile;
			break;
		}	
	}	
}
