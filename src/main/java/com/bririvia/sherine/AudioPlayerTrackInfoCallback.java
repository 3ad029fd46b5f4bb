/*
 * Receives the tags read from a cached track, posted to the UI thread, and shows them in dialog 2,
 * combining the item's title and description with the fetched artist, album and genre.
 */
package com.bririvia.sherine;

final class AudioPlayerTrackInfoCallback
  implements TrackInfoListener
{
  final AudioItem item;
  final AudioPlayer outer;
  
  AudioPlayerTrackInfoCallback(AudioPlayer outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes the progress dialog that showTrackInfo opened while the tags were read.
    this.outer.removeDialog(3);
    AudioPlayer.clearTrackInfo(this.outer);
    // Title and description always come from the item, never from the fetched track info.
    this.outer.trackTitle = this.item.title;
    // Missing track info clears artist, album and genre to empty strings, so values from an
    // earlier track never remain.
    if (trackInfo != null)
    {
      this.outer.trackArtist = trackInfo.artist;
      this.outer.trackAlbum = trackInfo.album;
      this.outer.trackGenre = trackInfo.genre;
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
    AudioPlayer.applyTrackInfo(this.outer);
    this.outer.trackInfoShown = true;
    // Removes the old dialog 2 after the text is built, so showDialog creates it again with the
    // new text.
    AudioPlayer.refreshTrackInfoViews(this.outer);
    this.outer.showDialog(2);
  }
}
