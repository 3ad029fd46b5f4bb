/*
 * Runnable for a failed track info lookup on one page: it removes dialog 3, then shows
 * unable_to_get_track_info as a long toast with the page as context.
 */
package com.bririvia.sherine;

import android.widget.Toast;

/**
 * Failure path: leaves all info fields and showingTrackInfo untouched.
 */
final class Audioplayer_1586101868_22ed4e6f6e_TrackInfoErrorTask
    implements Runnable
{
    final Audioplayer_1586101868_22ed4e6f6e outer;

    Audioplayer_1586101868_22ed4e6f6e_TrackInfoErrorTask(Audioplayer_1586101868_22ed4e6f6e outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
