/*
 * Shows dialog 2 for a track with no cached file, filling the page's track fields from the
 * playlist item alone and building the text before the dialog is shown.
 */
package com.bririvia.sherine;

final class AudioPlayerShowTrackInfoTask
  implements Runnable
{
  final AudioItem item;
  final AudioPlayer outer;
  
  AudioPlayerShowTrackInfoTask(AudioPlayer outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
	  // Dialog 3 is removed before dialog 2 is shown, as in the track-info listener.
	  this.outer.removeDialog(3);
	  AudioPlayer.clearTrackInfo(this.outer);
	  // Unlike the listener, refreshTrackInfoViews runs here before the track fields are set.
	  AudioPlayer.refreshTrackInfoViews(this.outer);
	  this.outer.trackTitle = this.item.title;
	  // No track info is available on this path, so artist, album, genre and comment are always
	  // empty.
	  this.outer.trackArtist = "";
	  this.outer.trackAlbum = "";
	  this.outer.trackGenre = "";
	  this.outer.trackComment = "";
	  this.outer.trackDescription = this.item.description;
	  // Dialog 2 was already removed above, so showDialog below creates it anew from the text
	  // built here.
	  AudioPlayer.applyTrackInfo(this.outer);
	  this.outer.trackInfoShown = true;
	  this.outer.showDialog(2);
  }
}
