/*
 * Fills the audio player's shared info fields when track details arrive, taking title and
 * description from the held item and album, artist and year from the received details, then
 * reopens dialog 2 to show them.
 */
package com.prilato.BlindingLights.TheWeeknd;

final class AudioPlayerInfoListener implements TrackInfoListener
{
   final Audioplayer_1582344217_1a70a301d1 audioPlayer;
   final AudioItem item;

   AudioPlayerInfoListener(final Audioplayer_1582344217_1a70a301d1 audioPlayer,
                           final AudioItem item)
   {
      super();
      this.audioPlayer = audioPlayer;
      this.item = item;
   }

   @Override
   public void onTrackInfo(final TrackInfo latestTrackInfo)
   {
      audioPlayer.removeDialog(3);

      audioPlayer.markInfoUnavailable();
      audioPlayer.infoTitle = item.title;
      
      // A null result still leads to dialog 2, but with blank album, artist and year rather than
      // values left over from an earlier track.
      if (latestTrackInfo != null) {
         audioPlayer.infoAlbum = latestTrackInfo.album;
         audioPlayer.infoArtist = latestTrackInfo.artist;
         audioPlayer.infoYear = latestTrackInfo.year;
      } else {
         audioPlayer.infoAlbum = "";
         audioPlayer.infoArtist = "";
         audioPlayer.infoYear = "";
      }

      audioPlayer.infoComment = "";
      
      audioPlayer.infoDescription = item.description;

      audioPlayer.replaceNullFields();
      // Set only once every field is filled and nulls are replaced, so a reader never sees a
      // half-filled set.
      audioPlayer.infoAvailable = true;
      
      audioPlayer.removeInfoDialog();
      
      audioPlayer.showDialog(2);
   }

}
