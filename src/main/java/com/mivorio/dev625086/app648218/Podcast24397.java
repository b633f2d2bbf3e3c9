/*
 * Activity that lists the podcast's episodes in a RecyclerView, plays them through a bound
 * AudioService and downloads them through a bound AudioCacheService. onStart binds both services
 * and registers four local broadcast receivers. onStop saves an expandable playlist, cancels the
 * cache sync task, unbinds the services and unregisters the receivers, so most service calls here
 * check for null first. The playlist is built from resource arrays, or loaded and expanded by
 * Podcast24397_PlaylistManager; the answer arrives through PlaylistManagerReceiver, and
 * onPlaylistLoaded or onPlaylistExpanded then swaps the new list in, hands it to the service and
 * redraws. CacheSyncTask reconciles each track's cache entry with the files on storage and with
 * the service's current track. Context menu entries carry the track position as item id and the
 * action as group id, and the sound actions pass through write-settings and storage permission
 * steps before SetRingtoneService starts.
 */
package com.mivorio.dev625086.app648218;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Main media playlist activity that shows the list of tracks in the playlist.
 * Each item in the list can be played/seeked using various controls. The
 * user can also start/stop the background service running the audio playback
 * (AudioService) from here.
 */
public class Podcast24397
		extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.OnEpisodeClickListener,
		PlaylistAdapter.ContextMenuListener {

	// Dialog IDs
	static final int DIALOG_TRACK_INFO = 2; // AlertDialog
	/**
	 * Managed progress dialog shown while a track's details are fetched. onContextItemSelected
	 * sets pendingItem before showing it, onPrepareDialog picks and starts the fetch, and
	 * showTrackInfo removes it before opening DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it about the
	 * key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Static, so the value holds for all instances; it gates the download and download-and-play
	 * context menu entries. CacheSyncTask.doInBackground declares a local of the same name, and
	 * its queued-download check reads that local instead.
	 */
	private static boolean canDownload = true;

	/**
	 * Obtained in onCreate; every receiver below is registered with it in onStart and unregistered
	 * in onStop, so broadcasts reach them only between those two calls.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set when audioConnection connects and cleared only in onDestroy, so between onStop and the
	 * next connection it still holds the previously bound service; audioBound tells whether the
	 * binding is live.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects and cleared in onStop after unbinding. It also serves the
	 * adapter as its CacheSource, which is why a disconnect and onStop detach it from the adapter.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Most recently started CacheSyncTask. Each connection or LOADED broadcast replaces it with a
	 * new task without touching the earlier one, and onStop cancels only the task held here.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Inflated once by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its views and
	 * onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. onSaveInstanceState captures it while the dialog
	 * shows, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 so new details open at
	 * the top.
	 */
	int trackInfoScrollY;

	/**
	 * -1 until onCreate fills it from AppUtils.getAppThemeId; the share actions pass it to
	 * AppUtils.getAppName for their fallback text.
	 */
	int podcastId = -1;

	/**
	 * Sound type being set while permissions are requested: 1 ringtone, 2 notification, 3 alarm,
	 * -1 none. With permissionTrackIndex it survives the trip to the write-settings screen or the
	 * runtime prompt, and every outcome sets both back to -1.
	 */
	private int permissionRequestType = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Text of the track info dialog. showTrackInfo writes these, onPrepareDialog copies them into
	 * views, and onSaveInstanceState and onCreate carry them across recreation; a null or empty
	 * value hides its section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Track whose details are being fetched, null when no fetch runs. It is saved under
	 * "GettingTrackInfo", and onCreate treats its presence like an open info dialog when choosing
	 * the playlist's load age.
	 */
	AudioItem pendingItem;
	/**
	 * Metadata task started by onPrepareDialog; cancelled when the progress dialog is cancelled
	 * and in onDestroy, and cleared by showTrackInfo and clearTrackInfo once a result is in.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a stream's URL by isNewBadHtml to decide whether stream metadata is fetched;
	 * saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * playlistExpandable is true when the track type and file arrays exist
	 * (Playlist.hasResources); only then is the playlist loaded and expanded through
	 * Podcast24397_PlaylistManager and saved in onStop. autoPlayPending asks for the first track
	 * once playlist and service both exist; retainingInstance is set in
	 * onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean playlistExpandable, autoPlayPending, retainingInstance;
	/**
	 * startProgressPending remembers an expandRefreshAction call made before the options menu
	 * existed, and onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh
	 * item stays in the menu; both are saved with the instance state.
	 */
	private boolean startProgressPending, needRefreshAction;

	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSource highlightedItem;
	/**
	 * Cleared in onStop; progressUpdater and the POSITION_CHANGED handler write to it only while
	 * it is non-null.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Looked up lazily by setStatusText and dropped by playTrackAt and onStop so the next lookup
	 * finds the current view.
	 */
	private TextView trackTitleView;
	/**
	 * cacheStarted and cacheBound keep onStart from starting and binding the cache service twice;
	 * onStop resets both after unbinding.
	 */
	private boolean cacheStarted;
	private boolean cacheBound;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
	 * dialog only while it is set, and it is saved as "ShowingTrackInfo".
	 */
	boolean showingTrackInfo;
	/**
	 * One Toast reused by the shuffle and repeat controls, so repeated taps change the text of the
	 * same toast instead of queuing new ones.
	 */
	private Toast toast = null;
	private int lastSeekPosition = -536870913, lastSeekTarget = -536870913;
	/**
	 * Last status line, kept so onSaveInstanceState can carry an error message from the audio
	 * service across recreation.
	 */
	private String statusText;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * audioBound is true while audioConnection is connected. audioBindRequested is set when a bind
	 * is issued from onStart or playTrackAt, so a second bind is not issued before the first
	 * connects; onStop clears both only when the binding had connected.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds and are checked
	 * again in onContextItemSelected before acting. shareVisible controls the share action of the
	 * options menu instead.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * Blinks the current time display.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables that showTrackInfo and
	 * onPrepareDialog post to it run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick shows the time view when blinkVisible is true and hides it otherwise, then flips
	 * the flag; starting from false, the first tick hides the time and the second shows it.
	 * Nothing happens before the time view has been found.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Podcast24397.this.currentTimeView != null) {
				Podcast24397.this.currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Podcast24397.this.blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and the current time while the track plays.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs only while both the service and the seek bar exist; otherwise the loop ends
			// without rescheduling.
			if (Podcast24397.this.audioService != null && Podcast24397.this.progressBar != null) {
				// -1 means the service reports no position: the bar is then set to -1 and the
				// label shows 0:00. Any other value moves the bar and is shown as formatted by
				// TimeFormatter.
				int msecs = Podcast24397.this.audioService.getCurrentPosition();
				if (msecs != -1) {
					Podcast24397.this.progressBar.setProgress(msecs);
					String timeString = TimeFormatter.formatTime(msecs);
					// The time view is looked up on first use and kept in the field for later
					// ticks and for the blink timer.
					if (Podcast24397.this.currentTimeView == null) {
						Podcast24397.this.currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (Podcast24397.this.currentTimeView != null) {
						Podcast24397.this.currentTimeView.setText(timeString);
					}
				} else {
					Podcast24397.this.progressBar.setProgress(msecs);
					if (Podcast24397.this.currentTimeView == null) {
						Podcast24397.this.currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (Podcast24397.this.currentTimeView != null) {
						Podcast24397.this.currentTimeView.setText("0:00");
					}
				}

				// Reposts itself on the seek bar's queue once a second while the service plays, so
				// the loop stops on its own at pause or stop and must be posted again to resume.
				if (audioService.isPlaying()) {
					Podcast24397.this.progressBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Connection to the audio service; syncs its playlist with ours and
	 * starts any requested auto play once bound.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder binder) {
			// Fetch the audio service reference
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;

			// With no playlist in the service, or an empty one, ours becomes the service's. If the
			// service already holds the same playlist, we adopt its instance instead, so list and
			// service share one current index and playback state. A different non-empty playlist
			// in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Sync the list's cache states with the services
				cacheTask = new CacheSyncTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}

				// Play a specific track if requested. As in updateList, it starts only when the
				// service is stopped, or paused on a different playlist.
				boolean sameAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !sameAudioPlaylist);
				// An explicit index from the launching intent wins over autoPlayPending. Both are
				// cleared whether or not playback started, so a reconnect does not replay.
				// Example: AutoPlayTrack 3 while the service is paused on another playlist plays
				// index 3; paused on this playlist, it stays paused and the index becomes -1.
				if (autoPlayIndex >= 0) {
					if (mayStart)
						playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayStart)
						playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
			// that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its reference until onDestroy.
			audioBound = false;
		}
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder binder) {
			// Fetch the cache service reference
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Load the shared and this podcast's cache files
			audioCacheService.switchToFile("audio_cache.dat");
			// The shared cache file is switched to first, then this podcast's file is merged;
			// onStart repeats the same two calls when the binding is already live, and
			// AudioCacheServiceReceiver reruns CacheSyncTask when either file reports LOADED.
			audioCacheService.mergeCacheFile("Podcast24397_cache.dat");

			// Caching is turned on for the service only when it is playing this playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setCacheEnabled(true);
			}

			// Lets each row show its track's download state from the cache service.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}

			// Update the display that may or may not show the cache progress
			cacheTask = new CacheSyncTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The adapter stops reading cache state; the audioCacheService field itself is left
			// for onStop to clear.
			cacheBound = false;
			highlightedItem = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((CacheSource) null);
			}
		}
    };

	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
	 * refreshList and audioConnection first finds both the playlist and the service consumes it.
	 */
	private int autoPlayIndex = -1;


	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24397_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {

		String[] parentsArray = getResources().getStringArray(R.array.activity_000_classes);

		return parentsArray;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Builds an intent that can be used to communicate with the AudioService
	 * that plays our podcast audio files.
	 *
	 * @param context      a {@link Context} object
	 * @param playlist     a {@link Playlist}
	 * @param trackIndex   position of the track in the playlist
	 * @param episodeTitle the track title passed to the service
	 * @return an {@link Intent} that can be sent to the AudioService
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String episodeTitle) {
		// Explicit PLAY intent addressed to AudioService; player type 2 is the same value this
		// activity writes into audioService.playerType wherever it hands over a playlist.
		Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null,
				context, AudioService.class);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
		// The playlist id is added only when a playlist exists; the other extras are always
		// present.
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
		}

		// Tell the service how to load the playlist if it has to.
		intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast24397_PlaylistManager.getPrefix());
		// A null or empty title adds no TITLE extra.
		if (episodeTitle != null && !episodeTitle.isEmpty()) {
			intent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", episodeTitle);
		}

		// Names the same JSON file that loadPlaylist and savePlaylist use.
		Intent loadIntent = Podcast24397_PlaylistManager.createLoadIntent(context, "Podcast24397_playlist.json");
		// Each load PendingIntent gets a fresh request code so PendingIntent matching never
		// returns one built for an earlier call. Android 12 and later demand FLAG_IMMUTABLE.
		PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

		return intent;
	}

	/**
	 * Wraps buildPlayIntent for download-and-play, where the cache service receives it. Callers
	 * pass a fresh RequestCodes.next() value: PendingIntent matching ignores extras, so reusing a
	 * code for an equal intent without FLAG_UPDATE_CURRENT would return an existing PendingIntent
	 * carrying another track's index.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String episodeTitle, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, trackIndex, episodeTitle);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

		return pendingIntent;
	}

	/**
	 * Builds share text: the title, then album, artist and formatted publish date in parentheses
	 * when any is present, then the URL, all wrapped in R.string.listening_to. Example: title "Ep
	 * 1", artist "Host", no album or date gives "Ep 1 (Host) " followed by the URL. A null track
	 * gives the format applied to an empty string.
	 */
	private String describeItem(AudioItem track) {
		String description = "";

		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				description = title;
				String album = track.album;
				String artist = track.artist;
				String year = track.publishedDate;
				Date dateyear = null;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses appear only when at least one of album, artist or date is non-empty,
				// and the present parts are joined with ", " in that order.
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							// The publish date goes through DateParser and is formatted by
							// DateUtils as an abbreviated date in the device's locale.
							dateyear = DateParser.parse(year);
							description += ", " + DateUtils.formatDateTime(this, dateyear.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							dateyear = DateParser.parse(year);
							description += ", " + DateUtils.formatDateTime(this, dateyear.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						dateyear = DateParser.parse(year);
						description += DateUtils.formatDateTime(this, dateyear.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					description += ")";
				}
				if (description.length() > 0) {
					description += " ";
				}
				description += track.url;
			} else {
				// No title: the description is the URL alone, or stays empty when the URL is null
				// or empty.
				title = track.url;
				if (title != null && title.length() > 0) {
					description = track.url;
				}
			}
		}

		description = getString(R.string.listening_to, description);

		return description;
	}

	/**
	 * Shuffle mode comes from the local playlist first, then the service's play order, then
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getPlayOrder();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * The refresh item's action view serves as the progress indicator. If the menu has not been
	 * created yet, startProgressPending records the request and onCreateOptionsMenu expands it
	 * later.
	 */
	private void expandRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * Clears startProgressPending even when the item is missing, so a menu created later does not
	 * show progress for a finished refresh.
	 */
	private void collapseRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	/**
	 * Asks Podcast24397_PlaylistManager to load the saved JSON playlist, passing maxAgeMS as
	 * MAX_AGE_MILLISECS. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * latter makes PlaylistManagerReceiver call expandPlaylist. Callers pass 0 or 86400000, which
	 * is 24 × 60 × 60 × 1000 milliseconds, one day.
	 */
	private void loadPlaylist(long maxAgeMS) {
		Intent loadIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.action.LOAD", null,
				Podcast24397.this, Podcast24397_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME",
				"Podcast24397_playlist.json");
		loadIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(loadIntent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager: an empty
	 * playlist with this activity's name, manual source, current shuffle mode and repeat off
	 * becomes the manager's current playlist, then the EXPAND request names the four arrays and
	 * asks for a save afterwards. Progress shows until onPlaylistExpanded or an ERROR_EXPANDING
	 * broadcast collapses it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast24397_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast24397/podcast_playlist_7";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24397_Episode";
		Playlist newPlaylist = builder.build();
		// Stored through the static setter before startService, so it is in place when the expand
		// request is handled.
		Podcast24397_PlaylistManager.setCurrentPlaylist(newPlaylist);

		expandIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24397_track_files);
		expandIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24397_track_titles);
		expandIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24397_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24397_track_types);
		expandIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME",
				"Podcast24397_playlist.json");
		expandIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		expandRefreshAction();
	}

	/**
	 * Hands the current playlist to the manager through the same static setter, then queues a SAVE
	 * to the JSON file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.action.SAVE", null,
				Podcast24397.this, Podcast24397_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME",
				"Podcast24397_playlist.json");
		Podcast24397_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Creates the adapter on the first call, with this activity as episode-click and context menu
	 * listener, or swaps the playlist and cache source into the existing one. It then scrolls to
	 * the saved row and consumes any pending auto-play. Nothing happens before onCreate has found
	 * the RecyclerView.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast24397
			));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				// A null cache source is not pushed into an existing adapter; disconnect and
				// onStop detach it themselves.
				if (audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		// Same rule as audioConnection: playback starts only when the service is stopped, or
		// paused on a different playlist, and the request is dropped either way once both playlist
		// and service exist.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean sameAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAudioPlaylist)) {
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean sameAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAudioPlaylist)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Marks the track current in the local playlist, hands the playlist to the service and starts
	 * playback through a PLAY intent with the track index and, when the cache knows one, a resume
	 * position. Nothing is sent if the adapter has no item at that index or the service is not
	 * connected.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = (AudioItem) adapter.getItem(trackIndex);
		}

		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					Podcast24397.this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				// Saved resume position for this URL; a negative value means none, so no SEEK_TO
				// extra is added. Example: a saved 90000 adds SEEK_TO 90000, while -1 adds
				// nothing.
				int seekTo = audioCacheService.getSavedPosition(track.url);
				if (seekTo >= 0) {
					playIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
				}
			}
			startService(playIntent);
			// Dropped so setStatusText looks the title view up again.
			trackTitleView = null;

			// Without a live binding the play intent is also used to bind, so the service
			// reference arrives through audioConnection; audioBindRequested keeps onStart from
			// binding again meanwhile.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored. The intent carries the
	 * index as TRACK_INDEX and is launched through AdLoader, while the list itself travels through
	 * Podcast24397_PlaylistManager.setCurrentPlaylist; CLEAR_TOP brings back an episode screen
	 * already in the task instead of stacking another.
	 */
	@Override
	public void onEpisodeClick(int position) {
		if (position < 0) {
			return;
		}

		Intent podcastEpisodeIntent = new Intent(this, Podcast24397_Episode.class);
		podcastEpisodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		podcastEpisodeIntent.putExtra("TRACK_INDEX", position);
		Podcast24397_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.launch(this, new IntentLauncher(this, podcastEpisodeIntent));
	}

	/**
	 * Each entry's group id is the action and its item id the list position, which
	 * onContextItemSelected decodes with the same constants. Invalid positions give an empty menu,
	 * and without a bound cache service only the sound, share and track info entries appear.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final int menuShareStart = 4;
			final int menuCacheDownloadAndPlay = 11;
			final int menuCacheDownload = 12;
			final int menuCacheDownloadCancel = 13;
			final int menuCacheStream = 14;
			final int menuPlay = 15;
			final int menuPause = 16;
			final int menuStop = 17;
			final int menuRewind = 18;
			final int menuDeleteDownloaded = 19;

			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Should we show the download/download-and-play menus?
			if (audioCacheService != null) {
				// Remote, downloadable tracks with no cached file get download, cancel and stream
				// entries chosen by cache status, plus pause, stop and rewind by playback; every
				// other track goes to the else branch with play, pause, stop, rewind and delete.
				if (trackItem != null &&
						trackItem.isDownloadable() && !trackItem.isLocalFile() &&
						!audioCacheService.hasCachedFile(trackItem.url)) {
					if (canDownload) {
						boolean enabled = enableCacheDownloadMenu(trackItem.url);
						if (enabled) {
							// Download-and-play is withheld while the track is already streaming;
							// plain download is still offered.
							if (audioCacheService.getStatus(trackItem.url) != CacheItem.CacheStatus.STREAMING) {
								menu.add(menuCacheDownloadAndPlay,
										position, Menu.NONE,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(menuCacheDownload, position,
									Menu.NONE,
									R.string.audio_context_menu_download);
						}
					}
					boolean enabled = enableCacheDownloadCancelMenu(trackItem.url);
					if (enabled) {
						menu.add(menuCacheDownloadCancel, position,
								Menu.NONE,
								R.string.audio_context_menu_cancel_download);
					}
					enabled = enableCacheStreamMenu(trackItem.url);
					if (enabled) {
						menu.add(menuCacheStream, position,
								Menu.NONE,
								R.string.audio_context_menu_stream);
					}

					// Pause and stop apply only when the service plays this playlist and this row
					// is its active index.
					boolean currentlyPlaying = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isActiveIndex(position);
					if (currentlyPlaying && audioService.isPlaying()) {
						menu.add(menuPause, position,
								Menu.NONE,
								R.string.audio_context_menu_pause);
					}
					if (currentlyPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(menuStop, position,
								Menu.NONE, R.string.audio_context_menu_stop);
						// Rewind needs a position beyond 0 from the service; for a row that is not
						// playing it depends on the cache's saved position instead.
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(menuRewind, position,
									Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getSavedPosition(trackItem.url) > 0) {
						menu.add(menuRewind, position,
								Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean currentlyPlaying = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isActiveIndex(position);
					// This branch reads the playlist's own playbackState, which
					// syncServicePlaylist copies from the service, rather than querying the
					// service's flags.
					AudioService.PlaybackState state = playlist.playbackState;

					// Play is offered unless this row is the active one and Playing; pause appears
					// while Playing or Preparing, and stop for any state but Stopped.
					if (!currentlyPlaying || state != AudioService.PlaybackState.Playing) {
						menu.add(menuPlay, position,
								Menu.NONE,
								R.string.audio_context_menu_play);
					}
					if (currentlyPlaying) {
						if (state == AudioService.PlaybackState.Playing ||
								state == AudioService.PlaybackState.Preparing) {
							menu.add(menuPause, position,
									Menu.NONE,
									R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(menuStop, position,
									Menu.NONE,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(menuRewind, position,
									Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getSavedPosition(trackItem.url) > 0) {
						menu.add(menuRewind, position,
								Menu.NONE,
								R.string.audio_context_menu_rewind);
					}

					// Delete is offered only when the cache holds a file for the URL.
					if (trackItem != null && audioCacheService.hasCachedFile(trackItem.url)) {
						menu.add(menuDeleteDownloaded, position,
								Menu.NONE,
								R.string.audio_context_menu_delete);
					}
				}
			}

			// Groups 1, 2 and 3 become ringtone, notification and alarm in onContextItemSelected,
			// and group 6 opens track info; these entries ignore cache state.
			if (ringtoneAllowed) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm);
			}
			if (shareEnabled) {
				menu.add(menuShareStart, position,
						Menu.NONE,
						R.string.audio_context_menu_share);
			}
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Download is allowed unless the track is queued, downloading, already downloaded or playing;
	 * false when the cache service is not bound.
	 */
	private boolean enableCacheDownloadMenu(String uri) {
		boolean enabled = false;

		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
			enabled = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
					status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
		}

		return enabled;
	}

	/**
	 * Cancel is offered only while a download is in progress.
	 */
	private boolean enableCacheDownloadCancelMenu(String uri) {
		return (audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Streaming is allowed unless the track is streaming, downloading, downloaded or playing.
	 */
	private boolean enableCacheStreamMenu(String uri) {
		boolean enabled = false;

		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
			enabled = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
					status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
		}

		return enabled;
	}

	/**
	 * Prev and next use this to choose between commanding the service and moving the local index,
	 * and AudioServiceReceiver ignores broadcasts while it is false.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Checks in order that external storage is mounted, the playlist and index are valid, the
	 * track is not a live stream and, for ringtones, that the device has phone service; each
	 * failure shows a long toast. Only then is SetRingtoneService started with the item, the
	 * playlist's asset folder and the type.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, describeSoundType(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem trackItem = null;
			if (playlist.isValidIndex(trackIndex)) {
				trackItem = playlist.getItem(trackIndex);
			}
			if (trackItem != null) {
				if (trackItem.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, describeSoundType(type)),
							Toast.LENGTH_LONG).show();
				} else {
					// Ringtones can't be set on devices without phone service
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", trackItem);
						intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
						intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to a label for the error toasts in setAsSound, its only
	 * callers; any other value throws IllegalArgumentException.
	 */
	private String describeSoundType(int type) {
		String description = null;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				description = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				description = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				description = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return description;
	}

	/**
	 * Scrolls to the row saved under "listIndex" in this activity's private preferences, or to the
	 * top when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first completely visible row; NO_POSITION, as when no row is fully visible or the
	 * list is empty, is stored as 0. The playback state name and current track go into the same
	 * preferences, and commit writes synchronously. Runs from onPause and before a refresh.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			// Save the position of the list so we can restore it next time
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);

					if (playlist != null) {
						// Save playback state and current track
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Before Android 6.0 (M) WRITE_SETTINGS is granted at install, so the answer is true; from M
	 * on the user grants it on a system screen and Settings.System.canWrite reports it.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE blocks
	 * setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	/**
	 * A text color of -1 leaves toolbarTextColor unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int textColor, int backgroundColor) {
		if (textColor != -1) {
			toolbarTextColor = textColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
	 * result code is not consulted: canWriteSettings re-checks the grant, and on success the saved
	 * sound request continues into the storage step; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && permissionTrackIndex != -1) {
					retryWithStoragePermission(permissionRequestType,
							permissionTrackIndex);
				}
			} else {
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Request codes 1 to 3 are permissionRequestType values passed to requestPermissions, and the
	 * case fall-through turns them into a sound type: entering at 1 sets TYPE_RINGTONE and the
	 * later checks see it is no longer -1, while entering at 2 gives TYPE_NOTIFICATION. The sound
	 * is set only if the first result is granted, and the saved request is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int requestType = -1;
		switch (requestCode) {
			case 1:
				requestType = RingtoneManager.TYPE_RINGTONE;
			case 2:
				if (requestType == -1) {
					requestType = RingtoneManager.TYPE_NOTIFICATION;
				}
			case 3:
				if (requestType == -1) {
					requestType = RingtoneManager.TYPE_ALARM;
				}
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, requestType);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		permissionRequestType = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Remembers the request, then explains why write-settings access is needed; OK opens the
	 * system screen for this package with request code 50, and Cancel or dismissing clears the
	 * request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
		permissionRequestType = requestType;
		permissionTrackIndex = trackIndex;

		DialogInterface.OnClickListener requestWriteSettingsAction = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// ACTION_MANAGE_WRITE_SETTINGS takes the app as a package: URI, so the
						// screen opens on this app's entry.
						intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestType = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		};

		showPermissionRationale(getString(R.string.write_settings_permission_request),
				requestWriteSettingsAction, cancelAction);
	}

	/**
	 * Second step after write-settings access: storage permission where it applies, then
	 * setAsSound. The request type doubles as the runtime permission request code so
	 * onRequestPermissionsResult can recover it.
	 */
	private void retryWithStoragePermission(final int requestType, final int trackIndex) {
		permissionRequestType = requestType;
		permissionTrackIndex = trackIndex;

		// From Android 10 the sound goes into the media store without it (and it is no longer
		// granted).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// If Android says a rationale should be shown, the user sees an explanation first and
			// OK issues the request; otherwise the request goes out directly.
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				DialogInterface.OnClickListener requestWriteSettingsAction = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast24397.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestType = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestType = -1;
						permissionTrackIndex = -1;
					}
				};

				showPermissionRationale(getString(R.string.file_save_permission_request),
						requestWriteSettingsAction, cancelAction);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// Permission held or not needed: types 1, 2 and 3 map to ringtone, notification and
			// alarm, any other value does nothing, and the saved request is cleared.
			switch (requestType) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestType = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument, so OK and
	 * Cancel pass through the same switch.
	 */
	private void showPermissionRationale(String explanation,
	                                     DialogInterface.OnClickListener action,
	                                     DialogInterface.OnCancelListener cancelAction) {
		android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(explanation)
			.setPositiveButton(android.R.string.ok, action)
			.setNegativeButton(android.R.string.cancel, action)
			.setOnCancelListener(cancelAction)
			.create();
		builder.show();
	}

	/**
	 * Handles the transport controls and the shuffle and repeat indicators. Play hands our
	 * playlist to the service and plays the current index, or 0 without a playlist; pause and stop
	 * are forwarded as intents. Prev and next command the service only when it plays this
	 * playlist, otherwise they move the local current index and redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent newIntent = new Intent(audioService.getPlayAction(), null,
							Podcast24397.this, audioService.getClass());
					newIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					newIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
					startService(newIntent);

					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast24397");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, Podcast24397.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, Podcast24397.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null,
							Podcast24397.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast24397.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null,
							Podcast24397.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast24397.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode;
				String text;
				// Toggles from the current mode: SEQUENTIAL becomes SHUFFLE, and any other mode
				// becomes SEQUENTIAL.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					text = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					text = getString(R.string.audio_shuffle_is_off);
				}
				// The playlist is the service's too while it plays this playlist.
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(text);
				toast.show();
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a playlist the cycle
				// starts from OFF, so the tap sets ONE_TRACK on the service alone.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						String text = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, text);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						text = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, text);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						text = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, text);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, persists its name under REPEAT_MODE in the
	 * preferences file named after SoundBoardActivity, and shows the message only when it is
	 * non-empty; the options menu passes null for a silent change.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save it
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev625086.app648218.SoundBoardActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int menuSetRingtoneStart = 1;
		final int menuSetNotificationSoundStart = 2;
		final int menuSetAlarmSoundStart = 3;
		final int menuShareStart = 4;
		final int menuTrackInfo = 6;

		final int menuCacheDownloadAndPlay = 11;
		final int menuCacheDownload = 12;
		final int menuCacheDownloadCancel = 13;
		final int menuCacheStreamAndPlay = 14;
		final int menuCachePlay = 15;
		final int menuPause = 16;
		final int menuStop = 17;
		final int menuRewind = 18;
		final int menuDeleteDownloaded = 19;

		// Context menu items carry the track position as the item id and the action as the group
		// id. onCreateItemContextMenu uses the same group constants, so the two sets must stay in
		// step.
		int trackIndex = item.getItemId();

		// An item id of -1 carries no position and goes to the superclass, as does any unknown
		// group below.
		if (trackIndex != -1) {
			int category = item.getGroupId();
			Intent intent = null;
			PendingIntent pendingIntent;
			boolean refresh = false;

			switch (category) {
				// pendingItem is set before showDialog because onPrepareDialog, run on each show,
				// reads it to choose and start the fetch.
				case menuTrackInfo:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							pendingItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				// Shares describeItem's text as plain text through ACTION_SEND, falling back to
				// the app name when empty; a missing playlist or track shows a toast and starts
				// nothing.
				case menuShareStart:
					if (shareEnabled) {
						String text = "";

						if (playlist != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								text = describeItem(track);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Each sound type first needs write-settings access, then storage permission; the
				// code 1, 2 or 3 travels through both steps.
				case menuSetRingtoneStart:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							retryWithStoragePermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;

				case menuSetNotificationSoundStart:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							retryWithStoragePermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;

				case menuSetAlarmSoundStart:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							retryWithStoragePermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;

				// Without a bound cache service the download is requested by a DOWNLOAD intent
				// with AUTOPLAY false; with one, it is called directly. Live streams and
				// non-downloadable tracks are skipped.
				case menuCacheDownload:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.isLiveStream()) {
							if (audioCacheService == null) {
								Intent cacheIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", trackItem.url);
								cacheIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else {
								audioCacheService.download(trackItem.url, false);
							}
						}
					}
					break;

				// Builds the PendingIntent that plays this track and gives it to the cache
				// service, as AUTOPLAY_INTENT when sending an intent or as the downloadFile
				// argument when bound. The fresh request code keeps each track's PendingIntent
				// distinct.
				case menuCacheDownloadAndPlay:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.isLiveStream()) {
							int requestCode = RequestCodes.next();
							pendingIntent = buildPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
							if (pendingIntent != null) {
								if (audioCacheService == null) {
									Intent cacheIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", trackItem.url);
									cacheIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								} else {
									audioCacheService.downloadFile(trackItem.url,
											false, true,
											pendingIntent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast24397");
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case menuCacheDownloadCancel:
					if (playlist != null && audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.url);
						}
					}
					break;

				// Stream and play both start playback directly through playTrackAt.
				case menuCacheStreamAndPlay:
				case menuCachePlay:
					playTrackAt(trackIndex);
					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast24397");
					break;

				case menuDeleteDownloaded:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							if (audioCacheService == null) {
								Intent cacheIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", trackItem.url);
								startService(cacheIntent);
							} else {
								audioCacheService.deleteCachedFile(trackItem.url);
							}
						}
					}
					break;

				// Pause and stop act only when the service plays this playlist and the row is its
				// active index, so an entry from a stale menu cannot stop another list's track.
				case menuPause:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isActiveIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								Podcast24397.this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case menuStop:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isActiveIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								Podcast24397.this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				// Rewind seeks the service to 0 if this row is playing and, with a bound cache,
				// sets the URL's stored progress to 0; the list is redrawn when either happened.
				case menuRewind:
					if (audioService != null && playlist != null) {
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isActiveIndex(trackIndex);
						if (playing) {
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							audioService.seekTo(0);
						}
						refresh = playing;
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(trackIndex),
									0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			// Every recognised group is reported handled, even when its guards let nothing happen.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Shows the dialog with the details of the given track, using the stream
	 * metadata when there is any.
	 *
	 * @param item   the track to show
	 * @param result the stream metadata, or {@link StreamInfo#empty()}
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo result) {
		// The info request is finished
		pendingTask = null;
		this.pendingItem = null;

		if (handler != null) {
			// Posted to the main-thread handler, so the dialog calls run there whatever thread
			// invoked showTrackInfo.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Discards the progress dialog so a later info request creates it afresh.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";

					// The comparison is against StreamInfo.empty() by reference. Any other
					// result is treated as stream metadata.
					if (result != null && result != StreamInfo.empty()) {
						String eol = System.getProperty("line.separator");
						// Example: title "Live" with now-playing "Song" becomes "Live", a blank
						// line, then "Song"; an empty now-playing text leaves the title alone.
						trackTitle = result.getNowPlaying().length() > 0 ? item.title + eol + eol + result.getNowPlaying() :
								item.title;
						StringBuilder sb = new StringBuilder();
						// A nonzero online is shown as online.
						sb.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						// The following lines list current and unique listeners, peak and maximum
						// listeners and the bitrate, each on its own line.
						sb.append(eol).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
						sb.append(eol).append(getString(R.string.metadata_peak_listeners, result.peakListeners));
						sb.append(eol).append(getString(R.string.metadata_max_listeners, result.maxListeners));
						sb.append(eol).append(getString(R.string.metadata_bitrate, result.bitrate));
						shoutcast = sb.toString();
					} else {
						trackTitle = item.title;
					}
					trackShoutcast = shoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// and only the title, the stream block and the description can show.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showingTrackInfo must be true before showDialog, because onPrepareDialog
					// fills the views only while it is set.
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * True when the URL is non-null and differs from lastBadHtml; with lastBadHtml null, any
	 * non-null URL counts as new. onPrepareDialog fetches stream metadata only for new URLs and
	 * otherwise shows the dialog with StreamInfo.empty().
	 */
	private boolean isNewBadHtml(String html) {
		boolean isNewHtml = false;

		if (html != null && !html.equals(lastBadHtml)) {
			isNewHtml = true;
		}

		return isNewHtml;
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String buildEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Stores the status text and shows it in the track title view.
	 *
	 * @param text the status text
	 */
	private void setStatusText(String text) {
		// Stored first so the text is kept even when no title view exists yet, then shown through
		// a lazily found view.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sets up the list, restores dialog and refresh state from the bundle, reads the auto-play
	 * index and gets a playlist: it waits on a load or expand already running, asks the playlist
	 * manager to load the saved copy when the resources support expanding, or otherwise builds the
	 * playlist directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast24397_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes never alter the RecyclerView's own size, so adapter updates skip relaying
		// out the view itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// This local shadows the field and also becomes true when a fetch was in progress; it only
		// decides the playlist's load age below.
		boolean showingTrackInfo = false;

		if (podcastId == -1) {
			podcastId = AppUtils.getAppThemeId(this);
		}

		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingItem = (AudioItem)
					icicle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			trackTitle = icicle.getString("TrackInfoTitle");

			trackAlbum = icicle.getString("TrackInfoAlbum");

			trackArtist = icicle.getString("TrackInfoArtist");

			trackYear = icicle.getString("TrackInfoYear");

			trackShoutcast = icicle.getString("TrackInfoShoutcast");

			trackDescription = icicle.getString("TrackInfoDescription");

			trackInfoScrollY = icicle.getInt("TrackInfoScrollY",
					0);
			statusText = icicle.getString("StatusText");
			// A restored status text is put back on screen at once.
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressPending =
					icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					icicle.getBoolean("NeedRefreshAction");
			playlistExpandable =
					icicle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the intent has no AutoPlayTrack extra; refreshList or audioConnection
			// consumes the value.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// A load or expand is already running, so no new request is made and its result is awaited
		// through playlistReceiver, registered in onStart. Expandability is computed only on a
		// fresh start, since a restored bundle already carries it.
		if (Podcast24397_PlaylistManager.isLoadingOrExpanding(this)) {
			if (icicle == null) {
				playlistExpandable = Playlist.hasResources(this,
						R.array.Podcast24397_track_types,
						R.array.Podcast24397_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast24397_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		} else {
			// Expandable resources load the saved JSON copy with a maximum age of one day, or 0
			// while track info is shown or being fetched. Otherwise the playlist is built
			// synchronously from the four resource arrays and shown at once.
			playlistExpandable = Playlist.hasResources(this,
					R.array.Podcast24397_track_types,
					R.array.Podcast24397_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast24397/podcast_playlist_7";
				builder = builder.withResources(this,
						R.array.Podcast24397_track_files,
						R.array.Podcast24397_track_titles,
						R.array.Podcast24397_track_descriptions,
						R.array.Podcast24397_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24397_Episode";
				playlist = builder.build();
				refreshList();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation in displayRotation.
		WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
	}

	/**
	 * A Surface.ROTATION_* value from onCreate, -1 before it runs.
	 */
	private int displayRotation = -1;

	/**
	 * Managed dialogs: each is created once per id, then refilled by onPrepareDialog on every
	 * showDialog until removeDialog discards it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case Podcast24397.DIALOG_TRACK_INFO:
				// OK and cancel both clear showingTrackInfo, so a recreation does not reopen the
				// dialog.
				DialogInterface.OnClickListener buttonAction = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Podcast24397.this.showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Podcast24397.this.showingTrackInfo = false;
					}
				};
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.
						setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, buttonAction)
						.setOnCancelListener(cancelAction)
						.create();
				break;
			case Podcast24397.DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling acts only while a task runs: it cancels the task, forgets the item
				// and removes the dialog so the next request builds a new one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Share is pinned as an always-visible action with its icon when shareVisible, otherwise
	 * removed. The refresh item is kept only when needRefreshAction, its reference is what
	 * expandRefreshAction expands, and a progress request made before the menu existed is applied
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action is only shown when the playlist can be refreshed
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				expandRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	public void onDestroy() {
        // Cancels any running metadata fetch and forgets its item before the service reference is
        // dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        this.pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * goto_current_track opens the episode screen for the current index only when the service
	 * plays this playlist, matching onPrepareOptionsMenu. Refresh saves the scroll position and
	 * re-expands from the resources.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				boolean isPlayingPlaylist;
				int trackIndex = -1;
				if (playlist != null && audioService != null) {
					isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					trackIndex = playlist.getCurrentIndex();
				} else {
					isPlayingPlaylist = false;
				}
				if (isPlayingPlaylist && trackIndex != -1) {
					Intent episodeIntent = new Intent(this, Podcast24397_Episode.class);
					episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					episodeIntent.putExtra("TRACK_INDEX", trackIndex);
					Podcast24397_PlaylistManager.setCurrentPlaylist(playlist);
					this.startActivity(episodeIntent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.preferences:
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				this.startActivity(prefsIntent);
				handled = true;
				break;
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast24397");
				handled = true;
				break;
			// Share text prefers the service's now-playing text, unless it equals the no_track
			// string, followed by the current URL; without an active service it describes the
			// local current item, and it falls back to the app name.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						if (text.length() > 0) {
							text += " ";
						}
						text += current.url;
					}
				} else if (this.playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							Podcast24397.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// Menu shuffle and repeat changes count as handled only when a playlist exists; repeat
			// passes a null message, so no toast appears.
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			default:
				break;
		}

		// Unhandled items, including the mode items without a playlist, go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The list row is saved on every pause so the next refreshList can restore it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		retainingInstance = false;
	}

	/**
	 * Refills a managed dialog before each showing: the info dialog from the track fields, and the
	 * progress dialog by starting the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle :
								getString(R.string.track_has_no_title));
					}

					// Each optional section has a heading, a rule and a text view; all three are
					// shown when the value is non-empty and set GONE otherwise. Artist, album,
					// year, stream status and description follow the same pattern.
					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistHorzLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistHorzLine != null) {
							artistHorzLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistHorzLine != null) {
							artistHorzLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumHorzLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumHorzLine != null) {
							albumHorzLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumHorzLine != null) {
							albumHorzLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearHorzLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearHorzLine != null) {
							yearHorzLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearHorzLine != null) {
							yearHorzLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastHorzLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastHorzLine != null) {
							shoutcastHorzLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastHorzLine != null) {
							shoutcastHorzLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionHorzLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionHtml = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionHorzLine != null) {
							descriptionHorzLine.setVisibility(View.VISIBLE);
						}
						if (descriptionHtml != null) {
							descriptionHtml.setText(trackDescription);
							descriptionHtml.setVisibility(View.VISIBLE);

							// Restore the scroll position once the scroll view is laid out
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionHorzLine != null) {
							descriptionHorzLine.setVisibility(View.GONE);
						}
						if (descriptionHtml != null) {
							descriptionHtml.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Chooses the fetch: live streams query stream info only for a new URL and otherwise
			// show the dialog at once; local assets read metadata from the asset file; anything
			// else reads metadata from the URL. Each task reports to a callback bound to this
			// activity and the item.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingItem;
				if (item != null) {
					boolean streaming = item.isLiveStream();
					if (streaming) {
						// When the URL matches lastBadHtml no request is made, and the empty
						// StreamInfo leaves the stream section blank.
						boolean needMetadata = isNewBadHtml(item.url);
						if (needMetadata) {
							pendingItem = item;
							Podcast24397StreamInfoListener downloadCallback =
									new Podcast24397StreamInfoListener(this, item);
							RemoteTrackInfoTask downloader = new RemoteTrackInfoTask(downloadCallback);
							pendingTask = downloader;
							downloader.execute(new String[]{item.url});
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingItem = item;
						Podcast24397TrackInfoResultCallback callback =
								new Podcast24397TrackInfoResultCallback(this, item);

						if (item.isLocalAsset()) {
							AssetMetadataTask metadataTask =
									new AssetMetadataTask(callback);
							pendingTask = metadataTask;
							try {
								// Assets sit under the playlist's assetDir when it is set:
								// assetDir "audio" and URL "ep1.mp3" open "audio/ep1.mp3"; with no
								// folder the URL is the asset path.
								String filename = item.url;
								String audioFolder = playlist != null ? playlist.assetDir : null;
								if (audioFolder != null && !"".equals(audioFolder)) {
									filename = audioFolder + '/' + filename;
								}
								metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							} catch (IOException e) {
								// When openFd fails, for example on a missing asset, the fetch
								// state is cleared and the item goes to
								// Podcast24397ShowTrackInfoRunnable on the handler.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Podcast24397ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							RemoteMetadataTask metadataTask =
									new RemoteMetadataTask(callback);
							pendingTask = metadataTask;
							metadataTask.execute(new String[]{item.url});
						}
					}
				} else if (handler != null) {
					// No pending item: the error runnable is posted instead.
					handler.post(new Podcast24397TrackInfoErrorRunnable(this));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * goto_current_track is visible only while the service plays this playlist and it has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isPlayingPlaylist;
            int trackIndex = -1;
            if (playlist != null && audioService != null) {
                isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
            } else {
                isPlayingPlaylist = false;
            }
            item.setVisible(isPlayingPlaylist && trackIndex != -1);
        }

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returning from the background re-syncs an expandable playlist: a manager status of EXPANDED
	 * starts a new expand, SAVED reloads the saved copy with a one-day age, and other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reload();
			PlaylistStatus status = Podcast24397_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining the instance; onPause clears it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, fetch and refresh state that onCreate restores. The scroll offset is read
	 * live from the info dialog only while it shows; otherwise no TrackInfoScrollY is written and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service, starts and binds the cache service, and registers the four
	 * receivers, each step guarded so repeated starts do not duplicate bindings or registrations.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Load the user's default play mode
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Only bound here; playback starts the service through startService in playTrackAt and
		// onClick.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent audioIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null,
					this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, with BIND_IMPORTANT marking the binding
		// as important to this client. When the binding is still live, only the cache files are
		// switched and merged again.
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent cacheIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null,
					getApplicationContext(),
					AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent,
					cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast24397_cache.dat");
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Results of loadPlaylist, expandPlaylist and savePlaylist arrive here.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then tears
	 * down what onStart set up: cancels the sync task, unbinds the audio service, detaches the
	 * cache from the adapter, asks the cache to save, unbinds it, unregisters the receivers and
	 * drops views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast24397_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((CacheSource) null);
		}

		// Runs before the unbind below so the still-bound service reference is passed.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		progressBar = null;

		collapseRefreshAction();
	}

	/**
	 * Set by onToolbarSwatchReady.
	 */
	private int toolbarTextColor;



	/**
	 * Background reconciliation of cache entries with storage and, when the service is known, with
	 * its current track. It returns whether any entry changed, and onPostExecute redraws the list
	 * only then. As a raw AsyncTask, the result travels as a boxed Boolean.
	 */
	final class CacheSyncTask
			extends AsyncTask {

		public CacheSyncTask() {
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			// Read once, because onStop may clear the field while this runs.
			final AudioCacheService audioCacheService = Podcast24397.this.audioCacheService;
			boolean needUpdate = false;
			if (playlist != null && audioCacheService != null) {
				// Files count as present only when external storage is readable; queued downloads
				// resume only when it is writable.
				boolean externalStorageAvailable = StorageUtils.isExternalStorageReadable();

				boolean canDownload = StorageUtils.isExternalStorageWritable();
				if (audioService != null) {
					boolean sameAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					// For another playlist the comparison item is AudioItem.empty(), and the
					// sameAudioPlaylist checks below keep its tracks from being treated as
					// current.
					AudioItem currentItem = sameAudioPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						// Checked before each track so onStop's cancel ends the scan early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean sameAudioTrack = item.isSameTrack(currentItem);
							// Any cache entry?
							if (audioCacheService.isInCache(url)) {
								// Flagged entries are only checked for a vanished file; unflagged
								// DOWNLOADED entries get flagged when the file exists or reset to
								// NONE when it does not.
								CacheItem cached = audioCacheService.getCacheItem(url);
								if (cached.flagged) {
									// Present means storage is readable, the file name is
									// non-empty, and a file exists at the cache service's path for
									// it.
									boolean nowCached = externalStorageAvailable &&
											(audioCacheService != null) &&
											(cached.fileName != null && cached.fileName.length() > 0) &&
											((new File(audioCacheService.getFilePath(cached.fileName))).exists());
									if (!nowCached) {
										// The cached file is gone: clear its flag
										audioCacheService.setFileFlag(url, false);
										needUpdate = true;
									}
								} else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
									// Flag a downloaded file whose file is present,
									// otherwise reset its state
									boolean nowCached = externalStorageAvailable &&
											(audioCacheService != null) &&
											(cached.fileName != null && cached.fileName.length() > 0) &&
											((new File(audioCacheService.getFilePath(cached.fileName))).exists());
									if (nowCached) {
										audioCacheService.setFileFlag(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									needUpdate = true;
								}
								// Resume queued downloads and stop tracks that
								// are no longer playing
								CacheItem.CacheStatus state = cached.status;
								// Queued entries restart as plain downloads when storage is
								// writable and the track is downloadable and not live; PLAYING or
								// STREAMING entries that are not the service's current track
								// become STOPPED.
								if (canDownload && state == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.isLiveStream()) {
										audioCacheService.download(item.url, false);
									}
								} else if (state == CacheItem.CacheStatus.PLAYING ||
										state == CacheItem.CacheStatus.STREAMING) {
									if (!sameAudioPlaylist || !sameAudioTrack) {
										// Keep our view synced with the service.
										audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
										needUpdate = true;
									}
								}
							}
							if (sameAudioPlaylist && sameAudioTrack) {
								// Reflect the current track's playback state
								CacheItem.CacheStatus state = null;
								// Playing and prepared maps to STREAMING, playing but not prepared
								// to PLAYING, paused to PAUSED; any other state leaves the entry
								// as it is.
								if (audioService.isPlaying()) {
									if (audioService.isPrepared()) {
										state = CacheItem.CacheStatus.STREAMING;
									} else {
										state = CacheItem.CacheStatus.PLAYING;
									}
								} else if (audioService.isPaused()) {
									state = CacheItem.CacheStatus.PAUSED;
								}
								if (state != null) {
									audioCacheService.setStatus(url, state);
									needUpdate = true;
								}
							}
						}
					}
				} else {
					// No audio service: only check the cached files
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							// Any cache entry?
							if (audioCacheService.isInCache(url)) {
								CacheItem cached = audioCacheService.getCacheItem(url);
								if (cached.flagged) {
									boolean nowCached = externalStorageAvailable &&
											(audioCacheService != null) &&
											(cached.fileName != null && cached.fileName.length() > 0) &&
											((new File(audioCacheService.getFilePath(cached.fileName))).exists());
									if (!nowCached) {
										// The cached file is gone: clear its flag
										audioCacheService.setFileFlag(url, false);
										needUpdate = true;
									}
								} else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
									// Flag a downloaded file whose file is present,
									// otherwise reset its state
									boolean nowCached = externalStorageAvailable &&
											(audioCacheService != null) &&
											(cached.fileName != null && cached.fileName.length() > 0) &&
											((new File(audioCacheService.getFilePath(cached.fileName))).exists());
									if (nowCached) {
										audioCacheService.setFileFlag(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									needUpdate = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}
			// A cancelled scan still returns whether it changed anything before stopping.
			return needUpdate;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The adapter is redrawn only for an uncancelled scan that changed something, and only
			// while the list exists.
			boolean needUpdate = (Boolean) result;
			if (!isCancelled() && needUpdate && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the current track
	 * when the service plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// A service with no playlist takes the new one as is.
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When servicePlaylist.isSame(playlist) is false: a service playlist that is not
				// the same playlist as the new one keeps the service untouched and returns;
				// otherwise the service's current track is carried into the new playlist.
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only when it still points at its current item;
					// otherwise the item is looked up in the new list, first as an item and then
					// by URL. Example: index -1 with current URL X at position 2 of the new list
					// gives 2; an index invalid in the new list leaves its current index
					// unchanged.
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOfItem(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state before the service
				// switches to it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Takes the playlist the manager loaded, resets repeat to OFF and carries shuffle over from
	 * the previous playlist, read before the swap, then gives it to the service, redraws and saves
	 * it back. needAutoPlay is true only when the receiver found a service, so audioService is
	 * non-null in that branch.
	 */
	private void onPlaylistLoaded(boolean needAutoPlay) {
		// Apply the default repeat and shuffle modes to the new playlist
		Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode savedShuffleMode = currentShuffleMode();
		Playlist newPlaylist = Podcast24397_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null) {
			playlist = newPlaylist;
			playlist.repeatMode = savedRepeatMode;
			playlist.shuffleMode = savedShuffleMode;

			syncServicePlaylist(playlist);

			// refreshList may also start a pending auto-play now that a playlist exists.
			refreshList();
			savePlaylist();

			if (needAutoPlay) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
			}

			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Same steps as onPlaylistLoaded, except no save is queued, since the expand request already
	 * asked for one, and the refresh progress is collapsed even when no playlist arrived.
	 */
	private void onPlaylistExpanded(boolean needAutoPlay) {
		// Apply the default repeat and shuffle modes to the new playlist
		Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode savedShuffleMode = currentShuffleMode();
		Playlist newPlaylist = Podcast24397_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null) {
			playlist = newPlaylist;
			playlist.repeatMode = savedRepeatMode;
			playlist.shuffleMode = savedShuffleMode;

			syncServicePlaylist(playlist);

			refreshList();

			if (needAutoPlay) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
			}

			supportInvalidateOptionsMenu();
		}

		collapseRefreshAction();
	}


	/**
	 * Keeps rows in step with the cache service: status changes redraw, deleting one of our URLs
	 * shows a toast, loading either cache file reruns CacheSyncTask, and errors with a message
	 * show as toasts.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0) {
					if (playlist != null) {
						playlist.indexOf(fromFile);
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
				String fromFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0) {
					if (playlist != null && playlist.indexOf(fromFile) != -1) {
						Toast.makeText(Podcast24397.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				// Only the shared file and this podcast's file trigger a rescan; other cache loads
				// are ignored.
				if (filename != null &&
						(filename.equals("audio_cache.dat") ||
								filename.equals("Podcast24397_cache.dat"))) {
					cacheTask = new CacheSyncTask();
					if (cacheTask != null) {
						cacheTask.execute();
					}
					// Update the display that may or may not show the cached
					// file's download or streaming states
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Cancelled downloads need no action
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				if (errorMsg != null && errorMsg.length() > 0) {
					Toast.makeText(Podcast24397.this, errorMsg, Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	/**
	 * Reacts only while the service plays this playlist: state changes redraw the list, position
	 * changes move the seek bar and time label, and errors become the status text.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
			if (!isCurrentPlaylist) {
				return;
			}

			if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState =
						intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
				int playerType =
						intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// A missing SEEK_POSITION reads as 0.
					int msecs = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					progressBar.setProgress(msecs);
					String timeString = TimeFormatter.formatTime(msecs);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(timeString);
					}
				}
			} else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setStatusText(errorMsg);
				}
			}
		}

	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the sound is set
			} else if ("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not shown
			}
		}

	}

	/**
	 * Routes playlist manager results. needAutoPlay is computed before the playlist is replaced:
	 * true when a service exists and holds no playlist or one that matches the current one.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				onPlaylistLoaded(audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
			} else if ("com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing saved copy falls back to expanding from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				onPlaylistExpanded(audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
			} else if ("com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once saved
			} else if ("com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name that
					// matches no constant. Only ERROR_EXPANDING has a handler, which stops the
					// refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							collapseRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}

	}

	/**
	 * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
	 * (Podcast24397TrackInfoResultCallback, Podcast24397ShowTrackInfoRunnable) then fill every
	 * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
	 */
	void clearTrackInfo() {
		// Only the fetch markers are cleared; the track text fields keep their values.
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * The track info dialog opens at its top, as showTrackInfo leaves it.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing to do before the dialog is shown: showDialog(DIALOG_TRACK_INFO) runs
	 * onPrepareDialog, which fills the dialog's views from the fields.
	 */
	void refreshTrackInfoViews() {
	}
}
