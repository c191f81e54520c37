package com.prilato.BlindingLights.TheWeeknd;

/**
 * Listener for a track lookup started by the audio player.
 */
final class AudioPlayerTrackListener implements TrackLookup.Listener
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
   public void onTrackFound(final RemoteTrack remoteTrack)
   {
      audioPlayer.postTrackInfo(item, remoteTrack);
   }

   @Override
   public void onLookupError(final String hash, final int snippet)
   {
      // Only the error codes -1 and -3 are remembered.
      if ((snippet == -1) || (snippet == -3)) {
         // Only the hash is kept. A later matching error overwrites it; other codes leave it
         // unchanged.
         audioPlayer.failedLookupHash = hash;
      }
   }
}
