/*
 * Fallback runnable for one page and item: it removes dialog 3, clears the old info and refreshes
 * the views. It then writes the details fields, rebuilds trackInfoText with applyTrackInfo and
 * sets showingDetails before showing dialog 2.
 */
package com.bririvia.sherine;

final class Audioplayer_1586101868_7bf131c78c_ShowTrackInfoTask implements Runnable {

	final Audioplayer_1586101868_7bf131c78c owner;
	final AudioItem item;

	Audioplayer_1586101868_7bf131c78c_ShowTrackInfoTask(Audioplayer_1586101868_7bf131c78c activity, AudioItem audioItem) {
		owner = activity; item = audioItem;
	}

	/**
	 * Does the same as the details callback with no details: only the title and description come from
	 * the item, and every other field is blank.
	 */
	@Override public final void run() {
		owner.removeDialog(3);
		Audioplayer_1586101868_7bf131c78c.clearTrackInfo(owner);
		// The refresh runs before the fields are written, whereas the callback refreshes after
		// applyTrackInfo.
		Audioplayer_1586101868_7bf131c78c.refreshTrackInfoViews(owner);
		owner.detailsTitle = item.title;
		owner.detailsArtist = "";
		owner.detailsAlbum = "";
		owner.detailsGenre = "";
		owner.detailsComment = "";
		owner.detailsDescription = item.description;
		Audioplayer_1586101868_7bf131c78c.applyTrackInfo(owner);
		owner.showingDetails = true;
		owner.showDialog(2);
	}
}
