/*
 * Fallback task that closes dialog 3 and calls clearTrackInfo and refreshTrackInfoViews before it
 * assigns the info fields. It then builds the text and opens dialog 2.
 */
package com.bririvia.sherine;

/**
 * Shows dialog 2 with only the item's title and file. Artist, album, genre and comment are cleared
 * so that values from an earlier track do not remain.
 */
final class Audioplayer_1586101870_c27d90723b_ShowTrackInfoTask implements Runnable {

	final Audioplayer_1586101870_c27d90723b activity;

	final AudioItem item;

	Audioplayer_1586101870_c27d90723b_ShowTrackInfoTask(
			 Audioplayer_1586101870_c27d90723b activity,
			AudioItem item) {
		super();

		this.activity = activity;

		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audioplayer_1586101870_c27d90723b.clearTrackInfo(this.activity);
		Audioplayer_1586101870_c27d90723b.refreshTrackInfoViews(this.activity);
		this.activity.infoTitle = item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoFile = item.path;
		// Must come after the assignments because it reads them. The earlier refresh ran before
		// this text existed.
		Audioplayer_1586101870_c27d90723b.applyTrackInfo(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
