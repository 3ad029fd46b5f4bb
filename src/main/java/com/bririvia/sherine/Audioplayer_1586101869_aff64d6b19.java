/*
 * AudioplayerActivity subclass that keeps track info in its own title, album, artist, genre,
 * comment and fileLocation fields. Its four factory overrides return listener and task objects
 * bound to this page, and those objects call the static helpers: handleFetchResult and
 * clearTrackInfo forward to handleTrackLoaded and resetTrackInfo, applyTrackInfo builds
 * trackInfoText, and refreshTrackInfoViews refreshes the dialog.
 */
package com.bririvia.sherine;

/**
 * The page of 1586101869_aff64d6b19: the player page with its own helpers, its
 * TrackLoadHandler, TrackInfoCallback, ShowTrackInfoTask and TrackInfoErrorTask.
 */
public class Audioplayer_1586101869_aff64d6b19 extends AudioplayerActivity {
    /**
     * The message of the last fetch that failed.
     */
    String statusMessage;
    String title;
    String album;
    String artist;
    String genre;
    String comment;
    String fileLocation;
    /**
     * Set true by the show task after applyTrackInfo and before dialog 2 is shown.
     */
    boolean audioInfoReady;

    @Override
    Callbacks.ResultListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1586101869_aff64d6b19_TrackLoadHandler(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1586101869_aff64d6b19_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1586101869_aff64d6b19_ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new Audioplayer_1586101869_aff64d6b19_TrackInfoErrorTask(this);
    }

    static void handleFetchResult(Audioplayer_1586101869_aff64d6b19 page, AudioItem item,
            FetchResult result) {
        page.handleTrackLoaded(item, result);
    }

    static void clearTrackInfo(Audioplayer_1586101869_aff64d6b19 page) {
        page.resetTrackInfo();
    }

    /**
     * Makes dialog 2's text from this page's track fields.
     */
    static void applyTrackInfo(Audioplayer_1586101869_aff64d6b19 page) {
        // Album comes before artist here, so the text reads title, album, artist, genre, comment,
        // then path; the fields must be written before this call, since it reads them as they
        // stand.
        page.trackInfoText = page.trackInfoLine(R.string.track_title, page.title)
                + page.trackInfoLine(R.string.track_album, page.album)
                + page.trackInfoLine(R.string.track_artist, page.artist)
                + page.trackInfoLine(R.string.track_genre, page.genre)
                + page.trackInfoLine(R.string.track_comment, page.comment)
                + page.trackInfoLine(R.string.track_path, page.fileLocation);
    }

    static void refreshTrackInfoViews(Audioplayer_1586101869_aff64d6b19 page) {
        page.refreshTrackInfoDialog();
    }
}
