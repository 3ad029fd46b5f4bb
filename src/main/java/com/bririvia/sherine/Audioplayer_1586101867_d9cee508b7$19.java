package com.bririvia.sherine;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG).
 */
final class Audioplayer_1586101867_d9cee508b7$19 implements Runnable {
    final Audioplayer_1586101867_d9cee508b7 activity;

    Audioplayer_1586101867_d9cee508b7$19(Audioplayer_1586101867_d9cee508b7 audioplayer_1586101867_d9cee508b7) {
        this.activity = audioplayer_1586101867_d9cee508b7;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
