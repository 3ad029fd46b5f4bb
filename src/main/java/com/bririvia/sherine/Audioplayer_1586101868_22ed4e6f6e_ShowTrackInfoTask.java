/*
 * Fallback runnable for one page and item: it removes dialog 3, clears the old info through
 * resetTrackInfo and refreshes the views. It then writes the fields, has applyTrackInfo rebuild
 * trackInfoText and sets showingTrackInfo before showing dialog 2.
 */
package com.bririvia.sherine;

/**
 * Fallback that shows the item's title and description with the other info fields empty.
 */
final class Audioplayer_1586101868_22ed4e6f6e_ShowTrackInfoTask
    implements Runnable
{
    final Audioplayer_1586101868_22ed4e6f6e outer;
    final AudioItem item;

    Audioplayer_1586101868_22ed4e6f6e_ShowTrackInfoTask(Audioplayer_1586101868_22ed4e6f6e outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Audioplayer_1586101868_22ed4e6f6e.clearTrackInfo(this.outer);
        // Unlike the track info callback, refreshTrackInfoViews runs before the fields are filled
        // rather than after applyTrackInfo.
        Audioplayer_1586101868_22ed4e6f6e.refreshTrackInfoViews(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoYear = "";
        this.outer.infoAlbum = "";
        this.outer.infoArtist = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        // Must come after the six assignments, because applyTrackInfo reads the fields; called
        // earlier it would build the text from whatever resetTrackInfo left.
        Audioplayer_1586101868_22ed4e6f6e.applyTrackInfo(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
