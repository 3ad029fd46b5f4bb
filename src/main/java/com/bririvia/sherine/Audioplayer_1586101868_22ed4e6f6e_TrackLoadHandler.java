/*
 * Fetch listener for one page and item: onResult hands the result and the captured item to
 * handleTrackLoaded through the page's static handleFetchResult, and onStatus keeps the message in
 * lastMessage for the two failure codes.
 */
package com.bririvia.sherine;

/**
 * Passes the fetch result for the captured item on to the outer player.
 */
final class Audioplayer_1586101868_22ed4e6f6e_TrackLoadHandler
    implements Callbacks.ResultListener
{
    final Audioplayer_1586101868_22ed4e6f6e outer;
    final AudioItem item;

    Audioplayer_1586101868_22ed4e6f6e_TrackLoadHandler(Audioplayer_1586101868_22ed4e6f6e outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(FetchResult result)
    {
        Audioplayer_1586101868_22ed4e6f6e.handleFetchResult(this.outer, this.item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 keep the message, in lastMessage; other codes are ignored.
        switch (code)
        {
            // Both cases fall through to one assignment; any other code skips the switch body, so
            // lastMessage keeps the last failure's message.
            case Callbacks.FETCH_NOT_STARTED:
            case Callbacks.FETCH_FAILED:
                this.outer.lastMessage = message;
                return;
        }
    }
}
