package com.bririvia.sherine;

/**
 * Fallback that shows the item's title and description with the other info fields empty.
 */
final class Audioplayer_1586101868_22ed4e6f6e$18
    implements Runnable
{
    final Audioplayer_1586101868_22ed4e6f6e outer;
    final AudioItem item;

    Audioplayer_1586101868_22ed4e6f6e$18(Audioplayer_1586101868_22ed4e6f6e paramAudioplayer, AudioItem paramAudioItem)
    {
        this.outer = paramAudioplayer;
        this.item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Audioplayer_1586101868_22ed4e6f6e.access$5300(this.outer);
        // Unlike $17, access$5500 runs before the fields are filled rather than after access$5100.
        Audioplayer_1586101868_22ed4e6f6e.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoYear = "";
        this.outer.infoAlbum = "";
        this.outer.infoArtist = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1586101868_22ed4e6f6e.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
