/*
 * Listener bound to one audio item. When the track-info lookup answers, it writes the answer into
 * the player activity's track fields and refreshes them. It then sets autoPlay and resets playback
 * before showing dialog 2.
 */
package com.bririvia.sherine;

final class Audioplayer_1586101871_aa1433b760_TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1586101871_aa1433b760 activity;
	final AudioItem item;

	Audioplayer_1586101871_aa1433b760_TrackInfoCallback(Audioplayer_1586101871_aa1433b760 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Details may be null. The fields are then blanked so values from the previous track do not
	 * remain. Dialog 3 closes before dialog 2 opens.
	 */
	@Override
	public final void onTrackInfo(TrackInfo details) {
		// Post track details and show track.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackTitle = item.title;
		if (details != null) {
			activity.trackArtist = details.artist;
			activity.trackAlbum = details.album;
			activity.trackGenre = details.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		// The comment is blanked whatever the details hold, and the source is always the item's
		// path.
		activity.trackComment = "";
		activity.trackSource = item.path;
		activity.updateTrackFields();

		activity.autoPlay = true;
		// Unlike the task without details, playback is reset here only after the fields are filled
		// and autoPlay is set.
		activity.resetPlayback();
		activity.showDialog(2);
	}
}
