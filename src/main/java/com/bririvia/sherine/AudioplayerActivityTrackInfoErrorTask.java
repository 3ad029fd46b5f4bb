/*
 * Runnable for a failed track info lookup: it removes dialog 3 and shows unable_to_get_track_info
 * as a long toast with the activity as context.
 */
package com.bririvia.sherine;

import android.widget.Toast;

final class AudioplayerActivityTrackInfoErrorTask implements Runnable {
        final AudioplayerActivity outer;

        AudioplayerActivityTrackInfoErrorTask(final AudioplayerActivity outer) {
            this.outer = outer;
        }

        /**
         * Only dismisses dialog 3 and shows a toast; no track info field changes.
         */
        @Override
        public final void run() {
            outer.removeDialog(3);

            Toast.makeText(outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
