/*
 * Runs on the UI thread when reading a cached track's tags fails, closing the progress dialog and
 * telling the user with a long toast.
 */
package com.bririvia.sherine;

import android.widget.Toast;

final class AudioPlayerTrackInfoErrorTask
  implements Runnable
{
  final AudioPlayer outer;
  
  AudioPlayerTrackInfoErrorTask(AudioPlayer outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
