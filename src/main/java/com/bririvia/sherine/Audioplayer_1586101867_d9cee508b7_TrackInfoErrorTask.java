/*
 * Failure path of the track info lookup for one page: it changes no info field and leaves
 * trackInfoDialogShown as it was, touching only the dialogs and a toast that uses the page as
 * context.
 */
package com.bririvia.sherine;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Audioplayer_1586101867_d9cee508b7_TrackInfoErrorTask implements Runnable {
    final Audioplayer_1586101867_d9cee508b7 activity;

    Audioplayer_1586101867_d9cee508b7_TrackInfoErrorTask(Audioplayer_1586101867_d9cee508b7 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
