/*
 * Runnable that fills this page's info fields from the audio item alone. It renders them into the
 * info text and opens dialog 2 after closing dialog 3.
 */
package com.bririvia.sherine;

final class Audioplayer_1586102105_c87b78891f_ShowTrackInfoTask
    implements Runnable
{
    final Audioplayer_1586102105_c87b78891f outer;
    final AudioItem item;

    Audioplayer_1586102105_c87b78891f_ShowTrackInfoTask(Audioplayer_1586102105_c87b78891f outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Opens the same dialog as a successful lookup, but with no track details. Only the item's
     * title and description are filled; the rest are cleared.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1586102105_c87b78891f.clearTrackInfo(outer);
        // Here the views are refreshed right after clearing, before the fields are filled. The
        // callback instead refreshes after applyTrackInfo.
        Audioplayer_1586102105_c87b78891f.refreshTrackInfoViews(outer);
        outer.infoTitle = item.title;
        outer.infoTrackTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1586102105_c87b78891f.applyTrackInfo(outer);
        // Set before showDialog(2), in the same way as the callback.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
