/*
 * Runnable that fills the player activity's track fields from the audio item alone, with no
 * looked-up details, then sets autoPlay and opens dialog 2 after closing dialog 3.
 */
package com.bririvia.sherine;

final class Audioplayer_1586101871_aa1433b760_ShowTrackInfoTask implements Runnable {
	final Audioplayer_1586101871_aa1433b760 activity;
	final AudioItem item;

	Audioplayer_1586101871_aa1433b760_ShowTrackInfoTask(Audioplayer_1586101871_aa1433b760 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Post track details and show track.
		activity.removeDialog(3);
		// Same as the details callback but with no details. Artist, album and genre are always
		// blank, and playback is reset before the fields are set.
		activity.clearTrackInfo();
		activity.resetPlayback();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		// The source is the item's path and the title is the item's title; nothing here comes from
		// a lookup.
		activity.trackSource = item.path;
		activity.updateTrackFields();

		activity.autoPlay = true;
		activity.showDialog(2);
	}
}
