/*
 * Failure path for the track info lookup. It closes dialog 3 and reports the failure with a long
 * toast, without touching the track fields or dialog 2.
 */
package com.bririvia.sherine;

import android.widget.Toast;

final class Audioplayer_1586101869_bb6cf256b8_TrackInfoErrorTask implements Runnable {

    final Audioplayer_1586101869_bb6cf256b8 activity;

    Audioplayer_1586101869_bb6cf256b8_TrackInfoErrorTask(Audioplayer_1586101869_bb6cf256b8 audioplayer) {
        this.activity = audioplayer;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
