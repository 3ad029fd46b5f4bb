/*
 * Fallback runnable for one page and item: run removes dialog 3, clears the old info and refreshes
 * the views. It then writes the page's six fields, from the item or as empty strings, rebuilds
 * trackInfoText through applyTrackInfo and sets audioInfoReady before showing dialog 2.
 */
package com.bririvia.sherine;

final class Audioplayer_1586101869_aff64d6b19_ShowTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1586101869_aff64d6b19.clearTrackInfo(outer);
        Audioplayer_1586101869_aff64d6b19.refreshTrackInfoViews(outer);
        // Every field except title and fileLocation is emptied, as no track details are used here.
        outer.title = item.title;
        outer.album = "";
        outer.artist = "";
        outer.genre = "";
        outer.comment = "";
        outer.fileLocation = item.path;
        Audioplayer_1586101869_aff64d6b19.applyTrackInfo(outer);
        // Unlike onTrackInfo, this path calls refreshTrackInfoViews before audioInfoReady is set.
        outer.audioInfoReady = true;
        outer.showDialog(2);
    }

    Audioplayer_1586101869_aff64d6b19_ShowTrackInfoTask(Audioplayer_1586101869_aff64d6b19 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Both fields are final and set only in the constructor, so every run shows the item the task
     * was made for.
     */
    final Audioplayer_1586101869_aff64d6b19 outer;
    final AudioItem item;
}
