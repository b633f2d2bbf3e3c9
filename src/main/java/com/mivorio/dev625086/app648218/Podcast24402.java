/*
 * Shows a podcast playlist in a RecyclerView and runs playback, download and ringtone actions for
 * its rows through two bound services. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers; onStop saves state and undoes all of these. The
 * playlist is either built directly from resource arrays or, when it is expandable, loaded or
 * expanded by a playlist manager service that replies by broadcast. After each reply, syncPlaylist
 * and refreshTrackList reconcile the new list with the one the audio service holds. Row context
 * menus carry an action code as the group id and the row as the item id, and onContextItemSelected
 * dispatches on them. Track info is fetched asynchronously behind a progress dialog and then shown
 * in a managed dialog whose fields are kept in the saved-instance bundle.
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
import android.content.res.Resources;
import android.media.AudioManager;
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
 * Handles three kinds of input: view clicks on the transport and mode buttons, row clicks that
 * open an episode, and row context menus built and dispatched by the two overrides further down.
 */
public class Podcast24402 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids passed to showDialog. Preparing the progress dialog (3) starts the
	 * metadata lookup, and the lookup's result leads to the info dialog (2).
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Static, so it applies to every instance. It gates only the "download" and "download and
	 * play" context menu entries.
	 */
	private static boolean downloadOptionEnabled = true;
	
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker navigationHelper =
		new MivorioActivity.ParentChecker();
	
	/**
	 * Created with the activity, so it posts to the thread that built the activity. showTrackInfo
	 * and onPrepareDialog use it to run dialog work after the current callback returns rather than
	 * inside it.
	 */
	private final Handler mainHandler = new Handler();

	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	/**
	 * True when the resource arrays let the playlist manager expand the list. It is saved in the
	 * bundle and decides whether onRestart reloads the list and whether onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the service binds or the list refreshes. onCreate sets it
	 * false, and each path that acts on it clears it again.
	 */
	private boolean autoPlayPending;
	
	/**
	 * The list shown in the adapter. onServiceConnected may swap in the service's own instance, so
	 * that the activity and the service then share one Playlist object.
	 */
	private Playlist playlist;
	private CacheSource pendingItemHolder;
	
	/**
	 * Type of a ringtone request waiting on a permission step, or -1 for none. It also serves as
	 * the requestCode of requestPermissions, and onRequestPermissionsResult switches on that code.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Row of the pending ringtone request, or -1. It is cleared together with pendingRingtoneType
	 * on every deny, cancel and completion path.
	 */
	private int pendingTrackIndex = -1;
	
	// Broadcast Receiver for Audio Service.
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Obtained in onCreate. onStart registers all four receivers through it and onStop unregisters
	 * them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	// Service Connections
	private AudioService audioService;
	/**
	 * Set only by onServiceConnected and cleared on disconnect or in onStop.
	 */
	private boolean audioBound = false;
	/**
	 * Set when bindService is called, so that onStart or playTrackAt do not bind a second time
	 * before the connection arrives. onStop resets it after unbinding.
	 */
	private boolean audioBindRequested = false;
	
	private AudioCacheService audioCacheService;
	/**
	 * Same pairing as the audio flags: cacheBindRequested blocks a second bind, and
	 * cacheServiceBound says the binder has arrived.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	/**
	 * Holds only the most recently started scan. onStop cancels this one.
	 */
	private CacheStatusTask cacheStatusTask;
	
	// Toggles
	private boolean ringtoneOptionEnabled = true;
	private boolean notificationOptionEnabled = true;
	private boolean alarmOptionEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blink run, so successive runs alternate between showing and hiding the
	 * current time.
	 */
	private boolean currentTimeVisible = false;

	// options menu
	private MenuItem refreshMenuItem;
	/**
	 * Means "start the spinner once the refresh menu item exists". showRefreshSpinner sets it when
	 * the menu has not been built yet, and onCreateOptionsMenu replays it. It is also saved in the
	 * bundle.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the refresh menu item is kept. It is true only for expandable playlists.
	 */
	private boolean refreshNeeded;
	
	// Player UI
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Kept even when the title view is missing, so that it can be saved in the bundle and restored
	 * in onCreate.
	 */
	private String statusText;
	private SeekBar seekBar;
	/**
	 * -1 means unset. onCreate replaces it with the app theme id, and it is later passed to
	 * getAppName for the share fallback text.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Reloaded from preferences in every onStart.
	 */
	private PlayerType defaultPlayMode = PlayerType.STREAM;
	
	/**
	 * True while the info dialog is up. It controls whether onPrepareDialog fills the views,
	 * whether the scroll offset is saved, and which max age onCreate asks for.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	// persist the current track info if the activity gets destroyed
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line status text built by showTrackInfo from StreamInfo. An empty value hides that
	 * section of the dialog.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	// Async Tasks
	AudioItem pendingTrack;
	/**
	 * The running metadata lookup. It is cancelled with interruption when the progress dialog is
	 * cancelled or the activity is destroyed, and showTrackInfo and clearTrackInfo set it to null
	 * when a result arrives.
	 */
	TrackInfoTask pendingTrackTask;
	/**
	 * A URL that differsFromLastBadHtml compares against so that onPrepareDialog does not query it
	 * again. Being volatile, a write from another thread is seen here. It is saved under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	
	/**
	 * One reused Toast, so rapid shuffle or repeat toggles replace the text instead of stacking
	 * toasts.
	 */
	private Toast toast = null;

	private int positionSentinel = ~0x20000000;
	private int durationSentinel = ~0x20000000;
	
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is consumed once, by
	 * whichever of onServiceConnected or refreshTrackList first sees both the list and the
	 * service.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Set true when a non-configuration instance is retained and reset by onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Display rotation read at the end of onCreate. It stays -1 when no display is returned.
	 */
	private int rotationAtStart = -1;
	
	/**
	 * On connection, if the service already holds the same list, its instance replaces ours and
	 * the adapter switches to it. If the service list is null or empty, ours is handed to the
	 * service. If the service holds a different non-empty list, both lists are left as they are.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceReference.get() can yield null, which is why the block below checks
			// audioService before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// keep the service's copy if it's playing this list
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}
				
				// Scans cache statuses again now that the service's current item is known.
				startCacheStatusTask();
				
				// An explicit track wins over autoPlayPending. Both are cleared so each autoplay
				// request runs once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			
			// onPrepareOptionsMenu shows "go to current track" based on audioService, which has
			// just become available.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};
	
	/**
	 * On connection, selects audio_cache.dat and then merges Podcast24402_cache.dat into it.
	 * onStart repeats the same two calls when the service is already bound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast24402_cache.dat");
			
			// The audio service gets caching turned on only while it holds this same list.
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setCacheEnabled(true);
			}
			
			// Gives the adapter a cache source so that rows can show download state.
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}
			
			startCacheStatusTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// After disconnection the adapter loses its cache source, so rows stop querying a
			// service that is gone.
			cacheServiceBound = false;
			pendingItemHolder = null;
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			
			if (adapter != null) {
				adapter.setCacheSource((CacheSource) null);
			}
		}
	};
	
	// toggles the visibility of the current time
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The view's visibility is set from the flag before the flag is inverted, so the first
			// run, with the flag false, hides the time.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
				currentTimeVisible = !currentTimeVisible;
			}
		}
	});
	
	/**
	 * Polls the service position and reschedules itself every 1000 ms only while isPlaying() is
	 * true, so the polling stops on its own after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				
				// -1 means the service has no position. The bar is still set to -1, and the text
				// reads "0:00" instead of a formatted time.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(Podcast24402.this.progressUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * Wraps createPlayIntent in a service PendingIntent. Download-and-play hands this to the cache
	 * service so that playback of the track can start after the file arrives.
	 */
	static PendingIntent createPlayPendingIntent(Context context, 
		Playlist list, int track, String title, int requestCode) {
		Intent intent = createPlayIntent(context, list, track, title);
		
		// PendingIntent matching ignores extras. With no flag but FLAG_IMMUTABLE (which Android 12
		// and later demand), a second request with the same request code would get back the first
		// PendingIntent and its old track index and title. Callers therefore pass a distinct requestCode.
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}
	
	/**
	 * Builds a PLAY intent for AudioService carrying the track index, the player type, the
	 * playlist id when a list is given, the manager prefs name and a non-empty title. It also
	 * nests a PendingIntent that loads the playlist JSON file, and each call takes a new request
	 * code from RequestCodes.next() for that nested intent.
	 */
	private static Intent createPlayIntent(Context context, 
		Playlist list, int track, String title) {
		Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context,
			AudioService.class);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", track);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
		if (list != null) {
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", list.id);
		}
		
		intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast24402_PlaylistManager.getPrefsName());
		// A null or empty title is left out entirely rather than sent as an empty extra.
		if (!(title == null || title.isEmpty())) {
			intent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", title);
		}
		
		Intent loadIntent = 
			Podcast24402_PlaylistManager.createLoadIntent(context, "Podcast24402_playlist.json");
		intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", 
			PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
		
		return intent;
	}
	
	/**
	 * Builds the share text for one track and wraps it in the listening_to string. For example,
	 * title "T", artist "B", a date and url "U" give "T (B, <abbreviated date>) U". With no title
	 * only the url is used, and a null track gives an empty inner part.
	 */
	private String describeTrack(AudioItem track) {
		// e.g., 'listening to <name> (<album>, <artist>, <date>) <url>'
		String listeningTo = "";
		
		if (track != null) {
			String name = track.title;
			
			// Without a title the url alone is used. If the url is also empty, listeningTo stays
			// "".
			if (name == null || name.length() <= 0) {
				name = track.url;
				
				if (name != null && name.length() > 0) {
					listeningTo = track.url;
				}
			} else {
				String album = track.album;
				String artist = track.artist;
				String recordedAt = track.publishedDate;
				boolean haveAlbum =  (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveDate =   (recordedAt != null && recordedAt.length() > 0);
				
				// The bracket is added only if album, artist or date is present. Commas go only
				// between parts that exist, so a date on its own has no leading comma.
				if (haveAlbum || haveArtist || haveDate) {
					name += " (";
					
					if (haveAlbum) {
						name += album;
						
						if (haveArtist) {
							name += ", " + artist;
						}
						
						if (haveDate) {
							Date date = DateParser.parse(recordedAt);
							name += ", " + DateUtils.formatDateTime(this,
								date.getTime(), DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveArtist) {
						name += artist;
						
						if (haveDate) {
							Date date = DateParser.parse(recordedAt);
							name += ", " + DateUtils.formatDateTime(this,
								date.getTime(), DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveDate) {
						Date date = DateParser.parse(recordedAt);
						name += DateUtils.formatDateTime(this,
							date.getTime(), DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
					}
					
					name += ")";
				}
				
				// name is non-empty here because the title was, so a space always separates the
				// description from the url.
				if (name.length() > 0) {
					name += " ";
				}
				
				name += track.url;
				listeningTo = name;
			}
		}

		String result = getString(R.string.listening_to, listeningTo);
		return result;
	}
	
	/**
	 * If storage access is already granted, or on Android 10 and later, the ringtone action runs
	 * at once. Otherwise the permission is requested, with a rationale dialog first when the
	 * system asks for one. ringtoneType is used as the request code so that
	 * onRequestPermissionsResult can resume the right action.
	 */
	private void requestStoragePermissionFor(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		
		// From Android 10 the sound goes into the media store without the permission (and it is
		// no longer granted).
		boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
			|| android.support.v4.content.ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
		
		if (!granted) {
			// Should we show an explanation?
			boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			
			// The rationale's OK button requests the permission with pendingRingtoneType as the
			// code, while Cancel, back or an outside touch clear the pending request.
			if (shouldExplain){
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
							int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// continue to request permission
									ActivityCompat.requestPermissions(
										Podcast24402.this, 
										new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										},pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		} else {
			// do what we couldn't do.
			switch (ringtoneType) {
				// Menu types 1 and 2 pass through unchanged, but type 3 becomes 4. This matches
				// case 3 of onRequestPermissionsResult and the label for type 4 in
				// getRingtoneTypeLabel.
				case 1:
					setAsRingtoneOrSound(trackIndex, 1);
					break;
				case 2:
					setAsRingtoneOrSound(trackIndex, 2);
					break;
				case 3:
					setAsRingtoneOrSound(trackIndex, 4);
					break;
			}
			
			// Cleared after running directly, so a later onActivityResult cannot repeat the
			// action.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the JSON file, passing maxAge in milliseconds. The reply
	 * arrives in PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager.action.LOAD", null, this, 
			Podcast24402_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24402_playlist.json");
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		startService(intent);
	}
	
	/**
	 * Clears the pending lookup at once, then on the handler removes the progress dialog, fills
	 * the trackInfo fields and shows the info dialog. Artist, album and year are blanked, so
	 * onPrepareDialog hides those sections.
	 */
	void showTrackInfo(final AudioItem track, final StreamInfo info) {
		pendingTrackTask = null;
		pendingTrack = null;
		
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastInfo = "";
					
					// StreamInfo.empty() is compared by identity and counts as "no stream info",
					// as does null.
					if (info != null && info != StreamInfo.empty()) {
						String separator = System.getProperty("line.separator");
						String description = info.getNowPlaying();
						
						// With now-playing text "X" and title "T" this gives "T", two line
						// separators, then "X". With empty text it is just "T".
						trackInfoTitle = description.length() > 0 ? 
							track.title + separator + separator + description :
							track.title;
						
						// A non-zero online value picks the online string. Each later statistic
						// goes on its own line.
						shoutcastInfo = getString(info.online != 0 ? 
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + separator;
						
						int currentListeners = info.currentListeners;
						int uniqueListeners = info.uniqueListeners;
						int peakListeners = info.peakListeners;
						int maximumListeners = info.maxListeners;
						shoutcastInfo += getString(
							R.string.metadata_current_listeners, currentListeners, uniqueListeners);
						shoutcastInfo += separator + 
							getString(R.string.metadata_peak_listeners, peakListeners);
						shoutcastInfo += separator + 
							getString(R.string.metadata_max_listeners, maximumListeners);
						shoutcastInfo += separator + 
							getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = track.title;
					}
					
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					// A fresh result always opens at the top, whatever offset was restored
					// earlier.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(track.url);
				}
			});
		}
	}
	
	/**
	 * The same listener serves both buttons and tells them apart by which. The cancel listener
	 * covers back or an outside touch, which press neither button.
	 */
	private void showConfirmDialog(String message, 
		DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = 
			new android.support.v7.app.AlertDialog.Builder(this);
		
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Reads the field once into a local variable, so the null check and the later use see the same
	 * reference even if onStop clears the field during a CacheStatusTask scan. The file name is
	 * resolved through the service's getFilePath, and the result is false when the service is
	 * unbound or the name is empty.
	 */
	private boolean cacheFileExists(String path) {
		AudioCacheService service = audioCacheService;
		return service != null && path != null && path.length() > 0
			&& new File(service.getFilePath(path)).exists();
	}
	
	/**
	 * True only for a non-null url that differs from lastBadHtml. While lastBadHtml is null, any
	 * non-null url passes.
	 */
	private boolean differsFromLastBadHtml(String currentUrl) {
		boolean result = (currentUrl != null && !currentUrl.equals(lastBadHtml));
		return result;
	}

	/**
	 * The view is looked up lazily and cached. playTrackAt and onStop set the cache to null so
	 * that the next call finds the view again.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}
	
	/**
	 * Same lazy lookup as setStatusText. If the layout has no time view, the text is silently
	 * dropped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Stores the pending request, then asks the user. OK opens the system write-settings screen
	 * for this app's package with request code 50, and onActivityResult continues from there.
	 * Cancel, back or an outside touch drop the request.
	 */
	private void requestWriteSettingsFor(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	/**
	 * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE
	 * with commit. A toast appears only for non-empty text, so the menu items pass null to change
	 * the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences pm = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity",
			Context.MODE_PRIVATE);
		
		if (pm != null) {
			SharedPreferences.Editor editor = pm.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (text != null && text.length() > 0) {
			if (text != null && text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(Podcast24402.this, "", Toast.LENGTH_SHORT);
				}
				
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Gives the service this list. If the service holds a different object representing the same
	 * playlist, its current track is carried over first. If the service holds an unrelated
	 * playlist, the method returns without touching anything. The playback state is copied
	 * whenever the service has a list.
	 */
	private void syncPlaylist(Playlist list) {
		if (audioService != null && list != null) {
			Playlist audioList = audioService.getPlaylist();
			
			if (audioList != null) {
				Playlist.ensureInitialized();
				
				// a different list: try to find the current item in the new list
				if (!audioList.isSame(playlist)) {
					// An unrelated playlist in the service is left alone: no index copy and no
					// setPlaylist.
					if (!audioList.isSamePlaylist(list)) {
						return;
					}
					
					// The service list's own index is trusted only if it points at the item the
					// service reports as current. Otherwise the item is looked up in the new list,
					// first as an item and then by url.
					int index = audioList.getCurrentIndex();
				
					// Example: the service list's index is 3 but its item differs from the current
					// item, and that item sits at row 5 of the new list, so the new list's index
					// becomes 5.
					if (index == -1 || 
						!AudioItem.isSameItem(audioList.getItem(index), 
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
					
						if (item != null) {
							index = list.indexOfItem(item);
							
							if (index == -1) {
								index = list.indexOf(item.url);
							}
						} else {
							// With no current item the index is -1, which isValidIndex rejects, so
							// the list keeps its own index.
							index = -1;
						}
					}
				
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				
				// Copied even when the index was not carried over, so that the local-branch
				// context menu, which reads playbackState, reflects the service.
				list.playbackState = audioService.getState();
			}
			
			// Reached when the service had no list or held this same object. An unrelated list
			// returned earlier.
			audioService.setPlaylist(list);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Sets the playlist index and then, only if the adapter yields an item and the service is
	 * bound, starts the service with PLAY, the track index and any saved seek position. Without a
	 * service only the index moves.
	 */
	private void playTrackAt(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(track) : null;
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			
			audioService.setCacheEnabled(true);
			Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			
			intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", track);
			
			// resume from the saved position, if there is one
			int position = audioCacheService != null ?
				audioCacheService.getSavedPosition(item.url) : -1;
			
			// 0 is a valid saved position and is passed on, while -1, or no cache service, means
			// start from the beginning.
			if (position >= 0) {
				intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);
			}
			
			startService(intent);
			// The next status update looks the title view up again rather than using the cached
			// reference.
			trackTitleView = null; // force an update next time it's drawn
			
			// When unbound, binds with the same play intent. The pending autoplay state is then
			// handled in onServiceConnected.
			if (!audioBound) {
				audioBindRequested = true;
				
				bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Checks in order that storage is mounted, that a playlist exists, that the row is valid, that
	 * the item is not a live stream, and that a ringtone (type 1) is set only on a device with a
	 * phone. Only then is SetRingtoneService started with the item, the asset folder and the type.
	 * Each failure shows a long toast.
	 */
	private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem actualItem = playlist.isValidIndex(trackIndex) ?
					playlist.getItem(trackIndex) : null;
				
				if (actualItem != null) {
					if (actualItem.isLiveStream()) {
						String stringRes = getRingtoneTypeLabel(ringtoneType);
						String text = getString(R.string.unable_to_set_live_stream, stringRes);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else {
						// ensure this is a phone before trying to set ringtone
						if (!isPhoneCapable() && ringtoneType == 1) {
							// Only type 1 needs a phone. Notification and alarm sounds are allowed
							// on devices without one.
							Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi, 
									Toast.LENGTH_LONG).show();
						} else {	
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", actualItem);
							intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
							intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else  {
			String stringRes = getRingtoneTypeLabel(ringtoneType);
			String text = getString(R.string.unable_to_set_no_external_storage, stringRes);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Accepts only 1, 2 and 4 and throws for any other value. Callers map menu type 3 to 4 before
	 * getting here.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
		}
		
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
	
	/**
	 * Lower-cases the literal, giving "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}
	
	/**
	 * Installs an empty playlist shell as the manager's current list, then asks the manager,
	 * through the application context, to fill it from four resource arrays and save the result.
	 * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager.action.EXPAND", 
			null, getApplicationContext(), Podcast24402_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast24402/podcast_playlist_12";
		builder.source = Playlist.PlaylistSource.MANUAL;
		// Keeps the current shuffle mode, while repeat is reset to OFF. The receiver later
		// reapplies the same two settings.
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24402_Episode";
		Playlist empty = builder.build();
		
		// The manager reads the list from this static slot rather than from the intent, so the
		// slot has to be set before startService.
		Podcast24402_PlaylistManager.setCurrentPlaylist(empty);
		
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Podcast24402_track_files);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Podcast24402_track_titles);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Podcast24402_track_descriptions);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Podcast24402_track_types);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24402_playlist.json");
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		showRefreshSpinner();
	}
	
	/**
	 * Creates the adapter on the first call and reuses it afterwards, then restores the saved
	 * scroll. A pending autoplay runs only if the service is stopped, or paused on a different
	 * list, so a track already playing or paused on this list is not restarted.
	 */
	private void refreshTrackList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast24402);
				trackList.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					
					if (audioCacheService != null) {
						adapter.setCacheSource(audioCacheService);
					}
				}
			}

			// Scrolls to the row saved by saveListPosition. The first run, with nothing saved,
			// gets row 0.
			restoreListPosition();
			
			// Without a bound service the autoplay state is kept for onServiceConnected.
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(autoPlayTrack);
					}

					// The explicit track is consumed even when playback was not started because
					// the service was busy with this list.
					autoPlayTrack = -1;
					
				} else if (autoPlayPending) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}
				} else {
					return;
				}
				
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Takes the playlist's mode first, then the service's, and falls back to SEQUENTIAL when
	 * neither exists.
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
	
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			// Defaults to row 0 when nothing was saved.
			int index = preferences.getInt("listIndex", 0);
			
			if (trackLayoutManager != null) {
				trackLayoutManager.scrollToPosition(index);
			}
		}
	}
	
	private void saveListPosition() {
		if (trackLayoutManager != null) {
			// The first fully visible row, or 0 when no row is fully visible (NO_POSITION).
			int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
		
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				
				if (editor != null) {
					editor.putInt("listIndex", index);
					
					if (playlist != null) {
						// Along with the scroll row, stores the playback state name and the
						// current track index.
						editor.putString("playerState", playlist.playbackState.name());
						int index2 = playlist.getCurrentIndex();
						editor.putInt("currentTrack", index2);
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True whenever the service holds this list, whatever state the player is in.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Before Android 6 there is no runtime check for this, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	/**
	 * A new task on each call; the previous one is not cancelled. On the default serial executor
	 * the queued scans run one after another.
	 */
	private void startCacheStatusTask() {
		cacheStatusTask = new CacheStatusTask();
		
		if (cacheStatusTask != null) {
			cacheStatusTask.execute(new Void[0]);
		}
	}
	
	private boolean isPhoneCapable() {
		TelephonyManager tm =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE blocks
		// ringtones.
		boolean result = tm == null || 
			tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return result;
	}
	
	private static boolean isStorageMounted() {
		boolean result = false;
		String storageState = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED passes. A read-only mount counts as unavailable.
		result = Environment.MEDIA_MOUNTED.equals(storageState);
		return result;
	}
	
	/**
	 * If the menu item exists, the spinner is shown as its expanded action view and nothing is
	 * left pending. Otherwise refreshAnimating records the request for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		boolean startAnimating = true;
		
		if (refreshMenuItem != null) {
			startAnimating = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}

		refreshAnimating = startAnimating;
	}
	
	/**
	 * Also clears any pending request, so a menu rebuilt later does not show a spinner.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}
	
	/**
	 * Publishes the list in the manager's static slot before asking it to save, because the save
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager.action.SAVE", 
			null, this, Podcast24402_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24402_playlist.json");
		// Must come before startService, as the manager takes the list from this slot.
		Podcast24402_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Negative positions are ignored. The detail activity reads the list from the manager's static
	 * slot, and the launch goes through AdLoader.launch rather than startActivity.
	 */
	@Override
	public final void onEpisodeClick(int track) {
		if (track < 0) {
			return;
		}
		
		Intent intent = new Intent(this, Podcast24402_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", track);
		Podcast24402_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.launch(this, new IntentLauncher(this, intent));
	}
	
	/**
	 * Group ids are the action codes dispatched in onContextItemSelected, and the item id carries
	 * the row position. Remote downloadable items that are not cached get download and stream
	 * options. Local, cached or non-downloadable items get play controls driven by playlist.playbackState.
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
				// Starts true and is cleared when the service holds another list or this row is
				// not the active index.
				boolean isCurrentTrack = true;
				
				// The download and stream branch applies only to remote, downloadable items
				// without a cached file. Everything else takes the play-control branch below.
				if (item != null && item.isDownloadable() && !item.isLocalFile()
					&& !audioCacheService.hasCachedFile(item.url)) {
					if (downloadOptionEnabled) {
						CacheItem.CacheStatus downloadStatus;
						// Downloading is offered unless the item is QUEUED, DOWNLOADING,
						// DOWNLOADED or PLAYING. While STREAMING, only the plain download entry
						// appears, without download-and-play.
						boolean canDownload = audioCacheService != null
							&& (downloadStatus = audioCacheService.getStatus(item.url)) != CacheItem.CacheStatus.QUEUED
							&& downloadStatus != CacheItem.CacheStatus.DOWNLOADING
							&& downloadStatus != CacheItem.CacheStatus.DOWNLOADED
							&& downloadStatus != CacheItem.CacheStatus.PLAYING;
						
						if (canDownload) {
							if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					
					// Cancel appears only while the status is DOWNLOADING.
					if (audioCacheService != null
						&& audioCacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					
					CacheItem.CacheStatus streamStatus;
					// Streaming is offered unless the item is STREAMING, DOWNLOADING, DOWNLOADED
					// or PLAYING. A QUEUED item can still be streamed.
					boolean canStream = audioCacheService != null
						&& (streamStatus = audioCacheService.getStatus(item.url)) != CacheItem.CacheStatus.STREAMING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
						&& streamStatus != CacheItem.CacheStatus.PLAYING;
					
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
						|| !playlist.isActiveIndex(position)) {
						isCurrentTrack = false;
					}
					
					// This branch reads the live service state, while the local branch below reads
					// playlist.playbackState.
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getSavedPosition(item.url) > 0) {
						// A row that is not current still gets rewind when a saved position above
						// 0 exists.
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
						|| !playlist.isActiveIndex(position)) {
						isCurrentTrack = false;
					}
					
					// This state is the copy syncPlaylist takes from the service.
					AudioService.PlaybackState state = playlist.playbackState;
					
					// Play is shown unless this row is current and Playing. While Preparing, both
					// play and pause appear.
					if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					
					if (isCurrentTrack) {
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
					
					// Delete is offered only when the cache service reports a cached file for the
					// url.
					if (item != null && audioCacheService.hasCachedFile(item.url)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			// These entries and track info are added for every valid row, whether or not the cache
			// service is bound.
			if (ringtoneOptionEnabled) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationOptionEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification);
			}
			if (alarmOptionEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * In the background, reconciles each row's cache entry with the files on disk and with the
	 * player, and returns whether anything changed. onPostExecute then redraws the list on the UI
	 * thread, unless the task was cancelled.
	 */
	final class CacheStatusTask extends AsyncTask {
		public CacheStatusTask() {}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needRefresh = false;
			// A local copy of the service reference, so onStop setting the field to null during
			// the scan does not affect the loop.
			final AudioCacheService audioCacheService = Podcast24402.this.audioCacheService;
			
			if (playlist != null && audioCacheService != null) {
				boolean storageAvailable = StorageUtils.isExternalStorageReadable();
				boolean downloadsAllowed = StorageUtils.isExternalStorageWritable();
				
				if (audioService != null) {
					boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, currentItem is AudioItem.empty(), so no
					// row matches as current.
					AudioItem currentItem = playingThisList ? 
						audioService.getCurrentItem() : AudioItem.empty();
					
					int count = playlist.size();
					
					// isCancelled is checked before each row, so cancel(true) in onStop ends the
					// scan early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						
						if (item != null) {
							String url = item.url;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							
							// update cache status, e.g. when the file 
							// has been cleaned up since the last run
							if (audioCacheService.isInCache(url)) {
								// Reconciles the entry with the disk, e.g. when the file has been
								// removed since the last run.
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								
								// A flagged entry loses its flag when storage is unreadable or the
								// file is gone. An unflagged DOWNLOADED entry gets the flag if its
								// file exists, and is reset to NONE if it does not.
								if (cacheItem.flagged) {
									boolean enabled = storageAvailable && 
										cacheFileExists(cacheItem.fileName);
									
									if (!enabled) {
										audioCacheService.setFileFlag(url, false);
										needRefresh = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// Example: a downloaded file deleted outside the app leaves
									// status DOWNLOADED, so this sets NONE and the row redraws
									// without its downloaded mark.
									boolean enabled = storageAvailable &&
										cacheFileExists(cacheItem.fileName);
									
									if (enabled) {
										audioCacheService.setFileFlag(url, true);
									} else {
										audioCacheService.setStatus(url, 
											CacheItem.CacheStatus.NONE);
									}
									
									needRefresh = true;
								}
								
								CacheItem.CacheStatus status = cacheItem.status;
								
								// QUEUED items resume downloading when storage is writable and the
								// item is downloadable and not live.
								if (downloadsAllowed && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.isLiveStream()) {
										audioCacheService.download(item.url, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING ||
											status == CacheItem.CacheStatus.STREAMING)
										&& (!playingThisList || !isCurrentItem)) {
									// A PLAYING or STREAMING mark on a row that is not the
									// service's current track becomes STOPPED.
									audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
									needRefresh = true;
								}
							}
							
							// get it updated early during playback too
							if (playingThisList && isCurrentItem) {
								// The current row's status follows the service. needRefresh is set
								// on every scan while playing or paused, so the list redraws after
								// each scan.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
									}
									
									needRefresh = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the disk reconciliation runs. Queued
					// downloads and play states are left as they are.
					int count = playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						
						if (item != null) {
							String url = item.url;
							
							// update cache status, e.g. when the file 
							// has been cleaned up since the last run
							if (audioCacheService.isInCache(url)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								
								if (cacheItem.flagged) {
									boolean enabled = storageAvailable && 
										cacheFileExists(cacheItem.fileName);
									
									if (!enabled) {
										audioCacheService.setFileFlag(url, false);
										needRefresh = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean enabled = storageAvailable &&
										cacheFileExists(cacheItem.fileName);
									
									if (enabled) {
										audioCacheService.setFileFlag(url, true);
									} else {
										audioCacheService.setStatus(url, 
											CacheItem.CacheStatus.NONE);
									}
									
									needRefresh = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			
			Boolean result = needRefresh;
			return result;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean needRefresh = (Boolean)result;
			
			// Nothing redraws when the task was cancelled or nothing changed.
			if (!isCancelled() && needRefresh && trackList != null) {
				RecyclerView.Adapter adapter = trackList.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reacts to AudioService broadcasts only while the service holds this list. State changes
	 * redraw the rows, position changes move the seek bar and time text, and errors replace the
	 * status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra(
					"com.mivorio.dev625086.app648218.extra.STATE");
				
				int playerType = intent.getIntExtra(
					"com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
				
				RecyclerView.Adapter adapter = trackList.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar may be absent, and then the position update is skipped along with the
				// time text.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheService broadcasts: a status change redraws the rows, a deletion of this
	 * list's url shows a toast, a cache file load triggers a new scan, and a non-empty error
	 * message is shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = trackList.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				
				if (url != null && url.length() > 0 && playlist != null) {
					playlist.indexOf(url);
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				
				// The toast appears only for urls that belong to this playlist, since other
				// screens share the cache.
				if (url != null && url.length() > 0 && playlist != null
					&& playlist.indexOf(url) != -1) {
					Toast.makeText(Podcast24402.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				
				// Only the two files this activity selects and merges on binding trigger a rescan.
				if (cacheFilename != null && 
					(cacheFilename.equals("audio_cache.dat") || 
					 cacheFilename.equals("Podcast24402_cache.dat"))) {
					startCacheStatusTask();
					
					RecyclerView.Adapter adapter = trackList.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
			
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast24402.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override 
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	/**
	 * LOADED and EXPANDED both adopt the manager's current list, reset repeat to OFF, keep the
	 * shuffle mode, sync with the service and refresh the rows. LOADED also saves the list, and
	 * EXPANDED hides the spinner. NOT_LOADED starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old list. A service with no list counts too.
				boolean isPlaying = audioService != null &&
					(audioService.getPlaylist() == null ||
					 audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the field is reassigned, so the new list inherits the old list's
				// shuffle mode.
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist list = Podcast24402_PlaylistManager.getCurrentPlaylist();
				
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshTrackList();
					savePlaylist();
					
					// Hands the new list to the service even when syncPlaylist returned early.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to building the list from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null &&
					(audioService.getPlaylist() == null ||
					 audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playOrder = getPlaybackOrder();
				Playlist list = Podcast24402_PlaylistManager.getCurrentPlaylist();
				
				if (list != null) {
					playlist = list;
					playlist.repeatMode = mode;
					playlist.shuffleMode = playOrder;
					syncPlaylist(playlist);
					refreshTrackList();
					
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				
					supportInvalidateOptionsMenu();
				}
				
				hideRefreshSpinner();
			} else if ("com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			
			} else if ("com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
					
				if (status != null) {
					// status must be a PlaylistStatus constant name, since valueOf throws
					// IllegalArgumentException for anything else.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24402_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String result = "Podcast";
		
		return result;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The parent activity class names come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		String[] parents = res.getStringArray(R.array.activity_000_classes);
		
		return parents;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean result = navigationHelper.isReachable(this, "material");
		
		return result;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the one requestWriteSettingsFor uses. The permission is checked again
	 * directly, because the settings screen's resultCode is not used. If the permission was
	 * granted, the stored request moves on to the storage step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// continue with the operation that required the permission
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionFor(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				// ignore the operation for which the permission was needed
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts its current index, or 0 when there is no
	 * playlist. Prev and next go through the service only while it holds this list, and otherwise
	 * just move the list's index and redraw. Shuffle toggles between two modes, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					
					Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					
					// Without a playlist this starts track 0 of whatever list the service already
					// has, since setPlaylist just received null.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast24402");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(),
						null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Only the index moves. Nothing plays until the service is asked to.
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(),
						null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as shuffle, so the toggle always switches
				// to the other one of the two.
				Playlist.ShuffleMode order = getPlaybackOrder();
				String text;
				
				if (order == Playlist.ShuffleMode.SEQUENTIAL) {
					order = Playlist.ShuffleMode.SHUFFLE;
					text = getString(R.string.audio_shuffle_is_on);
				} else {
					order = Playlist.ShuffleMode.SEQUENTIAL;
					text = getString(R.string.audio_shuffle_is_off);
				}
				// The playlist is the service's too while it plays this playlist.
				if (playlist != null) {
					playlist.shuffleMode = order;
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(text);
				toast.show();
			} else if (id == R.id.indicator_repeat) {
				// With no playlist the mode reads as OFF, so the first click gives ONE_TRACK.
				Playlist.RepeatMode curMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				// cycle through the repeat modes
				switch (curMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * The item id is the row and the group id the action, both set in onCreateItemContextMenu. An
	 * id of -1 and unknown groups go to the superclass.
	 */
	@Override 
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
			case 1: // use as ringtone
				if (ringtoneOptionEnabled) {
					// The write-settings permission is obtained first, then the storage step in
					// requestStoragePermissionFor, which also performs the action.
					if (canWriteSettings()) {
						requestStoragePermissionFor(1, trackIndex);
					} else {
						requestWriteSettingsFor(1, trackIndex);
					}
				}
				
				break;
			case 2: // use as notification sound
				if (notificationOptionEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionFor(2, trackIndex);
					} else {
						requestWriteSettingsFor(2, trackIndex);
					}
				}
				
				break;
			case 3: // use as alarm
				if (alarmOptionEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionFor(3, trackIndex);
					} else {
						requestWriteSettingsFor(3, trackIndex);
					}
				}
				
				break;
			case 4: // share
				if (shareEnabled) {
					Intent intent = null;
					
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						
						if (selectedItem != null) {
							String text = describeTrack(selectedItem);
							// Falls back to a listening_to line with the app name when the
							// description comes out empty.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, 
								AppUtils.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				
				break;
			case 6: // track info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
						
					if (selectedItem != null) {
						// onPrepareDialog for the progress dialog reads pendingTrack to start the
						// lookup, so it has to be set before showDialog.
						pendingTrack = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				
				break;
			case 11: // download and play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
						
					if (selectedItem != null && selectedItem.isDownloadable() && 
						!selectedItem.isLiveStream()) {
						int requestCode = RequestCodes.next();
						
						PendingIntent pendingIntent = createPlayPendingIntent(this,
							playlist, trackIndex, selectedItem.title, requestCode);
						
						if (pendingIntent != null) {
							// When bound, the cache service fires pendingIntent after the
							// download. When unbound, the same request goes as a DOWNLOAD intent
							// carrying the AUTOPLAY extras.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(selectedItem.url, 
									false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", 
									selectedItem.url);
								intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", 
									true);
								intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", 
									pendingIntent);
								startService(intent);
							}
						
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast24402");
						} else {
							Toast.makeText(this, 
								R.string.error_unable_to_start_audio_service, 
									Toast.LENGTH_LONG).show();
						}
					}
				}
				
				break;
			case 12: // download a local copy for later playback
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
						
					if (selectedItem != null && selectedItem.isDownloadable() && 
						!selectedItem.isLiveStream()) {
						if (audioCacheService != null) {
							// A plain download with no autoplay, sent directly or as a DOWNLOAD
							// intent depending on whether the service is bound.
							audioCacheService.download(selectedItem.url, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", 
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", 
								selectedItem.url);
							intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				
				break;
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.url);
					}
				}
				
				break;
			case 14: // stream
			// Stream and play share playTrackAt. This activity passes no extra that tells them
			// apart.
			case 15: // play
				playTrackAt(trackIndex);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast24402");
				
				break;
			case 16: // pause
				// Pause and stop act only when the row is the active track of the list the service
				// holds.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isActiveIndex(trackIndex)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					
					Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				
				break;
			case 17: // stop
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isActiveIndex(trackIndex)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				
				break;
			case 18: // rewind
				if (audioService != null && playlist != null) {
					// Despite its name, the flag means the rewind was handled. For the current
					// track the service seeks to 0 and the saved progress is reset. For another
					// row only the saved progress is reset, which needs the cache service. Either
					// way the rows then redraw.
					boolean stopped = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isActiveIndex(trackIndex);
					
					if (stopped) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
							stopped = true;
						}
					}
					
					if (stopped) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				break;
			case 19: // delete local copy
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					
					if (selectedItem != null) {
						// Deletes through the bound service, or with a DELETE intent to
						// AudioCacheService when unbound.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.url);
						} else {
							Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", 
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", 
								selectedItem.url);
							startService(intent);
						}
					}
				}
				
				break;
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Sets up the list view, restores the dialog and refresh state, and reads the autoplay extra.
	 * It then either has the manager load or expand the list, or builds the list straight from
	 * resources. Replies from the manager arrive through the receiver registered in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast24402_activity_title);
		
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		
		// use a linear layout manager
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);
		
		// Only a value still at -1 is replaced.
		if (accentColor == -1) {
			accentColor = AppUtils.getAppThemeId(this);
		}
		
		// restore instance state
		boolean restoring;
		
		if (savedInstanceState != null) {
			// The keys read here must match those written in onSaveInstanceState.
			restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoring;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			
			// An unfinished lookup also counts as restoring, which shortens the max age asked of
			// the manager.
			if (pendingTrack != null) {
				restoring = true;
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
				setStatusText(statusText);
			}
			
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoring = false;
		}
		
		// check if there's anything interesting in the intent
		Intent startingIntent = getIntent();
		
		if (startingIntent != null) {
			// -1 when the extra is missing.
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// If the manager is already loading or expanding, no new request is sent. Its broadcast
		// will deliver the list.
		if (!Podcast24402_PlaylistManager.isLoadingOrExpanding(this)) {
			// The list is expandable only when both the types and files arrays are present.
			playlistExpandable = Playlist.hasResources(this, R.array.Podcast24402_track_types, R.array.Podcast24402_track_files);
			
			if (playlistExpandable) {
				refreshNeeded = true;
				
				// load the freshest copy of the playlist file that is on disk.
				// if that's not recent enough, a refresh will occur.
				long minAge = (!showingTrackInfo && !restoring) ? 86400000L : 0L;
				// A fresh start passes 86400000 ms, which is one day. A restore, or an open info
				// dialog, passes 0.
				loadPlaylist(minAge);
			} else {
				// The non-expandable path builds the list synchronously and needs no manager
				// reply.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast24402/podcast_playlist_12";
				builder = builder.withResources(this, R.array.Podcast24402_track_files, R.array.Podcast24402_track_titles, 
					R.array.Podcast24402_track_descriptions, R.array.Podcast24402_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getPlaybackOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24402_Episode";
				playlist = builder.build();
				
				refreshTrackList();
			}
		} else {
			// After recreation, the values restored from the bundle are kept instead of being
			// recomputed.
			if (savedInstanceState == null) { // new activity created
				refreshNeeded = playlistExpandable = Playlist.hasResources(this, 
					R.array.Podcast24402_track_types, R.array.Podcast24402_track_files);
			}
			
			if (Podcast24402_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		
		// play music when media buttons are pressed
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = 
			((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			// Read after the content is set up. It remains -1 if no display is returned.
			rotationAtStart = display.getRotation();
		}
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and both of its exits clear showingTrackInfo. The progress dialog's
	 * cancel listener stops the lookup and removes the dialog, so the next showDialog creates it
	 * again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				
				break;
			case DIALOG_GETTING_TRACK_INFO:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override 
						public void onCancel(DialogInterface dialogInterface) {
							// A cancel with no running task leaves the pending fields as they are.
							if (pendingTrackTask != null) {
								pendingTrackTask.cancel(true);
								pendingTrackTask = null;
								pendingTrack = null;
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// The share item is pinned to the toolbar with its icon, or removed when sharing is off.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					
					int resourceId = R.drawable.ic_share_black_24dp;
					item.setIcon(resourceId);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Keeps the refresh item only for expandable lists, and replays a spinner request recorded
		// before the menu existed.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshAnimating) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
			
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// Interrupts a running lookup so that it does not report back to a destroyed activity.
		// Unbinding was already done in onStop.
		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		
		// disassociate TrackInfoTask
		pendingTrack = null;
		// disassociate AudioService
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Handles the options menu. "Current track" opens the episode only when the service holds this
	 * list and an index is set. Refresh saves the scroll position, then expands. Repeat items
	 * change the mode silently, shuffle items set the mode on the playlist only, and share builds
	 * text from the service or the current item.
	 */
	@Override 
    public boolean onOptionsItemSelected(MenuItem menuItem) { 
    	boolean handled = false;
    	
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					
					if (samePlaylist && index != -1) {
						Intent intent = new Intent(this, Podcast24402_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						// Ensure the detail activity can access the playlist
						Podcast24402_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				
				handled = true;
				
				break;
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
			}
				
				break;
			case R.id.refresh:
				// The scroll position is saved first so that refreshTrackList can restore it after
				// expansion.
				saveListPosition();
				expandPlaylist();
				handled = true;
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast24402");
				
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				
				break;
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = order;
					handled = true;
				}
			}
				
				break;
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = order;
					handled = true;
				}
			}
				
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					
					startService(intent);
				}
				
				handled = true;
				
				break;
			case R.id.share:
			{
				String text = "";
				
				if (audioService != null && audioService.isActive()) {
					String description = audioService.getNowPlayingText();
					
					// The service's no_track placeholder is not shared. Only the track url is
					// added then.
					if (description != null && description.length() > 0 &&
						!description.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, description);
					}
					
					AudioItem track = audioService.getCurrentItem();
					
					if (track != null) {
						if (text.length() > 0) text += " ";
						text += track.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service, the text comes from the playlist's current item.
					AudioItem item = playlist.getCurrentItem();
					text = describeTrack(item);
				}
				
				if (text.length() == 0) {
					text = getString(R.string.listening_to, 
						AppUtils.getAppName(this, accentColor));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			default:
				break;
		}

		// Ids not handled above go to the superclass.
		handled = handled || super.onOptionsItemSelected(menuItem);

    	return handled;
    }

	@Override
	public void onPause() {
		super.onPause();
		
		// Saves the scroll row and current track every time the activity leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}    
	
	/**
	 * For the info dialog, each of the five sections shows its heading, divider and text when its
	 * field is non-empty and hides all three when it is empty. For the progress dialog it starts
	 * the metadata lookup for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Filled only while showingTrackInfo is set and the view has been inflated by
			// onCreateDialog.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}

				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted because the new text has not been laid out yet, and
						// an immediate scrollTo would be clamped.
						final ScrollView scrollView = 
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);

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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the metadata lookup for pendingTrack. The progress dialog stays up until
			// the lookup's result (showTrackInfo or a track-info helper) removes it.
			final AudioItem track = pendingTrack;

			if (track != null) {
				// Live streams use RemoteTrackInfoTask unless their url matches lastBadHtml. Then
				// the playlist's own info is shown directly with StreamInfo.empty().
				if (track.isLiveStream()) {
					// don't retry URIs that had errors
					boolean canRetry = differsFromLastBadHtml(track.url);
					
					if (canRetry) {
						pendingTrack = track;
						RemoteTrackInfoTask.Listener listener = 
							new Podcast24402TrackDownloadListener(this, track);
						RemoteTrackInfoTask task = 
							new RemoteTrackInfoTask(listener);
						pendingTrackTask = task;
						task.execute(new String[] { track.url });
					} else {
						// just show the Track Info from the playlist
						showTrackInfo(track, StreamInfo.empty());
					}
				} else {
					// Local assets are read through an asset file descriptor and other urls are
					// fetched remotely. Both report to the same callback.
					pendingTrack = track;
					TrackInfoCallback listener = 
						new Podcast24402TrackInfoLoadedCallback(this, track);
					
					if (track.isLocalAsset()) {
						AssetMetadataTask task = 
							new AssetMetadataTask(listener);
						pendingTrackTask = task;

						try {
							String name = track.url;
							String folder = playlist != null ? playlist.assetDir : null;

							// A null or empty folder leaves the url as is. Folder "eps" with url
							// "a.mp3" opens "eps/a.mp3".
							if (folder != null && !"".equals(folder)) {
								name = folder + "/" + name;
							}

							AssetFileDescriptor afd = getAssets().openFd(name);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTrackTask = null;
							pendingTrack = null;
							
							if (mainHandler != null) {
								mainHandler.post(new Podcast24402TrackInfoRunnable(this, track));
							}
						}
					} else {
						RemoteMetadataTask task = 
							new RemoteMetadataTask(listener);
						pendingTrackTask = task;
						task.execute(new String[] { track.url });
					}
				}
			} else {
				// With no pending track, the progress dialog is removed through the handler rather
				// than from inside the prepare callback, and the error toast is shown.
				if (mainHandler != null) {
					// The error runnable is posted rather than run here, so the dialog is not
					// removed while it is being prepared.
					mainHandler.post(new Podcast24402TrackInfoErrorRunnable(this));
				}
			}
		}
	}
	
	/**
	 * Shows "go to current track" under the same rule that onOptionsItemSelected applies: the
	 * service holds this list and an index is set.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		
		if (item != null) {
			boolean visible = false;
			
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				visible = samePlaylist && index != -1;
			}
			
			item.setVisible(visible);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, 
		String[] permissions, int[] grantResults) {
		// The request code is the ringtone menu type, so case 3 sets type 4. A denial does nothing
		// but clear the pending request.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 
					&& grantResults[0]
					== PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, 1);
				}

				break;
			 }
			case 2: {
				if (grantResults.length > 0 
					&& grantResults[0]
					== PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, 2);
				}

				break;
			}
			case 3:{
				if (grantResults.length > 0 
					&& grantResults[0]
					== PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, 4);
				}

				break;
			}
			default: 
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;	
		}
		
		// Cleared for every request code, including those passed to the superclass.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override 
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable lists are reloaded. A manager status of EXPANDED expands again, SAVED
		// reloads with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.reload();
			PlaylistStatus state = Podcast24402_PlaylistManager.getStatus(this);
			
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED){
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
		
	/**
	 * Writes the keys that onCreate reads back. The pending track goes in only when a lookup is
	 * unfinished.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is captured only while the info dialog is showing.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds AudioService without starting it. AudioCacheService is started and then bound with
	 * BIND_IMPORTANT. Each of the four receivers is created and registered only if onStop has
	 * cleared it, so repeated starts do not register twice.
	 */
	@Override
	public void onStart()  {
		super.onStart();

		// Read on every start, so preference changes take effect when the user returns.
		defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			
			Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START",
				null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null){
			// An existing binding still reselects and merges the cache files, which
			// onServiceConnected would otherwise do.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast24402_cache.dat");
		}
		
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = 
				new Podcast24402.AudioCacheServiceReceiver();
		
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		
		if (audioServiceReceiver == null){
			// Create filters for different actions to watch for in 
			// broadcast messages
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			// Create receiver instance
			audioServiceReceiver = new Podcast24402.AudioServiceReceiver();
		
			// Register receiver with the LocalBroadcastManager
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			// Create receiver instance
			ringtoneReceiver = new Podcast24402.SetRingtoneReceiver();
		
			// Register receiver with the LocalBroadcastManager
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			// Create receiver instance
			playlistReceiver = new Podcast24402.PlaylistManagerReceiver();
		
			// Register receiver with the LocalBroadcastManager
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	} 
	
	/**
	 * Undoes onStart. The playlist is saved unless the manager is already saving or expanding, the
	 * scan is cancelled, both services are unbound, all four receivers are unregistered, and
	 * cached views are dropped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Only expandable lists are saved, since the others are rebuilt from resources.
		if (playlistExpandable && !Podcast24402_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		
		// The bind flags are reset so that the next onStart binds again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		
		// The adapter gives up the cache source before the service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		
		if (adapter != null) {
			adapter.setCacheSource((CacheSource) null);
		}
		
		// Runs before the unbind below sets audioCacheService to null, so the bound instance is
		// passed in.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null; // forget this
		seekBar = null; // ditto
		hideRefreshSpinner(); // ditto
	} 
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		// -1 is ignored and the previous toolbar colour is kept.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Supplies the layout, whose views onCreate looks up right after super.onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
	 * (Podcast24402TrackInfoLoadedCallback, Podcast24402TrackInfoRunnable) then fill every field
	 * of the dialog, and onSaveInstanceState saves no fetch that has finished.
	 */
	void clearTrackInfo() {
		pendingTrackTask = null;
		pendingTrack = null;
	}
	
	/**
	 * The track info dialog opens at its top, as showTrackInfo leaves it.
	 */
	void updateTrackInfoDisplay() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * Nothing to do before the dialog is shown: showDialog(2) runs onPrepareDialog, which fills
	 * the dialog's views from the fields.
	 */
	void bindTrackInfo() {
	}
}
