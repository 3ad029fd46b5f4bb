/*
 * Player page whose track info dialog is built from the editTrack fields. Its factory overrides
 * hand out this page's own listener and tasks. The instance helpers let those classes reach the
 * inherited handleTrackLoaded, resetTrackInfo and refreshTrackInfoDialog.
 */
package com.bririvia.sherine;

/**
 * The page of 1586101870_1a4a0b4ccf: the player page with its own helpers, its
 * TrackLoadHandler, TrackInfoCallback, ShowTrackInfoTask and TrackInfoErrorTask.
 */
public class Audioplayer_1586101870_1a4a0b4ccf extends AudioplayerActivity {
    /**
     * The message of the last fetch that failed.
     */
    String lastErrorMessage;
    String editTrackLocation;
    String editTrackTitle;
    String editTrackArtist;
    String editTrackAlbum;
    String editTrackComment;
    String editTrackType;
    /**
     * Set true by the track info callback and by the fallback task just before dialog 2 is shown.
     */
    boolean editingTrack;

    @Override
    Callbacks.ResultListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1586101870_1a4a0b4ccf_TrackLoadHandler(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1586101870_1a4a0b4ccf_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1586101870_1a4a0b4ccf_ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new Audioplayer_1586101870_1a4a0b4ccf_TrackInfoErrorTask(this);
    }

    void handleFetchResult(AudioItem item, FetchResult result) {
        handleTrackLoaded(item, result);
    }

    void stopTrackInfoRequest() {
        resetTrackInfo();
    }

    /**
     * Makes dialog 2's text from this page's track fields.
     */
    void updateEditTrackFields() {
        // Path comes first and track type takes the place of genre, so the lines run path, title,
        // artist, album, comment, type.
        trackInfoText = trackInfoLine(R.string.track_path, editTrackLocation)
                + trackInfoLine(R.string.track_title, editTrackTitle)
                + trackInfoLine(R.string.track_artist, editTrackArtist)
                + trackInfoLine(R.string.track_album, editTrackAlbum)
                + trackInfoLine(R.string.track_comment, editTrackComment)
                + trackInfoLine(R.string.track_type, editTrackType);
    }

    /**
     * Only calls the inherited refreshTrackInfoDialog. The callback calls it after building the
     * text, and the fallback calls it before.
     */
    void prepareEditTrackDialog() {
        refreshTrackInfoDialog();
    }
}
