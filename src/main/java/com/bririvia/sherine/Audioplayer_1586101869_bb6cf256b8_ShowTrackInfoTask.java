/*
 * Fallback that shows dialog 2 for an item without fetched details. It closes dialog 3, calls
 * stopTrackInfoLookup, then fills the fields from the item and opens dialog 2.
 */
package com.bririvia.sherine;

/**
 * Fills the track fields from the audio item alone: artist, album, genre and comment are all
 * empty.
 */
final class Audioplayer_1586101869_bb6cf256b8_ShowTrackInfoTask implements Runnable {

    final Audioplayer_1586101869_bb6cf256b8 activity;
    final AudioItem audioItem;

    Audioplayer_1586101869_bb6cf256b8_ShowTrackInfoTask(Audioplayer_1586101869_bb6cf256b8 audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1586101869_bb6cf256b8.stopTrackInfoLookup(this.activity);
        // Here the views are refreshed before the fields are reassigned.
        Audioplayer_1586101869_bb6cf256b8.refreshTrackInfoViews(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackFileName = this.audioItem.path;
        // applyTrackInfo must follow the assignments because it reads these fields. The views were
        // refreshed earlier, before this text changed.
        Audioplayer_1586101869_bb6cf256b8.applyTrackInfo(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
