package com.bririvia.sherine;

/**
 * Result callback bound to one activity and one item.
 */
final class Audioplayer_1586101867_d9cee508b7$16 implements Callbacks.ResultListener {
    final AudioItem item;
    final Audioplayer_1586101867_d9cee508b7 activity;

    Audioplayer_1586101867_d9cee508b7$16(Audioplayer_1586101867_d9cee508b7 audioplayer_1586101867_d9cee508b7, AudioItem audioItem) {
        this.activity = audioplayer_1586101867_d9cee508b7;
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
    public final void onStatus(String str, int i) {
        if (i == -3) {
            this.activity.lastErrorMessage = str;
        } else if (i == -1) {
            this.activity.lastErrorMessage = str;
        }
    }
}
