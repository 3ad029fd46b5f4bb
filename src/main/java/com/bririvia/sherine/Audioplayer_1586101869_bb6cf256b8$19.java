package com.bririvia.sherine;

import android.widget.Toast;

final class Audioplayer_1586101869_bb6cf256b8$19 implements Runnable {

    final Audioplayer_1586101869_bb6cf256b8 activity;

    Audioplayer_1586101869_bb6cf256b8$19(Audioplayer_1586101869_bb6cf256b8 audioplayer) {
        this.activity = audioplayer;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
