/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job from the intent action. Each step records a PlaylistStatus in a volatile field
 * and, by commit, in private SharedPreferences, so the static isLoading, isSaving and isExpanding
 * checks can read it through any context. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. A loaded or expanded playlist also becomes the static
 * current playlist, which EXPAND and SAVE later read. A CANCEL intent is handled in onStartCommand
 * on the main thread, where it flags and cancels whatever file or builder the worker is using.
 */
package com.mivorio.dev625086.app648218;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24412_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read in onDestroy on the main thread. The error and
	 * not-loaded broadcasts copy its name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The file and builder used by the current job, kept in fields so onStartCommand and onDestroy
	 * can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by all instances; replaced by setCurrentPlaylist and by the loaded and expanded
	 * broadcasts, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Podcast24412_PlaylistManager() {
		super("Podcast24412_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent with max age 0, which turns off the staleness test in
	 * loadPlaylist. An intent with no max-age extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent( "com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.action.LOAD", null, 
				context, Podcast24412_PlaylistManager.class);
		result.putExtra( "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
		result.putExtra( "com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

    /**
     * Reads the file and returns a Playlist only when the read finished without failure and the
     * file is fresh enough. Every other case returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist( String filename, long maxAge ) {
    	Playlist result = null;
    	playlistFile = new Playlist.PlaylistFile();
    	if( playlistFile != null ) {
    		try {
    			long loadTime = System.currentTimeMillis();
    			playlistFile.read(this, filename);
    			// A cancelled load returns null without setting a status, and a failed one sets
    			// ERROR_LOADING. onHandleIntent checks isCancelled afterwards.
    			if( !playlistFile.isCancelled() && !playlistFile.hasFailed()) {
    				// Example: with maxAge 86,400,000 and a file stamped 25 hours ago, age is
    				// 90,000,000, so the status is STALE and the result is null. A timestamp later
    				// than the clock gives a negative age, which is also STALE.
    				long age = loadTime - playlistFile.timestamp;
    				if( maxAge > 0 && (age < 0 || age > maxAge) ) {
    					setStatus( PlaylistStatus.STALE );
    				} else {
    					result = playlistFile.toPlaylist(this);
    					setStatus( PlaylistStatus.FRESH );
    					// The fresh playlist goes into AudioService's cache here; it only becomes
    					// currentPlaylist when onHandleIntent broadcasts it.
    					AudioService.cachePlaylist(result);
    				}
    			} else if( playlistFile.hasFailed() ) {
    				setStatus( PlaylistStatus.ERROR_LOADING );
    			}
    		} catch (FileNotFoundException e) {
    			// This catch must come before the IOException one because FileNotFoundException is
    			// a subclass of IOException; a missing file gets its own NOT_FOUND status.
    			setStatus( PlaylistStatus.NOT_FOUND );
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus( PlaylistStatus.ERROR_LOADING );
    		}
    	}
    	return result;
    }

	/**
	 * Reads the status that saveStatus last committed to the same preferences file. An absent key
	 * gives UNKNOWN, and a stored name that matches no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager", Context.MODE_PRIVATE);
		if( prefs != null && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	/**
	 * The action and broadcast strings start with this prefix; the extras keys use a different
	 * one.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.";
	}
	
	static void setCurrentPlaylist( Playlist p ) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an
	 * error broadcast. Success returns early after setting SAVED and sending the saved broadcast.
	 */
	private void savePlaylist( Playlist p, String filename ) {
		if( p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(p);
			if( playlistFile == null ) {
				return;
			}
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast( filename );
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The status has to be set first because sendErrorBroadcast copies it into the message.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast( filename, null);
	}
	
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent message = new Intent();
		message.setAction("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.broadcast.PLAYLIST_SAVED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(message);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager", Context.MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status name. Filename and playlist id are added only when
	 * non-null, so a receiver may get either one, both or neither.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent message = new Intent();
		message.setAction("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.broadcast.ERROR");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS", status.name());
		if( filename != null ) {
			message.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
		}
		if( playlistId != null ) {
			message.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(message);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading( ContextWrapper context ) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so during an expand all
		// three checks return true.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving( ContextWrapper context ) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every send method uses this manager, so it must be set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running read or write is cancelled only when the status is not SAVING, so a save in
		// progress can finish. The builder is cancelled whenever it is adding or building.
		if( status != PlaylistStatus.SAVING ) {
            // Don't abort a save
			if( playlistFile != null && ( playlistFile.isReading() || playlistFile.isWriting() ) ) {
			    playlistFile.state = Playlist.PlaylistFile.CacheState.CANCELLED;
			}
		}
		if( playlistExpander != null && (playlistExpander.isAdding() || playlistExpander.isBuilding())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
    	if( intent != null ) {
    		String action = intent.getAction();
    		if( "com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.action.LOAD".equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
    			String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME");
    			// With no extra, the default is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one
    			// day.
    			long maxAge = intent.getLongExtra( "com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
    			Playlist playlist = null;
    			if( filename != null && !"".equals(filename)) {
	    			playlist = loadPlaylist( filename, maxAge );
	            	// Cancellation is checked before the result, so a cancel is reported as
	            	// CANCELLED_LOADING even when a playlist came back.
	            	if( cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			sendErrorBroadcast( filename, null );
	            	} else if( playlist != null ) {
	    				if( playlist != null ) {
	        				sendPlaylistLoadedBroadcast( filename, playlist );
	    				}
	            	} else {
						// A null result without a cancel means STALE, NOT_FOUND or ERROR_LOADING,
						// and the broadcast carries that status name.
						sendPlaylistNotLoadedBroadcast( filename );
	            	}
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
        			sendErrorBroadcast( filename, null );
    			}
    		} else if( "com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.action.EXPAND".equals( action ) ) {
    			setStatus( PlaylistStatus.EXPANDING );
    			// EXPAND works on the shared current playlist, so a load or setCurrentPlaylist
    			// must come first. When it is null, the branch ends at ERROR_EXPANDING with no id.
    			Playlist playlist = currentPlaylist;
    			if( playlist != null ) {
	        		String playlistId = playlist.id;
	    			Playlist expandedPlaylist = null;
	    			// The four extras are string-array resource ids that are read and passed
	    			// together to addTracks; a missing extra gives id 0.
	    			int filesResId = intent.getIntExtra( "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", 0);
	    			int titlesResId = intent.getIntExtra( "com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			int descriptionsResId = intent.getIntExtra( "com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			int trackTypesResId = intent.getIntExtra( "com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    			String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME");
	                // Only an empty filename is excluded here. A null filename with the save flag
	                // set still reaches savePlaylist, which then reports ERROR_SAVING.
	                boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	if( cancelled ) {
	        			setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	        			sendErrorBroadcast( null, playlist.id );
	            	} else {
	            		if( playlist != null ) {
	            			Resources res = getResources();
	            			if( res != null ) {
		            			playlistExpander = new 
		            					Playlist.PlaylistBuilder( playlist.id, playlist.title);
		            			if( playlistExpander != null ) {
		            				String[] files = res.getStringArray(filesResId);
		            				String[] titles = res.getStringArray(titlesResId);
		            				String[] descriptions = res.getStringArray(descriptionsResId);
		            				String[] trackTypes = res.getStringArray(trackTypesResId);
		                			playlistExpander.author = playlist.author;
		                			playlistExpander.description = playlist.description;
		                			playlistExpander.imageUrl = playlist.imageUrl;
		                			playlistExpander.itemClass = playlist.activityClassName;
		                			expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
		            			}
	            			}
	            		}
	            	}
	            	// A cancelled run still falls through to these checks
	            	if( playlistExpander != null && playlistExpander.isCancelled() ) {
	        			setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	        			sendErrorBroadcast( null, playlistId );
	            	} else if( expandedPlaylist != null ) {
	            		setStatus( PlaylistStatus.EXPANDED );
	            		AudioService.updateCachedPlaylist(expandedPlaylist);
						if( expandedPlaylist != null ) {
							sendPlaylistExpandedBroadcast( expandedPlaylist );
						}
	                    if (save) {
	                        savePlaylist(expandedPlaylist, filename);
	                    }
	            	} else {
	        			setStatus( PlaylistStatus.ERROR_EXPANDING );
	        			sendErrorBroadcast( null, playlistId );
	            	}
    			} else {
    				setStatus( PlaylistStatus.ERROR_EXPANDING );
    				sendErrorBroadcast( null, null );
    			}
    		} else if( "com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.action.SAVE".equals( action ) ) {
    			// Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING
    			// again itself.
    			setStatus( PlaylistStatus.SAVING );
    			Playlist playlist = currentPlaylist;
    			String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME");
    			savePlaylist(playlist, filename);
    		} else if( "com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.action.CANCEL".equals( action ) ) {
    			// Cancellation is handled in onStartCommand
    		}
    	}
    }

	private void sendPlaylistExpandedBroadcast( Playlist playlist ) {
		Intent message = new Intent();
		message.setAction("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the shared current one, so a later SAVE writes it.
		currentPlaylist = playlist;
		message.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(message);
	}
	
	private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
		Intent message = new Intent();
		message.setAction("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.broadcast.PLAYLIST_LOADED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		message.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
		message.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(message);
	}
	
	private void sendPlaylistNotLoadedBroadcast(String filename) {
		Intent message = new Intent();
		message.setAction("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why no playlist came back, for example STALE or
		// NOT_FOUND.
		message.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS", status.name());
		message.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(message);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if( intent != null ) {
    		String action = intent.getAction();
    		if( "com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.action.CANCEL".equals( action ) ) {
    			cancelled = true;
				if( playlistFile != null ) {
	    			playlistFile.state = Playlist.PlaylistFile.CacheState.CANCELLED;
				}
				if( playlistExpander != null ) {
	    			playlistExpander.cancel();
				}
    			stopSelf();
    		}
    	}
		return super.onStartCommand(intent, flags, startId);
	}
}
