package com.bririvia.sherine;

final class AudioPlayer$18
  implements Runnable
{
  final AudioItem item;
  final AudioPlayer outer;
  
  AudioPlayer$18(AudioPlayer paramAudioPlayer, AudioItem paramAudioItem)
  {
    this.outer = paramAudioPlayer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
	  // Dialog 3 is removed before dialog 2 is shown, as in the track-info listener.
	  this.outer.removeDialog(3);
	  AudioPlayer.access$5300(this.outer);
	  // Unlike the listener, access$5500 runs here before the track fields are set.
	  AudioPlayer.access$5500(this.outer);
	  this.outer.trackTitle = this.item.title;
	  // No track info is available on this path, so artist, album, genre and comment are always
	  // empty.
	  this.outer.trackArtist = "";
	  this.outer.trackAlbum = "";
	  this.outer.trackGenre = "";
	  this.outer.trackComment = "";
	  this.outer.trackDescription = this.item.description;
	  AudioPlayer.access$5100(this.outer);
	  this.outer.trackInfoShown = true;
	  this.outer.showDialog(2);
  }
}
