package com.bririvia.sherine;

/**
 * The page AudioPlayer: the player page with its own helpers, AudioPlayer$16..$19.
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
        return new AudioPlayer$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioPlayer$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new AudioPlayer$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new AudioPlayer$19(this);
    }

    static void access$3300(AudioPlayer page, AudioItem item, FetchResult result) {
        page.handleTrackLoaded(item, result);
    }

    static void access$5300(AudioPlayer page) {
        page.resetTrackInfo();
    }

    /**
     * Makes dialog 2's text from this page's track fields.
     */
    static void access$5100(AudioPlayer page) {
        page.trackInfoText = page.trackInfoLine(R.string.track_title, page.trackTitle)
                + page.trackInfoLine(R.string.track_artist, page.trackArtist)
                + page.trackInfoLine(R.string.track_album, page.trackAlbum)
                + page.trackInfoLine(R.string.track_genre, page.trackGenre)
                + page.trackInfoLine(R.string.track_comment, page.trackComment)
                + page.trackInfoLine(R.string.track_description, page.trackDescription);
    }

    static void access$5500(AudioPlayer page) {
        page.refreshTrackInfoDialog();
    }
}
