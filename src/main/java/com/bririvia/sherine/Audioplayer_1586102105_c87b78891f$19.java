package com.bririvia.sherine;

import android.widget.Toast;

final class Audioplayer_1586102105_c87b78891f$19
    implements Runnable
{
    final Audioplayer_1586102105_c87b78891f this$0;

    Audioplayer_1586102105_c87b78891f$19(Audioplayer_1586102105_c87b78891f audioplayer_1586102105_c87b78891f)
    {
        this$0 = audioplayer_1586102105_c87b78891f;
    }

    /**
     * Dismisses dialog 3 and shows a long toast instead of the info dialog.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
