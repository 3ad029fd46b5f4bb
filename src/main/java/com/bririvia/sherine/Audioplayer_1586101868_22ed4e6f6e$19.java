package com.bririvia.sherine;

import android.widget.Toast;

/**
 * Failure path: leaves all info fields and showingTrackInfo untouched.
 */
final class Audioplayer_1586101868_22ed4e6f6e$19
    implements Runnable
{
    final Audioplayer_1586101868_22ed4e6f6e outer;

    Audioplayer_1586101868_22ed4e6f6e$19(Audioplayer_1586101868_22ed4e6f6e paramAudioplayer)
    {
        this.outer = paramAudioplayer;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
