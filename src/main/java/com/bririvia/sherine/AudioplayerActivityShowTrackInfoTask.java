/*
 * Runnable that shows dialog 2 for one captured item without looked-up details: it removes dialog
 * 3, resets the activity's track info, refreshes the dialog, fills the info fields, rebuilds the
 * text with updateTrackInfo and sets showingTrackInfo before showing dialog 2.
 */
package com.bririvia.sherine;

final class AudioplayerActivityShowTrackInfoTask implements Runnable {
        final AudioItem item;
        final AudioplayerActivity outer;

        AudioplayerActivityShowTrackInfoTask(final AudioplayerActivity outer,
                final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Fallback that fills the track info from the item alone, leaving artist, album, year and
         * comment empty. Unlike the listener path, refreshTrackInfoDialog runs before the fields are
         * set.
         */
        @Override
        public final void run() {
            outer.removeDialog(3);

            outer.resetTrackInfo();

            outer.refreshTrackInfoDialog();

            // Title and path are the only values taken from the item; the other four fields are
            // set to empty strings and never left null.
            outer.infoTitle
                = item.title;
            outer.infoArtist
                = "";
            outer.infoAlbum
                = "";
            outer.infoYear
                = "";
            outer.infoComment
                = "";
            outer.infoPath
                = item.path;

            outer.updateTrackInfo();

            outer.showingTrackInfo = true;

            outer.showDialog(2);
        }
    }
