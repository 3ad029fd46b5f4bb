package com.bririvia.sherine;

/**
 * The page of 1586101870_c27d90723b: the player page with its own helpers,
 * Audioplayer_1586101870_c27d90723b$16..$19.
 */
public class Audioplayer_1586101870_c27d90723b extends AudioplayerActivity {
    /**
     * The message of the last fetch that failed.
     */
    String lastErrorFile;
    String infoGenre;
    String infoFile;

    @Override
    Callbacks.ResultListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1586101870_c27d90723b$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1586101870_c27d90723b$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1586101870_c27d90723b$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new Audioplayer_1586101870_c27d90723b$19(this);
    }

    static void access$3300(Audioplayer_1586101870_c27d90723b page, AudioItem item,
            FetchResult result) {
        page.handleTrackLoaded(item, result);
    }

    static void access$5300(Audioplayer_1586101870_c27d90723b page) {
        page.resetTrackInfo();
    }

    /**
     * Makes dialog 2's text from this page's track fields.
     */
    static void access$5100(Audioplayer_1586101870_c27d90723b page) {
        page.trackInfoText = page.trackInfoLine(R.string.track_title, page.infoTitle)
                + page.trackInfoLine(R.string.track_artist, page.infoArtist)
                + page.trackInfoLine(R.string.track_album, page.infoAlbum)
                + page.trackInfoLine(R.string.track_genre, page.infoGenre)
                + page.trackInfoLine(R.string.track_comment, page.infoComment)
                + page.trackInfoLine(R.string.track_path, page.infoFile);
    }

    static void access$5500(Audioplayer_1586101870_c27d90723b page) {
        page.refreshTrackInfoDialog();
    }
}
