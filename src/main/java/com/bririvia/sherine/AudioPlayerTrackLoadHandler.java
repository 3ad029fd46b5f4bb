/*
 * Gets one track fetch's outcome from the page: a result goes on to playback through the page, and
 * a failure status keeps its message.
 */
package com.bririvia.sherine;

final class AudioPlayerTrackLoadHandler
  implements Callbacks.ResultListener
{
  final AudioItem item;
  final AudioPlayer outer;
  
  AudioPlayerTrackLoadHandler(AudioPlayer outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onResult(FetchResult result)
  {
    // Forwards the fetch result together with the item this listener was created for.
    AudioPlayer.handleFetchResult(this.outer, this.item, result);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only status codes -3 and -1 record the message; every other code is ignored.
    if ((code == Callbacks.FETCH_NOT_STARTED) || (code == Callbacks.FETCH_FAILED)) {
      // The page passes the track's URI as the message, so errorMessage names the last URI that
      // could not be fetched.
      this.outer.errorMessage = message;
    }
  }
}
