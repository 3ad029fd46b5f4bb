/*
 * Copies received track details into the owner activity's info fields, then replaces dialog 3 with
 * dialog 2.
 */
package com.bririvia.sherine;

final class TrackInfoCallback implements TrackInfoListener {
	final AudioplayerActivity owner;
	final AudioItem item;

	TrackInfoCallback(AudioplayerActivity _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo details) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.infoTitle = item.title;
		// A null details value still shows the dialog, with only title and path filled and the
		// rest empty; the comment is empty in both branches.
		if (details != null) {
			owner.infoArtist = details.artist;
			owner.infoAlbum = details.album;
			owner.infoYear = details.year;
			owner.infoComment = "";
			owner.infoPath = item.path;
		} else {
			owner.infoArtist = owner.infoAlbum = owner.infoYear = owner.infoComment = "";
			owner.infoPath = item.path;
		}

		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDialog();
		owner.showDialog(2);
	}
}
