package com.mivorio.dev625086.app648218;

import android.content.Intent;

public class Podcast24419_PlaylistManager extends android.app.IntentService {

    /**
     * Also used as the shared-preferences file name and as the root of every action and broadcast
     * name, so changing it loses the stored status and changes the strings senders and receivers
     * must match.
     */
    private static final String PACKAGE_PREFIX = "com.mivorio.dev625086.app648218.Podcast24419.PlaylistManager";
	private static final String PREFS_NAME = PACKAGE_PREFIX;
	private static final String EXTRA_PREFIX = "com.mivorio.dev625086.app648218.PlaylistManager.extra.";

	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + ".broadcast.";

    // Broadcast actions sent after expanding, loading or saving a playlist
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    // Extras sent with the broadcasts
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Broadcast sent when an operation on a playlist fails or is cancelled
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Needs currentPlaylist already set, by a load or setCurrentPlaylist, plus four string-array
	 * resource ids; filename and save flag are optional.
	 */
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";

	// Extras for action expand
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
    /**
     * When this extra is absent the 24-hour default applies, 24*60*60*1000 = 86,400,000 ms, which
     * fits in an int before widening; a value of 0 or less turns the age check off.
     */
    private static final String EXTRA_LOAD_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // Hours * minutes * seconds * millisecs
    static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // Save the current playlist
    public static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";

	// Preference key under which the current status is stored
	public static final String PREF_STATUS = "STATUS";

    /**
     * Acted on in onStartCommand rather than onHandleIntent, because the worker thread is busy
     * with the operation being cancelled; the queued copy later reaches onHandleIntent and does
     * nothing.
     */
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";

    // The current playlist
    private static Playlist currentPlaylist;
	
	// Set to true when cancel called
	private volatile boolean cancelled;

	// Set by calling setStatus
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// File of the playlist being loaded or saved
	private volatile Playlist.PlaylistFile playlistFile;

    // Builder of the playlist being expanded
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    // Used to send broadcasts
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Builds intent to use to load a playlist
    static android.content.Intent createLoadIntent(android.content.Context packageContext, String playlistFilename) {
        // Sets max age 0L, so playlists loaded through this intent are never rejected as STALE.
        final android.content.Intent intent = new android.content.Intent(ACTION_LOAD, null, packageContext, Podcast24419_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist only when the read succeeds and the file is fresh enough; every
     * other outcome returns null and leaves the reason in status for onHandleIntent's NOT_LOADED
     * or error broadcast.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long loadMaxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus errorStatus;

        // Stored in the field before reading so onStartCommand and onDestroy can mark this read
        // CANCELLED from the main thread.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                final long fileLastModified;
                final long loadAge;
                final long nowMillisecs = System.currentTimeMillis();

                playlistFile.read(this, playlistFilename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    fileLastModified = playlistFile.timestamp;
                    loadAge = nowMillisecs - fileLastModified;
                    // Example: max age 86,400,000 and a file modified 90,000,000 ms ago gives
                    // STALE; a timestamp in the future gives a negative age and is also STALE.
                    if (loadMaxAgeMillisecs > 0 && (loadAge < 0 || loadAge > loadMaxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Let the audio service know about this playlist
                        AudioService.cachePlaylist(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    // A cancelled read that did not fail sets no status here, so it stays LOADING
                    // and the method returns null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return playlist;
            }

            catch (java.io.FileNotFoundException ex) {
                // Caught before IOException because it is a subclass; in the other order a missing
                // file would be reported as ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }

            catch (java.io.IOException ex) {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only through one of the two catch blocks, since the try block always
            // returns.
            setStatus(errorStatus);
        }
        return (playlist);
    }

    /**
     * Reads the last status any instance of the service wrote, so it still answers after the
     * service has stopped; UNKNOWN when nothing was stored yet.
     */
    static PlaylistStatus getStatus(final android.content.ContextWrapper packageContext) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        final android.content.SharedPreferences prefs = packageContext.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException for a string that is not a
                // PlaylistStatus name; writeStatusPref stores name(), which round-trips.
                currentStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return currentStatus;
    }

    // Prefix of this service's actions and broadcasts
    public static java.lang.String getPackagePrefix() { return PACKAGE_PREFIX + "."; }

    /**
     * Lets callers provide the source playlist that ACTION_EXPAND expands and ACTION_SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * On success sets SAVED and sends PLAYLIST_SAVED; on a null playlist, a null or empty filename
     * or an IOException it sets ERROR_SAVING and sends an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        PlaylistStatus errorStatus;

        if (playlist != null && filename != null && !filename.equals("")) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    // Save the playlist to the specified file
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Sent only after SAVED is stored, so a receiver calling getStatus sees the
                    // finished state.
                    broadcastPlaylistSaved(filename);

                    return;
                }

                catch (java.io.IOException ex) {
                    ex.printStackTrace();
                }
                errorStatus = PlaylistStatus.ERROR_SAVING;
            }
            else {
                return;
            }
        }
        else {
            errorStatus = PlaylistStatus.ERROR_SAVING;
        }
        setStatus(errorStatus);
        // filename may be null here when the caller gave none; broadcastError then leaves the
        // extra out.
        broadcastError(filename, null);
    }

    /**
     * Must run before broadcastError, which copies the status field into the broadcast.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref(PREF_STATUS, newStatus);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Like the other is* helpers, goes through preferences rather than the field so it works
	 * without a reference to the running service.
	 */
	static boolean isExpanding(final android.content.ContextWrapper packageContext) { return getStatus(packageContext) == PlaylistStatus.EXPANDING; }

	static boolean isLoadingOrExpanding(final android.content.ContextWrapper packageContext) {
        final PlaylistStatus status = getStatus(packageContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final android.content.ContextWrapper packageContext) {
        final PlaylistStatus status = getStatus(packageContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Podcast24419_PlaylistManager() { super("Podcast24419_PlaylistManager"); }

    @Override
    public void onCreate() {
        // broadcastManager is set here and used by every broadcast helper; the framework calls
        // onCreate before any intent is delivered.
        super.onCreate();

        // Used to send broadcasts
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit() writes synchronously, so the status is on disk before the following broadcast goes
     * out.
     */
    private void writeStatusPref(final String key, final PlaylistStatus value) {
        final android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            final android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlist_id) {
        final Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, e.g. CANCELLED_LOADING or
        // ERROR_SAVING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
	public void onDestroy() {
		// A running save is left alone so the file is not cut off; a read or write otherwise in
		// progress, and a builder still adding or building, is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isReading() || playlistFile.isWriting()) {
					playlistFile.state = Playlist.PlaylistFile.CacheState.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isAdding() || playlistBuilder.isBuilding()) { playlistBuilder.cancel(); }
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist;
		
		if (intent == null) { return; }

		final String action = intent.getAction();
		
		// LOADING is stored first so isLoadingOrExpanding reports true while the file is read.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long max_age = intent.getLongExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
            if (filename != null && !filename.equals("")) {
                playlist = loadPlaylist(filename, max_age);

                // If the operation was not cancelled
                if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                    // Send a PLAYLIST_LOADED broadcast
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast;

                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so receivers calling getCurrentPlaylist get the
                            // playlist named in the broadcast.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }

                    // If the playlist could not be loaded then send a PLAYLIST_NOT_LOADED broadcast
                    else {
                        final Intent broadcast;

                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // A cancelled load sends only ERROR, never LOADED or NOT_LOADED.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else {
                // A missing or empty filename is reported as ERROR_LOADING without touching any
                // file.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
		}
		
		else if (ACTION_EXPAND.equals(action)) {
			PlaylistStatus errorStatus;

			setStatus(PlaylistStatus.EXPANDING);
			
			// Get the playlist to expand
			final Playlist source = currentPlaylist;

			// If the playlist exists
			if (source != null) {
				// Captured so the error broadcast can name the source even if the builder produced
				// no playlist.
				final String playlistId = source.id;
				final String[] files;
				final String[] titles;
				final String[] descriptions;
				final String[] trackTypes;
				// All four ids must be supplied; the default 0 names no resource, and
				// getStringArray throws Resources.NotFoundException for an unknown id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final android.content.res.Resources resources;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Examples: filename "" gives false whatever the flag; a null filename with the
				// flag true gives true, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// If a cancel was called
				if (cancelled) {
					// Cancelled before building started, so no builder is created and the later
					// check lands on the null-playlist branch.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
					playlist = null;
				}

				// If the current playlist is defined
				else if (source != null) {
					resources = getResources();

					// If the app resources exist
					if (resources != null) {
                        // Create a PlaylistBuilder instance to build the track list
                        playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.title);
						// If the PlaylistBuilder was created
						if (playlistBuilder != null) {
							// Use the specified Resources to pass information to the PlaylistBuilder
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);

                            // The builder gets only id and title from its constructor, so the
                            // remaining metadata is copied across from the source by hand.
                            playlistBuilder.author = source.author;
                            playlistBuilder.link = source.link;
                            playlistBuilder.description = source.description;
                            playlistBuilder.imageUrl = source.imageUrl;
                            playlistBuilder.itemClass = source.activityClassName;

                            // Build the expanded Playlist
							playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
                        // If the PlaylistBuilder instance could not be created somehow
						else {
							playlist = null;
						}
					}
					// If the app's resources could not be accessed
					else {
						playlist = null;
					}
				}
				else {
					playlist = null;
				}
				
				// If the expand process was cancelled or a problem occurred
				if (((playlistBuilder != null) && playlistBuilder.isCancelled()) ||
					playlist == null) {
					// A cancelled builder is reported as CANCELLED_EXPANDING even when it still
					// returned a playlist; only otherwise does a null playlist mean
					// ERROR_EXPANDING.
					if (((playlistBuilder != null) && playlistBuilder.isCancelled())) {
						errorStatus = PlaylistStatus.CANCELLED_EXPANDING;
					}
					else {
						errorStatus = PlaylistStatus.ERROR_EXPANDING;
					}
					setStatus(errorStatus);
					broadcastError(null, playlistId);
				}
				
				// If the playlist was NEITHER cancelled NOR the source of a problem
				else {
					// Ordering is EXPANDED, audio cache update, currentPlaylist and broadcast,
					// then the optional save, so receivers of PLAYLIST_EXPANDED may see the status
					// move on to SAVING.
					setStatus(PlaylistStatus.EXPANDED);

                    // Update the audio service's cached playlist
					AudioService.updateCachedPlaylist(playlist);

					// Send a PLAYLIST_EXPANDED broadcast
					if (playlist != null) {
                        final Intent broadcast;

                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // If a save after expanding should occur
					if (saveAfterExpanding) {
						// Runs on the same worker thread, so any intent queued behind this one
						// waits for the save too.
						savePlaylist(playlist, filename);
					}
				}
			}
			
			else {
				// No source playlist was set, so the error broadcast carries neither filename nor
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}

		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again only when its arguments are valid; otherwise it
			// replaces this with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Podcast24419_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		}
		
		else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The fields are volatile because this runs on the main thread while
				// onHandleIntent reads them on the worker thread.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.CacheState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// stopSelf() with no id stops the service even with intents still queued, and
				// onDestroy then cancels remaining work.
				stopSelf();
			}
		}
		// Always delegates so IntentService queues the intent, the cancel intent included, and
		// keeps its restart behaviour.
		return(super.onStartCommand(intent, flags, startId));
	}
}
