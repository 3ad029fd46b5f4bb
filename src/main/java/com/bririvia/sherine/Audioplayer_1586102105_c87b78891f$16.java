package com.bririvia.sherine;

/**
 * Fetch listener bound to one audio item. Results are handed to the outer activity together with
 * that item.
 */
final class Audioplayer_1586102105_c87b78891f$16
    implements Callbacks.ResultListener
{
    final Audioplayer_1586102105_c87b78891f this$0;
    final AudioItem val$audioItem;

    Audioplayer_1586102105_c87b78891f$16(Audioplayer_1586102105_c87b78891f audioplayer_1586102105_c87b78891f, AudioItem audioitem)
    {
        this$0 = audioplayer_1586102105_c87b78891f;
        val$audioItem = audioitem;
    }

    @Override
    public final void onResult(FetchResult fetchresult)
    {
        Audioplayer_1586102105_c87b78891f.access$3300(this$0, val$audioItem, fetchresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 store the message in errorMessage; other codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.errorMessage = s;
        }
    }
}
