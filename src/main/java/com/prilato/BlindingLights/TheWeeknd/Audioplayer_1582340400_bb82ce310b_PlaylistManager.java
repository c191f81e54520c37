package com.prilato.BlindingLights.TheWeeknd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted
 * on earlier, in onStartCommand on the main thread, so fields shared by both threads are volatile.
 */
public class Audioplayer_1582340400_bb82ce310b_PlaylistManager extends IntentService 
{
     /**
      * Assigned in onCreate, so no broadcast may be sent before the service is created;
      * LocalBroadcastManager delivers only to receivers in this process.
      */
     private LocalBroadcastManager broadcaster;

     public Audioplayer_1582340400_bb82ce310b_PlaylistManager()
     {
    	 // IntentService uses this name for its worker thread.
    	 super("Audioplayer_1582340400_bb82ce310b_PlaylistManager");
     }

     
     /**
  	 * Create an intent, appropriate for this class, to load the specified
  	 * playlist file. The intent carries a maximum age of zero, so the
  	 * file is used no matter how old it is.
  	 *
  	 * @param context  the context in which the intent is started
  	 * @param filename  the name of the playlist file to load
  	 *
  	 * @return a filled-in intent that will cause the playlist file
  	 *         to be loaded, from the specified file.
  	 */
  	 static Intent createLoadIntent(
  		      final Context context, final String filename)
  	 {
  		// The explicit component sends the intent only to this service; the null data URI leaves
  		// the action as the only thing onHandleIntent switches on.
  		final Intent intent = new Intent(ACTION_LOAD,
  				                   null, context, Audioplayer_1582340400_bb82ce310b_PlaylistManager.class);
  		
  		intent.putExtra(EXTRA_FILENAME, filename);
  		// Zero turns off the age check in loadPlaylist. Without this extra, onHandleIntent falls
  		// back to DEFAULT_MAX_AGE_MILLISECS, which is one day.
  		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

  		return intent;
  	 }
  	 
     
     
     
     /** The latest PlaylistLoader instance used, for loading as well as
  	 *  for saving.
  	 */
  	 private volatile Playlist.PlaylistLoader loadTask = null;
  	 
  	 /**
  	 * Load the playlist from the given file. If a maxAge value (greater than
  	 * zero) is set, check whether the file is too old to load and if so,
  	 * don't load it. The status is updated to reflect the outcome.
  	 *
  	 * @param filename  the name of the playlist file
  	 * @param maxAge  the maximum age (in milliseconds) of a file that is
  	 *                considered usable; zero means 'use the file no matter
  	 *                how long ago it was last changed'
  	 *
  	 * @return  the loaded playlist, or null if it was not loaded
  	 */
  	  private Playlist loadPlaylist(final String filename, final long maxAge)
  	  {
  		   Playlist playlist = null;

  		   // Each load replaces loadTask, so onDestroy and onStartCommand always cancel the latest
  		   // task, whether it is loading or saving.
  		   loadTask = new Playlist.PlaylistLoader();
  		      try {
  		   	 // Taken before the load, so the time spent reading the file does not count toward its
  		   	 // age.
  		   	 final long startTime = System.currentTimeMillis();
  		        loadTask.load(this, filename);
  		      
  		     if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
  		   	   // Age of the file, measured from the start of this load.
  		   	   final long fileAge = startTime - loadTask.lastModified;
  		   	   // With maxAge 0, any file is used. Otherwise a modification time in the future
  		   	   // (negative age) is also stale. For example, maxAge 86400000 and a file changed 25
  		   	   // hours before the start gives an age of 90000000: STALE, and null is returned.
  		   	   if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) {
  		   	     setStatus(PlaylistStatus.STALE);
  		   	  } else {
  		   	   // A playlist is returned only on this branch. STALE, NOT_FOUND, a failed load and a
  		   	   // cancelled load all leave it null.
  		   	   playlist = loadTask.getPlaylist(this);
  		   	   setStatus(PlaylistStatus.FRESH);
  		   	   AudioService.onPlaylistLoaded(playlist);
  		      }
  		   } else if (loadTask.hasFailed()) {
  		      setStatus(PlaylistStatus.ERROR_LOADING);
  		   }
  		   }

  		   catch (final FileNotFoundException fnfe) {
  				  // FileNotFoundException is a subclass of IOException, so it must be caught first
  				  // to report NOT_FOUND rather than ERROR_LOADING.
  				  setStatus(PlaylistStatus.NOT_FOUND);
  			} catch (final IOException e) {
  				  e.printStackTrace();
  				  setStatus(PlaylistStatus.ERROR_LOADING);
  			 }
  		  
  		   return playlist;
  		 }
  	 
     /**
   	 * Accessor for getting the current status of the PlaylistManager
   	 * from anyone who has the appropriate SharedPreferences.
   	 *
   	 * @param context  a context with which to find the SharedPreferences
   	 *
   	 * @return  the status ("STATUS") from the relevant preferences file.
   	 */
     static PlaylistStatus getStatus(final ContextWrapper context)
   	 {
   	  // Returned when putStatus has never written to this preferences file.
   	  PlaylistStatus status = PlaylistStatus.UNKNOWN;
   	    final SharedPreferences prefs =
   	        context.getSharedPreferences("com.prilato.BlindingLights.TheWeeknd.Audioplayer_1582340400_bb82ce310b.PlaylistManager",
   	                                     Context.MODE_PRIVATE);
   	   // The file name must match the one in putStatus. valueOf throws for any stored string that
   	   // is not a PlaylistStatus constant name.
   	   if ((prefs != null) && prefs.contains(STATUS_KEY))
   	     status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
   	    		                                          PlaylistStatus.UNKNOWN.name()));
   	  
   	    return status;
   	 }
     
     
     /**
	 * Return a common prefix ("com.prilato.BlindingLights.TheWeeknd.Audioplayer_1582340400_bb82ce310b.PlaylistManager.")
	 * appropriate for composing fully qualified actions and the like.
	 *
	 * @return  the qualifying prefix
	 */
	 public static String getActionPrefix()
	 {
			// Every ACTION_* constant and every broadcast action is built on this prefix, so
			// receivers must match the full string, e.g. prefix + "broadcast.PLAYLIST_SAVED".
			return "com.prilato.BlindingLights.TheWeeknd.Audioplayer_1582340400_bb82ce310b.PlaylistManager.";
	  }
	 
	 
	 /** Status key used by the PlaylistManager service class. */
	 static final String STATUS_KEY = "STATUS";
     	 
	 
	 /** The PlaylistStatus of the PlaylistManager, maintained by setStatus(). */
     private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	 
	 /**
	 * Set the current playlist to reference an in-memory Playlist object.
	 *
	 * @param playlist  the playlist to reference as the current in-memory
	 *                  playlist
	 */
	 static void setCurrentPlaylist(final Playlist playlist)
	 {
	 	// Static, so it is shared by all instances in the process; EXPAND and SAVE read from it.
	 	currentPlaylist = playlist;
	 }
	 
	 /**
   	 * This method saves a playlist with the given filename. */
     private void savePlaylist(final Playlist playlist, final String filename)
   	 {
		 // A null playlist or a null or empty filename skips to ERROR_SAVING and an error
		 // broadcast.
		 if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			   setStatus(PlaylistStatus.SAVING);
			   // Kept in loadTask so that onDestroy sees the save; onDestroy does not cancel the
			   // task while the status is SAVING.
			   loadTask = new Playlist.PlaylistLoader(playlist);
			   try {
			  	 loadTask.save(this, filename);
			     setStatus(PlaylistStatus.SAVED);
			    // The return skips the error status and error broadcast below.
			    broadcastPlaylistSaved(filename);
			    return;
			  } catch (final IOException e) {
			    e.printStackTrace();
			  }
		 }
		 // Reached on bad arguments or an IOException from save.
		 setStatus(PlaylistStatus.ERROR_SAVING);
		 broadcastError(filename, null);
   	 }
     
     /** Set the PlaylistStatus both locally and in the helper function putStatus(). */
     private void setStatus(final PlaylistStatus status)
     {
       // The field feeds onDestroy and the STATUS extra of broadcasts. The preference is what
       // getStatus reads from other components.
       this.status = status;
       putStatus(STATUS_KEY, status);
     }
     
     /**
   	 * Broadcast to our receivers the fact that we have successfully saved
   	 * the current playlist under the given filename.
   	 *
   	 * @param filename  the name of the file in which we saved
         *                  the current playlist
   	 */
   	  private void broadcastPlaylistSaved(final String filename)
   	 {
   		 Intent intent = new Intent();
   		  intent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_SAVED");
      // LocalBroadcastManager matches categories too, so a receiver's IntentFilter must include
      // CATEGORY_DEFAULT or it will not get this broadcast.
      intent.addCategory(Intent.CATEGORY_DEFAULT);
   		 intent.putExtra(EXTRA_FILENAME, filename);
   		 broadcaster.sendBroadcast(intent);
   	 }
   	 
     
     /**
   	 * Store the given status in our SharedPreferences.
   	 *
   	 * @param statusKey  the key for storing the status
   	 * @param status  the current status, as an enumeration constant 
   	 */
   	  private void putStatus(final String statusKey, final PlaylistStatus status)
   	 {

   	    final SharedPreferences prefs =
   	        this.getSharedPreferences("com.prilato.BlindingLights.TheWeeknd.Audioplayer_1582340400_bb82ce310b.PlaylistManager",
   	                                  Context.MODE_PRIVATE);
   	   
   	     if (prefs != null) {
   	    final SharedPreferences.Editor editor = prefs.edit();
   	   if (editor != null) {
   	    editor.putString(statusKey, status.name());
   	     // commit writes before returning, so getStatus reads the new value as soon as setStatus
   	     // finishes; setStatus is called only from the worker thread.
   	     editor.commit();
   	   }
   	  }
   	 }
   	 
   	 
     /**
      * Set only by onStartCommand and never reset, so every later LOAD or EXPAND in this instance
      * reports cancellation.
      */
     private volatile boolean cancelled = false;
     
     /**
   	 * This method broadcasts the fact that an error occurred while performing
   	 * this operation, along with the current status. */
   	  private void broadcastError(final String filename, final String playlistID)
   	 {
   		 Intent intent = new Intent();
   		  intent.setAction(getActionPrefix() + "broadcast." + "ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
   		 // Carries whatever setStatus stored last, so callers set the error status before calling
   		 // this.
   		 intent.putExtra(EXTRA_STATUS, status.name());
   	
   		  if (filename != null)
   		    intent.putExtra(EXTRA_FILENAME, filename);
   		  if (playlistID != null)
   		     intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
   	
   	   broadcaster.sendBroadcast(intent);
   	  }
   	 
   	 
   	 
     /** Returns the static instance of the current Playlist. */
     static Playlist getCurrentPlaylist()
 	 {
 	  return currentPlaylist;
 	 }
     
     /** An unguarded reference to the currently loaded/expanded playlist. */
   	  private static Playlist currentPlaylist = null;
   	 
   	 
   	 
     	  /**
     	 * Accessor for getting whether or not the PlaylistManager
     	 * is in the midst of expanding a playlist.
     	 *
     	 * @param context  a context with which to find the SharedPreferences
     	 *
     	 * @return  true if the status read from the relevant preferences file
     	 *          is EXPANDING, and false otherwise.
     	 */
     	  static boolean isExpanding(final ContextWrapper context)
     	 {
     	    return (getStatus(context) == PlaylistStatus.EXPANDING);
     	 }
     	 
     	 /**
         	 * Accessor, returning whether or not the PlaylistManager
         	 * is in the midst of either loading or expanding a playlist, from anyone
         	 * who has the appropriate SharedPreferences.
         	 *
         	 * @param context  a context with which to find the SharedPreferences
         	 *
         	 * @return  true if the status read from the relevant preferences file
         	 *          is either LOADING or EXPANDING, and false otherwise.
         	 */
         	  static boolean isLoadingOrExpanding(final ContextWrapper context)
         	 {
         	    // Read once, so both comparisons test the same value.
         	    final PlaylistStatus status = getStatus(context);
         	 return ((status == PlaylistStatus.LOADING)
         	      || (status == PlaylistStatus.EXPANDING));
         	}
         	 
         	 
         	 /**
         	 * Accessor, returning whether or not the PlaylistManager
         	 * is in the midst of either saving or expanding a playlist, from anyone
         	 * who has the appropriate SharedPreferences.
         	 *
         	 * @param context  a context with which to find the SharedPreferences
         	 *
         	 * @return  true if the status read from the relevant preferences file
         	 *          is either SAVING or EXPANDING, and false otherwise.
         	 */
         	  static boolean isSavingOrExpanding(final ContextWrapper context)
         	 {
         	    final PlaylistStatus status = getStatus(context);
         	   return ((status == PlaylistStatus.SAVING)
         	        || (status == PlaylistStatus.EXPANDING));
         	 }
     
     @Override
     public void onCreate()
     {
    	super.onCreate();
    	 // Runs before any onHandleIntent call, so the broadcast methods can rely on broadcaster
    	 // being set.
    	 broadcaster = LocalBroadcastManager.getInstance(this);
     }
     
     @Override
     public void onDestroy()
    {
    	   // If there is a loadTask still running, cancel it, though only if we are not
    	   // in the middle of saving a playlist. In that case, we must complete the
    	   // saving, or lose data.
    	   if ((status != PlaylistStatus.SAVING)
    	    && (loadTask != null)
    	    && (loadTask.isPending() || loadTask.isRunning()))
    	     loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	 
    	   if ((expandTask != null)
    	    && (expandTask.isPending() || expandTask.isRunning()))
    	     expandTask.cancel();
    	 
      super.onDestroy();
    }
     
    
    /**
   	 * The latest PlaylistExpander instance.
   	 */
   	 private volatile Playlist.PlaylistExpander expandTask = null;
  
  
    /**
   	 * Broadcast to our receivers the fact that we have successfully finished
   	 * loading the named playlist.
   	 *
   	 *@param playlist  the loaded playlist
   	 *@param filename  the name of the loaded playlist file
   	 */
   	  private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
   	 {
   	  if (playlist != null) {
   		Intent  intent = new Intent();
   		  intent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);

   		// Only a successful load reaches here and replaces the current playlist. The broadcast
   		// carries just the id; the object is available from getCurrentPlaylist.
   		currentPlaylist = playlist;

   		intent.putExtra(EXTRA_FILENAME, filename);
   		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
   		broadcaster.sendBroadcast(intent);
   	}
   	 }
     
     
     /**
   	 * Broadcast to our receivers the fact that the requested playlist
   	 * could not be loaded.
   	 *
   	 * @param filename  the name of the intended playlist file
   	 */
   	 private void broadcastPlaylistNotLoaded(final String filename)
   	{
   		 Intent intent = new Intent();
   		  intent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
   		 // Tells receivers why the load failed: STALE, NOT_FOUND or ERROR_LOADING, as set by
   		 // loadPlaylist.
   		 intent.putExtra(EXTRA_STATUS,
                           status.name());
   		 intent.putExtra(EXTRA_FILENAME, filename);
   		 broadcaster.sendBroadcast(intent);
   	 }
     
   	 

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		Playlist playlist = null;
	 
	   if (intent != null) {
		final String action = intent.getAction();
	 
	     // Every handled action returns. A null intent or an unknown action does nothing.
	     if (ACTION_LOAD.equals(action)) {
	    	setStatus(PlaylistStatus.LOADING);
       final String filename = intent.getStringExtra(EXTRA_FILENAME);
       
       final long maxAge =
             intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                 DEFAULT_MAX_AGE_MILLISECS);
       if ((filename == null) || "".equals(filename)) {
      	  setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
         playlist = loadPlaylist(filename, maxAge);
         
         // Checked after the load. Cancellation wins even if loadPlaylist already set FRESH and
         // returned a playlist.
         if (cancelled || ((loadTask != null) && loadTask.isCancelled())
      	       || ((expandTask != null) && expandTask.isCancelled())) {
      	setStatus(PlaylistStatus.CANCELLED_LOADING);
      	  broadcastError(filename, null);
      	} else {
      	   if (playlist != null)
      		  broadcastPlaylistLoaded(playlist, filename);
            else
      	     broadcastPlaylistNotLoaded(filename);
      	}
      }
      return;
     }
	 
     // Builds a new playlist from the current one's metadata plus four string-array resources.
     if (ACTION_EXPAND.equals(action)) {
    	setStatus(PlaylistStatus.EXPANDING);
     String playlistID = null;
     boolean toBeSaved = false;
	     // Copied to a local, so a setCurrentPlaylist call during expansion does not change the
	     // playlist used here.
	     final Playlist currPlaylist = currentPlaylist;
	     if (currPlaylist == null) {
	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	      broadcastError(null, null);
	    } else {
	     playlistID = currPlaylist.id;
	     // A missing extra yields 0. Zero is never a valid resource id, and getStringArray throws
	     // Resources.NotFoundException for it.
	     final int filesArrayID =
	      intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	      final int titlesArrayID =
	      intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	      final int descriptionsArrayID =
	      intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	      final int trackTypesArrayID =
	      intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename with the save flag gives true; savePlaylist then reports ERROR_SAVING.
      toBeSaved =
            (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

	    if (cancelled) {
	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        broadcastError(null, currPlaylist.id);
	        return;
	   } else {
	        final Resources resources = this.getResources();
	       
	        if (resources != null) {
		       // Stored in the field so that onStartCommand and onDestroy can cancel it.
		       expandTask = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
		      final String[] files =
		        resources.getStringArray(filesArrayID);
		  final String[] titles =
		       resources.getStringArray(titlesArrayID);
		   final String[] descriptions =
		       resources.getStringArray(descriptionsArrayID);
		  final String[] trackTypes =
		       resources.getStringArray(trackTypesArrayID);
		  // Only the id and name go through the constructor; the remaining metadata is copied
		  // here.
		  expandTask.description = currPlaylist.description;
		  expandTask.location = currPlaylist.location;
		  expandTask.creator = currPlaylist.creator;
		  expandTask.image = currPlaylist.image;
		  playlist =
		       expandTask.addTracks(
		             files, titles, descriptions, trackTypes).build();
		       }
	     }
 
      if ((expandTask != null) && expandTask.isCancelled()) {
    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	      broadcastError(null, playlistID);
	   } else {
	        if (playlist != null) {
		      setStatus(PlaylistStatus.EXPANDED);
	      AudioService.onPlaylistExpanded(playlist);
		      broadcastPlaylistExpanded(playlist);
	       
	        // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING
	        // and then SAVED or ERROR_SAVING.
	        if (toBeSaved) {
		    savePlaylist(playlist, filename);
	       }
	    } else {
	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	      broadcastError(null, playlistID);
	     }
	   }
	  }
	  return;
	}
	 
     if (ACTION_SAVE.equals(action)) {
    	setStatus(PlaylistStatus.SAVING);
       final String filename = intent.getStringExtra(EXTRA_FILENAME);
     // Writes the static current playlist, so the most recent LOAD or EXPAND decides what is
     // saved.
     savePlaylist(currentPlaylist, filename);
       return;
  	}
	 
     if (ACTION_CANCEL.equals(action)) {
    	 // All cancel work was done in onStartCommand; the queued intent has nothing left to do.
    	 return;
     }
   }
	  
	  
	 }
	 
	 /**
	  * Runs on the main thread before the intent is queued, so cancellation reaches a request that
	  * is already running.
	  */
	 @Override
	 public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if ((intent != null)
	 		&& ACTION_CANCEL.equals(intent.getAction())) {
	 	// onHandleIntent checks this after a load and before an expansion.
	 	cancelled = true;
	  	
	       // As in onDestroy, a save in progress is left to complete.
	       if ((loadTask != null) && (status != PlaylistStatus.SAVING))
	    	   loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	     if ((expandTask != null))
	       expandTask.cancel();
	       
	     // Stopping leads to onDestroy, which checks the tasks again.
	     stopSelf();
	    }
	 
		// The cancel intent still goes to super, so it is queued and reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	 
	 
	 
	 /**
   	 * Public key for extra data. This key, when supplied to an extra in
   	 * the start command's bundled data, indicates the name of a
   	 * playlist file relevant to a load, save or expand operation.
   	 */
   	  public static final String EXTRA_FILENAME =
   	    "com.prilato.BlindingLights.TheWeeknd.PlaylistManager.extra.FILENAME";
   	 
   	 
   	 /**
 	 * Public key for extra data, indicating the id of a playlist
 	 * of interest.
 	 */
 	 public static final String EXTRA_PLAYLIST_ID =
 	   "com.prilato.BlindingLights.TheWeeknd.PlaylistManager.extra.PLAYLIST_ID";
 	 
 	 
 	 /** Public key for extra data, indicating the status of the PlaylistManager. */
 	 public static final String EXTRA_STATUS =
 	   "com.prilato.BlindingLights.TheWeeknd.PlaylistManager.extra.STATUS";
 	 
 	 
 	 /**
 	 * Public key for extra data, indicating whether the expanded playlist
 	 * should be saved to the file named by EXTRA_FILENAME.
 	 */
 	 public static final String EXTRA_SAVE_AFTER_EXPANDING =
 	   "com.prilato.BlindingLights.TheWeeknd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   	 
     
     /**
   	 * Public action to use with intents to tell the PlaylistManager that
   	 * it should try to load a playlist from disk into memory, using the
   	 * specified filename.
   	 */
	 	 public static final String ACTION_LOAD =
   	     getActionPrefix() + "action.LOAD";
		 
		 
		 /**
		 * Public action to use with intents to tell the PlaylistManager that
		 * it should try to expand the in-memory playlist, using the
		 * specified resource IDs.
		 */
		  public static final String ACTION_EXPAND =
		    getActionPrefix() + "action.EXPAND";
		  
		  
		  /**
		 * Public action to use with intents to tell the PlaylistManager that
		 * it should save the in-memory playlist to the specified filename.
		 */
		  public static final String ACTION_SAVE =
		    getActionPrefix() + "action.SAVE";
		  
		  
		  /** Public action to cancel the work of the PlaylistManager. */
		  public static final String ACTION_CANCEL =
		    getActionPrefix() + "action.CANCEL";
		  
		  /**
    	 * This is the default length of time that we'll tolerate for an
    	 * existing playlist before we expire it. It's currently set as:
    	 *
    	 *    24 hours * 60 minutes * 60 seconds * 1000 milliseconds
    	 */
    	 public static final long DEFAULT_MAX_AGE_MILLISECS =
    	     24 * 60 * 60 * 1000;
    	 
    	 
    	 /**
   	 * Public key for extra data. This key, when supplied to an extra in
   	 * the start command's bundled data, indicates the maximum age
   	 * of a playlist file that is still loaded.
   	 */
   	  public static final String EXTRA_MAX_AGE_MILLISECS =
   	    "com.prilato.BlindingLights.TheWeeknd.PlaylistManager.extra.MAX_AGE_MILLISECS";
		  
		  
		  /**
		 * This method broadcasts to our receivers the fact that we have
		 * finished expanding the current playlist.
		 */
		  private void broadcastPlaylistExpanded(final Playlist playlist)
		 {
			if (playlist != null) {
		    final Intent intent = new Intent();
		     intent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
		 	
		 	// The expanded playlist replaces the current one, so a following SAVE writes the
		 	// expanded version.
		 	currentPlaylist = playlist;
		 	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		 	broadcaster.sendBroadcast(intent);
		   }
		  }
		  
		  
		  /**
        	 * Public keys for extra data. These keys, when supplied to an extra in
        	 * the expansion command's bundled data, hold resource IDs of
        	 * string arrays defining:
        	 *
        	 * files -- the files of the tracks
        	 * titles -- the titles of the tracks
        	 * descriptions -- the descriptions of the tracks
        	 * track types -- the types of the tracks
        	 */
        	  public static final String EXTRA_FILES_RES_ID =
        	     "com.prilato.BlindingLights.TheWeeknd.PlaylistManager.extra.FILES_RES_ID",
        	    EXTRA_TITLES_RES_ID =
        	    "com.prilato.BlindingLights.TheWeeknd.PlaylistManager.extra.TITLES_RES_ID",
        	    EXTRA_DESCRIPTIONS_RES_ID =
        	    "com.prilato.BlindingLights.TheWeeknd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        	    EXTRA_TRACK_TYPES_RES_ID =
        	   "com.prilato.BlindingLights.TheWeeknd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
       
}
