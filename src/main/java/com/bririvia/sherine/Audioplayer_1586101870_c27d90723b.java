/*
 * Player page that supplies its own load listener, info callback, fallback and error task, each
 * bound to this page. Static helpers let those classes reach the inherited handleTrackLoaded,
 * resetTrackInfo and refreshTrackInfoDialog. applyTrackInfo turns the info fields into dialog 2's
 * text.
 */
package com.bririvia.sherine;

/**
 * The page of 1586101870_c27d90723b: the player page with its own helpers, its
 * TrackLoadHandler, TrackInfoCallback, ShowTrackInfoTask and TrackInfoErrorTask.
 */
public class Audioplayer_1586101870_c27d90723b extends AudioplayerActivity {
    /**
     * The message of the last fetch that failed.
     */
    String lastErrorFile;
    /**
     * Left empty by the fallback task and filled from the fetched info by the callback.
     */
    String infoGenre;
    /**
     * Set from the item's path by both the callback and the fallback task.
     */
    String infoFile;

    @Override
    Callbacks.ResultListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1586101870_c27d90723b_TrackLoadHandler(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1586101870_c27d90723b_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1586101870_c27d90723b_ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new Audioplayer_1586101870_c27d90723b_TrackInfoErrorTask(this);
    }

    static void handleFetchResult(Audioplayer_1586101870_c27d90723b page, AudioItem item,
            FetchResult result) {
        page.handleTrackLoaded(item, result);
    }

    static void clearTrackInfo(Audioplayer_1586101870_c27d90723b page) {
        page.resetTrackInfo();
    }

    /**
     * Makes dialog 2's text from this page's track fields.
     */
    static void applyTrackInfo(Audioplayer_1586101870_c27d90723b page) {
        // The lines run title, artist, album, genre, comment, path. Of the fields read here, only
        // infoGenre and infoFile are declared in this class; the others come from the inherited
        // page.
        page.trackInfoText = page.trackInfoLine(R.string.track_title, page.infoTitle)
                + page.trackInfoLine(R.string.track_artist, page.infoArtist)
                + page.trackInfoLine(R.string.track_album, page.infoAlbum)
                + page.trackInfoLine(R.string.track_genre, page.infoGenre)
                + page.trackInfoLine(R.string.track_comment, page.infoComment)
                + page.trackInfoLine(R.string.track_path, page.infoFile);
    }

    static void refreshTrackInfoViews(Audioplayer_1586101870_c27d90723b page) {
        page.refreshTrackInfoDialog();
    }
}
