/*
 * The second player page. It overrides AudioplayerActivity's four factory methods to hand out its
 * own companion listener and task classes, and it offers static helpers through which those
 * classes reach its track state. The info tasks fill the info fields, call applyTrackInfo to build
 * trackInfoText, and then open dialog 2.
 */
package com.bririvia.sherine;

/**
 * The page of 1586102105_c87b78891f: the player page with its own helpers, its
 * TrackLoadHandler, TrackInfoCallback, ShowTrackInfoTask and TrackInfoErrorTask.
 */
public class Audioplayer_1586102105_c87b78891f extends AudioplayerActivity {
    /**
     * The message of the last fetch that failed.
     */
    String errorMessage;
    /**
     * Set by the info tasks and shown as the track-title line of the info text.
     */
    String infoTrackTitle;
    /**
     * Always taken from the audio item's description, never from the lookup.
     */
    String infoDescription;

    @Override
    Callbacks.ResultListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1586102105_c87b78891f_TrackLoadHandler(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1586102105_c87b78891f_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1586102105_c87b78891f_ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new Audioplayer_1586102105_c87b78891f_TrackInfoErrorTask(this);
    }

    /**
     * Static bridge through which the TrackLoadHandler hands a fetched result and its item to
     * handleTrackLoaded.
     */
    static void handleFetchResult(Audioplayer_1586102105_c87b78891f page, AudioItem item,
            FetchResult result) {
        page.handleTrackLoaded(item, result);
    }

    static void clearTrackInfo(Audioplayer_1586102105_c87b78891f page) {
        page.resetTrackInfo();
    }

    /**
     * Makes dialog 2's text from this page's track fields.
     */
    static void applyTrackInfo(Audioplayer_1586102105_c87b78891f page) {
        // Each field passes through trackInfoLine with its label, in this fixed order, so the
        // fields must be set before this is called.
        page.trackInfoText = page.trackInfoLine(R.string.track_title, page.infoTitle)
                + page.trackInfoLine(R.string.track_track_title, page.infoTrackTitle)
                + page.trackInfoLine(R.string.track_artist, page.infoArtist)
                + page.trackInfoLine(R.string.track_album, page.infoAlbum)
                + page.trackInfoLine(R.string.track_comment, page.infoComment)
                + page.trackInfoLine(R.string.track_description, page.infoDescription);
    }

    static void refreshTrackInfoViews(Audioplayer_1586102105_c87b78891f page) {
        page.refreshTrackInfoDialog();
    }
}
