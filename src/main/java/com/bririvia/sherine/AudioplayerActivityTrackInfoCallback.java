/*
 * TrackInfoListener bound to one activity and one item: when track info arrives it removes dialog
 * 3, resets the old info, fills the info fields from the item and the TrackInfo, rebuilds the text
 * with updateTrackInfo, then refreshes the dialog and shows dialog 2.
 */
package com.bririvia.sherine;

final class AudioplayerActivityTrackInfoCallback implements TrackInfoListener {
        final AudioplayerActivity outer;
        final AudioItem item;

        AudioplayerActivityTrackInfoCallback(final AudioplayerActivity outer,
                final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Title and path always come from the item, never from trackInfo, and the comment
         * is always cleared.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(3);

            outer.resetTrackInfo();

            outer.infoTitle
                = item.title;
            // A null trackInfo still counts as loaded, with artist, album and year set to "".
            if (trackInfo != null) {
                // Values are copied as given: a TrackInfo with artist "A" and a null album leaves
                // infoArtist "A" and infoAlbum null.
                outer.infoArtist
                    = trackInfo.artist;
                outer.infoAlbum
                    = trackInfo.album;
                outer.infoYear
                    = trackInfo.year;
            } else {
                outer.infoArtist
                = "";
                outer.infoAlbum
                = "";
                outer.infoYear
                = "";
            }
            outer.infoComment
            = "";
            outer.infoPath
            = item.path;

            outer.updateTrackInfo();

            // All fields are filled and showingTrackInfo is set before dialog 2 is shown.
            outer.showingTrackInfo = true;

            // The refresh runs after the fields are filled and after showingTrackInfo is set, the
            // reverse of the fallback task's order.
            outer.refreshTrackInfoDialog();

            outer.showDialog(2);
        }
    }
