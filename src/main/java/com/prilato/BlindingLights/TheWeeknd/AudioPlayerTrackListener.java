package com.prilato.BlindingLights.TheWeeknd;

/**
 * Listener for a track load started by the audio player.
 */
final class AudioPlayerTrackListener implements TrackLoader.Listener
{

   final AudioItem item;
   final Audioplayer_1582344217_1a70a301d1 audioPlayer;
   
   AudioPlayerTrackListener(final Audioplayer_1582344217_1a70a301d1 audioPlayer,
                          final AudioItem item)
   {
      super();
      this.audioPlayer = audioPlayer;
      this.item = item;
   }

   @Override
   public void onTrackLoaded(final TrackData data)
   {
      audioPlayer.postTrackInfo(item, data);
   }

   @Override
   public void onLoadError(final String url, final int code)
   {
      // Only the error codes -1 and -3 are remembered.
      if ((code == -1) || (code == -3)) {
         // Only the url is kept. A later matching error overwrites it; other codes leave it
         // unchanged.
         audioPlayer.failedTrackUrl = url;
      }
   }
}
