/*
 * Listener that receives the result of a track info lookup for one audio item and shows it in
 * dialog 2 of the page it was built for. Title and file name always come from the captured item;
 * only artist, album and genre depend on trackInfo.
 */
package com.bririvia.sherine;

final class Audioplayer_1586101869_bb6cf256b8_TrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1586101869_bb6cf256b8 activity;
    final AudioItem audioItem;

    Audioplayer_1586101869_bb6cf256b8_TrackInfoCallback(Audioplayer_1586101869_bb6cf256b8 audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup stopped before the fields are filled and dialog 2 is
        // shown.
        this.activity.removeDialog(3);
        Audioplayer_1586101869_bb6cf256b8.stopTrackInfoLookup(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        // A null trackInfo leaves artist, album and genre as empty strings rather than null. The
        // comment is cleared either way.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackComment = "";
        this.activity.trackFileName = this.audioItem.path;
        // Built after all six fields it reads are assigned, so trackInfoText never mixes this
        // track with values left by an earlier one.
        Audioplayer_1586101869_bb6cf256b8.applyTrackInfo(this.activity);
        // The flag is set after applyTrackInfo() and before the views are refreshed.
        this.activity.trackInfoShown = true;
        Audioplayer_1586101869_bb6cf256b8.refreshTrackInfoViews(this.activity);
        // Dialog 2 is opened last, after its text and views are up to date.
        this.activity.showDialog(2);
    }
}
