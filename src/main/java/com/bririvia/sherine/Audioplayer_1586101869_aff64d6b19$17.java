package com.bririvia.sherine;

final class Audioplayer_1586101869_aff64d6b19$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackdetails)
    {
        this$0.removeDialog(3);
        Audioplayer_1586101869_aff64d6b19.access$5300(this$0);
        this$0.title = item.title;
        // A null trackdetails sets album, artist and albumArt to empty strings, so no values from
        // a previous track remain.
        if(trackdetails != null)
        {
            this$0.album = trackdetails.album;
            this$0.artist = trackdetails.artist;
            this$0.albumArt = trackdetails.genre;
        } else
        {
            this$0.album = "";
            this$0.artist = "";
            this$0.albumArt = "";
        }
        // duration is cleared whether or not details arrived.
        this$0.duration = "";
        this$0.fileLocation = item.path;
        Audioplayer_1586101869_aff64d6b19.access$5100(this$0);
        this$0.audioInfoReady = true;
        Audioplayer_1586101869_aff64d6b19.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1586101869_aff64d6b19$17(Audioplayer_1586101869_aff64d6b19 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        item = audioitem;
    }

    final Audioplayer_1586101869_aff64d6b19 this$0;
    final AudioItem item;
}
