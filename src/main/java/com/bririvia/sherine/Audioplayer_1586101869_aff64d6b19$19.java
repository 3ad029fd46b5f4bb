package com.bririvia.sherine;

import android.widget.Toast;

final class Audioplayer_1586101869_aff64d6b19$19
    implements Runnable
{

    @Override
    public final void run()
    {
        // The dialog is removed before the message appears.
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1586101869_aff64d6b19$19(Audioplayer_1586101869_aff64d6b19 audioplayer)
    {
        this$0 = audioplayer;
    }

    final Audioplayer_1586101869_aff64d6b19 this$0;
}
