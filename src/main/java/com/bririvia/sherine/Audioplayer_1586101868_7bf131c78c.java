/*
 * AudioplayerActivity subclass that keeps track details in its own details fields instead of the
 * base info fields. Its four factory overrides return listener and task objects bound to this
 * page, and those objects call the static helpers: handleFetchResult and clearTrackInfo forward to
 * handleTrackLoaded and resetTrackInfo, applyTrackInfo builds trackInfoText from the details
 * fields, and refreshTrackInfoViews refreshes the dialog. The details fields must be written
 * before applyTrackInfo, which reads them as they stand.
 */
package com.bririvia.sherine;

/**
 * The page of 1586101868_7bf131c78c: the player page with its own helpers, its
 * TrackLoadHandler, TrackInfoCallback, ShowTrackInfoTask and TrackInfoErrorTask.
 */
public class Audioplayer_1586101868_7bf131c78c extends AudioplayerActivity {
    /**
     * The message of the last fetch that failed.
     */
    String errorMessage;
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsGenre;
    String detailsComment;
    String detailsDescription;
    /**
     * Set true by the show task and the callback just before dialog 2 is shown, in place of the
     * base showingTrackInfo.
     */
    boolean showingDetails;

    @Override
    Callbacks.ResultListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1586101868_7bf131c78c_TrackLoadHandler(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1586101868_7bf131c78c_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1586101868_7bf131c78c_ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new Audioplayer_1586101868_7bf131c78c_TrackInfoErrorTask(this);
    }

    static void handleFetchResult(Audioplayer_1586101868_7bf131c78c page, AudioItem item,
            FetchResult result) {
        page.handleTrackLoaded(item, result);
    }

    static void clearTrackInfo(Audioplayer_1586101868_7bf131c78c page) {
        page.resetTrackInfo();
    }

    /**
     * Makes dialog 2's text from this page's track fields.
     */
    static void applyTrackInfo(Audioplayer_1586101868_7bf131c78c page) {
        page.trackInfoText = page.trackInfoLine(R.string.track_title, page.detailsTitle)
                + page.trackInfoLine(R.string.track_artist, page.detailsArtist)
                + page.trackInfoLine(R.string.track_album, page.detailsAlbum)
                + page.trackInfoLine(R.string.track_genre, page.detailsGenre)
                + page.trackInfoLine(R.string.track_comment, page.detailsComment)
                + page.trackInfoLine(R.string.track_description, page.detailsDescription);
    }

    static void refreshTrackInfoViews(Audioplayer_1586101868_7bf131c78c page) {
        page.refreshTrackInfoDialog();
    }
}
