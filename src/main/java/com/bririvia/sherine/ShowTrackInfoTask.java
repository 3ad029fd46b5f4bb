/*
 * Fills the owner activity's track info fields from the item alone, leaving artist, album, year
 * and comment blank, then removes dialog 3 and shows dialog 2.
 */
package com.bririvia.sherine;

final class ShowTrackInfoTask implements Runnable {
	final AudioplayerActivity owner;
	final AudioItem item;

	ShowTrackInfoTask(AudioplayerActivity _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.refreshTrackInfoDialog();
		owner.infoTitle = item.title;
		// The chained assignment sets all four fields to the same empty string.
		owner.infoArtist = owner.infoAlbum = owner.infoYear = owner.infoComment = "";
		owner.infoPath = item.path;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
