/*
 * TrackInfoListener for one page and item: when track info arrives it clears the old request and
 * writes the page's info fields from the item and the TrackInfo. It then has updateTrackInfo
 * rebuild trackInfoText, marks trackInfoDialogShown, refreshes the dialog and shows dialog 2, all
 * through the page's static helpers.
 */
package com.bririvia.sherine;

/**
 * Fills the activity's info fields from the lookup and then shows dialog 2.
 */
final class Audioplayer_1586101867_d9cee508b7_TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1586101867_d9cee508b7 activity;

    Audioplayer_1586101867_d9cee508b7_TrackInfoCallback(Audioplayer_1586101867_d9cee508b7 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the request cancelled before the fields change.
        this.activity.removeDialog(3);
        Audioplayer_1586101867_d9cee508b7.cancelTrackInfoRequest(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null TrackInfo leaves the artist, album and genre fields empty instead of null.
        if (trackInfo != null) {
            // Values are copied as given, so a non-null TrackInfo whose genre is null leaves
            // infoGenre null, not the empty string that a null TrackInfo gives.
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.path;
        Audioplayer_1586101867_d9cee508b7.updateTrackInfo(this.activity);
        // Set before showDialog so that refreshUi and the dialog see it.
        this.activity.trackInfoDialogShown = true;
        Audioplayer_1586101867_d9cee508b7.refreshUi(this.activity);
        this.activity.showDialog(2);
    }
}
