/*
 * Track-info listener bound to one audio item. When the lookup answers, it copies the title,
 * artist and album into this page's info fields and renders them with applyTrackInfo. It then
 * refreshes the views and opens dialog 2.
 */
package com.bririvia.sherine;

final class Audioplayer_1586102105_c87b78891f_TrackInfoCallback
    implements TrackInfoListener
{
    final Audioplayer_1586102105_c87b78891f outer;
    final AudioItem item;

    Audioplayer_1586102105_c87b78891f_TrackInfoCallback(Audioplayer_1586102105_c87b78891f outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Dismisses dialog 3 and opens dialog 2 filled with the track info. A null result shows empty
     * title, artist and album rather than values from an earlier item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1586102105_c87b78891f.clearTrackInfo(outer);
        outer.infoTitle = item.title;

        if (trackinfo != null)
        {
            // The lookup's title goes to infoTrackTitle while infoTitle keeps the item's title, so
            // both appear as separate lines.
            outer.infoTrackTitle = trackinfo.title;
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
        }
        else
        {
            outer.infoTrackTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }

        // The comment is always cleared, and the description comes from the audio item, not the
        // track info.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        // Rendering waits until every field is set, so the text matches this item, and the views
        // are refreshed only after that.
        Audioplayer_1586102105_c87b78891f.applyTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1586102105_c87b78891f.refreshTrackInfoViews(outer);
        outer.showDialog(2);
    }
}
