/*
 * Runnable for a failed track-info lookup on this page. It leaves the info fields, the info text
 * and showingTrackInfo untouched.
 */
package com.bririvia.sherine;

import android.widget.Toast;

final class Audioplayer_1586102105_c87b78891f_TrackInfoErrorTask
    implements Runnable
{
    final Audioplayer_1586102105_c87b78891f outer;

    Audioplayer_1586102105_c87b78891f_TrackInfoErrorTask(Audioplayer_1586102105_c87b78891f outer)
    {
        this.outer = outer;
    }

    /**
     * Dismisses dialog 3 and shows a long toast instead of the info dialog.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The page itself serves as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
