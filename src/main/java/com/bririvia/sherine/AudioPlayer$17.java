package com.bririvia.sherine;

final class AudioPlayer$17
  implements TrackInfoListener
{
  final AudioItem item;
  final AudioPlayer outer;
  
  AudioPlayer$17(AudioPlayer paramAudioPlayer, AudioItem paramAudioItem)
  {
    this.outer = paramAudioPlayer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(3);
    AudioPlayer.access$5300(this.outer);
    // Title and description always come from the item, never from the fetched track info.
    this.outer.trackTitle = this.item.title;
    // Missing track info clears artist, album and genre to empty strings, so values from an
    // earlier track never remain.
    if (paramTrackInfo != null)
    {
      this.outer.trackArtist = paramTrackInfo.artist;
      this.outer.trackAlbum = paramTrackInfo.album;
      this.outer.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
    }
    // The comment is always cleared, whether or not info arrived.
    this.outer.trackComment = "";
    this.outer.trackDescription = this.item.description;
    AudioPlayer.access$5100(this.outer);
    this.outer.trackInfoShown = true;
    AudioPlayer.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
