package com.bririvia.sherine;

final class Audioplayer_1586101870_1a4a0b4ccf$17
	implements TrackInfoListener
{
	final Audioplayer_1586101870_1a4a0b4ccf outer;
	final AudioItem item;

	Audioplayer_1586101870_1a4a0b4ccf$17(Audioplayer_1586101870_1a4a0b4ccf paramAudioplayerActivity, AudioItem paramPlayableItem)
	{
		outer = paramAudioplayerActivity;
		item = paramPlayableItem;
	}

	/**
	 * Closes dialog 3 and fills the edit fields, with blanks if the info is null. The comment is
	 * always cleared. The fields are set before showDialog(2), so the dialog opens with them.
	 */
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
        outer.removeDialog(3);
        outer.stopTrackInfoRequest();
        outer.editTrackLocation = item.path;
        if (paramTrackInfo != null)
		{
        	outer.editTrackTitle = paramTrackInfo.title;
            outer.editTrackArtist = paramTrackInfo.artist;
            outer.editTrackAlbum = paramTrackInfo.album;
		}
        else
        {
        	outer.editTrackTitle = "";
            outer.editTrackArtist = "";
            outer.editTrackAlbum = "";
        }
        outer.editTrackComment = "";
        outer.editTrackType = item.trackType;
        outer.updateEditTrackFields();
        outer.editingTrack = true;
        outer.prepareEditTrackDialog();
        outer.showDialog(2);
	}
}
