package com.bririvia.sherine;

final class AudioplayerActivity$18 implements Runnable {
        final AudioItem item;
        final AudioplayerActivity outer;

        AudioplayerActivity$18(final AudioplayerActivity outer,
                final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Fallback that fills the track info from the item alone, leaving artist, album, year and
         * comment empty. Unlike the listener path, access$5500 runs before the fields are set.
         */
        @Override
        public final void run() {
            outer.removeDialog(3);

            AudioplayerActivity.access$5300(outer);

            AudioplayerActivity.access$5500(outer);

            outer.trackInfoTitle
                = item.title;
            outer.trackInfoArtist
                = "";
            outer.trackInfoAlbum
                = "";
            outer.trackInfoYear
                = "";
            outer.trackInfoComment
                = "";
            outer.trackInfoDescription
                = item.description;

            AudioplayerActivity.access$5100(outer);

            outer.trackInfoLoaded = true;

            outer.showDialog(2);
        }
    }
