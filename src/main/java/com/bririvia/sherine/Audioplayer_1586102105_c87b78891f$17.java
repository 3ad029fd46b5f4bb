package com.bririvia.sherine;

final class Audioplayer_1586102105_c87b78891f$17
    implements TrackInfoListener
{
    final Audioplayer_1586102105_c87b78891f this$0;
    final AudioItem val$audioItem;

    Audioplayer_1586102105_c87b78891f$17(Audioplayer_1586102105_c87b78891f audioplayer_1586102105_c87b78891f, AudioItem audioitem)
    {
        this$0 = audioplayer_1586102105_c87b78891f;
        val$audioItem = audioitem;
    }

    /**
     * Dismisses dialog 3 and opens dialog 2 filled with the track info. A null result shows empty
     * title, artist and album rather than values from an earlier item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1586102105_c87b78891f.access$5300(this$0);
        this$0.infoTitle = val$audioItem.title;

        if (trackinfo != null)
        {
            this$0.infoTrackTitle = trackinfo.title;
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
        }
        else
        {
            this$0.infoTrackTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }

        // The comment is always cleared, and the description comes from the audio item, not the
        // track info.
        this$0.infoComment = "";
        this$0.infoDescription = val$audioItem.description;
        Audioplayer_1586102105_c87b78891f.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1586102105_c87b78891f.access$5500(this$0);
        this$0.showDialog(2);
    }
}
