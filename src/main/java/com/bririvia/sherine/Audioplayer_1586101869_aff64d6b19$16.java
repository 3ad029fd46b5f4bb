package com.bririvia.sherine;

final class Audioplayer_1586101869_aff64d6b19$16
    implements Callbacks.ResultListener
{

    @Override
    public final void onResult(FetchResult loadresult)
    {
        // The item captured at construction is passed along with the result.
        Audioplayer_1586101869_aff64d6b19.access$3300(this$0, item, loadresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 update statusMessage; other codes are ignored.
        if(code == -3 || code == -1)
            this$0.statusMessage = message;
    }

    Audioplayer_1586101869_aff64d6b19$16(Audioplayer_1586101869_aff64d6b19 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        item = audioitem;
    }

    final Audioplayer_1586101869_aff64d6b19 this$0;
    final AudioItem item;
}
