package com.bririvia.sherine;

final class AudioPlayer$16
  implements Callbacks.ResultListener
{
  final AudioItem item;
  final AudioPlayer outer;
  
  AudioPlayer$16(AudioPlayer paramAudioPlayer, AudioItem paramAudioItem)
  {
    this.outer = paramAudioPlayer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResult(FetchResult paramFetchResult)
  {
    // Forwards the fetch result together with the item this listener was created for.
    AudioPlayer.access$3300(this.outer, this.item, paramFetchResult);
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 record the message; every other code is ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.outer.errorMessage = paramString;
    }
  }
}
