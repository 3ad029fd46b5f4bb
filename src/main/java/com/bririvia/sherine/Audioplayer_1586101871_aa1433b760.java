/*
 * Player page that hands out its own load listener, info callback, fallback and error task, each
 * bound to this page. Its instance helpers forward to the inherited handleTrackLoaded,
 * resetTrackInfo and refreshTrackInfoDialog. updateTrackFields builds dialog 2's text from the
 * track fields declared here.
 */
package com.bririvia.sherine;

/**
 * The page of 1586101871_aa1433b760: the player page with its own helpers, its
 * TrackLoadHandler, TrackInfoCallback, ShowTrackInfoTask and TrackInfoErrorTask.
 */
public class Audioplayer_1586101871_aa1433b760 extends AudioplayerActivity {
    /**
     * The message of the last fetch that failed.
     */
    String streamError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackSource;
    boolean autoPlay;

    @Override
    Callbacks.ResultListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1586101871_aa1433b760_TrackLoadHandler(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1586101871_aa1433b760_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1586101871_aa1433b760_ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new Audioplayer_1586101871_aa1433b760_TrackInfoErrorTask(this);
    }

    /**
     * Forwards the item and result unchanged to the inherited handleTrackLoaded.
     */
    void applyLoadedData(AudioItem item, FetchResult result) {
        handleTrackLoaded(item, result);
    }

    void clearTrackInfo() {
        resetTrackInfo();
    }

    /**
     * Makes dialog 2's text from this page's track fields.
     */
    void updateTrackFields() {
        // The lines run title, artist, album, genre, comment, then trackSource as the path line.
        trackInfoText = trackInfoLine(R.string.track_title, trackTitle)
                + trackInfoLine(R.string.track_artist, trackArtist)
                + trackInfoLine(R.string.track_album, trackAlbum)
                + trackInfoLine(R.string.track_genre, trackGenre)
                + trackInfoLine(R.string.track_comment, trackComment)
                + trackInfoLine(R.string.track_path, trackSource);
    }

    /**
     * Only forwards to the inherited refreshTrackInfoDialog.
     */
    void resetPlayback() {
        refreshTrackInfoDialog();
    }
}
