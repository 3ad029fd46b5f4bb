/*
 * Listener created per fetch by createTrackLoadListener, so each result is handled with the item
 * it was requested for. For the two codes checked, status messages are stored in fetchMessage,
 * each replacing the one before.
 */
package com.bririvia.sherine;

/**
 * Ties one fetch to one activity and one audio item, and hands the result to the activity's static
 * handler.
 */
final class Audioplayer_1586101869_bb6cf256b8_TrackLoadHandler implements Callbacks.ResultListener {

    /**
     * Fixed at construction, so a handler always reports to the same page.
     */
    final Audioplayer_1586101869_bb6cf256b8 activity;
    final AudioItem audioItem;

    Audioplayer_1586101869_bb6cf256b8_TrackLoadHandler(Audioplayer_1586101869_bb6cf256b8 audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 keep their text in fetchMessage. All other codes are ignored.
        if (code == Callbacks.FETCH_NOT_STARTED || code == Callbacks.FETCH_FAILED) {
            this.activity.fetchMessage = message;
        }
    }

    @Override
    public final void onResult(FetchResult fetchResult) {
        Audioplayer_1586101869_bb6cf256b8.handleFetchResult(this.activity, this.audioItem, fetchResult);
    }
}
