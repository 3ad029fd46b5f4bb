/*
 * Results take the static handleFetchResult route; failing statuses go into errorMessage.
 */
package com.bririvia.sherine;

/**
 * Fetch listener bound to one audio item. Results are handed to the outer activity together with
 * that item.
 */
final class Audioplayer_1586102105_c87b78891f_TrackLoadHandler
    implements Callbacks.ResultListener
{
    final Audioplayer_1586102105_c87b78891f outer;
    final AudioItem item;

    Audioplayer_1586102105_c87b78891f_TrackLoadHandler(Audioplayer_1586102105_c87b78891f outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(FetchResult fetchresult)
    {
        // The static helper calls handleTrackLoaded on the page with the bound item.
        Audioplayer_1586102105_c87b78891f.handleFetchResult(outer, item, fetchresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only status codes -3 and -1 store the message in errorMessage; other codes are ignored.
        if (code == Callbacks.FETCH_NOT_STARTED || code == Callbacks.FETCH_FAILED)
        {
            // Each such status replaces the previous message, and a success does not clear it
            // here.
            outer.errorMessage = message;
        }
    }
}
