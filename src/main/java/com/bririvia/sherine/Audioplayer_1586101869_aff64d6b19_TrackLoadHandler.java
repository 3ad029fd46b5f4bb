/*
 * Listener that ties one fetch to one page and one audio item, so the page can tell which item a
 * result belongs to. onResult only forwards the result; onStatus keeps the latest message for the
 * two codes it checks and nothing else.
 */
package com.bririvia.sherine;

final class Audioplayer_1586101869_aff64d6b19_TrackLoadHandler
    implements Callbacks.ResultListener
{

    @Override
    public final void onResult(FetchResult loadresult)
    {
        // The item captured at construction is passed along with the result.
        Audioplayer_1586101869_aff64d6b19.handleFetchResult(outer, item, loadresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 update statusMessage; other codes are ignored.
        if(code == Callbacks.FETCH_NOT_STARTED || code == Callbacks.FETCH_FAILED)
            outer.statusMessage = message;
    }

    Audioplayer_1586101869_aff64d6b19_TrackLoadHandler(Audioplayer_1586101869_aff64d6b19 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Both fields are fixed at construction, so every callback reports to the same page and item.
     */
    final Audioplayer_1586101869_aff64d6b19 outer;
    final AudioItem item;
}
