/*
 * Fallback runnable for one page and item: it removes dialog 3, cancels the request through
 * resetTrackInfo and refreshes the dialog. It then sets the page's info fields, rebuilds
 * trackInfoText and marks trackInfoDialogShown before showing dialog 2.
 */
package com.bririvia.sherine;

/**
 * Shows dialog 2 with only the title and URL filled in. All other fields are cleared.
 */
final class Audioplayer_1586101867_d9cee508b7_ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audioplayer_1586101867_d9cee508b7 activity;

    Audioplayer_1586101867_d9cee508b7_ShowTrackInfoTask(Audioplayer_1586101867_d9cee508b7 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1586101867_d9cee508b7.cancelTrackInfoRequest(this.activity);
        // The refresh runs before the fields are written and before updateTrackInfo, the reverse
        // of the track info callback's order.
        Audioplayer_1586101867_d9cee508b7.refreshUi(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.path;
        Audioplayer_1586101867_d9cee508b7.updateTrackInfo(this.activity);
        this.activity.trackInfoDialogShown = true;
        this.activity.showDialog(2);
    }
}
