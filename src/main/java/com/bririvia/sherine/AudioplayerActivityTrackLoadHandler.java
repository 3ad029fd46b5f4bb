/*
 * Callbacks.ResultListener bound to one activity and one item: onResult hands the fetch result and
 * the captured item to handleTrackLoaded, and onStatus records the request key in failedSource for
 * the not-started and failed status codes.
 */
package com.bririvia.sherine;

final class AudioplayerActivityTrackLoadHandler implements Callbacks.ResultListener {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivityTrackLoadHandler(final AudioplayerActivity outer,
                    final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(FetchResult result) {
        outer.handleTrackLoaded(item, result);
    }

    @Override
    public final void onStatus(String requestKey, int resultType) {
        // Only result types -3 and -1 record the key; any other value leaves failedSource as
        // it was.
        if (resultType == Callbacks.FETCH_NOT_STARTED
                || resultType == Callbacks.FETCH_FAILED) {
            outer.failedSource = requestKey;
        }
    }
}
