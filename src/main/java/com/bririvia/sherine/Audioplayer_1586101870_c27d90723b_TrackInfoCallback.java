/*
 * Listener for one lookup that copies the fetched info into the page's info fields and shows it in
 * dialog 2.
 */
package com.bririvia.sherine;

/**
 * Closes dialog 3 and opens dialog 2 with the item's title and file. A null info still opens it,
 * with artist, album and genre left empty.
 */
final class Audioplayer_1586101870_c27d90723b_TrackInfoCallback implements TrackInfoListener {

	final Audioplayer_1586101870_c27d90723b activity;

	final AudioItem item;

	Audioplayer_1586101870_c27d90723b_TrackInfoCallback(
			 Audioplayer_1586101870_c27d90723b activity,
			AudioItem item) {
		super();

		this.activity = activity;

		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		Audioplayer_1586101870_c27d90723b.clearTrackInfo(this.activity);
		this.activity.infoTitle = item.title;
		if(info != null){
			this.activity.infoArtist = info.artist;
			this.activity.infoAlbum = info.album;
			this.activity.infoGenre = info.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		// The comment is never taken from info, even when info is present.
		this.activity.infoComment = "";
		this.activity.infoFile = item.path;
		// Runs after all six info fields are assigned, so the text reflects only this item.
		Audioplayer_1586101870_c27d90723b.applyTrackInfo(this.activity);
		this.activity.showingTrackInfo = true;
		// Views are refreshed after showingTrackInfo is set and the text is built, and before
		// dialog 2 opens.
		Audioplayer_1586101870_c27d90723b.refreshTrackInfoViews(this.activity);
		this.activity.showDialog(2);
	}
}
