package com.bririvia.sherine;

final class Audioplayer_1586102105_c87b78891f$18
    implements Runnable
{
    final Audioplayer_1586102105_c87b78891f this$0;
    final AudioItem val$audioItem;

    Audioplayer_1586102105_c87b78891f$18(Audioplayer_1586102105_c87b78891f audioplayer_1586102105_c87b78891f, AudioItem audioitem)
    {
        this$0 = audioplayer_1586102105_c87b78891f;
        val$audioItem = audioitem;
    }

    /**
     * Opens the same dialog as a successful lookup, but with no track details. Only the item's
     * title and description are filled; the rest are cleared.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1586102105_c87b78891f.access$5300(this$0);
        Audioplayer_1586102105_c87b78891f.access$5500(this$0);
        this$0.infoTitle = val$audioItem.title;
        this$0.infoTrackTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$audioItem.description;
        Audioplayer_1586102105_c87b78891f.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
