/*
 * Shows a podcast's episode list and lets the user play, download, share or turn episodes into
 * system sounds, coordinating several services through intents, bindings and local broadcasts.
 * onStart binds AudioService and AudioCacheService and registers four local receivers; onStop
 * saves, cancels the sync task, unbinds and unregisters them again. The playlist is loaded,
 * expanded from resource arrays or saved by sending intents to Podcast24390_PlaylistManager, whose
 * answers come back as broadcasts that swap the shared playlist field and hand it to the playback
 * service. PlaylistSyncTask reconciles each row's cache status with files on storage and with the
 * service's playback state off the main thread. Context-menu entries carry the action in their
 * group id and the row position in their item id.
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
 * Acts as its own click listener for the transport buttons and as the adapter's listener for
 * episode taps and for building per-row context menus, so every row action routes back into this
 * activity's fields.
 */
public class Podcast24390 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static switch read only in onCreateItemContextMenu; when false the "download and play" and
	 * "download" entries are not added, while cancel and stream entries still can be.
	 */
	private static boolean downloadOptionsEnabled = true;
	
	/**
	 * -1 means not looked up yet; onCreate fills it from AppUtils.getAppThemeId, and the value is
	 * passed to AppUtils.getAppName to build fallback share text.
	 */
	int appThemeId = -1;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it with
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Pending sound request kind (1 ringtone, 2 notification, 3 alarm) and the list position it
	 * applies to, kept across the write-settings screen and the storage permission prompt. Both
	 * are -1 when nothing is pending and are reset after each outcome, including cancel and
	 * refusal.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestArg = -1;
	
	/**
	 * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSource adapterItemFilter;
	
	/**
	 * One Toast is kept and its text replaced, so quick repeated taps on shuffle or repeat update
	 * a single message instead of queueing several.
	 */
	private Toast toast = null;

	private int iconTintColor = -536870913;
	private int textTintColor = -536870913;

	/**
	 * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
	 * keep a receiver from being registered twice, and onStop sets them back to null after
	 * unregistering.
	 */
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Reacts to AudioCacheService broadcasts by redrawing the rows, resyncing statuses when a
	 * cache file finishes loading, and toasting deletions and errors.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Update the recycler
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// A status change can touch any row, so the whole adapter is rebound rather
					// than a single position.
					adapter.notifyDataSetChanged();					
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOf(uri);
					}
				}				
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						// The deletion toast appears only when the deleted URI belongs to an
						// episode of this playlist; indexOf returns -1 for a URI it doesn't hold.
						int itemIndex = playlist.indexOf(uri);
						if (itemIndex != -1) {
							Toast.makeText(Podcast24390.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();							
						}						
					}
				}				
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
				// An audio cache file was loaded. Determine which by checking the file name.
				String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				// Only loads of the two cache files this screen uses trigger work; loads of other
				// cache files are ignored. A freshly loaded cache may hold statuses the list
				// hasn't shown, so a sync task is started and the rows redrawn.
				if (filename != null && (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(CACHE_FILENAME))) {
					startPlaylistSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				// Null or empty error messages are dropped silently.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast24390.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}			
		}		
	}
	
	/**
	 * Handles AudioService broadcasts only while the service is playing this screen's playlist, so
	 * state and position broadcasts about another playlist don't move this seek bar or redraw
	 * these rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean ourPlaylist = isPlayingThisPlaylist();
			if (!ourPlaylist) {
				return;
			}
			if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
				intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar can be null (onStop clears it); position updates are then dropped. The
				// position extra defaults to 0 when absent.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					// The time view is looked up lazily and cached in the field; onStop doesn't
					// clear this one.
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));								
					}
				}
			} else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				// The error text replaces the track title and is also kept in statusText, so it
				// survives recreation through the saved state.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}		
	}
	
	/**
	 * Receives the ringtone service's result broadcasts between onStart and onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to show.
			} else if ("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action)) {
			}
		}		
	}
	
	/**
	 * Handles the answers to requests sent by loadPlaylistWithMaxAge, reloadPlaylistFromResources
	 * and savePlaylist, swapping in the manager's current playlist when one was loaded or
	 * expanded.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced, since afterwards the comparison
				// would be against the new object. A bound service without a playlist counts as
				// ours: with audioService set and getPlaylist() null the value is true, so the new
				// playlist is assigned to it below.
				boolean serviceUsingOurPlaylist = (audioService != null && audioService.getPlaylist() != null) ? audioService.getPlaylist().isSamePlaylist(playlist) : (audioService != null);
				
				// Current repeat and shuffle mode values
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				// Read while the field still holds the old playlist, so the old shuffle mode
				// carries over; repeat mode, by contrast, is reset to OFF for the reloaded list.
				Playlist.ShuffleMode currentShuffleMode = getPlaybackOrder();
				
				// Reload the playlist from the PlaylistManager
				Playlist newPlaylist = Podcast24390_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					
					// Copies the service's current track position and playback state into the new
					// list and hands it to the service, so the highlighted row keeps pointing at
					// what is actually playing.
					syncServicePlaylist(playlist);
					
					refreshRecyclerAdapter();
					
					// A loaded playlist is written back to the playlist file; the expanded branch
					// below skips this because the expand request already asks the manager to save
					// afterwards.
					savePlaylist();
					
					if (serviceUsingOurPlaylist) {
						audioService.setPlaylist(playlist);
						// 2 is the same player type placed on every play intent this screen
						// builds.
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the list is rebuilt from the resource
				// arrays, which also starts the refresh spinner.
				reloadPlaylistFromResources();
			} else if ("com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceUsingOurPlaylist = (audioService != null && audioService.getPlaylist() != null) ? audioService.getPlaylist().isSamePlaylist(playlist) : (audioService != null);
				
				// Current repeat and shuffle mode values
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = getPlaybackOrder();
				
				// Reload the playlist from the PlaylistManager
				Playlist newPlaylist = Podcast24390_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshRecyclerAdapter();					
					
					if (serviceUsingOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner stops whether or not the manager returned a playlist.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
				PlaylistStatus status = PlaylistStatus.SAVED;
				if (statusString != null) {
					// Enum.valueOf throws IllegalArgumentException for a name that isn't a
					// PlaylistStatus constant. Only ERROR_EXPANDING stops the spinner; other error
					// statuses leave it as it is.
					status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
			
		}		
	}

	/**
	 * Cache file the cache service is switched to on connect and in onStart; the second file below
	 * is merged into it. A LOADED broadcast for either name triggers a resync.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	
	private static final String CACHE_FILENAME = "Podcast24390_cache.dat";

	protected RecyclerView recyclerView;

	private int toolbarColor;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView trackTitleView;

	private String statusText;

	/**
	 * Bound becomes true only in onServiceConnected; started is set as soon as a bind is
	 * requested, so onStart and playTrackAt don't issue a second bind while the first connection
	 * is still pending. onStop resets both.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;

	/**
	 * Each flag decides whether its context-menu entry is added and whether selecting it acts.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;

	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * True while the track-info dialog (id 2) is up; saved in instance state and cleared by the
	 * dialog's OK button or cancel.
	 */
	boolean showingTrackInfo;

	private boolean blinkVisible = false;
	/**
	 * Each run flips the current-time view between visible and invisible, alternating through
	 * blinkVisible.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}		
	});

	private AudioService audioService;

	/**
	 * Adopts or supplies the service's playlist on connection, starts a status sync and consumes
	 * any pending autoplay request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The binder only holds a reference to the service, which may come back null; that
			// case falls into the "nothing to do" branch below.
			audioService = (AudioService)binder.serviceReference.get();
			audioServiceBound = true;
			if (playlist == null || audioService == null) {
				// No playlist or service -- nothing to do.
			} else {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this screen's list; a service
				// busy with a different playlist is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// No current playlist on the AudioService. Assign ours to it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				} else {
					// There is a playlist on the service -- use it if it matches ours
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The service's instance replaces ours so that activity and service share
						// one Playlist object, and the adapter is switched to it so row states
						// follow the service's current index.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}						
					}
				}

				// Sync runs after every connection because the PLAYING, PAUSED and STREAMING
				// states it writes depend on the service.
				playlistSyncTask = new PlaylistSyncTask();
				if (playlistSyncTask != null) {
					playlistSyncTask.execute();
				}   				
				
				// A track passed in the launch intent takes precedence over startPlayingFirst.
				// Both are cleared so a launch plays at most once. As in refreshRecyclerAdapter,
				// playback starts only when the service is stopped, or paused on another playlist.
				boolean serviceUsingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !serviceUsingOurPlaylist);
				if (autoPlayTrack >= 0) {
					if (mayStart) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlayingFirst = false;
				} else if (startPlayingFirst) {
					if (mayStart) {
						playTrackAt(0);
					}
					startPlayingFirst = false;
				}
			}
			// Re-evaluates onPrepareOptionsMenu so "go to current track" reflects the service just
			// connected.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its last reference until onDestroy clears
			// it.
			audioServiceBound = false;
		}		
	};
	
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private AudioCacheService audioCacheService;    
	/**
	 * Wires the cache service into the adapter and the playback service, then resyncs row
	 * statuses.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			audioCacheBound = true;
			
			// Same switch-then-merge sequence onStart uses when the service is already bound.
			audioCacheService.switchToFile(AUDIO_CACHE_FILENAME);
			audioCacheService.mergeCacheFile(CACHE_FILENAME);
			
			// Caching on the playback service is enabled only when it is playing this screen's
			// playlist.
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist)) {
					audioService.setCacheEnabled(true);
				}
			}			
			
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				// The adapter reads download status from the cache source when drawing rows.
				adapter.setCacheSource(audioCacheService);
			}
			
			// PlaylistSyncTask does nothing without a cache service, so it is rerun once one is
			// available.
			playlistSyncTask = new PlaylistSyncTask();
			if (playlistSyncTask != null) {
				playlistSyncTask.execute();
			}			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// The adapter drops its cache source so rows stop querying a disconnected service.
			adapterItemFilter = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}			
		}		
	};

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there;
	 * used to move dialog work out of task callbacks.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Polls the service once and updates the seek bar and elapsed-time text; while the service
	 * reports playing it reposts itself 1000 ms later through the seek bar, so the loop ends on
	 * its own when playback stops or the bar is null. A position of -1 means the service has no
	 * position, and the text shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) return;
			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				if (currentTimeView == null) {
					currentTimeView = (TextView)findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.formatTime(currentPosition));
				}
			} else {
				seekBar.setProgress(currentPosition);
				if (currentTimeView == null) {
					currentTimeView = (TextView)findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText("0:00");
				}
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);				
			}
		}
	};

	/**
	 * Shared with AudioService whenever isSamePlaylist holds; replaced by PlaylistManagerReceiver
	 * after loads and expansions, and built directly in onCreate when the resources aren't
	 * expandable.
	 */
	private Playlist playlist;

	/**
	 * URL of the last stream whose status page fetch failed with ERROR_HTTP or
	 * ERROR_NOT_STATUS_PAGE; isDifferentHtml uses it to skip fetching that page again. volatile
	 * makes a write from a task callback visible to other threads. Saved under "LastBad7Html".
	 */
	private volatile String lastBadHtml;

	/**
	 * Inflated in onCreateDialog(2) and read in onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Description scroll offset, captured in onSaveInstanceState and reapplied when the dialog is
	 * prepared.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings are filled by showTrackInfo, saved and restored with the instance
	 * state, and rendered by onPrepareDialog(2), where an empty or null value hides that section.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Episode whose info is being fetched; saved as a Parcelable so a recreated activity knows a
	 * fetch was in progress.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Running metadata fetch, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Reconciles each episode's cache entry with the files on storage and with the service's
	 * playback state, and reports whether any status changed so the rows can be redrawn on the
	 * main thread.
	 */
	final class PlaylistSyncTask extends AsyncTask<Void, String, Boolean> {
		public PlaylistSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Set when any cache entry was changed; returned and used by onPostExecute to decide
			// whether to redraw.
			boolean requestListUpdate = false;
			// onStop may clear the field on the main thread while this loop runs.
			final AudioCacheService audioCacheService = Podcast24390.this.audioCacheService;

			if (playlist != null && audioCacheService != null) {
				// Readability gates the file-existence checks; writability, held in
				// autoDownloadSetting, gates downloading QUEUED items.
				boolean extStorageMounted = StorageUtils.isExternalStorageReadable();
				boolean autoDownloadSetting = StorageUtils.isExternalStorageWritable();

				// With a bound service the loop also corrects play states; without one it only
				// checks that downloaded files still exist.
				if (audioService != null) {
					boolean serviceControllingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
					// When the service is on another playlist every row is compared against an
					// empty item, and the playback-state branch below is also blocked by
					// serviceControllingOurPlaylist.
					AudioItem currentAudioItem = serviceControllingOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					// The count is taken once; the loop walks positions 0 to count-1 of the list
					// as it was when the task started.
					int itemCount = playlist.size();
					for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
						// Checked per item so onStop's cancel(true) ends the scan early.
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(itemIndex);
						if (item == null) continue;

						String uri = item.url;
						boolean matchesCurrentItem = item.isSameTrack(currentAudioItem);
						
						boolean itemIsInCache = audioCacheService.isInCache(uri);
						if (itemIsInCache) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							// Flagged entries have their file re-checked. When storage isn't
							// readable fileExists stays false, so the flag is cleared; for
							// example, unreadable storage unflags every flagged episode in one
							// pass.
							if (cacheItem.flagged) {
								// Check to make sure the file still exists.
								// Update the status value if it doesn't.
								boolean fileExists = false;
								if (extStorageMounted) {
									if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String fullFilePath = audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(fullFilePath);
										if (file.exists()) {
											fileExists = true;
										}
									}
								}
								if (!fileExists) {
									audioCacheService.setFileFlag(uri, false);
									requestListUpdate = true;
								}
							} else {
								// An unflagged DOWNLOADED entry is either reset to NONE when its
								// file is gone or flagged when the file is present; both cases ask
								// for a redraw.
								if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// Check to make sure the file still exists.
									// Update the status value if it doesn't.
									boolean fileExists = false;
									if (extStorageMounted) {
										if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fullFilePath = audioCacheService.getFilePath(cacheItem.fileName);
											File file = new File(fullFilePath);
											if (file.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									} else {
										audioCacheService.setFileFlag(uri, true);
									}
									requestListUpdate = true;
								}
							}
							
							// Check to see if a QUEUED item should be downloaded
							CacheItem.CacheStatus cacheItemStatus = cacheItem.status;
							// A QUEUED entry starts downloading only when storage is writable, the
							// item is downloadable and it isn't a stream.
							if (autoDownloadSetting && cacheItemStatus == CacheItem.CacheStatus.QUEUED) {
								if (item.isDownloadable()) {
									if (!item.sourceType.isStream()) {
										audioCacheService.download(item.url, false);
									}
								}
							} else if ((cacheItemStatus == CacheItem.CacheStatus.PLAYING || cacheItemStatus == CacheItem.CacheStatus.STREAMING)) {
								// If the item isn't currently selected on the service, 
								// set the state to stopped.
								if (!serviceControllingOurPlaylist || !matchesCurrentItem) {
									// PLAYING or STREAMING on a row the service isn't currently
									// playing is stale and becomes STOPPED.
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									requestListUpdate = true;
								}
							}
						}
						
						// Now check to see if the status needs to be reset to PLAYING, PAUSED, or STREAMING
						if (serviceControllingOurPlaylist && matchesCurrentItem) {
							// The service's current item gets STREAMING when playing and prepared,
							// PLAYING when playing but not prepared, and PAUSED when paused; a
							// stopped service leaves the entry unchanged. This runs whether or not
							// the item was already in the cache.
							if (audioService.isPlaying()) {
								if (audioService.isPrepared()) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
								}
								requestListUpdate = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
								requestListUpdate = true;
							}
						}
					}
				} else {
					int itemCount = playlist.size();
					for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(itemIndex);
						if (item == null) continue;

						String uri = item.url;
						boolean itemIsInCache = audioCacheService.isInCache(uri);
						if (itemIsInCache) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							// Without a service only storage is checked; a flagged entry whose
							// file still exists is skipped entirely without asking for a redraw.
							if (cacheItem.flagged) {
								// Check to make sure the file still exists.
								// Update the status value if it doesn't.
								boolean fileExists = false;
								if (extStorageMounted) {
									if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String fullFilePath = audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(fullFilePath);
										if (file.exists()) {
											fileExists = true;
										}
									}
								}
								if (!fileExists) {
									audioCacheService.setFileFlag(uri, false);
								} else {
									continue;
								}
								requestListUpdate = true;
							} else {
								if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// Check to make sure the file still exists.
									// Update the status value if it doesn't.
									boolean fileExists = false;
									if (extStorageMounted) {
										if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fullFilePath = audioCacheService.getFilePath(cacheItem.fileName);
											File file = new File(fullFilePath);
											if (file.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									} else {
										audioCacheService.setFileFlag(uri, true);
									}
									requestListUpdate = true;
								} else {
									// Entries in any other status are left unchanged and don't
									// trigger a redraw.
									continue;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				if (audioCacheService == null) {
				}
			}
			return requestListUpdate;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A true result means at least one entry changed, so the whole adapter is redrawn once
			// rather than per item.
			if (!isCancelled()) {
				if (result && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {			
		}		
	}

	/**
	 * Most recently started sync task; each start replaces the field, and onStop cancels the task
	 * it holds and clears it.
	 */
	private PlaylistSyncTask playlistSyncTask;

	/**
	 * Screen rotation captured at the end of onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * True when the resource arrays provide track types and files; such playlists go through the
	 * playlist manager (load, expand, save), others are built once in onCreate. Saved in instance
	 * state.
	 */
	private boolean playlistExpandable;

	/**
	 * Position from the launch intent's "AutoPlayTrack" extra, read only on a fresh launch; -1
	 * means none. Consumed once by whichever of refreshRecyclerAdapter or the service connection
	 * sees both playlist and service.
	 */
	private int autoPlayTrack = -1;

	private boolean startPlayingFirst;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Null until the menu is built and whenever the refresh entry has been removed; the spinner
	 * helpers tolerate null.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True when the spinner was requested before the refresh item existed; onCreateOptionsMenu
	 * starts it once the item is created. Saved in instance state.
	 */
	private boolean progressWhenReady;

	/**
	 * Whether the refresh entry stays in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Prefers the playlist's shuffle mode, then the service's play order, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode result = null;

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getPlayOrder();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Reads the saved first-visible row from this activity's own preferences file, defaulting to
	 * 0, and scrolls there.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {
		if (layoutManager == null) {
			return;
		}
		// -1 comes back when no row is fully visible, such as an empty list or a row taller than
		// the screen, and is stored as 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", index);
				if (playlist != null) {
					// The playback state name and current track index are stored next to the
					// scroll position; commit writes synchronously.
					edit.putString("playerState", playlist.playbackState.name());
					int trackIndex = playlist.getCurrentIndex();
					edit.putInt("currentTrack", trackIndex);
				}
				edit.commit();
			}
		}		
	}
	
	/**
	 * False whenever service or playlist is absent.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Marks the position current on the playlist, then, if the adapter has an item there and the
	 * service is known, hands the playlist to the service and sends a play intent for that
	 * position. The playlist's index changes even when nothing can be started.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
            	// A saved position of 0 or more is passed as SEEK_TO so playback resumes where it
            	// stopped; a negative value means none was saved.
            	int pausedAt = audioCacheService.getSavedPosition(item.url);
            	if (pausedAt >= 0) {
            		intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", pausedAt); 
            	}
            }
            startService(intent);			
            // Forces the next setTrackTitle to look the view up again.
            trackTitleView = null;
            // The started service is also bound when no connection exists yet; audioServiceStarted
            // is set so onStart doesn't bind a second time.
            if (!audioServiceBound) {
            	audioServiceStarted = true;
            	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
		}
	
	}

	/**
	 * True for a non-null URL other than the last one that failed. For example, with lastBadHtml
	 * "u" a request for "u" returns false and the dialog opens with empty stream info instead of
	 * refetching; null returns false.
	 */
	private boolean isDifferentHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Below API 23 the write-settings permission needs no runtime grant, so the result stays true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Runs the checks in order (storage mounted read-write, a playlist, a valid position, not a
	 * live stream, telephony for ringtones) and toasts the first that fails; otherwise it starts
	 * SetRingtoneService with the item, the playlist's asset folder and the sound type.
	 */
	private void setRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index)  ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.sourceType.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone type needs a phone. For example, a device whose phone type
					// is PHONE_TYPE_NONE may still set a notification or alarm sound but gets the
					// Wi-Fi toast for a ringtone.
					if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(Podcast24390.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
						intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				    			
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();			    			
		}
	}

	/**
	 * A device where getSystemService returns no TelephonyManager is treated as having telephony;
	 * only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (mgr != null) {
			int phoneType = mgr.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Only MEDIA_MOUNTED counts; read-only media returns false because the sound file has to be
	 * written.
	 */
	private static boolean isExternalStorageMounted() {
		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			result = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
		}
		return result;
	}

	/**
	 * Throws for anything but the three RingtoneManager types; setRingtoneWithPermission and
	 * onRequestPermissionsResult map 1, 2 and 3 onto exactly those.
	 */
	private String getRingtoneTypeName(int type) {
		int stringResId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			stringResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringResId);
	}

	/**
	 * Applies the mode to the service and the playlist, persists its name under REPEAT_MODE in a
	 * named preferences file, and shows the toast text only when it is non-empty; the options-menu
	 * callers pass null to change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			if (toast != null && toast.length() > 0) {
				if (this.toast == null) {
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (this.toast != null) {
					this.toast.setText(toast);
					this.toast.show();
				}
			}			
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button id; the cancel
	 * handler covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelHandler) {
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelHandler)
		.create();
		dialog.show();
	}

	/**
	 * Remembers the request, explains why the permission is needed, and on OK opens the system
	 * write-settings screen for this package with request code 50, whose return lands in
	 * onActivityResult. Any other button or a cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex) {
		this.permissionRequestType = type;
		this.permissionRequestArg = itemIndex;
		showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent =  new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
					startActivityForResult(intent, 50);
					break;
				default:
					permissionRequestType = -1;
					permissionRequestArg = -1;
				}
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestType = -1;
				permissionRequestArg = -1;
			}				
		});		
	}

	/**
	 * The settings screen's result code isn't used; the permission is re-checked directly. When
	 * granted and a request is pending, the flow continues to the storage-permission stage.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// Handle if we got the write settings permission
			if (canWriteSettings()) {
				// Check to see if it was to save a playlist track to the ringtone manager
				if (permissionRequestType != -1 && permissionRequestArg != -1) {
					setRingtoneWithPermission(permissionRequestType, permissionRequestArg);
				}
			} else {
				permissionRequestType = -1;
				permissionRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps the text for onSaveInstanceState and looks the title view up lazily.
	 */
	private void setTrackTitle(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Second stage of the sound flow after write settings; with storage access it runs setRingtone
	 * at once, otherwise it asks for WRITE_EXTERNAL_STORAGE using the type (1, 2 or 3) as the
	 * request code so onRequestPermissionsResult can map the answer back, with the position kept
	 * in permissionRequestArg.
	 */
	private void setRingtoneWithPermission(int type, int itemIndex) {
		// Check the external storage write permission and request it if missing. From Android 10
		// the sound goes into the media store without it (and it is no longer granted).
		this.permissionRequestType = type;
		this.permissionRequestArg = itemIndex;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Permission granted. Do our stuff.
			switch (type) {
			case 1:
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
			}
			// The request finished synchronously, so the pending state is cleared here.
			permissionRequestType = -1;
			permissionRequestArg = -1;
		} else {
			// Permission not granted. If the user previously denied this permission
			// then show a message explaining why this permission is needed before
			// requesting it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Offer an explanation to the user and request permission again in a modal dialog.
				showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// permissionRequestType equals type here, since it was stored at the
							// top of this method.
							ActivityCompat.requestPermissions(Podcast24390.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestType);
							break;
						default:
							permissionRequestType = -1;
							permissionRequestArg = -1;
						}
					}

				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionRequestArg = -1;
					}				
				});
			} else {						
				// Request the permission without explanation.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}		
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file, passing the allowed age in
	 * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.action.LOAD", null, this, Podcast24390_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24390_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

    /**
     * Builds the share text: without a title only the URL is used; with one it is "title (artist,
     * album, date) url", each part present only if non-empty. For example, title "Ep1", album
     * "Show", no artist or date and URL "u" gives "Ep1 (Show) u", which is then wrapped in the
     * listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				if (item.url != null && item.url.length() > 0) {
					description = item.url;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.publishedDate;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				description = title;
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							// The published-date text is parsed and reformatted as an abbreviated
							// localized date.
							Date date = DateParser.parse(year);
							description += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum){
						description += album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							description += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						description += DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);						
					}
					description += ")";
				}
				// The text starts with a non-empty title here, so the space always separates it
				// from the URL.
				if (description.length() > 0) {
					description += ' ';
				}
				description += item.url;
			}
		}
		// Even a null item yields text, since the empty description is still wrapped in
		// listening_to.
		description = this.getString(R.string.listening_to, description);
		return description;
    }

    /**
     * Clears the fetch bookkeeping right away, then on the main thread removes the progress dialog
     * (id 3), fills the trackInfo fields and shows the info dialog (id 2). Artist, album and year
     * are blanked so those sections stay hidden; stream metadata adds now-playing text to the
     * title and a status block of online state, listeners and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
        	mainHandler.post(new Runnable() {
				@Override
				public void run() {
        			removeDialog(3);
        			String metadataText = "";
        			if (metadata == null || metadata == StreamInfo.empty()) {
        				trackInfoTitle = item.title;
        			} else {
        				String lineSeparator = System.getProperty("line.separator");
        				if (metadata.getNowPlaying().length() > 0) {
        					// Example: title "Radio" and now-playing "Song" give "Radio", two line
        					// separators, then "Song".
        					trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getNowPlaying(); 
        				} else {
        					trackInfoTitle = item.title;
        				}
        				metadataText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
        						+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
        						+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
        						+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
        						+ getString(R.string.metadata_bitrate, metadata.bitrate);
        			}
        			trackInfoShoutcast = metadataText;
        			trackInfoArtist = "";
        			trackInfoAlbum = "";
        			trackInfoYear = "";
        			trackInfoDescription = item.description;
        			trackInfoScrollY = 0;
        			showingTrackInfo = true;
        			showDialog(2);
        			isDifferentHtml(item.url);
				}
			});
        }
    }

	/**
	 * Returns "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		StringBuilder sb = new StringBuilder();
		sb.append("Podcast".toLowerCase());
		sb.append("_event");
		return sb.toString();
	}

	/**
	 * Installs an empty playlist shell (name, manual source, current shuffle mode, repeat off,
	 * episode item class) as the manager's current playlist, then asks the manager to expand it
	 * from the resource arrays and save it afterwards. The answer arrives as PLAYLIST_EXPANDED or
	 * ERROR, and the expanded branch and an ERROR_EXPANDING status stop the spinner started here.
	 */
	private void reloadPlaylistFromResources() {
		// Expand the playlist now.
		Intent expandPlaylistIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24390_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast24390/podcast_playlist_0";
		builder.source = Playlist.PlaylistSource.MANUAL;
		Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
		builder.shuffleMode = playbackOrder;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24390_Episode";
		// The shell becomes the manager's current playlist before the EXPAND request is sent.
		Podcast24390_PlaylistManager.setCurrentPlaylist(builder.build());
		expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24390_track_files);
		expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24390_track_titles);
		expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24390_track_descriptions);
		expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24390_track_types);
		expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24390_playlist.json");

		expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandPlaylistIntent);
		startRefreshSpinner();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24390_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared checker whether the parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {		
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and plays its current index (0 when there's no
	 * playlist); pause and stop just send the action. Prev and next move only the list's own index
	 * when the service isn't playing this playlist, and otherwise send the service's rewind or
	 * skip action.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			// The transport buttons other than prev and next do nothing until the service has
			// connected.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast24390");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// isPlayingThisPlaylist is false whenever audioService is null, so the service branch
			// below only runs with a connected service.
			if (!isPlayingThisPlaylist()) {
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();					
				}
			} else {
				Intent intent;
				intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.next) {
			if (!isPlayingThisPlaylist()) {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();					
				}
			} else {
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggle shuffle mode
			Playlist.ShuffleMode mode = getPlaybackOrder();
			String toast;
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				toast = getString(R.string.audio_shuffle_is_on); 
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				toast = getString(R.string.audio_shuffle_is_off);
			}
			// The playlist is the service's too while it plays this playlist.
			if (playlist != null) {
				playlist.shuffleMode = mode;
			}
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			this.toast.setText(toast);
			this.toast.show();
		} else if (id == R.id.indicator_repeat) {
			// Toggle repeat mode
			final String toast;
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the cycle
			// starts from OFF, so the first tap selects ONE_TRACK for the service and preferences.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				mode = Playlist.RepeatMode.ONE_TRACK;
				toast = getString(R.string.repeating_current_song);
				setRepeatMode(mode, toast);
				break;
			case ONE_TRACK:
				mode = Playlist.RepeatMode.ALL_TRACKS;
				toast = getString(R.string.repeating_all_songs);
				setRepeatMode(mode, toast);
				break;
			case ALL_TRACKS:
				mode = Playlist.RepeatMode.OFF;
				toast = getString(R.string.repeat_is_off);
				setRepeatMode(mode, toast);
				break;
			}
		}
	}

	/**
	 * The group id picks the action and the item id carries the row position, as set in
	 * onCreateItemContextMenu. NO_POSITION and unknown groups go to super; every handled group
	 * returns true even when its checks stop it from acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
			// Sound entries first need write-settings access; with it they continue straight to
			// the storage-permission stage, otherwise they ask for it and resume from
			// onActivityResult.
			case 1: // Make ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2: // Make notification sound
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3: // Make alarm sound
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String description = buildTrackDescription(audioItem);
							// Falls back to the app name when no description could be built.
							if (description.length() == 0) {
								String appName = AppUtils.getAppName(this, appThemeId);
								description = this.getString(R.string.listening_to, appName);
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(Podcast24390.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();							
						}
					} else {
						Toast.makeText(Podcast24390.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6: // Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						// Shows the progress dialog; onPrepareDialog(3) then starts the fetch for
						// pendingTrackItem.
						showDialog(3);
					}
				}
				break;
			case 11: // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.sourceType.isStream()) {
							// A fresh request code keeps this PendingIntent distinct from earlier
							// ones, as buildPlayPendingIntent's note explains.
							int requestCode = RequestCodes.next();
							PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
							if (playIntent != null) {
								// With a bound cache service the download starts directly;
								// otherwise the cache service is started with a DOWNLOAD intent
								// carrying the URI and the play PendingIntent to fire when done.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.url, false, true, playIntent);
								} else {
									Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);									
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast24390");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12: // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.sourceType.isStream()) {
							// Same split as above: a direct call when bound, otherwise a DOWNLOAD
							// intent with AUTOPLAY false.
							if (audioCacheService == null) {
								Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
								startService(intent);								
							} else {
								audioCacheService.download(audioItem.url, false);
							}
						}
					}
				}
				break;
			case 13: // Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);						
					}
				}
				break;
			// Stream and Play both go through playTrackAt; this handler makes no distinction
			// between them.
			case 14: // Stream
			case 15: // Play
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast24390");
				break;
			// Pause and Stop act only when the service is playing this playlist and the row is its
			// active position.
			case 16: // Pause
				if (audioService != null && playlist != null) {
					boolean serviceUsingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean thisPlaylistIsActive = playlist.isActiveIndex(itemId);
					if (serviceUsingOurPlaylist && thisPlaylistIsActive) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					boolean serviceUsingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean thisPlaylistIsActive = playlist.isActiveIndex(itemId);
					if (serviceUsingOurPlaylist && thisPlaylistIsActive) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// On the active row the service seeks to 0 and the saved progress is reset; on any
			// other row only the saved progress is reset, which needs the cache service. The rows
			// redraw only when something was reset.
			case 18: // Rewind
				if (audioService != null && playlist != null) {
					boolean serviceUsingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean thisPlaylistIsActive = playlist.isActiveIndex(itemId);
					boolean success = false;
					if (serviceUsingOurPlaylist && thisPlaylistIsActive) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						success = true;
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(itemId), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(itemId), 0);
							success = true;
						}
					}
					if (success) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes through the bound service, or by starting the cache service with a DELETE
			// intent when not bound.
			case 19: // Delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
							startService(intent);
						} else {
							audioCacheService.deleteCachedFile(audioItem.url);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
	}

	/**
	 * Sets up the list, restores dialog and spinner state, reads a one-time autoplay request, then
	 * either leaves a running manager operation alone, starts loading the saved playlist, or
	 * builds a fixed playlist from resources.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast24390_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// Kept in a field for saving and restoring the scroll position.
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
        if (appThemeId == -1) {
        	appThemeId = AppUtils.getAppThemeId(this);
        }
        
        // Local flag, also true when a fetch was pending; it selects the maximum age passed to
        // loadPlaylistWithMaxAge below.
        boolean showingTrackInfo = false;
        
        if (savedInstanceState != null) {
        	this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingTrackItem != null) {
        		showingTrackInfo = true;
        	}
        	
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
		Intent intent = getIntent();
		// Autoplay is read only on a fresh launch, so recreation after rotation doesn't play the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		startPlayingFirst = false;
        
		// When the manager is already loading or expanding, no new request is sent; only the flags
		// are set, and the spinner restarts if an expansion is running.
		if (Podcast24390_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasResources(this, R.array.Podcast24390_track_types, R.array.Podcast24390_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Podcast24390_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			playlistExpandable = Playlist.hasResources(this, R.array.Podcast24390_track_types, R.array.Podcast24390_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to 86400000 ms (24 hours) old is accepted; while the
				// track-info dialog is being restored the age passed is 0.
				loadPlaylistWithMaxAge(!showingTrackInfo ? 86400000L : 0L);
			} else {				
				// Without expandable resources the playlist is built directly from the resource
				// arrays and bound to the list immediately, without going through the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast24390/podcast_playlist_0";
				builder = builder.withResources(this, R.array.Podcast24390_track_files, R.array.Podcast24390_track_titles, R.array.Podcast24390_track_descriptions, R.array.Podcast24390_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
				builder.shuffleMode = playbackOrder;
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24390_Episode";
				playlist = builder.build();
				refreshRecyclerAdapter();
			}
		}
 		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }        
	}

	/**
	 * Dialog 2 is the track-info sheet, whose OK and cancel clear showingTrackInfo; dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the running fetch and removes itself so the
	 * next showDialog(3) builds a fresh one.
	 */
	@SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
    		case 2:
    			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	showingTrackInfo = false;
                    }
                });
                android.support.v7.app.AlertDialog alertDialog = builder.create();
                result = alertDialog;
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	if (trackInfoTask != null) {
                    		trackInfoTask.cancel(true);
                    		trackInfoTask = null;
                    		pendingTrackItem = null;
                    		removeDialog(3);
                    	}
                    }
                });
                result = progressDialog;
                break;
		default:
			result = super.onCreateDialog(id);
			break;
        }
        return result;
    }

	/**
	 * The share entry is shown as an always-visible action with its icon when shareMenuVisible and
	 * removed otherwise; refresh is kept only when needRefreshAction, and a deferred spinner is
	 * started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean consumed = false;
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
	    if (shareMenuVisible) {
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
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		consumed = super.onCreateOptionsMenu(inflater, menu, true);
		return consumed;
	}

	/**
	 * Reloads the content ad into the same container used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);		
	}

	/**
	 * Stops any running metadata fetch and drops the service reference before the base class tears
	 * down.
	 */
	@Override
	public void onDestroy() {		
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
		super.onDestroy();
	}

	/**
	 * Returns result || super, so the base class sees only the items not handled here and the
	 * shuffle or repeat items that found no playlist.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent = null;
		switch (item.getItemId())
		{
		case R.id.preferences:
			// Launch Preference activity
			intent = new Intent(this, PodcastPreferences.class);
			break;
		// The scroll position is saved first so the rebuilt list can return to it.
		case R.id.refresh:
			// Reload the playlist.
			saveListState();
			reloadPlaylistFromResources();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast24390");
			break;
		case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				result = false;
				if (playlist != null) {
					playlist.shuffleMode = mode;
					result = true;
				}
			}			
			break;
		case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				result = false;
				if (playlist != null) {
					playlist.shuffleMode = mode;
					result = true;
				}
			}			
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				// Turn repeat mode off and save the new state
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				// Turn repeat mode single song and save the new state
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				// Turn repeat all tracks and save the new state
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			} else {
				result = false;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			result = true;
			break;
		case R.id.share:
            String shareString = ""; 
        	// Sharing prefers the service's now-playing text (ignored when it equals the no_track
        	// string) followed by the current item's URL; otherwise the current playlist item's
        	// description; otherwise the app name.
        	if (audioService != null && audioService.isActive()) {
        		String nowPlayingText = audioService.getNowPlayingText();
        		if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
        			shareString = getString(R.string.listening_to, nowPlayingText);
        		}
    			AudioItem audioItem = audioService.getCurrentItem();
    			if (audioItem != null) {
    				if (shareString.length() > 0) {
    					shareString += " ";
    				}
    				shareString += audioItem.url;
    			}
        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
        		shareString = buildTrackDescription(playlist.getCurrentItem());
        	}
    		if (shareString.length() == 0) {
				String appName = AppUtils.getAppName(this, appThemeId);
				shareString = this.getString(R.string.listening_to, appName);
			}
    		Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
            startActivity(sendIntent);
			result = true;
			break;
		case R.id.goto_current_track:
			boolean serviceUsingOurPlaylist = false;
			int currentTrackIndex = -1;
			if (playlist != null && audioService != null) {
				serviceUsingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				currentTrackIndex = playlist.getCurrentIndex();
			}
			// Opens the episode screen at the service's current track only when the service plays
			// this playlist; the playlist is published through the manager for that screen to
			// read.
			if (serviceUsingOurPlaylist && currentTrackIndex != -1) {
				// Launch detail activity
				intent = new Intent(this, Podcast24390_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", currentTrackIndex);
				Podcast24390_PlaylistManager.setCurrentPlaylist(playlist);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			result = true;
			break;
		default:
			result = false;
		}
		if (intent != null) {
			startActivity(intent);
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// The scroll position and playback state are written each time the screen leaves the
		// foreground.
		saveListState();
		
		retainingConfig = false;
	}

	/**
	 * For dialog 2 it fills each section and hides it when its text is empty; for dialog 3 it
	 * starts the metadata fetch that matches the pending item's kind.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch (id) {
	        case 2:
	        	if (showingTrackInfo && trackInfoView != null) {
	        		final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
	        		if (titleText != null) {
	        			String text = trackInfoTitle;
	        			if (text == null || text.length() <= 0) {
	        				text = getString(R.string.track_has_no_title);
	        			}
	        			titleText.setText(text);
	        		}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
							    scrollView.post(new Runnable() {
							        public void run() {
										// Posted so the scroll offset applies after the restored
										// text has been laid out.
										scrollView.scrollTo(0, trackInfoScrollY);
							        }
							    });
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
	        	}
	        	break;
	        case 3:
        		final AudioItem item = pendingTrackItem;
        		if (item != null) {
        			// Streams fetch the status page with RemoteTrackInfoTask unless this URL
        			// failed before; HTTP and not-a-status-page errors record the URL so the next
        			// request goes straight to empty stream info.
        			if (item.sourceType.isStream()) {
        				if (isDifferentHtml(item.url)) {
        					pendingTrackItem = item;
        					
        					RemoteTrackInfoTask.Listener handler = new RemoteTrackInfoTask.Listener() {
								@Override
								public void onStreamInfo(StreamInfo metadata) {
									showTrackInfo(item, metadata);
								}

								@Override
								public void onError(String url, int errorCode) {
									if (errorCode == RemoteTrackInfoTask.ERROR_HTTP || errorCode == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE) {
										lastBadHtml = url;
									}
								}
            				};
        					
        					RemoteTrackInfoTask task = new RemoteTrackInfoTask(handler);
        					trackInfoTask = task;
        					task.execute(item.url);        					
        				} else {
        					showTrackInfo(item, StreamInfo.empty());
        				}
        			} else {
        				// Non-stream items read their tags: bundled assets through
        				// AssetMetadataTask, anything else through RemoteMetadataTask. Success
        				// shows the title and description; an empty result removes the progress
        				// dialog and toasts.
        				pendingTrackItem = item;
                		
        				TrackInfoCallback metadataHandler = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo metadata) {
								pendingTrackItem = null;
								if (metadata != null && metadata != TrackInfo.empty()) {
									showTrackInfo(item, StreamInfo.empty());
								} else {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
			        						removeDialog(3);
											Toast.makeText(Podcast24390.this, getString(R.string.unable_to_get_track_info_canned), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
    					};
    					
	        			if (item.isLocalAsset()) {
	        				AssetMetadataTask task = new AssetMetadataTask(metadataHandler);
	        				trackInfoTask = task;
	        				AssetFileDescriptor assetFileDescriptor;
	        				try {
	        					String assetPath = item.url;
	        					String folder = playlist != null ? playlist.assetDir : null;						
	        					if (folder != null && !"".equals(folder)) {
	        						// Example: asset folder "audio" and URL "ep1.mp3" open
	        						// "audio/ep1.mp3"; a null or empty folder uses the URL as it
	        						// is.
	        						assetPath = folder + "/" + assetPath;
	        					}
	        					assetFileDescriptor = getAssets().openFd(assetPath);
	        					task.execute(assetFileDescriptor);
	        				} catch (IOException e) {
	        					// Opening the asset failed, so the fetch state is cleared and the
	        					// failure reported on the main thread.
	        					e.printStackTrace();
	        					trackInfoTask = null;
	            				pendingTrackItem = null;
	            				if (mainHandler != null) {
	            					mainHandler.post(new Runnable() {
										@Override
										public void run() {
				            				removeDialog(3);
				            				Toast.makeText(Podcast24390.this, getString(R.string.unable_to_get_track_info_canned), Toast.LENGTH_LONG).show();				            				
										}            					
	            					});
	            				}
	        				}
	        			} else {
	        				RemoteMetadataTask task = new RemoteMetadataTask(metadataHandler);
	        				trackInfoTask = task;
	        				task.execute(item.url);
	        			}
        			}
        		} else {
        			// With no pending item the progress dialog is dismissed with an invalid-item
        			// toast.
        			if (mainHandler != null) {
        				mainHandler.post(new Runnable() {
							@Override
							public void run() {
	        					removeDialog(3);					
								Toast.makeText(Podcast24390.this, R.string.not_a_valid_audio_item, Toast.LENGTH_LONG).show();
							}        					
        				});
        			}
        		}
	        	break;
        }
	}

	/**
	 * "Go to current track" is visible only when the service plays this playlist and the list has
	 * a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			boolean serviceUsingOurPlaylist = false;
			int currentAudioIndex = -1;
			if (playlist != null && audioService != null) {
				serviceUsingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				currentAudioIndex = playlist.getCurrentIndex();
				if (serviceUsingOurPlaylist && currentAudioIndex != -1) {
					// Valid current audio item -- enable the menu item
					gotoCurrentItem.setVisible(true);
				} else {
					// Invalid current audio item -- disable the menu item
					gotoCurrentItem.setVisible(false);
				}
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		return result || super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types passed by setRingtoneWithPermission; the position
	 * comes from permissionRequestArg. An empty result array means the prompt was cancelled. The
	 * pending request is cleared afterwards in every case, including codes forwarded to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: // Request Ringtone
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted. Do the file stuff.
				setRingtone(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2: // Request Notification
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted. Do the file stuff.
				setRingtone(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3: // Request Alarm 
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted. Do the file stuff.
				setRingtone(permissionRequestArg, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:				
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
        permissionRequestType = -1;
        permissionRequestArg = -1;
	}

	/**
	 * For expandable playlists the ad reloads and the playlist refreshes by manager status: an
	 * EXPANDED list is rebuilt from resources, a SAVED one reloaded if older than a day; other
	 * statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reload();
			PlaylistStatus status = Podcast24390_PlaylistManager.getStatus(this);			
			if (status == PlaylistStatus.EXPANDED) {
				reloadPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload if the saved playlist is older than 24 hours.
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	/**
	 * Creates the adapter on first use and later swaps its playlist (and cache source when bound),
	 * restores the scroll, then consumes a pending autoplay. The same autoplay check runs in
	 * onServiceConnected, so playback starts from whichever of playlist load or service connection
	 * finishes last.
	 */
	private void refreshRecyclerAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24390));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}
		restoreListScroll();
		
		if (playlist != null && audioService != null) {
			boolean serviceUsingOurPlaylist;
			if (autoPlayTrack >= 0) {
				serviceUsingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on another playlist;
				// the request is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !serviceUsingOurPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startPlayingFirst = false;
			} else if (startPlayingFirst) {
				serviceUsingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceUsingOurPlaylist)) {
					playTrackAt(0);
				}
				startPlayingFirst = false;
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

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The description scroll offset is captured from the live
	 * view only when the info dialog is showing and its scroll view is found.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);	
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int colorId) {
        // -1 means no colour was produced, so the previous value stays.
        if (toolbarColor != -1) {
        	this.toolbarColor = toolbarColor;
        }
	}	
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * notificationId is used as the request code. With no flag but FLAG_IMMUTABLE (which Android 12
	 * and later demand), a PendingIntent equal to an existing one (same code, action and component) returns the existing one with its old extras.
	 * Callers therefore pass a fresh RequestCodes.next() value so each track gets its own intent.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int itemIndex, String title, int notificationId) {
        // The resulting PendingIntent is used as the autoplay action after a download-and-play.
        Intent playIntent = buildPlayIntent(context, playlist, itemIndex, title);
		PendingIntent contentIntent = PendingIntent.getService(context, notificationId, playIntent, PendingIntent.FLAG_IMMUTABLE);
		return contentIntent;
	}
	
	/**
	 * Builds a PLAY intent for AudioService with the position, player type 2, the playlist id when
	 * there is one, the manager's key prefix, the title when non-empty, and a nested PendingIntent
	 * wrapping the manager's load intent for the playlist file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int itemIndex, String title) {
		Intent playIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", itemIndex);
		playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);		
		}
		playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX", Podcast24390_PlaylistManager.getKeyPrefix());
		if (title != null && !(title.isEmpty())) {
			playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", title);
		}
        Intent loadIntent = Podcast24390_PlaylistManager.createLoadIntent(context, "Podcast24390_playlist.json");
        // The nested load intent also takes a fresh request code so it isn't merged with an
        // earlier one.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
		playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
		return playIntent;
	}

	/**
	 * Negative positions such as NO_POSITION are ignored; the playlist is published through the
	 * manager so the episode screen can read it, and the launch goes through AdLoader.
	 */
	@Override
	public final void onEpisodeClick(int position) {
		if (position < 0) {
			return;
		}
		
		Intent intent = new Intent(Podcast24390.this, Podcast24390_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast24390_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.launch(this, new IntentLauncher(this, intent));		
	}

	/**
	 * Builds the row's menu with group ids matching onContextItemSelected. Cache and playback
	 * entries appear only with a bound cache service: downloadable remote items not yet cached get
	 * download and stream entries chosen by their cache status, all others get play, pause, stop
	 * and delete entries chosen by playback state and cache contents. Sound, share and track-info
	 * entries follow.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				boolean isActiveTrack = true;
				if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasCachedFile(item.url)) {
					if (downloadOptionsEnabled) {
						CacheItem.CacheStatus status;
						// status is assigned inside the && chain and reused by the later
						// comparisons. Example: an item in status NONE gets "download and play",
						// "download" and "stream"; one in STREAMING gets only "download".
						boolean canDownload = audioCacheService != null
								&& (status = audioCacheService.getStatus(item.url)) != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService != null && audioCacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus streamStatus;
					boolean canStream = audioCacheService != null
							&& (streamStatus = audioCacheService.getStatus(item.url)) != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING;
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// Set false whenever the service is absent, so later isActiveTrack checks
					// never reach a null audioService.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isActiveIndex(position)) {
						isActiveTrack = false;
					}
					if (isActiveTrack && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isActiveTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getSavedPosition(item.url) > 0) {
						// A row that isn't active still offers Rewind when the cache holds a saved
						// position above 0.
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isActiveIndex(position)) {
						isActiveTrack = false;
					}
					AudioService.PlaybackState state = playlist.playbackState;
					if (!isActiveTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isActiveTrack) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getSavedPosition(item.url) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.hasCachedFile(item.url)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (ringtoneAllowed) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification);
			}
			if (alarmSoundAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Hands the new list to the service, first carrying over the service's current track and
	 * playback state. If the service's list is neither the same object nor the same playlist, it
	 * returns without changing the service. The position is kept when it still points at the
	 * service's current item, otherwise the item is looked up in the new list by item and then by
	 * URL. Example: service at position 3 matching its current item sets position 3 on the new
	 * list, if valid there.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOfItem(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state so rows show the right play
				// indicator.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}		
	}

	/**
	 * Publishes the playlist as the manager's current one, then sends SAVE for the playlist file;
	 * the reply is a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist() {
		// Save the playlist to a file.
		Intent saveIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.action.SAVE", null, this, Podcast24390_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24390_playlist.json");
		Podcast24390_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * With the refresh item present its action view is expanded and nothing is deferred; without
	 * it progressWhenReady is set so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner() {
		boolean stopProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			stopProgress = false;
		}
		progressWhenReady = stopProgress; 
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Each call starts a new task and replaces the field.
	 */
	private void startPlaylistSync() {
		playlistSyncTask = new PlaylistSyncTask();
		if (playlistSyncTask != null) {
			playlistSyncTask.execute();
		}
	}

	/**
	 * Binds to AudioService once per start (bind only, with the START action) and starts plus
	 * binds AudioCacheService; when the cache is already bound it re-applies the cache file switch
	 * and merge. Then it registers the four local receivers, each only if not already registered.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		streamType = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!audioServiceBound && !audioServiceStarted) {
			audioServiceStarted = true;
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.switchToFile(AUDIO_CACHE_FILENAME);
			audioCacheService.mergeCacheFile(CACHE_FILENAME);
		}

		if (audioCacheReceiver ==  null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
			iFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");			
			iFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");			
			iFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");			
			iFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");			
			iFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");			
			iFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");			
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, iFilter);
			}
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
			iFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
			}
		}
	}

	/**
	 * Tears down in order: save an expandable playlist unless the manager is busy, cancel the sync
	 * task, unbind playback, detach the adapter's cache source, request a cache save while the
	 * service reference is still set, unbind the cache, unregister receivers and drop cached
	 * views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Podcast24390_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (playlistSyncTask != null) {
			playlistSyncTask.cancel(true);
			playlistSyncTask = null;
		}
		
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}
		// Runs before audioCacheService is set to null just below, so the save request still
		// receives the bound service.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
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
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Views are looked up again lazily after the next start.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshSpinner();
	}

	protected LinearLayoutManager layoutManager;

	/**
	 * Supplies the audio_main layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
}
