/*
 * Fetch listener for one page and item: onResult passes the result through the page's static
 * handleFetchResult on to handleTrackLoaded with the captured item, and onStatus stores the
 * message in lastErrorMessage for FETCH_NOT_STARTED and FETCH_FAILED.
 */
package com.bririvia.sherine;

/**
 * Result callback bound to one activity and one item.
 */
final class Audioplayer_1586101867_d9cee508b7_TrackLoadHandler implements Callbacks.ResultListener {
    final AudioItem item;
    final Audioplayer_1586101867_d9cee508b7 activity;

    Audioplayer_1586101867_d9cee508b7_TrackLoadHandler(Audioplayer_1586101867_d9cee508b7 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(FetchResult fetchResult) {
        Audioplayer_1586101867_d9cee508b7.handleFetchResult(this.activity, this.item, fetchResult);
    }

    /**
     * Only codes -3 and -1 record the message. Other codes are ignored.
     */
    @Override
    public final void onStatus(String message, int code) {
        // Both branches make the same assignment, so a later status of either kind overwrites the
        // earlier message.
        if (code == Callbacks.FETCH_NOT_STARTED) {
            this.activity.lastErrorMessage = message;
        } else if (code == Callbacks.FETCH_FAILED) {
            this.activity.lastErrorMessage = message;
        }
    }
}
