/*
 * Runnable for a failed track info fetch: it closes dialog 3 and shows a long toast, and it does
 * not touch the page's track fields or dialog 2.
 */
package com.bririvia.sherine;

import android.widget.Toast;

final class Audioplayer_1586101869_aff64d6b19_TrackInfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        // The dialog is removed before the message appears.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1586101869_aff64d6b19_TrackInfoErrorTask(Audioplayer_1586101869_aff64d6b19 outer)
    {
        this.outer = outer;
    }

    final Audioplayer_1586101869_aff64d6b19 outer;
}
