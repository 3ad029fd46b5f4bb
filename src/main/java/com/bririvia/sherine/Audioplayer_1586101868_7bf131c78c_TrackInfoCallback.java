/*
 * TrackInfoListener for one page and item, called with the looked-up details: it clears the old
 * info, writes the details fields, rebuilds trackInfoText with applyTrackInfo, sets showingDetails
 * and refreshes the views, in that order.
 */
package com.bririvia.sherine;

// Receives the details of a track and shows them in the details dialog.
final class Audioplayer_1586101868_7bf131c78c_TrackInfoCallback implements TrackInfoListener {

	final Audioplayer_1586101868_7bf131c78c owner;
	final AudioItem item;
	
	Audioplayer_1586101868_7bf131c78c_TrackInfoCallback(Audioplayer_1586101868_7bf131c78c activity, AudioItem audioItem) {
		owner = activity; item = audioItem;
	}
	
	/**
	 * Removes dialog 3 and fills every details field before showing dialog 2. Null details leave
	 * artist, album and genre blank while keeping the item's title and description.
	 */
	@Override public final void onTrackInfo(TrackInfo details) {
		owner.removeDialog(3);
		Audioplayer_1586101868_7bf131c78c.clearTrackInfo(owner);
		owner.detailsTitle = item.title;
		if(null != details) {
			// Values are copied as given, so details with a null genre leave detailsGenre null;
			// empty strings appear only when details itself is null.
			owner.detailsArtist = details.artist;
			owner.detailsAlbum = details.album;
			owner.detailsGenre = details.genre;
		} else {
			owner.detailsArtist = "";
			owner.detailsAlbum = "";
			owner.detailsGenre = "";
		}
		owner.detailsComment = "";
		owner.detailsDescription = item.description;
		Audioplayer_1586101868_7bf131c78c.applyTrackInfo(owner);
		owner.showingDetails = true;
		Audioplayer_1586101868_7bf131c78c.refreshTrackInfoViews(owner);
		owner.showDialog(2);
	}
};
