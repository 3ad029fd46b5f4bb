/*
 * Receives the track details for one audio item and applies them to the outer page: it closes
 * dialog 3, copies the details into the page's fields, calls the page's static helpers and opens
 * dialog 2. The item is fixed at construction, so the callback always describes the track it was
 * created for.
 */
package com.bririvia.sherine;

final class Audioplayer_1586101869_aff64d6b19_TrackInfoCallback
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackdetails)
    {
        outer.removeDialog(3);
        Audioplayer_1586101869_aff64d6b19.clearTrackInfo(outer);
        // Title and file location always come from the item, never from trackdetails, so they are
        // set even when trackdetails is null.
        outer.title = item.title;
        // A null trackdetails sets album, artist and genre to empty strings, so no values from
        // a previous track remain.
        if(trackdetails != null)
        {
            outer.album = trackdetails.album;
            outer.artist = trackdetails.artist;
            outer.genre = trackdetails.genre;
        } else
        {
            outer.album = "";
            outer.artist = "";
            outer.genre = "";
        }
        // The comment is cleared whether or not details arrived.
        outer.comment = "";
        outer.fileLocation = item.path;
        Audioplayer_1586101869_aff64d6b19.applyTrackInfo(outer);
        outer.audioInfoReady = true;
        Audioplayer_1586101869_aff64d6b19.refreshTrackInfoViews(outer);
        outer.showDialog(2);
    }

    Audioplayer_1586101869_aff64d6b19_TrackInfoCallback(Audioplayer_1586101869_aff64d6b19 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audioplayer_1586101869_aff64d6b19 outer;
    final AudioItem item;
}
