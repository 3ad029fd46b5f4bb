package com.bririvia.sherine;

final class AudioplayerActivity$16 implements Callbacks.ResultListener {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$16(final AudioplayerActivity outer,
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
        if (resultType == -3
                || resultType == -1) {
            outer.failedSource = requestKey;
        }
    }
}
