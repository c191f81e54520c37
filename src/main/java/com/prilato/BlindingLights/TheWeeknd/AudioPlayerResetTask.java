/*
 * Runs the same field fill as AudioPlayerInfoListener but with no received details, so album,
 * artist, year and comment always end up blank.
 */
package com.prilato.BlindingLights.TheWeeknd;

/**
 * Shows the track info dialog of the audio player with only the
 * details the audio item itself carries.
 */
final class AudioPlayerResetTask implements Runnable
{
   final AudioItem item;
   final Audioplayer_1582344217_1a70a301d1 audioPlayer;
   
   
   AudioPlayerResetTask(final Audioplayer_1582344217_1a70a301d1 audioPlayer,
                      final AudioItem item)
   {
      super();
      this.audioPlayer = audioPlayer;
      this.item = item;
   }
   
   @Override
   public void run()
   {
      audioPlayer.removeDialog(3);
      
      // Unlike that listener, the info dialog is removed before the fields change rather than
      // after.
      audioPlayer.markInfoUnavailable();
      audioPlayer.removeInfoDialog();
      
      audioPlayer.infoTitle = item.title;
      audioPlayer.infoAlbum = "";
      audioPlayer.infoArtist = "";
      audioPlayer.infoYear = "";
      audioPlayer.infoComment = "";
      audioPlayer.infoDescription = item.description;
      
      // Clears any null title or description the item may carry before the info is marked
      // available.
      audioPlayer.replaceNullFields();
      audioPlayer.infoAvailable = true;
      
      audioPlayer.showDialog(2);
   }

}
