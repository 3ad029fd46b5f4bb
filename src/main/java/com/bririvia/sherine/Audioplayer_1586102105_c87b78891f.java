package com.bririvia.sherine;

/**
 * The page of 1586102105_c87b78891f: the player page with its own helpers,
 * Audioplayer_1586102105_c87b78891f$16..$19.
 */
public class Audioplayer_1586102105_c87b78891f extends AudioplayerActivity {
    /**
     * The message of the last fetch that failed.
     */
    String errorMessage;
    String infoTrackTitle;
    String infoDescription;

    @Override
    Callbacks.ResultListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1586102105_c87b78891f$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1586102105_c87b78891f$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1586102105_c87b78891f$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new Audioplayer_1586102105_c87b78891f$19(this);
    }

    static void access$3300(Audioplayer_1586102105_c87b78891f page, AudioItem item,
            FetchResult result) {
        page.handleTrackLoaded(item, result);
    }

    static void access$5300(Audioplayer_1586102105_c87b78891f page) {
        page.resetTrackInfo();
    }

    /**
     * Makes dialog 2's text from this page's track fields.
     */
    static void access$5100(Audioplayer_1586102105_c87b78891f page) {
        page.trackInfoText = page.trackInfoLine(R.string.track_title, page.infoTitle)
                + page.trackInfoLine(R.string.track_track_title, page.infoTrackTitle)
                + page.trackInfoLine(R.string.track_artist, page.infoArtist)
                + page.trackInfoLine(R.string.track_album, page.infoAlbum)
                + page.trackInfoLine(R.string.track_comment, page.infoComment)
                + page.trackInfoLine(R.string.track_description, page.infoDescription);
    }

    static void access$5500(Audioplayer_1586102105_c87b78891f page) {
        page.refreshTrackInfoDialog();
    }
}
