/*
 * Shows one podcast's episode list and controls its playback, downloads, ringtone assignment and
 * per-episode metadata through two services: AudioService plays audio and AudioCacheService tracks
 * downloaded files. onStart binds both services and registers four local broadcast receivers.
 * onStop saves the playlist, unbinds the services and unregisters the receivers, so most
 * service-dependent paths check their fields for null first. The playlist is either built straight
 * from resource arrays in onCreate or arrives through Podcast24414_PlaylistManager broadcasts
 * after a load or expand request, and it is handed to the audio service when that service holds no
 * playlist or the same one. An autoplay index from the launch intent is used by whichever of
 * refreshList and the audio connection first has both a playlist and a bound service, and track
 * info moves from PROGRESS_DIALOG through a background task to TRACK_INFO_DIALOG.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the transport buttons and as PlaylistAdapter's episode-click and
 * context-menu callback; refreshList hands this same instance to the adapter for all three roles.
 */
public class Podcast24414 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the fixed argument "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Gates only the download and download-and-play entries in onCreateItemContextMenu; the
	 * cancel, stream and rewind entries in that branch are added regardless of it.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * PendingIntents that differ only in extras are treated as the same, and FLAG_IMMUTABLE (which
	 * Android 12 and later demand) alone returns an existing match without updating its extras. Callers must pass a fresh request code, as
	 * RequestCodes.next() provides, so each track keeps its own index and title.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		// The intent from buildPlayIntent carries a second, nested PendingIntent, so each call
		// takes one more request code from RequestCodes.next() beyond the one passed in.
		return PendingIntent.getService(context, requestCode,
				buildPlayIntent(context, playlist, trackIndex, title), PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Builds the explicit PLAY intent for AudioService. It carries the track index, the player
	 * type, the playlist id when a playlist is given, the playlist manager's action prefix and the
	 * title when it is non-empty. It also carries a PendingIntent asking the playlist manager to
	 * load Podcast24414_playlist.json, the same file savePlaylist and loadPlaylist use.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
		// Player type 2 matches the value this class writes to audioService.playerType before each
		// play, pause, stop or rewind.
		intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

		// With a null playlist no PLAYLIST_ID extra is sent at all, rather than a placeholder id.
		if(playlist != null) {
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast24414_PlaylistManager.getActionPrefix());
		// A null or empty title is left out instead of being sent as an empty extra.
		if(title != null && (! title.isEmpty())) {
			intent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", title);
		}

		Intent loadIntent = Podcast24414_PlaylistManager.buildLoadIntent(context, "Podcast24414_playlist.json");
		// Each play intent gets its own separately numbered load PendingIntent from
		// RequestCodes.next().
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);

		intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return intent;
	}

	private static String getEventPrefix() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Playlist
	 */
	private Playlist playlist;

	/* Episode index specified in the intent used to launch the activity
	 * or -1.
     */
	private int autoPlayTrack = -1;

	/**
	 * Re-entry
	 */
	private boolean retainingInstance;

	/**
	 * List view
	 */
	protected RecyclerView recyclerView;

	/**
	 * Kept in a field so saveListState and restoreScrollPosition can read and set the first
	 * visible row.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Playlist status
	 */
	private boolean playlistExpandable;

	/**
	 * Options menu: Refresh item
	 */
	private MenuItem refreshItem;

	/**
	 * Remembers a refresh-progress request made before onCreateOptionsMenu had created
	 * refreshItem. onCreateOptionsMenu replays it, and the flag is saved and restored across
	 * recreation under StartProgressWhenActionReady.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set when the playlist can
	 * be expanded from resources and is saved across recreation.
	 */
	private boolean needsRefreshAction;

	/**
	 * Used for the share text when nothing else is available.
	 */
	int podcastId = -1;

	/****************************************************************
	 * Handling track info
	 */
	private View trackInfoView;

	/**
	 * Vertical offset of the track info ScrollView, captured from the live view in
	 * onSaveInstanceState and reapplied in onPrepareDialog. It is reapplied only when a
	 * description is shown, because the scroll call sits in that branch.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog. Each null or empty field hides its heading, divider and text
	 * in onPrepareDialog, and all of them are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True from onTrackInfoReady until the dialog's OK button or cancel. onPrepareDialog copies
	 * the fields into the views only while it is set, and a restored true value counts as re-entry
	 * in onCreate.
	 */
	boolean showingTrackInfo;

	/**
	 * The item whose info is being fetched. It is set before showDialog(PROGRESS_DIALOG) and read
	 * in onPrepareDialog, where the fetch starts. It is saved as a parcelable, so onCreate treats
	 * a non-null restored value as re-entry.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch. It is cancelled with interruption when the progress dialog is cancelled
	 * and in onDestroy, and cleared once a result arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * isAllowedUrl refuses a stream-info fetch only for this one URL. The field is volatile, so a
	 * value written on any thread is visible to the main thread that reads it.
	 */
	volatile String lastBadUrl;

	/****************************************************************/

	private static final int RINGTONE_TYPE_PHONE = 1;
	/**
	 * With RINGTONE_TYPE_PHONE, these are the local ringtone kinds 1 to 3. checkStorageAndSet maps
	 * them to RingtoneManager types and also uses them as permission request codes, so they must
	 * differ from each other and from REQUEST_CHECK_WRITE_SETTINGS.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_CHECK_WRITE_SETTINGS = 50;



	/************************************************************************************/
	/* Meat and potatoes */
	private AudioService audioService;
	/**
	 * Set when the cache connection completes and cleared in onStop after unbinding, so code
	 * outside the connection callbacks checks it for null.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Together with cacheBound, keeps onStart from starting and binding the cache service twice;
	 * onStop resets both after unbinding.
	 */
	private boolean cacheStarted;

	private CacheStatusTask cacheStatusTask;

	private boolean cacheBound;
	private boolean audioServiceBound;
	/**
	 * Set while a bind to AudioService is in flight, from onStart or playTrack, so onStart does
	 * not issue a second bind before onServiceConnected sets audioServiceBound.
	 */
	private boolean audioServiceStarted;

	/**
	 * A non-null receiver field means that receiver is registered with localBroadcastManager.
	 * onStart registers only the null ones, and onStop unregisters and clears all four.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver fileDownloaderReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;
	private CacheSource cacheSource;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView statusTextView;

	/**
	 * Latest toolbar swatch colour; a reported -1 leaves the previous value in place.
	 */
	private int swatchColor;
	
	/**
	 * Last status line shown. It is kept even when the view is missing, so onSaveInstanceState can
	 * save it and onCreate can show it again.
	 */
	private String statusText;

	/************************************************************************************/
	/* Service connections*/
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder hands out the service through serviceReference; the null check below
			// covers get() returning nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;

			// If the playlist has not arrived yet, autoplay is left to refreshList, which runs
			// when the playlist manager's broadcast delivers the playlist.
			if(playlist != null && audioService != null) {
				// Check whether the audio service already has a playlist loaded
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, simply takes this activity's
				// playlist.
				if(audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				} else {
					// Adopting the service's object keeps its current index and playback state,
					// and lets later shuffle changes on playlist reach the service. A different
					// playlist in the service is left alone so it keeps playing.
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						// Same playlist as the service's: use the service's instance
						playlist = audioServicePlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}

				// Each connection starts a reconciliation pass, because the pass needs the cache
				// service and uses the audio service's state when it is present; whichever service
				// connects second gets the fuller pass.
				cacheStatusTask = new CacheStatusTask();
				if (cacheStatusTask != null) {
					cacheStatusTask.execute();
				}

				// As in refreshList, autoplay starts only if the service is stopped, or paused on
				// another playlist.
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				// Examples: a stopped service gives mayStart true, and a service paused on another
				// playlist gives true. A service paused on this playlist gives false, so an
				// autoplay request does not restart a paused episode.
				boolean mayStart = audioService.isStopped() || (audioService.isPaused() && ! isPlaylistActive);
				if(autoPlayTrack >= 0) {
					if (mayStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					// Both markers are cleared even when nothing starts, so refreshList will not
					// try again later.
					playFirstPending = false;
				} else if(playFirstPending) {
					if (mayStart) {
						playTrack(0);
					}
					playFirstPending = false;
				}
			}

			// The goto_current_track item depends on audioService, which was null when the menu
			// was last prepared.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps the old reference until onDestroy.
			audioServiceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Switches to the shared audio_cache.dat and merges this podcast's own cache file into
			// it. onStart repeats the same pair when the service is already bound, and the LOADED
			// broadcast handler reacts to either file name.
			audioCacheService.switchToFile("audio_cache.dat");

			audioCacheService.mergeCacheFile("Podcast24414_cache.dat");

			// Caching is re-enabled on the audio service only while it is playing this playlist.
			if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setCacheEnabled(true);
			}
			// Rows can now show download status, since the adapter may have been created before
			// the cache service connected.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}
			cacheStatusTask = new CacheStatusTask();
			if (cacheStatusTask != null) {
				cacheStatusTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The adapter drops its cache source so rows stop querying the lost service;
			// audioCacheService itself is cleared only in onStop.
			cacheBound = false;
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	/************************************************************************************/
	/* Timers */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick toggles the time view. blinkVisible starts false, so the first tick hides
			// the view and sets blinkVisible to true, the second tick shows it again, and so on.
			if(timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and elapsed time from the service once, then reposts itself every 1000
	 * ms while the service reports playing. Once playback stops the chain ends, and something must
	 * post it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				// A position of -1 still goes to the seek bar, which clamps it to its minimum, and
				// the elapsed time reads 0:00 instead of a formatted value.
				if(position != -1) {
					seekBar.setProgress(position);
					if(timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if(timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.formatTime(position));
					}
				} else {
					seekBar.setProgress(position);
					if(timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if(timeCurrentView != null) {
						timeCurrentView.setText("0:00");
					}
				}
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/************************************************************************************
	 * UI Colours and hints, prompts, etc.
	 */

	private String getListeningText(AudioItem item) {
		// Builds "title (album, artist, date) url" and leaves out empty parts. Example: title Ep
		// 1, artist Ann and no album or date give Ep 1 (Ann), a space, then the URL; with no title
		// only the URL is used. The result always passes through R.string.listening_to, even when
		// the text is empty.
		String listeningText = "";

		if(item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.publishedDate;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					// The first part after the bracket has no comma; each later part is prefixed
					// with a comma and a space.
					title += " (";

					if (hasAlbum) {
						title += album;

						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							// The published date string is parsed and shown as an abbreviated date
							// in the device's date format.
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this,
									date.getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if(hasArtist) {
						title += artist;
						if (hasYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this,
									date.getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if(hasYear) {
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this,
								date.getTime(),
								DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
					}

					title += ")";
				}
				// title is non-empty on this path, so exactly one space separates it from the URL.
				if(title.length() > 0) {
					title += " ";
				}
				listeningText = title + item.url;
			} else {
				String url = item.url;
				if(url != null && url.length() > 0) {
					listeningText = item.url;
				}
			}
		}

		return getString(R.string.listening_to, listeningText);
	}


	/************************************************************************************
	 * Low-level utils
	 */


	private boolean canWriteSettings() {
		// Below API level M, writing system settings needs no runtime grant, so the check passes
		// outright.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this);
	}

	private boolean hasTelephony() {
		TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so only an explicit PHONE_TYPE_NONE blocks
		// setting a ringtone in setTrackAs.
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// MEDIA_MOUNTED means mounted with read and write access; read-only media fails this
		// check.
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	// True if the cache service has a file with this name on storage
	private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
		// A null or empty name returns false without touching storage; otherwise the cache service
		// supplies the path and the file is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}


	/************************************************************************************
	 * Action bar
	 */


	private boolean playFirstPending; // true if play first track after loading playlist

	/**
	 * Each of these flags gates both the context menu entry added in onCreateItemContextMenu and
	 * the matching handler in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	/**
	 * contextShareEnabled controls share in the row menu (group 4); optionsShareEnabled keeps or
	 * removes share in the options menu.
	 */
	private boolean contextShareEnabled = true;
	private boolean optionsShareEnabled = true;

	/****************************************************************************
	 * Menu item management
	 */

	private void startRefreshProgress() {
		// Until the options menu exists there is no item to expand, so the request is parked in
		// startProgressWhenReady and replayed by onCreateOptionsMenu.
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clearing the parked request keeps a menu created later from showing a spinner for work
		// that has already finished.
		startProgressWhenReady = false;
	}

	private boolean isPlaylistActive() {
		// True only when both objects are present and the service holds this same playlist; it
		// routes prev, next and the audio broadcasts.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void expandPlaylist() {
		// Asks the playlist manager to rebuild the playlist from the four resource arrays and save
		// it to Podcast24414_playlist.json. The descriptor goes through the static
		// setCurrentPlaylist slot before the service starts, while the resource ids travel as
		// extras. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast24414_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same name, source, repeat mode and item class as the playlist onCreate builds directly
		// from resources.
		builder.name = "Podcast24414/podcast_playlist_24";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24414_Episode";
		Podcast24414_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24414_track_files);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24414_track_titles);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24414_track_descriptions);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24414_track_types);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24414_playlist.json");
		// The expanded playlist is saved by the manager itself, which is why the PLAYLIST_EXPANDED
		// handler does not call savePlaylist.
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED arrives, an ERROR_EXPANDING status arrives, or
		// onStop stops it.
		startRefreshProgress();
	}

	/**
	 * Asks the manager to read Podcast24414_playlist.json, accepting a file up to maxAge
	 * milliseconds old; callers pass 86,400,000 (24 hours), or 0 on re-entry. The answer arrives
	 * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.action.LOAD", null,
				this, Podcast24414_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24414_playlist.json");
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.action.SAVE", null,
				this, Podcast24414_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24414_playlist.json");
		// The manager reads the playlist to save from its static slot, so the slot is set just
		// before the service starts.
		Podcast24414_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void checkStorageAndSet(int ringtoneType, int trackIndex) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		// The ringtone type (1, 2 or 3) doubles as the permission request code, which is how
		// onRequestPermissionsResult knows which type to set. The pending fields are filled before
		// any prompt and are reset to -1 on every path out: granted, denied, cancelled or done.
		// From Android 10 the sound goes into the media store without the permission (and it is no
		// longer granted).
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale is due, an explanation dialog runs first and its OK
			// button makes the request; otherwise the request goes out directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast24414.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						}
				);

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// The permission is already held or not needed, so the local type is mapped to
			// RingtoneManager's constant at once. An unknown type matches no case and only clears
			// the pending fields.
			switch(ringtoneType) {
				case RINGTONE_TYPE_PHONE:
					setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case RINGTONE_TYPE_NOTIFICATION:
					setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case RINGTONE_TYPE_ALARM:
					setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the system write-settings screen. resultCode is not consulted;
		// canWriteSettings is asked again, and if a request is pending the flow moves on to the
		// storage-permission step.
		if(requestCode == REQUEST_CHECK_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if(pendingRingtoneType != -1 && pendingTrackIndex != -1)
					checkStorageAndSet(pendingRingtoneType, pendingTrackIndex);
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isAllowedUrl(String trackInfoUrl) {

		// Only a null URL or the single URL stored in lastBadUrl is refused; every other URL is
		// allowed.
		boolean allowed = trackInfoUrl != null && !trackInfoUrl.equals(lastBadUrl);

		return allowed;
	}

	/**
	 * Ends a stream-info fetch. The task and pending item are cleared at once on the calling
	 * thread, and the dialog work is posted to handler, which belongs to the main thread because
	 * the activity was created there. info may be null or the StreamInfo.empty() sentinel.
	 */
	void onTrackInfoReady(final AudioItem item, final StreamInfo info) {

		trackInfoTask = null;
		pendingTrackItem = null;

		if(handler != null) {

			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog, not dismissDialog, so the spinner is dropped from the managed
					// dialogs and is not restored after recreation.
					removeDialog(PROGRESS_DIALOG);

					// A null result and the StreamInfo.empty() sentinel both give a title-only
					// dialog. Artist, album and year are always blanked here, so onPrepareDialog
					// hides those sections for every stream.
					if(info == null || info == StreamInfo.empty()) {

						trackInfoTitle = item.title;
						trackInfoShoutcast = "";

					} else {

						// With a newline separator, title Ep 5 and now-playing Song X give Ep 5, a
						// blank line, then Song X.
						String br = System.getProperty("line.separator");

						if(info.getNowPlaying().length() > 0) {
							trackInfoTitle = item.title + br + br + info.getNowPlaying();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = "";
						// The stream-info block lists status, current and unique listeners, peak,
						// maximum and bitrate, one per line; any nonzero online value counts as
						// online.
						trackInfoShoutcast += getString(info.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + br;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners) + br;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
								info.peakListeners) + br;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners,
								info.maxListeners) + br;
						trackInfoShoutcast += getString(R.string.metadata_bitrate,
								info.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new dialog starts at the top even if an earlier one was scrolled.
					trackInfoScrollY = 0; // reset scroll position

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isAllowedUrl(item.url);
				}
			});
		}
	}

	/**
	 * Ends the fetch once its result is in, as onTrackInfoReady does: the track-info helpers
	 * (Podcast24414TrackInfoResultCallback, Podcast24414ShowTrackInfoRunnable) then fill every
	 * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
	 */
	static void clearTrackInfo(Podcast24414 podcast) {
		podcast.trackInfoTask = null;
		podcast.pendingTrackItem = null;
	}

	/**
	 * The track info dialog opens at its top, as onTrackInfoReady leaves it.
	 */
	static void resetTrackInfoViews(Podcast24414 podcast) {
		podcast.trackInfoScrollY = 0;
	}

	/**
	 * Nothing to do before the dialog is shown: showDialog(TRACK_INFO_DIALOG) runs onPrepareDialog,
	 * which fills the dialog's views from the fields.
	 */
	static void updateTrackInfoViews(Podcast24414 podcast) {
	}

	/**
	 * Specific methods
	 */

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// Applies the mode to the service if bound, to this playlist and to preferences, then
		// shows the message if there is one. The mode is stored by enum name, so reading it back
		// depends on the RepeatMode constants keeping their names; commit writes synchronously.
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0) {
			if(toastMessage != null && toastMessage.length() > 0) {
				// One Toast is reused, so quick toggles replace its text instead of queueing
				// several toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Shared by the repeat and shuffle messages and created on first use.
	 */
	private Toast toast = null;

	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener ) {

		// The same listener serves both buttons and tells them apart by which; back presses and
		// outside taps go to cancelListener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}



	/**
	 * Hands a freshly loaded or expanded playlist to the audio service and keeps its current
	 * track. It is called after playlist already points at newPlaylist, so isSame compares the
	 * service's playlist with the new one. A service playing an unrelated playlist is left
	 * untouched.
	 */
	private void updateCachedPlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist previousPlaylist = audioService.getPlaylist();
			if(previousPlaylist != null) {

				Playlist.ensureInitialized();

				if(! previousPlaylist.isSame(playlist)) {

					// A service playlist that is neither this object nor the same playlist by
					// isSamePlaylist means another playlist is playing; returning here leaves it
					// alone.
					if(! previousPlaylist.isSamePlaylist(newPlaylist)) {
						// Not a continuation of the service's playlist
						return;
					}

					// It's the newly loaded playlist - set the current track
					int currentIndex = previousPlaylist.getCurrentIndex();
					// The previous index is reused as-is while it still holds the service's
					// current item. Example: if previous index 3 holds the current item, the new
					// playlist also gets index 3. Otherwise the item is looked up in the new list,
					// first as an item and then by URL, and an invalid result sets nothing.
					if(currentIndex == -1 || ! AudioItem.isSameItem(previousPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOfItem(currentItem);
							if(currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copies the service's state so the row context menu, which reads
				// playlist.playbackState, reflects what is playing.
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached when the service had no playlist, held this same object, or held an earlier
			// copy of this playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist and cache
	 * source. It then restores the scroll position and starts any pending autoplay once both a
	 * playlist and the service exist.
	 */
	private void refreshList() {
		if(recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// audioCacheService may still be null here; cacheConnection passes it to the adapter
			// when it connects.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, audioCacheService, R.layout.podcast_list_row_podcast24414));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if(audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}

		// Each refresh scrolls back to the saved listIndex, which saveListState writes before a
		// refresh and in onPause.
		restoreScrollPosition();

		if(playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {

				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());

				// Play if the service is stopped, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && ! isPlaylistActive)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!playFirstPending) {
					return;
				}
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());

				// && binds tighter than ||, so this is the same test as above: stopped, or paused
				// on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isPlaylistActive) {
					playTrack(0);
				}
			}
			// Reached only when a play request was pending, so both markers end up cleared.
			playFirstPending = false;
		}
	}

	/**
	 * Prefers the playlist's own mode, then the service's play order, and falls back to SEQUENTIAL
	 * when neither exists, as in onCreate before any playlist is built.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if(shuffleMode == null) {

			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlayOrder();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Plays one row. It sets the playlist's current index first, so the index sticks even when the
	 * adapter or service is missing. It then hands the playlist to the service and sends a PLAY
	 * intent with the index and, when the cache service has one, the saved position. The item
	 * comes from the adapter, and nothing is sent without it or without a bound service.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
				.getAdapter();
		if(adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if(item == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setCacheEnabled(true);

		Intent playIntent = new Intent(audioService.getPlayAction(), null,
				this,
				audioService.getClass());
		playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);

		if(audioCacheService != null) {
			// Resume if available locally

			int pos = audioCacheService.getSavedPosition(item.url);
			// Negative saved positions are not sent; zero and above become SEEK_TO.
			if(pos >= 0) {
				playIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", pos);
			}
		}

		startService(playIntent);

		// Dropping the cached view makes setStatusText look up track_title again.
		statusTextView = null;

		// Bind to the service to monitor it
		if(! audioServiceBound) {
			// Binding with the same intent lets the activity follow the service;
			// audioServiceStarted marks the bind as in flight for onStart.
			audioServiceStarted = true;
			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
		}
	}


	/**
	 * Checks, in order, for mounted storage, a playlist, a valid index, a non-live item and, for
	 * ringtones only, telephony; each failure gives a long toast. On success SetRingtoneService
	 * receives the item, the playlist's asset folder and the RingtoneManager type. A pending index
	 * of -1 fails the index check and gives the could-not-get-item toast.
	 */
	private void setTrackAs(int trackIndex, int ringtoneType) {
		if(! isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		} else {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are allowed on devices without telephony;
						// only the phone ringtone is refused there.
						if(! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(
									Podcast24414.this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							setRingtoneIntent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER",
									playlist.assetDir);
							setRingtoneIntent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);

							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Accepts only the three RingtoneManager types this class passes; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneLabel(int ringtoneType) {
		int titleId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				titleId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				titleId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				titleId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(titleId);
	}

	/************************************************************************************/
	/* Utility methods */


	private void setStatusText(String text) {
		// The text is stored before the view lookup, so it survives into saved state even when
		// track_title is absent.
		statusText = text;
		if(statusTextView == null) {
			statusTextView =(TextView)findViewById(R.id.track_title);
		}
		if(statusTextView != null) {
			statusTextView.setText(text);
		}
	}

	private int defaultColor = 0xDFFFFFFF;
	private int fallbackColor = 0xDFFFFFFF;

	/************************************************************************************
	 * Constants
	 */

	protected static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids of the two managed dialogs this class builds; any other id goes to the superclass's
	 * onCreateDialog.
	 */
	protected static final int PROGRESS_DIALOG = 3;

	/************************************************************************************/
	/* Instance variables */

	private boolean blinkVisible = false;

	/**
	 * Created during construction on the main thread, so runnables posted to it run there; fetch
	 * callbacks use it to post dialog updates.
	 */
	private final Handler handler = new Handler();

	/************************************************************************************/
	/* Click handlers */

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24414_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		// Supplies the recycler view that onCreate uses without a null check.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if(color != -1) {
			swatchColor = color;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast24414_activity_title);


		// Set up list view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size tells RecyclerView that item changes do not change its own size, so it can
		// skip a full relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(podcastId == -1) {
			// The share fallbacks use this id to name the app.
			podcastId = AppUtils.getAppThemeId(this);
		}
		boolean isReentry = false;
		if (savedInstanceState != null) {
			// Restore value of members from saved state

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Re-entry means a restore while the info dialog was showing or a fetch was pending;
			// it makes loadPlaylist receive a maxAge of 0 instead of a day.
			isReentry = showingTrackInfo;
			// These keys must match the ones onSaveInstanceState writes.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null) {
				isReentry = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if(intent != null) {
			// A launch intent may name an episode to play. -1 means none; otherwise refreshList or
			// the audio connection uses the index.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

		// If the manager is already loading or expanding, no new request is sent; its result comes
		// through the receiver registered in onStart.
		if(! Podcast24414_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist
					.hasResources(this, R.array.Podcast24414_track_types, R.array.Podcast24414_track_files);
			if(playlistExpandable) {
				needsRefreshAction = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, a one-day limit on the saved file's age on
				// a fresh start; the limit is 0 on re-entry.
				loadPlaylist(!showingTrackInfo && !isReentry ? (1000 * 60 * 60 * 24) : 0);
			} else {
				// Without expandable resources the playlist is built synchronously here.
				// audioService is not bound yet, so refreshList only draws the rows and autoplay
				// waits for the connection.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast24414/podcast_playlist_24";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
						R.array.Podcast24414_track_files,
						R.array.Podcast24414_track_titles,
						R.array.Podcast24414_track_descriptions,
						R.array.Podcast24414_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24414_Episode";
				playlist = resourceBuilder.build();

				refreshList();
			}

		} else {
			// On a fresh start the flags are computed here; on recreation they came from the saved
			// state above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasResources(this,
					R.array.Podcast24414_track_types, R.array.Podcast24414_track_files);
				needsRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the refresh spinner, not a plain load.
			if (Podcast24414_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		WindowManager windowManager =
				(WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onClick(View v) {
		if(v == null) {
			return;
		}

		int id = v.getId();

		// Play needs a bound service. It resends this playlist with its current index (0 without a
		// playlist) and, unlike playTrack, adds PLAYER_TYPE but no saved position.
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
				startService(playIntent);

				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast24414");
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
		} else if(id == R.id.prev) {
			// When the service plays this playlist it rewinds itself; otherwise only the local
			// pointer moves and the rows are redrawn to show it.
			if(isPlaylistActive()) {
				Intent rewindIntent = new Intent(audioService.getRewindAction(), null,
						this,
						audioService.getClass());
				startService(rewindIntent);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				// skipped to previous track - tell adapter to update UI
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		} else if(id == R.id.next) {
			if(isPlaylistActive()) {
				Intent skipIntent = new Intent(audioService.getSkipAction(), null,
						this,
						audioService.getClass());
				startService(skipIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				// skipped to next track - tell adapter to update UI
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		} else if(id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode;
			String message;
			// SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			// The playlist is the service's too while it plays this playlist.
			if(playlist != null) {
				// Unlike repeat mode, shuffle is not written to preferences here.
				playlist.shuffleMode = shuffleMode;
			}
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		} else if(id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist the current
			// mode counts as OFF, so the tap sets ONE_TRACK on the service and in preferences
			// only.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG: {
				// Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag, so onSaveInstanceState
								// records the dialog as closed.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				} break;
			case PROGRESS_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling interrupts the fetch, clears the pending state and drops the
						// dialog from the managed set so it is not restored.
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
			} break;
			default: {
				dialog = super.onCreateDialog(id);
			} break;
		}
		return dialog;
	}

	/**
	 * Runs before each display of a managed dialog. For TRACK_INFO_DIALOG it copies the fields
	 * into the views. For PROGRESS_DIALOG it starts the fetch, chosen by item kind: live stream,
	 * local asset or remote file.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if(id == TRACK_INFO_DIALOG) {

			// Fields are copied only while showingTrackInfo is set; otherwise the views keep what
			// they last showed.
			if(showingTrackInfo) {

				if(trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleView != null) {
						// An empty title falls back to track_has_no_title.
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					// Artist

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View horzlineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					// Every section follows this pattern: with non-empty text the heading, divider
					// and text are shown, and otherwise all three are set to GONE.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (horzlineView != null) {
							horzlineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (horzlineView != null) {
							horzlineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Album

					headingView = trackInfoView.findViewById(R.id.album_heading);
					horzlineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (horzlineView != null) {
							horzlineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (horzlineView != null) {
							horzlineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Year

					headingView = trackInfoView.findViewById(R.id.year_heading);
					horzlineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (horzlineView != null) {
							horzlineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (horzlineView != null) {
							horzlineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Shoutcast info may not be present

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					horzlineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (horzlineView != null) {
							horzlineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (horzlineView != null) {
							horzlineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Description may not be present

					headingView = trackInfoView.findViewById(R.id.description_heading);
					horzlineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (horzlineView != null) {
							horzlineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								final ScrollView scrollViewRef = scrollView;

								// Posted so the scroll happens after layout has measured the new
								// text; an earlier scroll could be clamped to a shorter content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollViewRef.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (horzlineView != null) {
							horzlineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

			}

		} else if(id == PROGRESS_DIALOG) {

			final AudioItem item = pendingTrackItem;

			if(item != null) {
				if(item.isLiveStream()) {
					// A live stream fetches stream info unless its URL is lastBadUrl; in that case
					// the empty sentinel produces a title-only dialog at once.
					if(isAllowedUrl(item.url)) {

						pendingTrackItem = item;
						final RemoteTrackInfoTask.Listener listener = new Podcast24414StreamInfoListener(this, item);
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(item.url);

					} else {

						onTrackInfoReady(item, StreamInfo.empty());

					}
				} else {

					pendingTrackItem = item;
					final TrackInfoCallback listener = new Podcast24414TrackInfoResultCallback(this, item);
					// Local assets are read from the app's assets. With assetDir audio and url
					// ep1.mp3 the path is audio/ep1.mp3; an empty or missing folder uses the url
					// alone.
					if(item.isLocalAsset()) {
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
						trackInfoTask = assetMetadataTask;
						try {
							String url = item.url;
							String folder = playlist != null ? playlist.assetDir : null;
							if(folder != null && ! "".equals(folder)) {
								url = folder + "/" + url;
							}
							AssetFileDescriptor afd = getAssets()
									.openFd(url);
							assetMetadataTask.execute(afd);
						} catch (IOException ioex) {
							// A missing asset clears the task and pending item, and the spinner gives
							// way to the item's title and description alone.
							ioex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null) {
								handler.post(new Podcast24414ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						// Other items have their metadata read from the URL in the background.
						RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
						trackInfoTask = remoteMetadataTask;
						remoteMetadataTask.execute(item.url);
					}
				}
			} else {
				// Reached when the dialog is restored with no pending item. The removal and the error
				// toast are posted because the dialog is still being prepared and shown.
				if(handler != null) {
					handler.post(new Podcast24414ErrorToastRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// OPTIONS MENU - SHARE
		if(optionsShareEnabled) {
			MenuItem shareMenu = menu
					.findItem(R.id.share);
			if(shareMenu != null) {
				// Share is forced onto the action bar with the black share icon.
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// OPTIONS MENU - REFRESH
		if(needsRefreshAction) {
			// refreshItem is kept only when the menu has a refresh action, and a spinner request
			// parked before the menu existed is replayed now.
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// goto_current_track is visible only while the service plays this playlist and the
		// playlist has a current index. The audio connection and the playlist broadcasts
		// invalidate the menu, so this check runs again.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if(menuItem != null) {
			boolean enabled = false;
			if(playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if(playlistActive && currentIndex != -1) {
					enabled = true;
				}
			}
			menuItem.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		boolean handled = true;

		switch (menuItem.getItemId()) {
			// Opens the episode screen at the current index. The playlist travels through the
			// manager's static slot, and CLEAR_TOP brings an existing episode screen forward
			// instead of stacking another.
			case R.id.goto_current_track: {
				boolean opened = false;
				if(playlist != null && audioService != null) {
					boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if(playlistActive && currentIndex != -1) {
						Intent trackIntent = new Intent(Podcast24414.this, Podcast24414_Episode.class);
						trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						trackIntent.putExtra("TRACK_INDEX", currentIndex);
						Podcast24414_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(trackIntent);
						opened = true;
					}
				}
				if(! opened) {
					Toast.makeText(Podcast24414.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} break;
			case R.id.refresh: {

				// The scroll position is saved first, so refreshList can return to it once the
				// expanded list arrives.
				saveListState();
				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast24414");

			} break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				// The playlist is the service's too while it plays this playlist.
				if(playlist != null) {
					playlist.shuffleMode = shuffleMode;
				} else {
					// Without a playlist the item is passed on to the superclass.
					handled = false;
				}
			} break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if(playlist != null) {
					playlist.shuffleMode = shuffleMode;
				} else {
					handled = false;
				}
			} break;
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					// A null message means menu-driven changes show no toast.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
			} break;
			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
			} break;
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
			} break;
			case R.id.stop: {
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			} break;
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			} break;
			case R.id.share: {
				String listeningText = "";

				// With an active service, the text is the formatted now-playing string (skipped
				// when it is the no_track placeholder), a space, and the current item's URL.
				// Otherwise getListeningText describes the playlist's current item.
				if(audioService != null && audioService.isActive()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if(nowPlayingText != null && nowPlayingText.length() > 0 && ! nowPlayingText.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null) {
						if(listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += audioItem.url;
					}
				} else {
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						listeningText = getListeningText(playlist.getCurrentItem());
					}
				}

				// The last fallback names the app via podcastId.
				if(listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
						listeningText);
				startActivity(intent);
			} break;
			default: {
				handled = false;
			} break;
		}
		if(! handled) {
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Row menus encode the track index as the item id and the action as the group id; an id of
		// -1 is not a row action and goes to the superclass.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		switch (groupId) {
			/**********************************************************
			 * Set ringtone
			 */
			case 1: {
				if(ringtoneEnabled) {
					// Permission to write system settings is checked before storage. Without it,
					// showWriteSettingsDialog parks the request and onActivityResult resumes it.
					if (canWriteSettings()) {
						checkStorageAndSet(RINGTONE_TYPE_PHONE, trackIndex);
					} else {
						showWriteSettingsDialog(RINGTONE_TYPE_PHONE, trackIndex);
					}
				}
			} break;
			/**********************************************************
			 * Set notification
			 */
			case 2: {
				if(notificationEnabled) {
					if (canWriteSettings()) {

						checkStorageAndSet(RINGTONE_TYPE_NOTIFICATION, trackIndex);

					} else {

						showWriteSettingsDialog(RINGTONE_TYPE_NOTIFICATION, trackIndex);

					}
				}
			} break;
			/**********************************************************
			 * Set alarm
			 */
			case 3: {
				if(alarmEnabled) {
					if (canWriteSettings()) {
						checkStorageAndSet(RINGTONE_TYPE_ALARM, trackIndex);
					} else {
						showWriteSettingsDialog(RINGTONE_TYPE_ALARM, trackIndex);
					}
				}
			} break;
			/**********************************************************
			 * Share
			 */
			case 4: {
				if(contextShareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String listeningText = getListeningText(audioItem);
							if(listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to,
										AppUtils.getAppName(this, podcastId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
						} else {
							Toast.makeText(Podcast24414.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(Podcast24414.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
					if(intent != null) {
						Podcast24414.this.startActivity(intent);
					}
				}
			} break;

			/**********************************************************
			 * Stream and play buttons
			 */
			case 14:
			// Stream (14) and play (15) take the same path through playTrack.
			case 15: {
				playTrack(trackIndex);
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast24414");
			} break;
			/**********************************************************
			 * Pause button
			 */
			case 16: {
				// Pause and stop act only on the row the service is playing in this playlist;
				// other rows are ignored.
				boolean isActivePlaylist = audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isActiveIndex(trackIndex) ;

				if (isActivePlaylist) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							Podcast24414.this, audioService.getClass());
					startService(pauseIntent);
				}
			} break;
			/**********************************************************
			 * Stop button
			 */
			case 17: {
				boolean isActivePlaylist = audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isActiveIndex(trackIndex) ;

				if (isActivePlaylist) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							Podcast24414.this, audioService.getClass());
					startService(stopIntent);
				}
			} break;
			/**********************************************************
			 * Rewind button
			 */
			case 18: {
				// On the playing row the service seeks to 0 and the cached position is reset. On
				// any other row only the cached position is reset, and only when the cache service
				// is bound. The rows are redrawn when either happened.
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isActiveIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);

						// also rewind the track's position in the cache
						if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
						}
						rewound = true;
					} else if(audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
						rewound = true;
					}
					if(rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} break;
			/**********************************************************
			 * Download and stream with one button
			 */
			case 11: {
				// Download and play: a play PendingIntent for this row is attached to the
				// download, either through the bound cache service or, if it is unbound, through a
				// DOWNLOAD intent with AUTOPLAY set.
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.isLiveStream()) {
						int requestCode = RequestCodes.next();
						PendingIntent autoPlayIntent = getPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if(autoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.url,
										false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI",
										audioItem.url);
								downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT",
										autoPlayIntent);
								startService(downloadIntent);
							}
							getEventPrefix();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast24414");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			} break;
			/**********************************************************
			 * Download button
			 */
			case 12: {
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.isLiveStream()) {
						// Plain download without autoplay, with the same bound-or-intent fallback.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url,
									false);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI",
									audioItem.url);
							downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
			} break;
			/**********************************************************
			 * Cancel download button
			 */
			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			/**********************************************************
			 * Delete button
			 */
			case 19: {
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Delete has the same bound-or-intent fallback as download.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.url);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI",
									audioItem.url);
							startService(deleteIntent);
						}
					}
				}
			} break;
			/**********************************************************
			 * Track info button
			 */
			case 6: {
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null) {
						// Only parks the item and shows the spinner; onPrepareDialog starts the
						// actual fetch.
						pendingTrackItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
			} break;
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	/**
	 * Builds the menu for one row. Remote, uncached items get the download/stream set of actions.
	 * Local or cached items get play/pause/stop/rewind/delete. Without a bound cache service only
	 * the header, the ringtone/notification/alarm entries, share and track info are shown. An
	 * index outside the playlist gives an empty menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(audioCacheService != null) {

				// This branch covers remote, downloadable items with no cached file; everything
				// else, including local files, gets the play-style set below.
				if (audioItem != null && audioItem.isDownloadable() && ! audioItem.isLocalFile()
						&& ! audioCacheService.hasCachedFile(audioItem.url)) {

					// Download buttons - shown if not queued, downloading, downloaded or playing
					if (downloadsEnabled) {
						boolean canDownload = false;
						if (audioCacheService != null) {
							CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(audioItem.url);
							canDownload = cacheStatus != CacheItem.CacheStatus.QUEUED
									&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
									&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
									&& cacheStatus != CacheItem.CacheStatus.PLAYING;
						}
						if (canDownload) {
							// Example: status NONE adds download-and-play and download, while
							// STREAMING adds only download.
							if (audioCacheService.getStatus(audioItem.url)
									!= CacheItem.CacheStatus.STREAMING) {
								menu.add(11, trackIndex, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, trackIndex, 0,
									R.string.audio_context_menu_download);
						}
					}

					// Cancel button - shown while downloading
					if (audioCacheService != null
							&& audioCacheService.getStatus(audioItem.url) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, trackIndex, 0,
								R.string.audio_context_menu_cancel_download);
					}

					// Stream button only if not already streaming, downloading, downloaded or playing
					boolean canStream = false;
					if (audioCacheService != null) {
						CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(audioItem.url);
						// Stream is offered unless the item is streaming, downloading, downloaded
						// or playing; QUEUED still allows it.
						canStream = cacheStatus != CacheItem.CacheStatus.STREAMING
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
								&& cacheStatus != CacheItem.CacheStatus.PLAYING;
					}
					if(canStream) {
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}

					boolean isActivePlaylist = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isActiveIndex(trackIndex);

					if (isActivePlaylist && audioService.isPlaying()) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					// Stop needs the row to be the service's current one while it is playing or
					// paused, and rewind also needs a position past 0. For any other row, rewind
					// appears when a saved position exists.
					if (isActivePlaylist && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getSavedPosition(audioItem.url) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {

					// 15, Play
					// 16, Pause
					// 17, Stop
					// 18, Rewind

					boolean isActivePlaylist = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isActiveIndex(trackIndex);

					// Play-style entries use the playlist's own playbackState, which
					// updateCachedPlaylist copies from the service; the service's position still
					// decides rewind.
					AudioService.PlaybackState playbackState = playlist.playbackState;

					// Play is offered unless this row is the active one and its state is Playing.
					if(! isActivePlaylist || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}

					if(isActivePlaylist) {
						if (playbackState == AudioService.PlaybackState.Playing
								|| playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if(audioCacheService.getSavedPosition(audioItem.url) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}

					// Delete button is shown if there is a cached file in storage
					if (audioItem != null && audioCacheService.hasCachedFile(audioItem.url)) {
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// These entries appear for every valid row, with or without the cache service.
			if(ringtoneEnabled) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification);
			}
			if(alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm);
			}
			if(contextShareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public void onEpisodeClick(int episodeIndex) {
		// Negative indexes are ignored. The episode screen gets the index, the playlist goes
		// through the manager's static slot, and the launch goes through AdLoader with an
		// IntentLauncher.
		if(episodeIndex < 0) {
			return;
		}
		Intent trackIntent = new Intent(Podcast24414.this, Podcast24414_Episode.class);
		trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		trackIntent.putExtra("TRACK_INDEX", episodeIndex);
		Podcast24414_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.launch(this, new IntentLauncher(this, trackIntent));
	}

	private int displayRotation = -1;

	/**
	 * Parks the request, then asks the user to open the system write-settings screen for this app.
	 * The outcome comes back through onActivityResult with REQUEST_CHECK_WRITE_SETTINGS, and
	 * declining or cancelling clears the parked values.
	 */
	private void showWriteSettingsDialog(final int ringtoneType, final int trackIndex) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the toggle for this app instead of a
								// general list.
								intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
								startActivityForResult(intent, REQUEST_CHECK_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is saved only while a fetch is pending, which is what makes onCreate treat the
		// restore as re-entry.
		if(pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// nothing is saved and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}



	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void saveListState() {
		if(layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example with an empty list or a row taller than the view; 0 is stored then.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			// 0 when nothing was saved, so the list starts at the top.
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the background, an already expanded playlist is expanded again and a
		// saved one is reloaded with the one-day limit; other statuses start nothing.
		if(playlistExpandable) {
			AdLoader.reload();
			PlaylistStatus playlistStatus = Podcast24414_PlaylistManager
					.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	/**
	 * Saves the first visible row so a later refreshList can restore it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		/*
			Bind to the audio service.
		 */
		if(! audioServiceBound && ! audioServiceStarted) {
			// The audio service is only bound here, not started; playTrack and the play button
			// start it. BIND_AUTO_CREATE keeps it alive for the duration of the binding.
			audioServiceStarted = true;
			Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null,
					this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		/*
			Start and bind to the cache service.
		 */
		if(! cacheBound && ! cacheStarted) {
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds it; BIND_IMPORTANT gives it the client's priority.
			cacheStarted = true;
			Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START",
					null, getApplicationContext(),
					AudioCacheService.class);
			startService(serviceIntent);

			bindService(serviceIntent, cacheConnection,
					BIND_IMPORTANT|BIND_AUTO_CREATE);
		} else if(cacheBound && audioCacheService != null) {

			// Already bound: this repeats the file switch and merge that onServiceConnected
			// performs on the first connection.
			audioCacheService
					.switchToFile("audio_cache.dat");

			audioCacheService.mergeCacheFile("Podcast24414_cache.dat");

		}

		// Receivers are registered only when their fields are null, so repeated onStart calls do
		// not register them twice.
		if (cacheReceiver == null) {
			final IntentFilter cacheFilter = new IntentFilter(
					"com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		if(audioServiceReceiver == null) {
			final IntentFilter stateFilter = new IntentFilter(
					"com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						stateFilter);
			}
		}
		if(fileDownloaderReceiver == null) {
			final IntentFilter fileFilter = new IntentFilter(
					"com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
			fileFilter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
			fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new SetRingtoneReceiver();
			if(fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver,
						fileFilter);
			}
		}
		if(playlistManagerReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						playlistFilter);
			}
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces playlist, is
	 * reconciled with the service and redrawn, and a failed load falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares against the old playlist:
				// true when the bound service has no playlist or is on the earlier copy of this
				// one.
				boolean servicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Called before playlist is replaced, so the loaded list inherits the old
				// playlist's shuffle mode; repeat is reset to OFF rather than read from
				// preferences.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast24414_PlaylistManager
						.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode= shuffleMode ;
					updateCachedPlaylist(playlist);

					refreshList();
					// The loaded list is written back to the file, and PLAYLIST_SAVED needs no
					// handling.
					savePlaylist();
					if (servicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no usable saved file, the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean servicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast24414_PlaylistManager
						.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode= shuffleMode ;
					updateCachedPlaylist(playlist);

					refreshList();
					if (servicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshProgress();
			} else if ("com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// done - nothing to do
			} else if ("com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent
						.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; of the known statuses only ERROR_EXPANDING is acted
					// on.
					PlaylistStatus runState = PlaylistStatus
							.valueOf(status);
					switch (runState) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Keeps the rows in step with the cache service's broadcasts and shows its deletion and error
	 * messages.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				// Any cache status change redraws every row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED"
					.equals(action) || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent
						.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (playlist != null) {
						playlist.indexOf(url);
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent
						.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (playlist != null) {
						// The deletion toast appears only for URLs that belong to this playlist.
						int trackIndex = playlist.indexOf(url);
						if (trackIndex != -1) {
							Toast.makeText(Podcast24414.this,
									R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED"
					.equals(action)) {
				String fileName = intent
						.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				// Either cache file this activity uses triggers a new reconciliation pass and a
				// redraw.
				if (fileName != null
						&& (fileName
						.equals("audio_cache.dat")
						|| fileName.equals("Podcast24414_cache.dat"))) {
					cacheStatusTask = new CacheStatusTask();
					if (cacheStatusTask != null) {
						cacheStatusTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				if(message != null && message.length() > 0) {
					Toast.makeText(Podcast24414.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Tears down in a fixed order. It saves the playlist, stops the cache pass, unbinds the audio
	 * service and detaches the adapter from the cache. It then asks for a cache save while the
	 * instance is still known, unbinds the cache service, unregisters the receivers, drops the
	 * views and stops the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding; an expansion saves its own result.
		if (playlistExpandable && ! Podcast24414_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelled before the unbind, so a running pass stops at its next isCancelled check.
		if(cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if(audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			// Resetting audioServiceStarted lets the next onStart bind again.
			audioServiceStarted = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null) {
			adapter.setCacheSource(null);
		}

		// Called while audioCacheService still holds the instance, before the unbind below clears
		// it.
		AudioCacheService.requestSaveCache(Podcast24414.this, audioCacheService);
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

		if(cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are dropped and looked up again on next use; the spinner is stopped because
		// the receiver that would stop it is gone.
		statusTextView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with storage and, when the
	 * audio service is bound, with playback. It returns whether anything changed, and
	 * onPostExecute redraws the rows only then. Without the audio service only the file checks
	 * run.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changes = false;
			// Read once: onStop sets the field to null on the main thread while this loop runs.
			final AudioCacheService audioCacheService = Podcast24414.this.audioCacheService;
			if(playlist != null && audioCacheService != null) {
				// Readable storage lets the file checks succeed; writable storage lets queued
				// downloads start.
				boolean allowCache = StorageUtils.isExternalStorageReadable();
				boolean autoCache = StorageUtils.isExternalStorageWritable();
				if(audioService != null) {
					boolean isActivePlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					// A placeholder item stands in for the current track when the service plays
					// another playlist; every use of isCurrentTrack below is paired with
					// isActivePlaylist.
					AudioItem currentTrack = isActivePlaylist ? audioService
							.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String url = item.url;
							boolean isCurrentTrack = item
									.isSameTrack(currentTrack);
							if (audioCacheService.isInCache(url)) {
								CacheItem cacheItem = audioCacheService
										.getCacheItem(url);
								// A flagged entry stays flagged only while its file exists and
								// storage is readable. An unflagged DOWNLOADED entry is flagged if
								// its file exists and is otherwise reset to NONE, so the row
								// menu's download test, which excludes DOWNLOADED, can pass again.
								if (cacheItem.flagged) {
									// Is the file still there?
									if (!(allowCache && cachedFileExists(audioCacheService, cacheItem.fileName))) {
										// No file - remove flag
										audioCacheService
												.setFileFlag(url, false);
										changes = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (allowCache && cachedFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService
												.setFileFlag(url, true);
									} else {
										// File is gone - reset back to NONE
										audioCacheService.setStatus(url,
												CacheItem.CacheStatus.NONE);
									}
									changes = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								// Queued entries start downloading here when storage is writable
								// and the item is downloadable and not live.
								if (autoCache && status == CacheItem.CacheStatus.QUEUED) {
									if(item.isDownloadable() && ! item.isLiveStream()) {
										audioCacheService.download(
												item.url, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING
										|| status == CacheItem.CacheStatus.STREAMING)
										&& (! isActivePlaylist || ! isCurrentTrack)) {
									// A PLAYING or STREAMING mark on any track the service is not
									// currently playing is stale and becomes STOPPED.
									audioCacheService.setStatus(url,
											CacheItem.CacheStatus.STOPPED);
									changes = true;
								}
							}
							// The current track is marked from the service whether or not it is in
							// the cache. Playing and prepared gives STREAMING, playing but not
							// prepared gives PLAYING, and paused gives PAUSED.
							if (isActivePlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isPrepared()) {
										audioCacheService.setStatus(url,
												CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setStatus(url,
												CacheItem.CacheStatus.PLAYING);
									}
									changes = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(url,
											CacheItem.CacheStatus.PAUSED);
									changes = true;
								}
							}
						}
					}
				} else {
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String url = item.url;
							if (audioCacheService.isInCache(url)) {
								CacheItem cacheItem = audioCacheService
										.getCacheItem(url);
								if (cacheItem.flagged) {
									// Is the file still there?
									if (!(allowCache && cachedFileExists(audioCacheService, cacheItem.fileName))) {
										// No file - remove flag
										audioCacheService
												.setFileFlag(url, false);
										changes = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (allowCache && cachedFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService
												.setFileFlag(url, true);
									} else {
										// File is gone - reset back to NONE
										audioCacheService.setStatus(url,
												CacheItem.CacheStatus.NONE);
									}
									changes = true;
								}
							}
						}
					}
				}
			}
			return changes;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// No redraw after cancellation or when nothing changed.
			if(! isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Follows AudioService broadcasts to update the seek bar, redraw the rows and set the status
	 * line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// only interested in changes if this playlist is the active one
			if(! isPlaylistActive()) {
				// Broadcasts are ignored entirely unless the service is playing this playlist.
				return;
			}

			if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED"
					.equals(action)) {

				intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
				intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);

				// tell adapter to update UI
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED"
					.equals(action)) {

				// Without a seek bar the position update is skipped, along with the elapsed-time
				// text.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter
								.formatTime(seekPosition));
					}
				}

			} else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

				// nothing to do

			} else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED"
					.equals(action)) {

				// nothing to do

			} else if ("com.mivorio.dev625086.app648218.broadcast.ERROR"
					.equals(action)) {

				String error = intent
						.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				if (error != null) {
					// Service errors are shown in the status line, which also goes into saved
					// state.
					setStatusText(error);
				}

			}
		}
	}

	@Override
	public void onDestroy() {
		// The fetch is interrupted and its references dropped before super.onDestroy.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// done
			} else if("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action)) {
				// error
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ringtone type from checkStorageAndSet, and pendingTrackIndex
		// supplies the row. grantResults is empty when the request was interrupted, which counts
		// as denied. Every path, including other codes, clears the pending fields afterwards.
		switch (requestCode) {
			case RINGTONE_TYPE_PHONE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case RINGTONE_TYPE_ALARM:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

}
