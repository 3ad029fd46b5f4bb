package com.bririvia.sherine;

final class Audioplayer_1586101869_aff64d6b19$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1586101869_aff64d6b19.access$5300(this$0);
        Audioplayer_1586101869_aff64d6b19.access$5500(this$0);
        // Every field except title and fileLocation is emptied, as no track details are used here.
        this$0.title = item.title;
        this$0.album = "";
        this$0.artist = "";
        this$0.albumArt = "";
        this$0.duration = "";
        this$0.fileLocation = item.path;
        Audioplayer_1586101869_aff64d6b19.access$5100(this$0);
        // Unlike onTrackInfo, this path calls access$5500 before audioInfoReady is set.
        this$0.audioInfoReady = true;
        this$0.showDialog(2);
    }

    Audioplayer_1586101869_aff64d6b19$18(Audioplayer_1586101869_aff64d6b19 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        item = audioitem;
    }

    final Audioplayer_1586101869_aff64d6b19 this$0;
    final AudioItem item;
}
