/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads, track info and
 * ringtone setting through background services. onCreate either builds the playlist directly from
 * resource arrays or asks Podcast24391_PlaylistManager to load or expand it, and the manager's
 * local broadcast later lands in PlaylistManagerReceiver, which installs the playlist, hands it to
 * the audio service and refreshes the list. onStart binds AudioService and AudioCacheService and
 * registers four local receivers, and onStop unbinds and unregisters them. Each service connection
 * starts a CacheSyncTask that brings every track's cache status in line with the files on storage
 * and the player state. Context-menu entries use the action as group id and the track index as
 * item id, and a track-info fetch is started from onPrepareDialog of a progress dialog and ends in
 * a second managed dialog.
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
 * Receives clicks on the transport buttons, episode clicks from PlaylistAdapter, and the adapter's
 * request to build a row's context menu.
 */
public class Podcast24391 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.OnEpisodeClickListener,
		PlaylistAdapter.ContextMenuListener
{
	// Set when the activity is being recreated for a configuration change
	private boolean configRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Menu entry for refresh - animated while the playlist is being loaded
	private MenuItem refreshItem;

	/**
	 * Used both to register the receivers in onStart and to unregister them in onStop; only
	 * broadcasts sent through LocalBroadcastManager reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The latest CacheSyncTask started by startCacheSync; onStop cancels the one held here.
	 */
	private CacheSyncTask syncTask;
	/**
	 * True when the track-type and track-file resource arrays exist, so the playlist is loaded,
	 * expanded and saved by Podcast24391_PlaylistManager instead of being built in onCreate; saved
	 * across recreation as "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh entry in the options menu; onCreateOptionsMenu removes the entry when this
	 * is false.
	 */
	private boolean refreshNeeded;
	/**
	 * Set when the refresh animation is asked for before the options menu exists, so
	 * onCreateOptionsMenu can start it once refreshItem is known.
	 */
	private boolean progressPending;
	/**
	 * Last text given to setStatusText; saved as "StatusText" and shown again in onCreate after
	 * recreation.
	 */
	private String statusText;

	/**
	 * -1 means not read yet; onCreate fills it from AppUtils.getAppThemeId, and the share
	 * fallbacks pass it to AppUtils.getAppName.
	 */
	int themeColor = -1;

	/**
	 * Static, so it is shared by every instance of the activity; onCreateItemContextMenu offers
	 * the download entries only while it is true.
	 */
	private static boolean canDownload = true;

	/**
	 * Last primary swatch reported by onToolbarSwatchReady; a report of -1 leaves the previous
	 * value.
	 */
	private int toolbarSwatch;

	/**
	 * One Toast reused by setRepeatMode and the shuffle toggle, so each new message sets the text
	 * of the same Toast before showing it.
	 */
	private Toast toast = null;

	private int defaultFlagsA = -536870913;
	private int defaultFlagsB = -536870913;

	/**
	 * Category and event names handed to Analytics.trackEvent for play and refresh actions.
	 */
	private static final String AnalyticsId = "Podcast";
	private static final String AnalyticsPlayEventName = "Play";
	private static final String AnalyticsRefreshEventName = "Refresh";

	/**
	 * Lower-cases the category, giving "podcast_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Podcast24391_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	/**
	 * audioBound follows the connection callbacks; audioBindRequested stops onStart from binding a
	 * second time while a bind is still pending, and onStop clears both after unbinding.
	 */
	private boolean audioBound = false;
	/**
	 * Set in cacheConnection's callbacks and cleared by onStop after unbinding.
	 */
	private boolean cacheBound;
	private boolean audioBindRequested = false;
	/**
	 * Plays the part of audioBindRequested for the cache service: set when onStart starts and
	 * binds it, cleared by onStop.
	 */
	private boolean cacheStarted;

	/**
	 * Both are taken from the ServiceBinder handed to the connection callbacks; audioService is
	 * dropped in onDestroy, cacheService in onStop.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Gate both the ringtone, notification and alarm context-menu entries and their handling in
	 * onContextItemSelected.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;

	/**
	 * The three set-sound group ids also serve as permission request codes in
	 * setRingtoneWithPermission and onRequestPermissionsResult, so they must differ from any other
	 * request code handled there.
	 */
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Cache and playback group ids start above 10 so they cannot clash with groups 1 to 6:
	 * DOWNLOAD_AND_PLAY is 11, DOWNLOAD 12, CANCEL_DOWNLOAD 13, STREAM 14, PLAY 15, PAUSE 16, STOP
	 * 17, REWIND 18 and DELETE 19.
	 */
	private static final int MENU_GROUP_CACHE_BASE = 10;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = MENU_GROUP_CACHE_BASE + 1;
	private static final int MENU_GROUP_DOWNLOAD = MENU_GROUP_CACHE_BASE + 2;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = MENU_GROUP_CACHE_BASE + 3;
	private static final int MENU_GROUP_STREAM = MENU_GROUP_CACHE_BASE + 4;
	private static final int MENU_GROUP_DELETE = MENU_GROUP_CACHE_BASE + 9;
	private static final int MENU_GROUP_PLAY = MENU_GROUP_CACHE_BASE + 5;
	private static final int MENU_GROUP_PAUSE = MENU_GROUP_CACHE_BASE + 6;
	private static final int MENU_GROUP_STOP = MENU_GROUP_CACHE_BASE + 7;
	private static final int MENU_GROUP_REWIND = MENU_GROUP_CACHE_BASE + 8;

	/**
	 * Re-read from PodcastPreferences.getDefaultPlayMode on each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Handled apart from the switch in onContextItemSelected: it opens the track-info progress
	 * dialog.
	 */
	private static final int MENU_GROUP_VIEW_DESCRIPTION = 6;

	/**
	 * -1 means no request is waiting. They hold the set-sound group and track index while a
	 * permission dialog or the system settings screen is up, because the later callbacks receive
	 * only a request code.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Flipped after each run, so the first run hides the time view (blinkVisible starts false),
	 * the second shows it, and so on.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about "material".
	 */
	private static MivorioActivity.ParentChecker navChecker = new MivorioActivity.ParentChecker();

	/**
	 * Created when the activity is instantiated on the main thread, so runnables posted to it,
	 * such as the track-info results, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, read in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * The activity's playlist. When the service already plays the same playlist,
	 * onServiceConnected replaces this with the service's own instance, so later edits such as
	 * shuffleMode reach the service as well.
	 */
	private Playlist playlist;
	private CacheSource cacheSource;
	/**
	 * When true, track 0 is played once both a playlist and the audio service are ready; onCreate
	 * resets it to false.
	 */
	private boolean playbackPending;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is used once
	 * and then reset to -1, whether or not playback started.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Item whose info is being fetched; saved as "GettingTrackInfo" while a fetch runs so onCreate
	 * can see that one was active.
	 */
	AudioItem pendingTrack;
	/**
	 * Running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Text shown by the track-info dialog, filled by setTrackInfo or the track-info helpers and
	 * saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Vertical scroll of the info dialog's description, saved in onSaveInstanceState and applied
	 * when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog and read again by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * True while the info dialog is up; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Url of a stream whose info lookup last failed; isNewBadHtml makes the next request for the
	 * same url show empty info instead of retrying. Saved as "LastBad7Html".
	 */
	volatile String lastBadHtml;

	// Extras for intents to start/play
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX";

	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev625086.app648218.extra.TRACK_INDEX";
	private static final String EXTRA_FILENAME = "com.mivorio.dev625086.app648218.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app648218.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev625086.app648218.extra.PLAYER_TYPE";
	private static final String EXTRA_TITLE = "com.mivorio.dev625086.app648218.extra.TITLE";

	private static final String ACTION_PLAY = "com.mivorio.dev625086.app648218.audio.action.PLAY";

	/**
	 * Called back on bind: takes the service, reconciles its playlist with ours, starts a cache
	 * sync and handles any auto-play or pending playback.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			audioBound = true;
			isSeekBarShown();
			if (playlist != null && audioService != null)
			{
				// The service may still hold a playlist from an earlier visit; an empty or missing
				// one counts as none.
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0)
				{
					// Same playlist: adopt the service's instance so index and playback state are
					// shared, and point the adapter at it.
					if (playlist.isSamePlaylist(svcPlaylist))
					{
						playlist = svcPlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(isCacheSupported());
						isCacheSupported();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist yet, so it is given ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(isCacheSupported());
				}
				isCacheSupported();

				// Each connection runs one pass of the cache sync, now that audioService is set.
				startCacheSync();

				// Auto-selected play takes priority over a pending playback. As in refreshList, it
				// starts only when the service is stopped, or paused on a different playlist.
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				// Worked case: service paused on another playlist gives mayStart true, while
				// paused on this one gives false, so a user's paused position is not overridden.
				boolean mayStart = audioService.isStopped() ||
						(audioService.isPaused() && !playlistsMatch);
				if (autoPlayTrack >= 0)
				{
					if (mayStart)
					{
						playTrack(autoPlayTrack);
					}
					// The request is spent even when mayStart is false, so a later connection does
					// not start it again.
					autoPlayTrack = -1;
					playbackPending = false;
				}
				else if (playbackPending)
				{
					if (mayStart)
					{
						playTrack(0);
					}
					playbackPending = false;
				}
			}

			// The "go to current track" entry depends on audioService, so the menu is rebuilt.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			audioBound = false;
		}
	};

	/**
	 * Called back on bind: loads the cache files, enables caching for a playlist the service
	 * shares with us, gives the adapter the cache source and starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// We can now safely load the cache files
			cacheService.switchToFile("audio_cache.dat");
			cacheService.mergeCacheFile("Podcast24391_cache.dat");
			isCacheSupported();

			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setCacheEnabled(true);
			}

			// recyclerView is set in onCreate, before onStart binds, so it is present here.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheSource(cacheService);
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Drops the cache source from the adapter so rows stop reading a service that is gone.
			cacheBound = false;
			cacheSource = null;
			isCacheSupported();

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheSource((CacheSource) null);
			}
		}
	};

	// Updates the seek bar and the current time while playing
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 is still written to the bar, but the time text shows
					// "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Podcast24391.this.seekBarUpdater, 1000L);
					}
					return;
				}
				isSeekBarShown();
			}
		}
	};

	// Used for the download-and-play context menu item
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String overrideTitle, int requestCode)
	{
		// Without FLAG_UPDATE_CURRENT, an existing PendingIntent for an equal intent is returned unchanged, and
		// extras do not count toward equality. Callers pass a fresh request code so each track
		// keeps its own index and title.
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, overrideTitle), PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Builds the ACTION_PLAY intent for AudioService with the track index, player type, playlist
	 * id (when there is a playlist), the manager's prefs name, an optional title, and a nested
	 * PendingIntent that starts a load of "Podcast24391_playlist.json".
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String overrideTitle)
	{
		Intent intent = new Intent(ACTION_PLAY,
				null,
				context,
				AudioService.class);
		intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		intent.putExtra(EXTRA_PLAYER_TYPE, 2);

		if (playlist != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}

		intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast24391_PlaylistManager.getPrefsName());

		// Provide override title, if we have one
		if (overrideTitle != null && !overrideTitle.isEmpty())
		{
			intent.putExtra(EXTRA_TITLE, overrideTitle);
		}

		Intent playlistLoadIntent = Podcast24391_PlaylistManager.buildLoadIntent(context, "Podcast24391_playlist.json");
		// A fresh request code keeps this PendingIntent from matching an earlier one whose extras
		// differ.
		intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));

		return intent;
	}

	// Makes a "listening to" description of the given track (used for sharing)
	private String describeTrack(AudioItem item)
	{
		String trackName = "";
		if (item != null)
		{
			String title = item.title;
			if (title == null || title.length() <= 0)
			{
				String fileName = item.url;
				if (fileName != null && fileName.length() > 0)
				{
					trackName = item.url;
				}
			}
			else
			{
				trackName = title;
				String artist = item.artist;
				String album = item.album;
				String date = item.publishedDate;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate)
				{
					trackName += " (";
					if (hasArtist)
					{
						trackName += artist;
						if (hasAlbum)
						{
							trackName += (", " + album);
						}
						if (hasDate)
						{
							Date d = DateParser.parse(date);
							trackName += (", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
						}
					}
					else
					{
						if (hasAlbum)
						{
							trackName += album;
							if (hasDate)
							{
								Date d = DateParser.parse(date);
								trackName += (", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
							}
						}
						else if (hasDate)
						{
							Date d = DateParser.parse(date);
							trackName += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					trackName += ")";
				}

				// On this branch the title is non-empty, so a space always separates it from the
				// url.
				if (trackName.length() > 0)
				{
					trackName += " ";
				}
				trackName += item.url;
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Records the request, then either asks for storage permission (with an explanation dialog
	 * when the system says one is due) or, if already granted, sets the sound at once; the ask
	 * paths continue in onRequestPermissionsResult.
	 */
	private void setRingtoneWithPermission(int requestType, int position)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String permissionRequest = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// Uses the stored request type as request code, so
							// onRequestPermissionsResult can tell which sound to set.
							case DialogInterface.BUTTON_POSITIVE:
								// Yes button clicked
								ActivityCompat.requestPermissions(Podcast24391.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// No button clicked
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Back button was pressed
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(permissionRequest, onClickListener, onCancelListener);
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
			return;
		}

		// Permission has already been granted
		switch (requestType)
		{
			case MENU_GROUP_SET_RINGTONE:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case MENU_GROUP_SET_NOTIFICATION:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MENU_GROUP_SET_ALARM:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// Only the granted path clears the pending request here; the ask paths leave it for
		// onRequestPermissionsResult.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds;
	 * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast24391_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24391_playlist.json");
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * May be called from a task callback, so the dialog work is posted to the main-thread handler.
	 * The fetch fields are cleared at once so onSaveInstanceState no longer saves a finished
	 * fetch.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before the info dialog is shown, so the two
					// do not stack.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
	 * (Podcast24391TrackInfoLoadedCallback, Podcast24391TrackInfoFallbackRunnable) then fill every
	 * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		pendingTrack = null;
	}

	/**
	 * The track info dialog opens at its top, as showTrackInfo leaves it.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing to do before the dialog is shown: showDialog(DIALOG_TRACK_INFO) runs
	 * onPrepareDialog, which fills the dialog's views from the fields.
	 */
	void updateTrackInfoViews()
	{
	}

	/**
	 * Applies the mode to the service and our playlist, stores it as "REPEAT_MODE" in a private
	 * prefs file, and shows message as a toast when it is non-empty; options-menu callers pass
	 * null to change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the mode is on disk before the method returns.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Worked example: title "T" with now-playing "N" gives "T", two line separators, then "N";
	 * without now-playing text the title is used alone. Artist, album and year are emptied, so
	 * onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		String shoutcast;
		// StreamInfo.empty() is compared by reference, so passing it selects the plain branch with
		// an empty shoutcast block.
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if (streamInfo.getNowPlaying().length() > 0)
			{
				trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getNowPlaying();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// A non-zero online field shows the online status; the block then lists listeners,
			// peak, maximum and bitrate, one per line.
			shoutcast = getString(streamInfo.online != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) + lineSeparator;
			shoutcast += getString(R.string.metadata_current_listeners,
					Integer.valueOf(streamInfo.currentListeners),
					Integer.valueOf(streamInfo.uniqueListeners)) + lineSeparator;
			shoutcast += getString(R.string.metadata_peak_listeners,
					Integer.valueOf(streamInfo.peakListeners)) + lineSeparator;
			shoutcast += getString(R.string.metadata_max_listeners,
					Integer.valueOf(streamInfo.maxListeners)) + lineSeparator;
			shoutcast += getString(R.string.metadata_bitrate,
					Integer.valueOf(streamInfo.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showConfirmDialog(String confirmMessage,
										 DialogInterface.OnClickListener onClickListener,
										 DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(confirmMessage)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private static boolean isSeekBarShown()
	{
		return false;
	}

	private boolean isCachedFilePresent(String fileName)
	{
		// Reads the field into a local once, since CacheSyncTask calls this off the main thread
		// while onStop can set the field to null.
		final AudioCacheService cacheService = this.cacheService;
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Worked example: with lastBadHtml null, any non-null url counts as new; with lastBadHtml
	 * equal to the url, false.
	 */
	private boolean isNewBadHtml(String html)
	{
		// No sense retrying (if in error) unless we have a different html request
		return html != null && !html.equals(lastBadHtml);
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.formatTime(position);
	}

	/**
	 * Records the request and asks, through a yes/no dialog, to open the system screen that grants
	 * changing system settings; onActivityResult picks the request up again with code 50.
	 */
	private void requestWriteSettingsThen(int requestType, int position)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = position;

		// Yes/no dialog
		String permissionRequest = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Yes button clicked
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
						// Request code 50 must match the check in onActivityResult.
						startActivityForResult(intent, 50);
					}
					break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// No button clicked
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Back button was pressed
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(permissionRequest, onClickListener, onCancelListener);
	}

	// Hands the given playlist to the audio service, keeping the service's current track where possible
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.ensureInitialized();
				if (!current.isSame(playlist))
				{
					if (!current.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's own index is kept if it still points at the service's current
					// item; otherwise the item is looked up in the new playlist, first as an item
					// and then by url.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOfItem(item);
							if (index == -1)
							{
								index = newPlaylist.indexOf(item.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's state so the list and context menu show what is really
				// playing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Looks the title view up lazily, since onStop and playTrack drop the reference; the text is
	 * kept in statusText for saving.
	 */
	private void setStatusText(String message)
	{
		statusText = message;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(message);
		}
	}

	private static boolean isNowPlayingTextShown()
	{
		return false;
	}

	// Play the selected track
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem;
		if (adapter != null)
		{
			audioItem = (AudioItem) adapter.getItem(position);
		}
		else
		{
			audioItem = null;
		}
		if (audioItem != null && audioService != null)
		{
			// Make sure that the service gets to use our copy of the playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);

			// Resume from the saved position, if any
			if (cacheService != null)
			{
				// A saved position of 0 or more is passed on; a negative one adds no extra.
				int seekTo = cacheService.getSavedPosition(audioItem.url);
				if (seekTo >= 0)
				{
					intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// Forces setStatusText to look the view up again.
			trackTitleView = null;

			if (!audioBound)
			{
				audioBindRequested = true;
				// Binds with the play intent itself when no connection exists yet.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in turn for mounted external storage, a playlist, a valid index and a non-stream
	 * item, refuses a ringtone on devices without telephony, and then starts SetRingtoneService;
	 * each failure shows a toast instead.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		// We must have external storage
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null)
				{
					if (audioItem.sourceType.isStream())
					{
						String ringtoneName = getRingtoneLabel(ringtoneType);
						String messageText = getString(R.string.unable_to_set_live_stream, ringtoneName);
						Toast.makeText(this,
								messageText,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean isPhoneCapable = isPhoneCapable();
						// Notification and alarm sounds are still allowed on a device with no
						// phone radio; only the ringtone type is refused.
						if (!isPhoneCapable && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", audioItem);
							i.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
							i.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							// The service sets the ringtone
							startService(i);
						}
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String ringtoneName = getRingtoneLabel(ringtoneType);
			String messageText = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
			Toast.makeText(this,
					messageText,
					Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isCacheSupported()
	{
		return true;
	}

	/**
	 * Constant OFF, so PlaylistManagerReceiver gives each newly loaded or expanded playlist repeat
	 * off.
	 */
	private static Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Throws for any type other than ringtone, notification or alarm; callers in this class pass
	 * only those three.
	 */
	private String getRingtoneLabel(int ringtoneType)
	{
		int promptId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				promptId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				promptId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				promptId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(promptId);
	}

	private static boolean isAutoPlayOnLoad()
	{
		return false;
	}

	/**
	 * Places a new, settings-only playlist in the manager's static slot, then asks the manager to
	 * fill it from the four resource arrays and save it to the playlist file. The answer comes
	 * back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		// Ask the playlist manager to build the playlist from the resource arrays
		Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast24391_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast24391/podcast_playlist_1";
		builder.source = Playlist.PlaylistSource.MANUAL;
		// Keeps the current shuffle order across a rebuild.
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24391_Episode";
		Podcast24391_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24391_track_files);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24391_track_titles);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24391_track_descriptions);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24391_track_types);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24391_playlist.json");
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first call (this activity serving as both click and context-menu
	 * listener) or gives an existing one the current playlist, restores the saved scroll, then
	 * starts any auto-play or pending playback under the same rule as onServiceConnected.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// Populate or update the list
		if (recyclerView.getAdapter() == null)
		{
			// cacheService may still be null here; the cache connection sets it on the adapter
			// later.
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					cacheService,
					R.layout.podcast_list_row_podcast24391));
		}
		else
		{
			PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (trackAdapter != null)
			{
				trackAdapter.setPlaylist(playlist);
				if (cacheService != null)
				{
					trackAdapter.setCacheSource(cacheService);
				}
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistsMatch))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!playbackPending)
				{
					// Nothing to play; playbackPending is left as it is.
					return;
				}
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistsMatch))
				{
					playTrack(0);
				}
			}
			// Cleared whichever request ran, even when the service state kept playback from
			// starting.
			playbackPending = false;
		}
	}

	/**
	 * Precedence: our playlist's order, then the service's, then SEQUENTIAL; playOrder starts
	 * null, so the inner branch always runs.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode playOrder = null;
		if (playOrder == null)
		{
			if (playlist != null)
			{
				playOrder = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playOrder = audioService.getPlayOrder();
			}
			else
			{
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	/**
	 * Scrolls to the row stored as "listIndex" by savePlaybackState, or to row 0 when nothing was
	 * stored.
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Stores the first fully visible row, the player state and the current track in this
	 * activity's private preferences; nothing is written without a layout manager.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) happens when no row is fully visible, such as with an empty list,
			// and is stored as 0.
			if (firstPosition == RecyclerView.NO_POSITION)
			{
				firstPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstPosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23; below that no extra grant is needed, so the
		// answer is true.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Each call starts a new pass; AsyncTask.execute queues passes on the default serial executor,
	 * so they run one after another.
	 */
	private void startCacheSync()
	{
		syncTask = new CacheSyncTask();
		if (syncTask != null)
		{
			syncTask.execute();
		}
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as capable, so the ringtone is still attempted.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu built, the refresh item's action view is expanded at once; without it, the
	 * request is stored for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Puts our playlist in the manager's static slot, then asks the manager to write it to the
	 * playlist file; the slot must be set before the service reads it.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast24391_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24391_playlist.json");

		Podcast24391_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onEpisodeClick(int index)
	{
		// Negative indices, such as NO_POSITION, are ignored.
		if (index < 0)
		{
			return;
		}

		Intent intent = new Intent(this, Podcast24391_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		// The episode screen finds the playlist through the manager's static slot, not through the
		// intent.
		Podcast24391_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.launch(this, new IntentLauncher(this, intent));
	}

	/**
	 * Builds a track's menu with the action as group id and the track index as item id. Playback
	 * and cache entries need a bound cache service and differ for remote tracks not yet cached and
	 * for local or cached ones; sound, share and info entries follow their flags.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null)
			{
				boolean playingThis = true;
				// A remote track that can be downloaded but has no cached file yet.
				if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.hasCachedFile(item.url))
				{
					// Remote track that has not been downloaded
					if (canDownload)
					{
						CacheItem.CacheStatus status;
						// status is assigned inside the chain; download is offered unless the
						// track is queued, downloading, downloaded or playing, and "download and
						// play" is also hidden while it streams.
						boolean downloadable = cacheService != null
								&& (status = cacheService.getStatus(item.url)) != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
						if (downloadable)
						{
							if (cacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING)
							{
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					if (cacheService != null && cacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING)
					{
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheStatus status;
					boolean streamable = cacheService != null
							&& (status = cacheService.getStatus(item.url)) != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
					if (streamable)
					{
						menu.add(MENU_GROUP_STREAM, index, Menu.NONE, R.string.audio_context_menu_stream);
					}

					// playingThis stays true only when the service plays this playlist and the row
					// is its active track.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isActiveIndex(index))
					{
						playingThis = false;
					}
					// playingThis being true implies audioService is non-null, by the check just
					// above.
					if (playingThis && audioService.isPlaying())
					{
						menu.add(MENU_GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (playingThis && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(MENU_GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(MENU_GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getSavedPosition(item.url) > 0)
					{
						menu.add(MENU_GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// Local or already downloaded track
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isActiveIndex(index))
					{
						playingThis = false;
					}
					// Reads our playlist's state, which syncPlaylistWithService or the shared
					// instance keeps in line with the service.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					if (!playingThis || playbackState != AudioService.PlaybackState.Playing)
					{
						menu.add(MENU_GROUP_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
					}

					if (playingThis)
					{
						if (playbackState == AudioService.PlaybackState.Playing ||
								playbackState == AudioService.PlaybackState.Preparing)
						{
							menu.add(MENU_GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped)
						{
							menu.add(MENU_GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(MENU_GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getSavedPosition(item.url) > 0)
					{
						menu.add(MENU_GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only when a cached file exists for the track.
					if (item != null && cacheService.hasCachedFile(item.url))
					{
						menu.add(MENU_GROUP_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			if (allowRingtone)
			{
				menu.add(MENU_GROUP_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (allowNotification)
			{
				menu.add(MENU_GROUP_SET_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification);
			}
			if (allowAlarm)
			{
				menu.add(MENU_GROUP_SET_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm);
			}

			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
			}

			// Track info is offered for every valid row.
			menu.add(MENU_GROUP_VIEW_DESCRIPTION, index, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Code 50 comes from requestWriteSettingsThen. If the grant was given, the stored request
	 * re-enters setRingtoneWithPermission, which then deals with storage permission; otherwise the
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the "modify system settings" screen
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons. Play, pause and stop need a bound service; previous
	 * and next go to the service when it plays this playlist and otherwise only move our
	 * playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The current index is passed as is, including -1; with no playlist, 0 is
					// sent.
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 2);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent(AnalyticsId, AnalyticsPlayEventName, "Podcast24391");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Flips between SEQUENTIAL and SHUFFLE from the order getShuffleMode reports; the
				// new order is not stored in preferences.
				Playlist.ShuffleMode playOrder;
				String message;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					playOrder = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					playOrder = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				// The playlist is the service's too while it plays this playlist.
				if (playlist != null)
				{
					playlist.shuffleMode = playOrder;
				}
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				// toast was created just above if it was missing, so it is set here.
				toast.setText(message);
				toast.show();
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no playlist the mode counts as OFF,
				// so ONE_TRACK is set.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id carries the track index; -1 and unknown groups go to the superclass. Group 6
	 * opens the progress dialog, whose onPrepareDialog starts the fetch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			int groupId = item.getGroupId();
			if (groupId != MENU_GROUP_VIEW_DESCRIPTION)
			{
				switch (groupId)
				{
					case MENU_GROUP_SET_RINGTONE:
						if (allowRingtone)
						{
							if (canWriteSettings())
							{
								// The system-settings grant is checked first, then storage
								// permission inside setRingtoneWithPermission.
								setRingtoneWithPermission(MENU_GROUP_SET_RINGTONE, itemId);
							}
							else
							{
								requestWriteSettingsThen(MENU_GROUP_SET_RINGTONE, itemId);
							}
						}
						break;
					case MENU_GROUP_SET_NOTIFICATION:
						if (allowNotification)
						{
							if (canWriteSettings())
							{
								setRingtoneWithPermission(MENU_GROUP_SET_NOTIFICATION, itemId);
							}
							else
							{
								requestWriteSettingsThen(MENU_GROUP_SET_NOTIFICATION, itemId);
							}
						}
						break;
					case MENU_GROUP_SET_ALARM:
						if (allowAlarm)
						{
							if (canWriteSettings())
							{
								setRingtoneWithPermission(MENU_GROUP_SET_ALARM, itemId);
							}
							else
							{
								requestWriteSettingsThen(MENU_GROUP_SET_ALARM, itemId);
							}
						}
						break;
					case MENU_GROUP_SHARE:
						if (shareEnabled)
						{
							Intent intent = null;
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(itemId);
								if (audioItem != null)
								{
									String trackName = describeTrack(audioItem);
									// Fallback text names the app when no track description was
									// produced.
									if (trackName.length() == 0)
									{
										trackName = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
									}

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, trackName);
								}
								else
								{
									Toast.makeText(this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							}

							if (intent != null)
							{
								startActivity(intent);
							}
						}
						break;

					case MENU_GROUP_DOWNLOAD_AND_PLAY:
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							// Streams and non-downloadable items are skipped without a message.
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isStream())
							{
								int requestCode = RequestCodes.next();
								PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
								if (playIntent != null)
								{
									if (cacheService != null)
									{
										// With a bound cache service the download is requested
										// directly; otherwise the same request, including the play
										// PendingIntent, goes to AudioCacheService as a DOWNLOAD
										// intent.
										cacheService.downloadFile(audioItem.url, false, true, playIntent);
									}
									else
									{
										Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
										intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playIntent);
										startService(intent);
									}

									getAnalyticsEventName();
									getActivityTitleForAnalytics();
									Analytics.trackEvent(AnalyticsId, AnalyticsPlayEventName, "Podcast24391");
								}
								else
								{
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						break;

					case MENU_GROUP_DOWNLOAD:
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isStream())
							{
								// Without a bound service the download is requested by intent with
								// autoplay off.
								if (cacheService == null)
								{
									Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
									startService(intent);
								}
								else
								{
									cacheService.download(audioItem.url, false);
								}
							}
						}
						break;

					case MENU_GROUP_CANCEL_DOWNLOAD:
						if (playlist != null && cacheService != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								cacheService.cancelDownload(audioItem.url);
							}
						}
						break;

					// Stream and play start playback the same way, through playTrack, and record a
					// Play event.
					case MENU_GROUP_STREAM:
					case MENU_GROUP_PLAY:
						playTrack(itemId);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent(AnalyticsId, AnalyticsPlayEventName, "Podcast24391");
						break;

					case MENU_GROUP_PAUSE:
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(itemId))
						{
							// Pause and stop act only on the active track of the playlist the
							// service is playing.
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
						break;

					case MENU_GROUP_STOP:
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(itemId))
						{
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
						break;

					// For the active track the service seeks to 0 and the saved progress is reset;
					// for any other track only the saved progress is reset. The list is redrawn
					// after either.
					case MENU_GROUP_REWIND:
						if (audioService != null && playlist != null)
						{
							boolean rewound = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(itemId))
							{
								audioService.playerType = 2;
								audioService.setCacheEnabled(true);
								audioService.seekTo(0);
								if (cacheService != null)
								{
									cacheService.setProgress(playlist.getUrl(itemId), 0);
								}
								rewound = true;
							}
							else if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUrl(itemId), 0);
								rewound = true;
							}

							if (rewound)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;

					case MENU_GROUP_DELETE:
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								// Delete the file from the cache
								if (cacheService == null)
								{
									Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
									startService(intent);
								}
								else
								{
									cacheService.deleteCachedFile(audioItem.url);
								}
							}
						}
						break;

					default:
						return super.onContextItemSelected(item);
				}
			}
			else if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					pendingTrack = audioItem;
					// The track info is loaded when onPrepareDialog() gets called
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			// Every handled group, and group 6 even without a playlist, reports the item as
			// consumed.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Views and the layout manager are set up before anything below can call refreshList,
		// which needs them.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast24391_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppUtils.getAppThemeId(this);
		}

		// Restore the state
		boolean showTrackInfoWasActive = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending track means a fetch was running when the state was saved.
			showTrackInfoWasActive = pendingTrack != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// Extras are read only on a fresh start, so recreation does not replay the auto-play
		// request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playbackPending = false;

		// When the manager is not already busy, choose between loading through the manager and
		// building the playlist here; when it is busy, its broadcast will bring the playlist.
		if (!Podcast24391_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.hasResources(this,
					R.array.Podcast24391_track_types,
					R.array.Podcast24391_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Use the saved playlist if it is less than a day old, unless track info was being shown
				long maxAge = 24 * 60 * 60 * 1000L;
				// While the info dialog is showing or was being fetched, the load is asked for
				// with a max age of 0.
				if (showingTrackInfo || showTrackInfoWasActive)
				{
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Podcast24391/podcast_playlist_1";
				playlistBuilder = playlistBuilder.withResources(this,
						R.array.Podcast24391_track_files,
						R.array.Podcast24391_track_titles,
						R.array.Podcast24391_track_descriptions,
						R.array.Podcast24391_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24391_Episode";

				playlist = playlistBuilder.build();
				// audioService is still null in onCreate, so this only builds the adapter;
				// playback requests wait for onServiceConnected.
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On recreation the restored flags are kept instead.
				refreshNeeded = playlistExpandable = Playlist.hasResources(this,
						R.array.Podcast24391_track_types,
						R.array.Podcast24391_track_files);
			}

			// Start the animation in case the playlist manager is still busy
			if (Podcast24391_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Lets the volume keys control music volume while this screen is up.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Managed dialogs are built once per id and reused; onPrepareDialog refreshes them each time
	 * they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Podcast24391.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Podcast24391.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling with no task running leaves the dialog in place.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							// removeDialog discards the managed progress dialog, so the next
							// showDialog builds a new one.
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When sharing is on, the share item is always shown as an action with the share icon;
		// otherwise it is removed.
		if (shareMenuEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			// Captured so the refresh animations can target it.
			refreshItem = menu.findItem(R.id.refresh);

			// Start the animation that was requested before the menu existed
			if (progressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running fetch; unbinding already happened in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true for handled items; mode items with no playlist and unknown items return
		// false and fall back to the superclass.
		boolean retVal = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Same test as onPrepareOptionsMenu: the service must play this playlist and it
				// must have a current track.
				if (playlist != null && audioService != null)
				{
					// We can only go to the current track if this playlist is the playing one
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int position = playlist.getCurrentIndex();

					if (playingCurrentPlaylist && position != -1)
					{
						Intent intent = new Intent(this, Podcast24391_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", position);
						Podcast24391_PlaylistManager.setCurrentPlaylist(playlist);
						this.startActivity(intent);
						// Leaves the switch, so the "no current track" toast is skipped.
						break;
					}
				}

				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			break;
			case R.id.preferences:
				this.startActivity(new Intent(this, PodcastPreferences.class));
				break;
			case R.id.refresh:
			{
				// The scroll position is stored before the playlist is rebuilt from resources.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(AnalyticsId, AnalyticsRefreshEventName, "Podcast24391");
			}
			break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					retVal = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					retVal = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					retVal = false;
				}
				break;
			case R.id.share:
			{
				String text = "";

				// When the service is active, its now-playing text and current url are shared,
				// even if it plays another playlist; otherwise our current track is described.
				if (audioService != null && audioService.isActive())
				{
					// Share what we are playing
					String s = audioService.getNowPlayingText();
					// The "no track" placeholder counts as no text.
					if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, s);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeTrack(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
			}
			break;
			case R.id.shuffle_mode_off:
			{
				// Shuffle menu entries change only our playlist and report false without one.
				Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
				retVal = false;
				if (playlist != null)
				{
					playlist.shuffleMode = playOrder;
					retVal = true;
				}
			}
			break;
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
				retVal = false;
				if (playlist != null)
				{
					playlist.shuffleMode = playOrder;
					retVal = true;
				}
			}
			break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				retVal = false;
				break;
		}

		return retVal || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Scroll, player state and current track are stored on each pause.
		savePlaybackState();

		// onRetainCustomNonConfigurationInstance runs later in a configuration change and sets
		// this again.
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		default:
			break;

		case DIALOG_TRACK_INFO:
			// Fills the info dialog from the fields; each of artist, album, year, shoutcast and
			// description shows its heading, divider and text only when its text is non-empty, and
			// a missing title shows the "no title" string.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						title = trackInfoTitle;
					}
					else
					{
						title = this.getString(R.string.track_has_no_title);
					}

					textView.setText(title);
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll has to be posted to take effect
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Chooses the lookup by track type. Live streams use RemoteTrackInfoTask unless the same
		// file failed last time, in which case empty info is shown at once. Assets use
		// AssetMetadataTask on a file descriptor. Everything else uses RemoteMetadataTask. Every
		// path ends in the info dialog (showTrackInfo or a track-info helper), which replaces this
		// dialog.
		case DIALOG_GETTING_TRACK_INFO:
		{
			final AudioItem trackItem = pendingTrack;
			if (trackItem != null)
			{
				// Live streams: a url that failed last time goes straight to empty info.
				if (trackItem.sourceType.isStream())
				{
					// No sense retrying (if in error) unless we have a different html request
					if (isNewBadHtml(trackItem.url))
					{
						pendingTrack = trackItem;
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Podcast24391TrackDownloadListener(this, trackItem));
						trackInfoTask = task;
						task.execute(new String[]{trackItem.url});
						break;
					}
					// StreamInfo.empty() makes setTrackInfo take its plain branch: title only, no
					// shoutcast block.
					showTrackInfo(trackItem, StreamInfo.empty());
					break;
				}

				pendingTrack = trackItem;
				TrackInfoCallback listener = new Podcast24391TrackInfoLoadedCallback(this, trackItem);
				// Local assets are read through a file descriptor from the asset manager.
				if (trackItem.isLocalAsset())
				{
					AssetMetadataTask task = new AssetMetadataTask(listener);
					trackInfoTask = task;
					try
					{
						String fileName = trackItem.url;
						String folder = playlist != null ? playlist.assetDir : null;
						// Worked example: folder "a" and url "b.mp3" give "a/b.mp3"; a null or
						// empty folder gives "b.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the fetch fields are cleared and a
						// fallback runnable is posted instead of a task.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null)
						{
							handler.post(new Podcast24391TrackInfoFallbackRunnable(this, trackItem));
						}
					}
					break;
				}

				RemoteMetadataTask task = new RemoteMetadataTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{trackItem.url});
			}
			else if (handler != null)
			{
				// With no pending track the error runnable is posted.
				handler.post(new Podcast24391TrackInfoErrorRunnable(this));
			}
		}
		break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Hide the "goto current track" menu entry unless we have a current track
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null)
		{
			// The entry is shown only while the service plays this playlist and it has a current
			// track.
			boolean enableGotoItem = false;

			if (playlist != null && audioService != null)
			{
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int position = playlist.getCurrentIndex();

				if (playingCurrentPlaylist && position != -1)
				{
					enableGotoItem = true;
				}
			}

			gotoCurrentTrackItem.setVisible(enableGotoItem);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the set-sound groups from setRingtoneWithPermission, and the track comes
	 * from pendingTrackIndex. An empty result array, as for an interrupted request, counts as
	 * denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case MENU_GROUP_SET_RINGTONE:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENU_GROUP_SET_NOTIFICATION:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENU_GROUP_SET_ALARM:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every code, including ones passed to the superclass.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only playlists handled by the manager are refreshed: EXPANDED status rebuilds from
		// resources, SAVED reloads a file under a day old, and any other status does nothing.
		if (playlistExpandable)
		{
			AdLoader.reload();
			PlaylistStatus playlistStatus = Podcast24391_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				// Use the saved playlist if it is less than a day old
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that this instance is going away for a configuration change.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A pending track is saved only while a fetch is running.
		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll is taken only while the info dialog is up; otherwise the key is absent
		// and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		// Both flags are checked so a bind still pending is not repeated.
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;

			// Bind to audio service
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarted)
		{
			cacheStarted = true;

			// Start and bind to the audio cache service
			Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service as well as binding keeps it running after onStop unbinds.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			cacheService.switchToFile("audio_cache.dat");
			cacheService.mergeCacheFile("Podcast24391_cache.dat");
		}

		// Each receiver is created and registered once per start; onStop nulls them so the next
		// onStart registers again.
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the expanded playlist unless it has already been saved
		if (playlistExpandable && !Podcast24391_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// The adapter drops the cache source before cacheService is set to null below.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheSource((CacheSource) null);
		}

		// Called before cacheService is cleared, so the bound instance (or null if never bound) is
		// passed.
		AudioCacheService.requestSaveCache(this, cacheService);

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are dropped and found again lazily after the next start.
		trackTitleView = null;
		seekBar = null;

		// Make sure we do not leave the refresh animation running
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int p, int s)
	{
		// -1 means no primary swatch; the previous one is kept.
		if (p != -1)
		{
			toolbarSwatch = p;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the manager's answers: LOADED and EXPANDED install the playlist, NOT_LOADED starts
	 * an expand, ERROR with ERROR_EXPANDING stops the animation, and SAVED needs nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked trace: true only when a service exists and either has no playlist or
				// holds the same playlist as ours before the swap; a service on another playlist
				// gives false.
				boolean restartService = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// Read before the swap, so the new playlist keeps the current shuffle order and
				// gets repeat off.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager leaves its result in its static slot.
				Playlist loaded = Podcast24391_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					// A loaded playlist is saved again; the expand path asked the manager to save
					// after expanding instead.
					savePlaylist();

					if (restartService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isAutoPlayOnLoad();
					isSeekBarShown();
					isCacheSupported();

					supportInvalidateOptionsMenu();
				}
				return;
			}
			if ("com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean restartService = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expanded = Podcast24391_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();

					if (restartService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isCacheSupported();

					supportInvalidateOptionsMenu();
				}
				// The animation stops even when no expanded playlist was found.
				stopRefreshAnimation();
				return;
			}
			// Reduces to the action being ERROR.
			if (!"com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The status extra must be the name of a PlaylistStatus constant;
					// Enum.valueOf throws IllegalArgumentException for any other string.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Redraws on status changes, resyncs and redraws when one of this activity's cache files is
	 * loaded, toasts a deletion that belongs to our playlist, and toasts error messages;
	 * cancellations need nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheSupported();
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Refresh any visible elements
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null)
				{
					playlist.indexOf(fromUri);
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				// The toast appears only when the deleted url is in our playlist.
				if (fromUri != null && fromUri.length() > 0 && playlist != null
						&& playlist.indexOf(fromUri) != -1)
				{
					Toast.makeText(Podcast24391.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action))
			{
				// Refresh if the loaded file is one we care about
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the two files loaded by the cache connection matter here.
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast24391_cache.dat")))
				{
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if (!"com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
				{
					Toast.makeText(Podcast24391.this,
							message,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist; state changes redraw
	 * the list, position changes move the seek bar, and errors show in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				isSeekBarShown();
			}
			else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextShown();
			}
			else if (!"com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setStatusText(message);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean updated = false;
			// onStop may clear the field on the main thread while this loop runs
			final AudioCacheService cacheService = Podcast24391.this.cacheService;

			if (playlist != null && cacheService != null)
			{
				boolean storageReadable = StorageUtils.isExternalStorageReadable();
				boolean storageWritable = StorageUtils.isExternalStorageWritable();

				if (audioService != null)
				{
					boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current track.
					AudioItem currentTrack = playlistsMatch ? audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = playlist.size();
					// Checked on each track, so a cancel from onStop ends the pass early.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String key = item.url;
							boolean currentTrackMatches = item.isSameTrack(currentTrack);
							if (cacheService.isInCache(key))
							{
								CacheItem cacheItem = cacheService.getCacheItem(key);
								// A flagged item whose file is gone or unreadable loses its flag.
								if (cacheItem.flagged)
								{
									if (!(storageReadable && isCachedFilePresent(cacheItem.fileName)))
									{
										cacheService.setFileFlag(key, false);
										updated = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (storageReadable && isCachedFilePresent(cacheItem.fileName))
									{
										cacheService.setFileFlag(key, true);
									}
									else
									{
										cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
									}
									updated = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								// Restarting a queued download needs writable storage and does not
								// count as an update.
								if (storageWritable && status == CacheItem.CacheStatus.QUEUED)
								{
									if (item.isDownloadable() && !item.sourceType.isStream())
									{
										cacheService.download(item.url, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING) &&
										(!playlistsMatch || !currentTrackMatches))
								{
									cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
									updated = true;
								}
							}

							// The current track gets STREAMING, PLAYING or PAUSED from the
							// service; when it is neither playing nor paused its status is left as
							// it is.
							if (playlistsMatch && currentTrackMatches)
							{
								CacheItem.CacheStatus newStatus;
								if (audioService.isPlaying())
								{
									newStatus = audioService.isStreaming() ?
											CacheItem.CacheStatus.STREAMING :
											CacheItem.CacheStatus.PLAYING;
								}
								else
								{
									if (!audioService.isPaused())
									{
										continue;
									}
									newStatus = CacheItem.CacheStatus.PAUSED;
								}
								cacheService.setStatus(key, newStatus);
								updated = true;
							}
						}
					}
				}
				else
				{
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String key = item.url;
							if (cacheService.isInCache(key))
							{
								CacheItem cacheItem = cacheService.getCacheItem(key);
								if (cacheItem.flagged)
								{
									if (storageReadable && isCachedFilePresent(cacheItem.fileName))
									{
										// A flagged item with its file present needs no change and
										// does not count as an update.
										continue;
									}
									cacheService.setFileFlag(key, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
									{
										continue;
									}
									if (storageReadable && isCachedFilePresent(cacheItem.fileName))
									{
										cacheService.setFileFlag(key, true);
									}
									else
									{
										cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
									}
								}
								// Each flag or status change above counts as an update.
								updated = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = cacheService;
			}
			return updated;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean updated)
		{
			// Runs on the main thread; a cancelled pass or one with no changes leaves the list as
			// it is.
			if (!isCancelled() && updated && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
