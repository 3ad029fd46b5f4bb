/*
 * AudioplayerActivity subclass whose four factory overrides return listener and task objects bound
 * to this page and, where given, the item. Those objects call the static helpers:
 * handleFetchResult and cancelTrackInfoRequest forward to handleTrackLoaded and resetTrackInfo,
 * updateTrackInfo builds trackInfoText from the fields, and refreshUi refreshes the dialog. The
 * objects write the info fields before calling updateTrackInfo, which reads them as they stand.
 */
package com.bririvia.sherine;

/**
 * The page of 1586101867_d9cee508b7: the player page with its own helpers, its
 * TrackLoadHandler, TrackInfoCallback, ShowTrackInfoTask and TrackInfoErrorTask.
 */
public class Audioplayer_1586101867_d9cee508b7 extends AudioplayerActivity {
    /**
     * The message of the last fetch that failed.
     */
    String lastErrorMessage;
    /**
     * Genre and URL take the place of year and path in this page's text; updateTrackInfo reads
     * these two and never reads infoYear or infoPath.
     */
    String infoGenre;
    String infoUrl;
    boolean trackInfoDialogShown;

    @Override
    Callbacks.ResultListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1586101867_d9cee508b7_TrackLoadHandler(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1586101867_d9cee508b7_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1586101867_d9cee508b7_ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new Audioplayer_1586101867_d9cee508b7_TrackInfoErrorTask(this);
    }

    static void handleFetchResult(Audioplayer_1586101867_d9cee508b7 page, AudioItem item,
            FetchResult result) {
        page.handleTrackLoaded(item, result);
    }

    static void cancelTrackInfoRequest(Audioplayer_1586101867_d9cee508b7 page) {
        page.resetTrackInfo();
    }

    /**
     * Makes dialog 2's text from this page's track fields.
     */
    static void updateTrackInfo(Audioplayer_1586101867_d9cee508b7 page) {
        // Lines come in a fixed order: title, artist, album, genre, comment, then the URL under
        // the path label.
        page.trackInfoText = page.trackInfoLine(R.string.track_title, page.infoTitle)
                + page.trackInfoLine(R.string.track_artist, page.infoArtist)
                + page.trackInfoLine(R.string.track_album, page.infoAlbum)
                + page.trackInfoLine(R.string.track_genre, page.infoGenre)
                + page.trackInfoLine(R.string.track_comment, page.infoComment)
                + page.trackInfoLine(R.string.track_path, page.infoUrl);
    }

    static void refreshUi(Audioplayer_1586101867_d9cee508b7 page) {
        page.refreshTrackInfoDialog();
    }
}
