/*
 * Listener that receives the lookup result for one audio item and shows it as editable track info
 * in dialog 2 of the page. Location and track type always come from the item; title, artist and
 * album come from trackInfo when it is present.
 */
package com.bririvia.sherine;

final class Audioplayer_1586101870_1a4a0b4ccf_TrackInfoCallback
	implements TrackInfoListener
{
	final Audioplayer_1586101870_1a4a0b4ccf outer;
	final AudioItem item;

	Audioplayer_1586101870_1a4a0b4ccf_TrackInfoCallback(Audioplayer_1586101870_1a4a0b4ccf outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Closes dialog 3 and fills the edit fields, with blanks if the info is null. The comment is
	 * always cleared. The fields are set before showDialog(2), so the dialog opens with them.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
        outer.removeDialog(3);
        outer.stopTrackInfoRequest();
        outer.editTrackLocation = item.path;
        if (trackInfo != null)
		{
        	outer.editTrackTitle = trackInfo.title;
            outer.editTrackArtist = trackInfo.artist;
            outer.editTrackAlbum = trackInfo.album;
		}
        else
        {
        	outer.editTrackTitle = "";
            outer.editTrackArtist = "";
            outer.editTrackAlbum = "";
        }
        outer.editTrackComment = "";
        outer.editTrackType = item.trackType;
        // Reads all six edit fields, each assigned above, so no value from an earlier track
        // reaches the text.
        outer.updateEditTrackFields();
        outer.editingTrack = true;
        outer.prepareEditTrackDialog();
        outer.showDialog(2);
	}
}
