/*
 * Listener bound to one page and one audio item for the duration of a fetch. Results go to the
 * page together with that item. Status calls for the two checked codes overwrite lastErrorMessage,
 * so only the latest one is kept.
 */
package com.bririvia.sherine;

/**
 * Forwards fetch results for the item captured at construction to the activity.
 */
final class Audioplayer_1586101870_1a4a0b4ccf_TrackLoadHandler implements Callbacks.ResultListener
{
	final Audioplayer_1586101870_1a4a0b4ccf outer;
	final AudioItem item;

	Audioplayer_1586101870_1a4a0b4ccf_TrackLoadHandler(Audioplayer_1586101870_1a4a0b4ccf outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(FetchResult result)
	{
		outer.handleFetchResult(item, result);
	}

	@Override
	public final void onStatus(String message, int resultCode)
	{
		// Only result codes -3 and -1 record the message; all other codes are dropped.
		if ((resultCode == Callbacks.FETCH_NOT_STARTED) || (resultCode == Callbacks.FETCH_FAILED))
			outer.lastErrorMessage = message;
	}
}
