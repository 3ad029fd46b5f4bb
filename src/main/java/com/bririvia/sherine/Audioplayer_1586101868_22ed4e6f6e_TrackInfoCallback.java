/*
 * TrackInfoListener for one page and item: after track info arrives it removes dialog 3, clears
 * the old info, and fills title and description from the item and artist, album and year from the
 * TrackInfo. It then rebuilds trackInfoText with applyTrackInfo, sets showingTrackInfo, refreshes
 * the views and shows dialog 2.
 */
package com.bririvia.sherine;

/**
 * Fills the info fields for the captured item and shows dialog 2 after dialog 3 is removed.
 */
final class Audioplayer_1586101868_22ed4e6f6e_TrackInfoCallback
    implements TrackInfoListener
{
    final Audioplayer_1586101868_22ed4e6f6e outer;
    final AudioItem item;

    Audioplayer_1586101868_22ed4e6f6e_TrackInfoCallback(Audioplayer_1586101868_22ed4e6f6e outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);
        Audioplayer_1586101868_22ed4e6f6e.clearTrackInfo(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null trackInfo clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null)
        {
            // Values are copied as given, so a TrackInfo whose year is null leaves infoYear null;
            // only a null TrackInfo as a whole gives empty strings.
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
        Audioplayer_1586101868_22ed4e6f6e.applyTrackInfo(this.outer);
        this.outer.showingTrackInfo = true;
        // The refresh runs after applyTrackInfo and after showingTrackInfo is set, the reverse of
        // the fallback task's order.
        Audioplayer_1586101868_22ed4e6f6e.refreshTrackInfoViews(this.outer);
        this.outer.showDialog(2);
    }
}
