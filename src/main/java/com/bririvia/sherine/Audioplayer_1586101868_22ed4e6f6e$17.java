package com.bririvia.sherine;

/**
 * Fills the info fields for the captured item and shows dialog 2 after dialog 3 is removed.
 */
final class Audioplayer_1586101868_22ed4e6f6e$17
    implements TrackInfoListener
{
    final Audioplayer_1586101868_22ed4e6f6e outer;
    final AudioItem item;

    Audioplayer_1586101868_22ed4e6f6e$17(Audioplayer_1586101868_22ed4e6f6e paramAudioplayer, AudioItem paramAudioItem)
    {
        this.outer = paramAudioplayer;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);
        Audioplayer_1586101868_22ed4e6f6e.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null trackInfo clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null)
        {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        }
        else
        {
            this.outer.infoYear = "";
            this.outer.infoAlbum = "";
            this.outer.infoArtist = "";
        }
        // The comment is always cleared, whatever trackInfo holds.
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1586101868_22ed4e6f6e.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audioplayer_1586101868_22ed4e6f6e.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
