/*
 * Fallback run in place of fetched track info. It closes dialog 3, calls stopTrackInfoRequest and
 * prepareEditTrackDialog, then sets the edit fields from the item alone and opens dialog 2.
 */
package com.bririvia.sherine;

final class Audioplayer_1586101870_1a4a0b4ccf_ShowTrackInfoTask
	implements Runnable
{
	final Audioplayer_1586101870_1a4a0b4ccf outer;
	final AudioItem item;

	Audioplayer_1586101870_1a4a0b4ccf_ShowTrackInfoTask(Audioplayer_1586101870_1a4a0b4ccf outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Fallback when no track info is used: only location and track type carry over, and the text
	 * fields are blank.
	 */
	@Override
	public final void run()
	{
        outer.removeDialog(3);
        outer.stopTrackInfoRequest();
        outer.prepareEditTrackDialog();
        outer.editTrackLocation = item.path;
        outer.editTrackTitle = "";
        outer.editTrackArtist = "";
        outer.editTrackAlbum = "";
        outer.editTrackComment = "";
        outer.editTrackType = item.trackType;
        // Must follow the assignments, because it builds trackInfoText from these fields.
        outer.updateEditTrackFields();
        outer.editingTrack = true;
        outer.showDialog(2);
	}
}
