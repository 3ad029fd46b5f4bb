/*
 * Player page whose factory overrides hand out its own load listener, info callback, fallback and
 * error task, each bound to this page and, where given, the audio item. The static helpers give
 * those classes one entry point each into the inherited handleTrackLoaded, resetTrackInfo and
 * refreshTrackInfoDialog. The track fields hold the values for dialog 2, and applyTrackInfo turns
 * them into trackInfoText.
 */
package com.bririvia.sherine;

/**
 * The page of 1586101869_bb6cf256b8: the player page with its own helpers, its
 * TrackLoadHandler, TrackInfoCallback, ShowTrackInfoTask and TrackInfoErrorTask.
 */
public class Audioplayer_1586101869_bb6cf256b8 extends AudioplayerActivity {
    /**
     * The message of the last fetch that failed.
     */
    String fetchMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackFileName;
    /**
     * Set true by the track info callback and by the fallback task once dialog 2's text is built.
     */
    boolean trackInfoShown;

    @Override
    Callbacks.ResultListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1586101869_bb6cf256b8_TrackLoadHandler(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1586101869_bb6cf256b8_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1586101869_bb6cf256b8_ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new Audioplayer_1586101869_bb6cf256b8_TrackInfoErrorTask(this);
    }

    static void handleFetchResult(Audioplayer_1586101869_bb6cf256b8 page, AudioItem item,
            FetchResult result) {
        page.handleTrackLoaded(item, result);
    }

    static void stopTrackInfoLookup(Audioplayer_1586101869_bb6cf256b8 page) {
        page.resetTrackInfo();
    }

    /**
     * Makes dialog 2's text from this page's track fields.
     */
    static void applyTrackInfo(Audioplayer_1586101869_bb6cf256b8 page) {
        // The lines run title, artist, album, genre, comment, path. Each one is formatted by the
        // inherited trackInfoLine, so empty fields still pass through it.
        page.trackInfoText = page.trackInfoLine(R.string.track_title, page.trackTitle)
                + page.trackInfoLine(R.string.track_artist, page.trackArtist)
                + page.trackInfoLine(R.string.track_album, page.trackAlbum)
                + page.trackInfoLine(R.string.track_genre, page.trackGenre)
                + page.trackInfoLine(R.string.track_comment, page.trackComment)
                + page.trackInfoLine(R.string.track_path, page.trackFileName);
    }

    static void refreshTrackInfoViews(Audioplayer_1586101869_bb6cf256b8 page) {
        page.refreshTrackInfoDialog();
    }
}
