package com.prilato.BlindingLights.TheWeeknd;

import android.widget.Toast;

/**
 * A simple class that implements an error display task for the audio
 * player, used when track information could not be obtained.
 */
final class AudioPlayerErrorTask implements Runnable
{
   final Audioplayer_1582344217_1a70a301d1 audioPlayer;
   
   AudioPlayerErrorTask(final Audioplayer_1582344217_1a70a301d1 audioPlayer)
   {
      super();
      this.audioPlayer = audioPlayer;
   }
   
   @Override
   public void run()
   {
      audioPlayer.removeDialog(3);
      // The info fields and infoAvailable stay unchanged, so any earlier details remain.
      Toast.makeText(audioPlayer,
                      R.string.unable_to_get_track_info,
                      Toast.LENGTH_LONG).show();
   }

}
