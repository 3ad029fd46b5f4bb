package com.bririvia.sherine;

import android.widget.Toast;

final class AudioPlayer$19
  implements Runnable
{
  final AudioPlayer outer;
  
  AudioPlayer$19(AudioPlayer paramAudioPlayer)
  {
    this.outer = paramAudioPlayer;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
