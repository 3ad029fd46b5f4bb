/*
 * Specializes the player page by overriding its four factory methods, so the base page's taps and
 * long taps are answered by the AudioPlayer helper classes. Those helpers write the track fields
 * below and reach the page's methods through the static bridges, which build dialog 2's text and
 * remove the dialog.
 */
package com.bririvia.sherine;

/**
 * The page AudioPlayer: the player page with its own helpers, its
 * TrackLoadHandler, TrackInfoCallback, ShowTrackInfoTask and TrackInfoErrorTask.
 */
public class AudioPlayer extends AudioplayerActivity {
    /**
     * The message of the last fetch that failed.
     */
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoShown;

    @Override
    Callbacks.ResultListener createTrackLoadListener(AudioItem item) {
        return new AudioPlayerTrackLoadHandler(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioPlayerTrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new AudioPlayerShowTrackInfoTask(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new AudioPlayerTrackInfoErrorTask(this);
    }

    /**
     * The bridges let the helper classes call the page's methods; handleFetchResult sets the title
     * and starts playback of result.path.
     */
    static void handleFetchResult(AudioPlayer page, AudioItem item, FetchResult result) {
        page.handleTrackLoaded(item, result);
    }

    static void clearTrackInfo(AudioPlayer page) {
        page.resetTrackInfo();
    }

    /**
     * Makes dialog 2's text from this page's track fields.
     */
    static void applyTrackInfo(AudioPlayer page) {
        // A null or empty field gives no line, so a track with only title A and description B gets
        // two lines, and dialog 2 trims the final newline.
        page.trackInfoText = page.trackInfoLine(R.string.track_title, page.trackTitle)
                + page.trackInfoLine(R.string.track_artist, page.trackArtist)
                + page.trackInfoLine(R.string.track_album, page.trackAlbum)
                + page.trackInfoLine(R.string.track_genre, page.trackGenre)
                + page.trackInfoLine(R.string.track_comment, page.trackComment)
                + page.trackInfoLine(R.string.track_description, page.trackDescription);
    }

    static void refreshTrackInfoViews(AudioPlayer page) {
        page.refreshTrackInfoDialog();
    }
}
