package com.bririvia.sherine;

final class AudioplayerActivity$17 implements TrackInfoListener {
        final AudioplayerActivity outer;
        final AudioItem item;

        AudioplayerActivity$17(final AudioplayerActivity outer,
                final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Title and description always come from the item, never from trackInfo, and the comment
         * is always cleared.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(3);

            AudioplayerActivity.access$5300(outer);

            outer.trackInfoTitle
                = item.title;
            // A null trackInfo still counts as loaded, with artist, album and year set to "".
            if (trackInfo != null) {
                outer.trackInfoArtist
                    = trackInfo.artist;
                outer.trackInfoAlbum
                    = trackInfo.album;
                outer.trackInfoYear
                    = trackInfo.year;
            } else {
                outer.trackInfoArtist
                = "";
                outer.trackInfoAlbum
                = "";
                outer.trackInfoYear
                = "";
            }
            outer.trackInfoComment
            = "";
            outer.trackInfoDescription
            = item.description;

            AudioplayerActivity.access$5100(outer);

            // All fields are filled and trackInfoLoaded is set before dialog 2 is shown.
            outer.trackInfoLoaded = true;

            AudioplayerActivity.access$5500(outer);

            outer.showDialog(2);
        }
    }
