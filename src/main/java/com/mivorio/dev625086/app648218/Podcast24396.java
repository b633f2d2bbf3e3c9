/*
 * Shows a podcast playlist in a RecyclerView and controls playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate either asks
 * Podcast24396_PlaylistManager to load the saved playlist, with the answer arriving later as a
 * PlaylistManagerReceiver broadcast, or builds the playlist directly from resource arrays. onStart
 * binds both services and registers four local broadcast receivers, and onStop unbinds and
 * unregisters them again. The service connections, receivers, menus and click handlers share the
 * playlist, audioService and audioCacheService fields, and most paths null-check them because
 * binding completes asynchronously. Track info is fetched by a background task behind a wait
 * dialog and then shown in a second dialog whose contents survive recreation through the saved
 * instance state, while CacheSyncTask brings per-item cache statuses in line with files on storage
 * and with the service's playback.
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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as the click listener for the transport buttons and as the adapter's episode-click and
 * context-menu listener; updateAdapter passes this activity to PlaylistAdapter in all three roles.
 */
public class Podcast24396 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so it applies to every instance. When false, onCreateItemContextMenu offers no download
	 * entries (groups 11 and 12).
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
	 * passing the label "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Ids for the showDialog mechanism: onCreateDialog builds each dialog and onPrepareDialog
	 * fills it before display. Preparing the wait dialog (3) is what starts the track info fetch,
	 * and the fetch result later shows dialog 2.
	 */
	final static int TRACK_INFO_DIALOG_ID = 2;
	final static int TRACK_INFO_WAIT_DIALOG_ID = 3;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; the refresh keys are
	 * only restored there and acted on when the options menu is built.
	 */
	static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	static final String NEED_ACTION_KEY = "NeedRefreshAction";
	static final String EXPANDABLE_KEY = "PlaylistIsExpandable";

	/**
	 * Keys for the track info dialog's state, so an open dialog or a pending fetch is restored
	 * after a configuration change.
	 */
	final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	final static String SHOUTCAST_HTML_KEY = "LastBad7Html";
	final static String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Extra on the launching intent naming a track to start once both the playlist and the audio
	 * service are available; onCreate reads it with -1 as the absent value.
	 */
	final static String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
	final static String AUTOPLAY_FIRST_KEY = "fromNotification";

	////////////////////////////////////////////////////////////////
	// Services and receivers

	private AudioService audioService;
	/**
	 * The four receivers below are registered in onStart only when null and set back to null in
	 * onStop after unregistering, which keeps one registration per start.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheBindRequested is set when bindService is called and cacheServiceBound when the
	 * connection arrives; onStart tests both so a bind still in flight is not issued twice, and
	 * onStop resets both after unbinding.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver fileDownloaderReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced whenever a new sync starts (either connection, or a LOADED cache broadcast); onStop
	 * cancels the one held here.
	 */
	private CacheSyncTask cacheSyncTask;

	////////////////////////////////////////////////////////////////
	// Track info

	private View trackInfoView;

	// These are saved in case of a configuration change

	int trackInfoScrollY;

	/**
	 * Track info dialog contents, written by showTrackInfo or the result helpers and read by
	 * onPrepareDialog each time the dialog is shown.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackGenre;

	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is non-null while a fetch is pending, and because
	 * it is saved in the bundle, onCreate treats a restored value as a pending fetch.
	 */
	AudioItem trackInfoItem;

	/**
	 * The running metadata task; kept so the wait dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml with a live stream's URL; when they are equal, track info for that
	 * stream is shown from StreamInfo.empty() instead of a new fetch. Saved and restored under
	 * SHOUTCAST_HTML_KEY.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays let the playlist be expanded by the manager; it decides
	 * whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * refreshInProgress means the refresh animation is wanted but has not yet been applied to a
	 * menu item; needRefreshAction decides whether the refresh item stays in the options menu at
	 * all.
	 */
	private boolean refreshInProgress;
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be visible; its OK button and cancel listener
	 * clear it, and it is saved across recreation.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheSource cacheStatusTarget;
	private SeekBar seekBar;
	private TextView timeTotalView;
	private TextView statusTextView;
	private int toolbarColor;
	private String statusText;

	/**
	 * -1 means unset; onCreate replaces it with AppUtils.getAppThemeId.
	 */
	int podcastId = -1;

	/**
	 * Carry the ringtone type (1 ringtone, 2 notification, 3 alarm) and the track across the
	 * asynchronous settings screen and permission request; -1 in either means nothing is pending,
	 * and each exit path of that flow sets both back to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences.getDefaultPlayMode in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused for the shuffle and repeat messages, so repeated taps update the text of a
	 * single toast.
	 */
	private Toast toast = null;

	private int flagsPrimary = -536870913;
	private int flagsSecondary = -536870913;

	/**
	 * audioBindRequested is set before bindService in onStart and startTrackPlayback; audioBound
	 * is set by the connection. onStop clears both together, and only when the service was bound.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean showShareItem = true;
	private boolean showShareMenuItem = true;

	/**
	 * Toggled by the blink runnable on every run; it starts false, so the first run hides the time
	 * label.
	 */
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	/**
	 * The display rotation captured in onCreate; -1 until then or when no display is returned.
	 */
	private int rotation = -1;

	/**
	 * Consumed once: onServiceConnected or updateAdapter, whichever first sees both a playlist and
	 * a service, acts on it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, hands this playlist to an idle service, or adopts the service's own instance
	 * when it already holds the same playlist, so the adapter and the service then work on one
	 * object; afterwards it starts a cache sync and any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service; the null check below covers a get()
			// that returns null, in which case only the menu is refreshed.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with a null or empty playlist is idle, so this screen's playlist
				// becomes its active one with player type 2 and caching on.
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}
				else
				{
					// Continue with the service's copy of the same playlist

					if (playlist.isSamePlaylist(audioPlaylist))
					{
						// Switching to the service's instance means index and playback state
						// changes made by the service are seen directly by the adapter; a
						// different playlist in the service is left untouched.
						playlist = audioPlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}

				// Sync also starts from the cache connection; whichever connection arrives second
				// runs with both services present, because doInBackground skips the work while the
				// cache service is null.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}

				// An explicit track takes precedence over autoplay-first. Both are cleared so a
				// later reconnect does not restart playback. As in updateAdapter, playback starts
				// only when the service is stopped, or paused on a different playlist.
				boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !playlistIsActive);
				if (autoPlayTrack >= 0)
				{
					if (mayStart)
						startTrackPlayback(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					if (mayStart)
						startTrackPlayback(0);
					autoPlayFirst = false;
				}
			}

			// Rebuilds the menu so goto_current_track can become visible now that the service's
			// playlist is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Once connected, the cache service becomes the adapter's cache source and a sync is
			// started, so rows show download state without waiting for a broadcast.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// Order matters: the shared cache file is selected first and this screen's own cache
			// file is merged into it; onStart repeats the same pair when the service is already
			// bound.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast24396_cache.dat");

			// If we should cache this playlist, enable caching now

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setCacheEnabled(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheSource(audioCacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
			{
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			// Clearing the adapter's cache source stops rows from querying the service that has
			// gone away.
			cacheStatusTarget = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheSource(null);
			}
		}
	};

	////////////////////////////////////////////////////////////////
	// Blinking the seekbar time display

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run flips the label: with blinkVisible false the label is set INVISIBLE and the
			// flag becomes true, so the next run shows it again.
			if (timeTotalView != null)
			{
				timeTotalView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	////////////////////////////////////////////////////////////////
	// Updating the seekbar position

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs on the seek bar's message queue; it updates the bar and the time label from the
			// service's current position.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();

					// A position of -1 means the service reports no position; the bar still
					// receives -1 and the label reads "0:00" instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);

						if (timeTotalView == null)
						{
							// The time label is looked up lazily and cached, since the view can be
							// absent when this runs early; onStop does not clear this reference.
							timeTotalView = (TextView) findViewById(R.id.time_current);
						}

						if (timeTotalView != null)
						{
							timeTotalView.setText(TimeFormatter.formatTime(position));
						}
					}
					else
					{
						seekBar.setProgress(position);

						if (timeTotalView == null)
						{
							timeTotalView = (TextView) findViewById(R.id.time_current);
						}

						if (timeTotalView != null)
						{
							timeTotalView.setText("0:00");
						}
					}

					// The updater reschedules itself every second only while the service is
					// playing; once playback stops the chain ends and something must post it again
					// to resume updates.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	////////////////////////////////////////////////////////////////
	// Intents

	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String sequenceTitle, int requestCode)
	{
		// Wraps buildPlayIntent in a service PendingIntent; context item 11 hands it to the cache
		// service so playback can start once the download finishes.
		Intent intent = buildPlayIntent(context, playlist, trackIndex, sequenceTitle);
		// Callers pass a fresh request code (RequestCodes.next). PendingIntents with the same
		// code and an equal intent are otherwise reused with the first one's extras, so one
		// download's play intent could replace another's. Android 12 and later demand
		// FLAG_IMMUTABLE (or FLAG_MUTABLE).
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String sequenceTitle)
	{
		// Builds the PLAY command for AudioService: track index, player type 2, the playlist id
		// when there is a playlist, and the manager's preferences prefix so the service can find
		// the saved playlist.
		Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);
		serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
		serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
		}

		String prefix = Podcast24396_PlaylistManager.getPreferencesName();
		serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX", prefix);

		// A null or empty title is left out rather than sent as an empty extra.
		if (sequenceTitle != null && !sequenceTitle.isEmpty())
		{
			serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", sequenceTitle);
		}

		// Set the playlist load intent the service uses to reload the playlist

		Intent loadIntent = Podcast24396_PlaylistManager.buildLoadIntent(context, "Podcast24396_playlist.json");

		// The nested load intent gets its own request code from RequestCodes.next(), and the
		// service can fire it to reload the playlist from the JSON file without this activity.
		PendingIntent pendingIntent =
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);

		serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return serviceIntent;
	}

	private static String eventName()
	{
		// Returns "podcast_event": the lowercased word followed by "_event".
		return "Podcast".toLowerCase() + "_event";
	}

	private boolean hasTelephony()
	{
		// Counts as having telephony when no TelephonyManager is returned or its phone type is
		// anything but PHONE_TYPE_NONE; setAsRingtone uses this to refuse a ringtone on devices
		// without a phone.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	////////////////////////////////////////////////////////////////
	// Describe what is playing

	private String describeItem(AudioItem item)
	{
		// Builds "title (artist, album, date) url" and wraps it in R.string.listening_to. For
		// title T, album B and a date but no artist, the inner text is "T (B, <short date>) url";
		// with only a title it is "T url"; with no title it is just the URL; a null item gives the
		// wrapper around "".
		String describeText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String date = item.publishedDate;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				if (hasArtist || hasAlbum || hasDate)
				{
					describeText = title + " (";
					if (hasArtist)
					{
						describeText += artist;
						if (hasAlbum)
						{
							describeText += ", " + album;
						}
						if (hasDate)
						{
							// The published date is parsed and formatted with FORMAT_SHOW_DATE and
							// FORMAT_ABBREV_MONTH, so the month is abbreviated in the device
							// locale.
							Date parsed = DateParser.parse(date);
							describeText += ", " + DateUtils.formatDateTime(this, parsed.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (hasAlbum)
					{
						describeText += album;
						if (hasDate)
						{
							Date parsed = DateParser.parse(date);
							describeText += ", " + DateUtils.formatDateTime(this, parsed.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (hasDate)
					{
						Date parsed = DateParser.parse(date);
						describeText += DateUtils.formatDateTime(this, parsed.getTime(),
								DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_MONTH);
					}
					title = describeText + ")";
				}
				// At this point title holds either the bare title or the parenthesized
				// description, and the URL follows after one space.
				describeText = (title.length() > 0 ? title + " " : title) + item.url;
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					describeText = item.url;
				}
			}
		}

		return getString(R.string.listening_to, describeText);
	}

	////////////////////////////////////////////////////////////////
	// Permissions

	private void requestStorageThenSet(int type, final int trackIndex)
	{
		// The type and track are stored before anything asynchronous happens, because the
		// rationale dialog and the permission result read them back from these fields.
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;

		// The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code.
		// That is how onRequestPermissionsResult maps the answer back to a RingtoneManager type.
		// From Android 10 the sound goes into the media store without it (and it is no longer
		// granted).
		int permissionCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// When permission is missing, a rationale dialog is shown first if the system asks for
		// one; otherwise the request goes straight out with the type as request code.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// Explain why we need this permission

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The stored type, not the method argument, is used as request
								// code, so onRequestPermissionsResult maps the answer to the right
								// sound type.
								ActivityCompat.requestPermissions(Podcast24396.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};

				String requestFileSave = getString(R.string.file_save_permission_request);

				showConfirmDialog(requestFileSave, buttonListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(Podcast24396.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// Permission is already granted

			switch (type)
			{
				// Permission already available: the sound is set at once and the pending fields
				// are cleared, since no callback will follow.
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettings. If the user
		// granted the setting, the stored request resumes with the storage check; otherwise the
		// pending request is dropped.
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					// Both fields must still be set; a -1 left by a cancelled dialog stops the
					// flow here.
					if (pendingRequestType != -1 && pendingTrackIndex != -1)
					{
						requestStorageThenSet(pendingRequestType, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the ringtone types used as request codes; an empty grant array, as on a
		// cancelled request, sets nothing.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// Cleared after each result, including codes passed to the superclass, so a stale type
		// cannot fire later.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettings(int type, final int trackIndex)
	{
		// Writing system settings needs a user toggle in the system settings screen from Android
		// 6.0; this stores the request and asks the user first, and the screen's answer returns
		// through onActivityResult with code 50.
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data URI names this app's package so the settings screen opens on
						// this app's own toggle.
						intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};

		String requestWriteSettings = getString(R.string.write_settings_permission_request);

		showConfirmDialog(requestWriteSettings, buttonListener, cancelListener);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing with back or outside touch goes to the cancel listener instead.
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener).create();

		dialog.show();
	}

	private boolean canWriteSettings()
	{
		// Below Android 6.0 there is no runtime write-settings grant, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return (Settings.System.canWrite(this));
		}

		return true;
	}

	////////////////////////////////////////////////////////////////
	// Playback

	private void startTrackPlayback(int trackIndex)
	{
		// The playlist index moves before the item is looked up, so the list shows the chosen row
		// even if playback cannot start below.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		// The item comes from the adapter, so a missing adapter, an unknown index or an unbound
		// service ends the call without starting anything.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(trackIndex);
		}

		if (item == null || audioService == null)
		{
			return;
		}

		// The service is switched to this playlist with player type 2 and caching on before the
		// play command arrives.
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setCacheEnabled(true);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);

		// When the cache knows the URL, the non-negative value from getSavedPosition goes along as
		// SEEK_TO. Without the cache service no seek is requested.
		if (audioCacheService != null)
		{
			int size = audioCacheService.getSavedPosition(item.url);
			if (size >= 0)
			{
				intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", size);
			}
		}

		// Started as well as bound, so playback continues after this activity unbinds; the status
		// view reference is dropped so setStatusText looks it up again.
		startService(intent);
		statusTextView = null;

		// Binding with the same PLAY intent covers the case where onStart's bind has not happened;
		// the connection then attaches the playlist.
		if (!audioBound)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	// Hands the new playlist to the service, keeping the current track when
	// the service plays another version of the same playlist

	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// Cases: a service without a playlist simply receives the new one; a service playing an
		// unrelated playlist keeps it and nothing is attached; a service playing another version
		// of this playlist has its current track carried into the new object.
		if (audioService != null && newPlaylist != null)
		{
			Playlist previouslyActivePlaylist = audioService.getPlaylist();
			if (previouslyActivePlaylist != null)
			{
				Playlist.ensureInitialized();

				if (!previouslyActivePlaylist.isSame(playlist))
				{
					if (!previouslyActivePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The old index is trusted only while it still points at the service's current
					// item; otherwise the item is searched in the new playlist, first by
					// indexOfItem and then by URL, and -1 remains when neither finds it.
					int index = previouslyActivePlaylist.getCurrentIndex();

					if (index == -1 || (!AudioItem.isSameItem(previouslyActivePlaylist.getItem(index), audioService.getCurrentItem())))
					{
						// Try to find the track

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

					// An index not valid for the new playlist is ignored, leaving the new
					// playlist's own current index as it is.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes over the service's playback state, which the context menu
				// reads from playlist.playbackState.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	////////////////////////////////////////////////////////////////
	// Context menu

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// The group id selects the action and the item id carries the track index;
		// onContextItemSelected switches on the group: 1 ringtone, 2 notification, 3 alarm, 4
		// share, 6 info, 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16
		// pause, 17 stop, 18 rewind, 19 delete.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				// This branch handles remote downloadable items with no cached file; local,
				// non-downloadable or already cached items take the play, pause and stop branch
				// below.
				if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasCachedFile(item.url))
				{
					if (downloadsEnabled)
					{
						String downloadUrl = item.url;
						boolean downloadable = false;
						if (audioCacheService != null)
						{
							CacheItem.CacheStatus status = audioCacheService.getStatus(downloadUrl);
							// Example: status QUEUED offers no download entries; status STREAMING
							// passes this test but fails the next one, so only plain Download (12)
							// appears.
							downloadable = !(status == CacheItem.CacheStatus.QUEUED ||
									status == CacheItem.CacheStatus.DOWNLOADING ||
									status == CacheItem.CacheStatus.DOWNLOADED ||
									status == CacheItem.CacheStatus.PLAYING);
						}

						if (downloadable)
						{
							if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING)
							{
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}

					String cancelUrl = item.url;
					// Cancel is offered only while the cache service reports DOWNLOADING for the
					// URL.
					boolean cancellable =
							(audioCacheService == null ?
									false : (audioCacheService.getStatus(cancelUrl) == CacheItem.CacheStatus.DOWNLOADING));

					if (cancellable)
					{
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}

					String streamUrl = item.url;
					boolean streamable = false;
					if (audioCacheService != null)
					{
						CacheItem.CacheStatus status = audioCacheService.getStatus(streamUrl);
						// Stream is offered unless the URL is already streaming, downloading,
						// downloaded or playing; a QUEUED item can still be streamed.
						streamable = !(status == CacheItem.CacheStatus.STREAMING ||
								status == CacheItem.CacheStatus.DOWNLOADING ||
								status == CacheItem.CacheStatus.DOWNLOADED ||
								status == CacheItem.CacheStatus.PLAYING);
					}

					if (streamable)
					{
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}

					// Active means the service holds this playlist; current additionally needs the
					// row to be the playlist's active index.
					boolean playlistIsActive = (audioService == null ? false : playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isCurrentPlaylist = (playlistIsActive && playlist.isActiveIndex(trackIndex));

					if (isCurrentPlaylist && audioService.isPlaying())
					{
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}

					// When the row is current, rewind needs a position greater than 0. Otherwise
					// it needs a positive value from getSavedPosition for the URL.
					if (isCurrentPlaylist && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						int size = audioCacheService.getSavedPosition(item.url);
						if (size > 0)
						{
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
				else
				{
					boolean playlistIsActive = (audioService == null ? false : playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isCurrentPlaylist = (playlistIsActive && playlist.isActiveIndex(trackIndex));

					// This branch reads playlist.playbackState rather than asking the service.
					// Example: the current row while Paused gets Play and Stop, plus Rewind when
					// the service's position is above 0; while Preparing it gets Pause and Stop
					// but no Play.
					AudioService.PlaybackState state = playlist.playbackState;

					if (!isCurrentPlaylist || state != AudioService.PlaybackState.Playing)
					{
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}

					if (isCurrentPlaylist)
					{
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						{
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						int size = audioCacheService.getSavedPosition(item.url);
						if (size > 0)
						{
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}

					if (item != null)
					{
						// Delete appears only when the cache service reports a cached file for the
						// item's URL.
						if (audioCacheService.hasCachedFile(item.url))
						{
							menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
						}
					}
				}
			}

			// These entries appear for every valid row whether or not the cache service is bound;
			// Track info (6) has no switch.
			if (ringtoneEnabled)
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification);
			}
			if (alarmEnabled)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm);
			}

			if (showShareItem)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
	}

	////////////////////////////////////////////////////////////////
	// Building the track info dialog

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// onCreateDialog builds each dialog once per activity instance, so its views are filled
		// here every time it is shown.
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;

				// A null or empty title shows the track_has_no_title text instead.
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ?
							getString(R.string.track_has_no_title) : trackInfoTitle);
				}

				View artistView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section follows the same rule: heading, divider line and text are shown
				// together when the value is non-empty and hidden with GONE otherwise, so empty
				// fields leave no gap.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistView != null)
					{
						artistView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View albumView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumView != null)
					{
						albumView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View yearView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearView != null)
					{
						yearView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				// The stream statistics section is non-empty only for live streams with fetched
				// info; showTrackInfo sets it to "" otherwise.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position once the view is laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Returning here skips the wait-dialog branch; with showingTrackInfo false the
				// info dialog is shown with whatever its views held before.
				return;
			}
		}
		else if (id == TRACK_INFO_WAIT_DIALOG_ID)
		{
			// Preparing the wait dialog starts the fetch for trackInfoItem; the chosen task's
			// listener later calls back to fill and show the info dialog.
			AudioItem item = trackInfoItem;

			if (item != null)
			{
				if (item.isLiveStream())
				{
					// A live stream is fetched only when its URL differs from lastBadHtml;
					// otherwise its info is shown at once with no stream statistics.
					if (isNewHtml(item.url))
					{
						trackInfoItem = item;

						Podcast24396StreamInfoListener listener = new Podcast24396StreamInfoListener(this, item);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.url);
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					trackInfoItem = item;

					TrackInfoCallback listener = new Podcast24396TrackInfoResultCallback(this, item);

					// Local assets are opened from the APK, with the playlist's asset folder
					// prefixed when set: folder "audio" and url "a.mp3" open "audio/a.mp3".
					if (item.isLocalAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try
						{
							String url = item.url;
							String folder = playlist.assetDir;

							if (folder != null && !"".equals(folder))
							{
								url = folder + "/" + url;
							}

							AssetFileDescriptor afd = getAssets().openFd(url);
							task.execute(afd);
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the fetch state is cleared and the
							// fallback runnable is posted, so it runs after this prepare step
							// returns.
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Podcast24396TrackInfoFallbackRunnable(this, item));
							}

							return;
						}
					}
					else
					{
						// Any other item is read from its URL in the background by
						// RemoteMetadataTask.
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						trackInfoTask = task;
						task.execute(item.url);
					}
				}
			}
			else
			{
				if (handler != null)
				{
					// Without an item there is nothing to fetch, so the error runnable is posted
					// instead.
					handler.post(new Podcast24396TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Ends the finished fetch, as showTrackInfo does. The helpers (Podcast24396TrackInfoResultCallback,
	 * Podcast24396TrackInfoFallbackRunnable) then fill every field of the dialog.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * The track info dialog opens at its top, as showTrackInfo leaves it.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing to do before the dialog is shown: showDialog(TRACK_INFO_DIALOG_ID) runs
	 * onPrepareDialog, which fills the dialog's views from the fields.
	 */
	void updateTrackInfoViews()
	{
	}

	////////////////////////////////////////////////////////////////
	// Repeat mode

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The mode goes to the service, the playlist and the preferences together, so playback,
		// the list and the next launch agree.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored under REPEAT_MODE by enum name; commit writes synchronously.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toastMessage != null && toastMessage.length() > 0)
			{
				// The shared toast is created on first use and then only has its text replaced.
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	private boolean isNewHtml(String html)
	{
		// A null URL counts as not new; otherwise any URL different from lastBadHtml, including
		// when lastBadHtml is null, counts as new.
		if (html == null)
		{
			return false;
		}
		return (!html.equals(lastBadHtml));
	}

	/**
	 * False when the cache service is unbound or the URL is null or empty. Otherwise the URL is
	 * mapped through getFilePath before the file check.
	 */
	private boolean cachedFileExists(String url)
	{
		AudioCacheService service = audioCacheService;
		// CacheSyncTask passes the cache item's file name here, which is mapped through
		// getFilePath before the exists check.
		return service != null && url != null && url.length() > 0
				&& new File(service.getFilePath(url)).exists();
	}

	////////////////////////////////////////////////////////////////
	// Shuffle mode

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The playlist's mode wins, then the service's play order, then SEQUENTIAL when neither
		// exists.
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getPlayOrder();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	////////////////////////////////////////////////////////////////
	// Playlist list

	private void restoreListPosition()
	{
		// Reads listIndex from this activity's private preferences, defaulting to 0, and scrolls
		// the list there.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, such
			// as an empty list, and that is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					// The playback state name and current index are saved next to the list
					// position when a playlist exists.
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

	private boolean isPlaylistActive()
	{
		// True only when both the service and the playlist exist and the service holds this same
		// playlist.
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	private static boolean isExternalStorageMounted()
	{
		// Only the MEDIA_MOUNTED state counts; read-only media fails this check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getRingtoneTypeName(int type)
	{
		// Any value other than the three RingtoneManager types throws IllegalArgumentException;
		// callers in this class pass only those three.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void setAsRingtone(int trackIndex, int type)
	{
		// The checks run in order and the first failure shows its toast and returns: storage
		// mounted, playlist present, valid item, not a live stream, then telephony for ringtones.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist.isValidIndex(trackIndex))
		{
			item = playlist.getItem(trackIndex);
		}

		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs a phone; notification and alarm sounds are still allowed on
		// such devices.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The copy and registration run in SetRingtoneService, which answers with the RINGTONE_SET
		// or ERROR broadcasts received by SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);

		intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
		intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", type);

		startService(intent);
	}

	////////////////////////////////////////////////////////////////
	// Refresh indicator state

	private void startRefreshAnimation()
	{
		// The flag stays true only while no menu item exists, marking the animation as pending;
		// onCreateOptionsMenu calls this again once the item is found. Example: called from
		// onCreate before the menu exists, the flag is saved true and the animation starts when
		// the menu is built.
		refreshInProgress = true;
		if (refreshItem != null)
		{
			refreshInProgress = false;
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void stopRefreshAnimation()
	{
		// Collapsing the action view ends the refresh animation; the pending flag is cleared even
		// when there is no item.
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	////////////////////////////////////////////////////////////////
	// Saving the playlist

	private void savePlaylist()
	{
		// The playlist goes to the manager through its static current-playlist slot rather than as
		// an extra, so setCurrentPlaylist must run before startService.
		Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.action.SAVE", null,
				this, Podcast24396_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24396_playlist.json");

		Podcast24396_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	////////////////////////////////////////////////////////////////
	// Expanding the playlist

	private void expandPlaylist()
	{
		// Sends an empty named playlist with the shuffle setting through the manager's static
		// slot; the manager fills it from the four resource arrays, saves it to the JSON file and
		// replies with PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast24396_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.name = "Podcast24396/podcast_playlist_6";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24396_Episode";

		Podcast24396_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24396_track_files);
		serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24396_track_titles);
		serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24396_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24396_track_types);

		serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24396_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		// The refresh animation stops when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		startRefreshAnimation();
	}

	private void loadPlaylist(long maxAge)
	{
		// The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
		// receiver expand from resources instead.
		Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.action.LOAD", null,
				this, Podcast24396_PlaylistManager.class);

		serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24396_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	////////////////////////////////////////////////////////////////
	// Setup

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The manager is needed before setStatusText and onStart register receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast24396_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app's theme id is later passed to AppUtils.getAppName for share text.
		if (podcastId == -1)
		{
			podcastId = AppUtils.getAppThemeId(this);
		}

		// Restore tracking state and other variables from bundle

		boolean trackInfoPending;
		// State is restored before the playlist is requested, because whether track info is open
		// or pending decides the load's max age below.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(SHOUTCAST_HTML_KEY);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

			// A saved item means a fetch was running before recreation, which counts as pending
			// track info.
			if (trackInfoItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

			// Restored status text is pushed into the view at once; if the view is not found the
			// text is still kept for the next save.
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			// handled in onCreateOptionsMenu since it relies on setting up the menu

			refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_ACTION_KEY);

			playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Read here and consumed once a playlist and the service are both present.
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
			intent.getBooleanExtra(AUTOPLAY_FIRST_KEY, false);
		}

		autoPlayFirst = false;

		// When the manager is already loading or expanding, its reply broadcast will still arrive,
		// so only the flags and the animation are restored.
		if (!Podcast24396_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.hasResources(this, R.array.Podcast24396_track_types, R.array.Podcast24396_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Example: with no track info open or pending the load passes DAY_IN_MILLIS as max
				// age; otherwise it passes 0.
				long maxAge = (!showingTrackInfo && !trackInfoPending) ?
						DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAge);
			}
			else
			{
				// Without expandable resources the playlist is built here from the four arrays and
				// shown at once, with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast24396/podcast_playlist_6";
				builder = builder.withResources(this,
						R.array.Podcast24396_track_files,
						R.array.Podcast24396_track_titles,
						R.array.Podcast24396_track_descriptions,
						R.array.Podcast24396_track_types);

				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24396_Episode";

				playlist = builder.build();

				updateAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.hasResources(this, R.array.Podcast24396_track_types, R.array.Podcast24396_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast24396_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}

	private void updateAdapter()
	{
		// Called from onCreate and from the playlist broadcasts; it creates the adapter on first
		// use and afterwards only swaps in the new playlist.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The first adapter takes the cache service as it is now, possibly null; the cache
			// connection supplies it later.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24396));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					playlistAdapter.setCacheSource(audioCacheService);
				}
			}
		}

		restoreListPosition();

		// If we got an update here, and one is possible, start playing it now

		if (playlist != null && audioService != null)
		{
			// Example: a launch with AUTO_PLAY_TRACK 3 plays track 3 if the service is stopped, or
			// paused on another playlist; otherwise it leaves playback alone, and either way the
			// request is consumed.
			if (autoPlayTrack >= 0)
			{
				boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive))
				{
					startTrackPlayback(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayFirst)
				{
					return;
				}

				boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive))
				{
					startTrackPlayback(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The default play mode is re-read on each start, so a change made in PodcastPreferences
		// applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound but not started here; BIND_AUTO_CREATE creates it, and
		// startTrackPlayback starts it when playback begins.
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindRequested)
		{
			// The cache service is started and bound, so it keeps running after onStop unbinds;
			// BIND_IMPORTANT is passed with the bind.
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound)
		{
			// Already bound from an earlier start: the cache files are selected again without
			// rebinding.
			if (audioCacheService != null)
			{
				audioCacheService.switchToFile("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast24396_cache.dat");
			}
		}

		if (cacheReceiver == null)
		{
			// Cache broadcasts keep rows in step with download progress, deletions, loads and
			// errors.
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
			// Playback broadcasts drive list refreshes, the seek bar and the status text while
			// this playlist is active.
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

		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new SetRingtoneReceiver();
			if (fileDownloaderReceiver != null)
			{
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			// Replies from the playlist manager to LOAD, SAVE and EXPAND requests.
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.broadcast.ERROR");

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

		// The playlist is saved only when expandable and the manager is not already saving or
		// expanding.
		if (playlistExpandable)
		{
			if (!Podcast24396_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// The running sync is cancelled so it does not notify an adapter of a stopped screen.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// The adapter loses its cache source before the service reference is dropped below.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheSource(null);
		}

		// The cache save is requested while audioCacheService is still set, before unbinding
		// clears it.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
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

		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached view references are cleared; they are looked up again when next needed.
		statusTextView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Coming back to an expandable playlist reloads the ad and refreshes the list: an EXPANDED
		// status expands again, a SAVED status loads with a one-day max age.
		if (playlistExpandable)
		{
			AdLoader.reload();

			PlaylistStatus status = Podcast24396_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The list position is saved on every pause, so restoreListPosition returns to it after
		// recreation.
		saveListPosition();

		configRetained = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is stored only when non-null, so a restored null means no fetch was
		// running.
		if (trackInfoItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}

		outState.putString(SHOUTCAST_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		// The scroll offset is read from the live view only when the dialog is showing; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_KEY, refreshInProgress);
		outState.putBoolean(NEED_ACTION_KEY, needRefreshAction);
		outState.putBoolean(EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	////////////////////////////////////////////////////////////////
	// Options menu

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is forced into the action bar with the share icon, or removed when
		// sharing is off.
		if (showShareMenuItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Capture the refresh item and restart its animation if a refresh is pending

		if (needRefreshAction)
		{
			// The refresh item is kept only when needRefreshAction is set, and a pending animation
			// from before recreation restarts here.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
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
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Visible only when the service holds this playlist and it has a current index;
		// re-evaluated after supportInvalidateOptionsMenu.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				visible = (playlistIsActive && trackIndex != -1);
			}
			item.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Cases that cannot act because the playlist is null set consumed to false so the
		// superclass can handle the item.
		boolean consumed = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				if (playlist != null && audioService != null)
				{
					boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();

					// The episode screen gets the index as an extra and the playlist through the
					// manager's static slot; CLEAR_TOP reuses an existing episode screen in the
					// task.
					if (playlistIsActive && trackIndex != -1)
					{
						Intent intent = new Intent(this, Podcast24396_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);

						Podcast24396_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(intent);
						break;
					}
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// Shuffle changes here go only to the playlist object; repeat changes below go
				// through setRepeatMode, which also reaches the service and preferences.
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
					break;
				}
				consumed = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
					break;
				}
				consumed = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					break;
				}
				consumed = false;
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					break;
				}
				consumed = false;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					break;
				}
				consumed = false;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}

			case R.id.refresh:
			{
				// The list position is saved before expanding, so the list returns to the same row
				// after the new playlist arrives.
				saveListPosition();

				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast24396");
				break;
			}

			case R.id.preferences:
			{
				Intent settings = new Intent(this, PodcastPreferences.class);
				startActivity(settings);
				break;
			}

			case R.id.share:
			{
				// The text is chosen in order: the service's now-playing text and URL when it is
				// active, then the playlist's current item, then the app name. Example: now
				// playing "Ep 1" gives the listening_to text for "Ep 1" followed by a space and
				// the item's URL.
				String describeText = "";
				if (audioService != null && audioService.isActive())
				{
					String playing = audioService.getNowPlayingText();
					// The service's no_track placeholder is not shared as a title.
					if (playing != null && playing.length() > 0 && !playing.equals(getString(R.string.no_track)))
					{
						describeText = getString(R.string.listening_to, playing);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (describeText.length() > 0)
						{
							describeText += " ";
						}
						describeText += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					describeText = describeItem(playlist.getCurrentItem());
				}

				if (describeText.length() == 0)
				{
					describeText = getString(R.string.listening_to,
							AppUtils.getAppName(this, podcastId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, describeText);
				startActivity(sendIntent);

				break;
			}

			default:
			{
				consumed = false;
				break;
			}
		}

		return (consumed || super.onOptionsItemSelected(item));
	}

	////////////////////////////////////////////////////////////////
	// Dialogs

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
			{
				// The info view is inflated once per dialog creation and kept in trackInfoView,
				// which onPrepareDialog and onSaveInstanceState read.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();

				break;
			}

			case TRACK_INFO_WAIT_DIALOG_ID:
			{
				// An indeterminate spinner shown while metadata loads; preparing it starts the
				// fetch.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the task, clears the fetch state and removes the
						// dialog, so the next showDialog builds it again.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
						}
					}
				});

				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public void onDestroy()
	{
		// The metadata task is cancelled so its callback does not reach a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onEpisodeClick(int trackIndex)
	{
		// Negative indexes, such as a row no longer bound to a position, are ignored.
		if (trackIndex < 0)
		{
			return;
		}

		Intent intent = new Intent(this, Podcast24396_Episode.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);

		// The playlist goes through the manager's static slot before the launch.
		Podcast24396_PlaylistManager.setCurrentPlaylist(playlist);

		// The episode screen opens through IntentLauncher after AdLoader.launch.
		AdLoader.launch(this, new IntentLauncher(this, intent));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor)
	{
		// -1 means no color was extracted, so the previous toolbar color stays.
		if (color != -1)
		{
			toolbarColor = color;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast24396_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int id = v.getId();

		if (id == R.id.play)
		{
			// Play hands this playlist to the service and plays its current index, or index 0 when
			// there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				newIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				newIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

				startService(newIntent);

				eventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast24396");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays this playlist, the rewind action goes to the service;
			// otherwise only the local current index moves and the list redraws.
			if (isPlaylistActive())
			{
				Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.moveToPrevious();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			// Same split as previous: the service skips when active, otherwise the playlist
			// advances with reason MANUAL.
			if (isPlaylistActive())
			{
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, starting from getShuffleMode's answer;
			// SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			String toastMessage;

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				toastMessage = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				toastMessage = getString(R.string.audio_shuffle_is_off);
			}

			// The playlist is the service's too while it plays this playlist.
			if (playlist != null)
			{
				playlist.shuffleMode = shuffleMode;
			}
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(toastMessage);
			toast.show();
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycle repeat modes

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

	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		// The fetch state is cleared at once so a cancel or onDestroy does not act on a finished
		// task; the dialog work runs on the main thread through the handler.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove the wait dialog if we had one

					removeDialog(TRACK_INFO_WAIT_DIALOG_ID);

					String newLine = System.getProperty("line.separator");

					// With stream info, the title gets a blank line and the now-playing text when
					// that is non-empty, and the statistics lines fill the stream section.
					if (streamInfo != null && streamInfo != StreamInfo.empty())
					{
						String description = streamInfo.getNowPlaying();
						trackInfoTitle = (description.length() > 0 ? item.title + newLine + newLine + description
								: item.title);

						trackInfoShoutcast =
								getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								newLine +
								getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
								newLine +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
								newLine +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
								newLine +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are set empty so those sections are hidden; the
					// description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// The dialog opens at its top and is marked as showing before showDialog calls
					// onPrepareDialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);

					isNewHtml(item.url);
				}
			});
		}
	}

	private void setStatusText(String text)
	{
		// The text is stored even when the view is missing, so onSaveInstanceState keeps it.
		this.statusText = text;

		if (statusTextView == null)
		{
			statusTextView = (TextView) findViewById(R.id.track_title);
		}

		if (statusTextView != null)
		{
			statusTextView.setText(text);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index set by menu.add in onCreateItemContextMenu.
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
				{
					if (ringtoneEnabled)
					{
						// The write-settings grant is checked first; only then comes the storage
						// permission and the actual setting.
						if (canWriteSettings())
						{
							requestStorageThenSet(1, trackIndex);
						}
						else
						{
							requestWriteSettings(1, trackIndex);
						}
					}

					break;
				}

				case 2:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestStorageThenSet(2, trackIndex);
						}
						else
						{
							requestWriteSettings(2, trackIndex);
						}
					}

					break;
				}

				case 3:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestStorageThenSet(3, trackIndex);
						}
						else
						{
							requestWriteSettings(3, trackIndex);
						}
					}

					break;
				}

				case 4:
				{
					if (showShareItem)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								String describeText = describeItem(audioItem);
								if (describeText.length() == 0)
								{
									describeText = getString(R.string.listening_to,
											AppUtils.getAppName(this, podcastId));
								}

								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, describeText);
								startActivity(sendIntent);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}

					break;
				}

				case 6:
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null)
						{
							// trackInfoItem is set before showDialog because onPrepareDialog of
							// the wait dialog reads it to start the fetch.
							trackInfoItem = item2;
							showDialog(TRACK_INFO_WAIT_DIALOG_ID);
						}
					}

					break;
				}

				case 11:
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null && item2.isDownloadable() && !item2.isLiveStream())
						{
							// A fresh request code per download keeps each play PendingIntent
							// separate, as noted in buildPlayPendingIntent.
							int requestCode = RequestCodes.next();
							PendingIntent playPendingIntent = buildPlayPendingIntent(
									this, playlist, trackIndex, item2.title, requestCode);

							if (playPendingIntent != null)
							{
								// A bound cache service is called directly; otherwise the download
								// goes out as a service intent with the autoplay intent attached.
								if (audioCacheService != null)
								{
									audioCacheService.downloadFile(item2.url, false, true, playPendingIntent);
								}
								else
								{
									Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", item2.url);
									serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT",
											playPendingIntent);

									startService(serviceIntent);
								}

								eventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast24396");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}

				case 12:
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null && item2.isDownloadable() && !item2.isLiveStream())
						{
							// Same split for a plain download, with AUTOPLAY false.
							if (audioCacheService == null)
							{
								Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", item2.url);
								serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);

								startService(serviceIntent);
							}
							else
							{
								audioCacheService.download(item2.url, false);
							}
						}
					}

					break;
				}

				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null)
						{
							audioCacheService.cancelDownload(item2.url);
						}
					}

					break;
				}

				case 14:
				case 15:
				{
					// Stream and Play both start playback through startTrackPlayback, which seeks
					// to a saved position when one is known.
					startTrackPlayback(trackIndex);

					eventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast24396");
					break;
				}

				case 16:
				{
					// Pause and stop act only when the row is the active track of the playlist the
					// service holds.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						Intent newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(newIntent);
					}

					break;
				}

				case 17:
				{
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(newIntent);
					}

					break;
				}

				case 18:
				{
					if (audioService != null && playlist != null)
					{
						// On the current row, rewind seeks the player to 0 and resets the saved
						// progress; on other rows it only resets the saved progress, which needs
						// the cache service.
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(trackIndex);
						boolean handled = false;

						if (isCurrentPlaylist)
						{
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);

							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
							}
							handled = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
							handled = true;
						}

						if (handled)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				case 19:
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null)
						{
							// Without a bound cache service, deletion is sent as a DELETE service
							// intent.
							if (audioCacheService == null)
							{
								Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", item2.url);
								startService(serviceIntent);
							}
							else
							{
								audioCacheService.deleteCachedFile(item2.url);
							}
						}
					}
					break;
				}

				default:
				{
					// Groups this class does not know go to the superclass.
					return super.onContextItemSelected(item);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	////////////////////////////////////////////////////////////////
	// Receivers

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service exists and
				// holds no playlist or this same one. Example: a null service gives false.
				boolean playlistWasActive = true;

				if (audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					playlistWasActive = false;
				}

				// Repeat is set to OFF on the new playlist, while the shuffle mode in use is
				// carried over.
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist newPlaylist = Podcast24396_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// Attaching comes before updateAdapter, so a pending autoplay sees the
					// service's updated playlist.
					attachPlaylistToService(playlist);

					updateAdapter();

					savePlaylist();

					if (playlistWasActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				return;
			}

			if ("com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built from the resource arrays
				// instead.
				expandPlaylist();
				return;
			}

			if ("com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistWasActive = true;

				if (audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					playlistWasActive = false;
				}

				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist newPlaylist = Podcast24396_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					attachPlaylistToService(playlist);

					updateAdapter();

					if (playlistWasActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The animation stops even when the manager's slot held no playlist.
				stopRefreshAnimation();
				return;
			}

			if ("com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}

			if ("com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING has an effect.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// A status change redraws every row, since the broadcast is handled without
				// looking up which row changed.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && playlist != null)
				{
					playlist.indexOf(fromUri);
				}

				return;
			}

			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						// The toast appears only when the deleted URL belongs to this playlist.
						int index = playlist.indexOf(fromUri);
						if (index != -1)
						{
							Toast.makeText(Podcast24396.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}

				return;
			}

			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action))
			{
				// Sync the list with the loaded cache file
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");

				// Only the two cache files this screen uses trigger a sync and redraw.
				if (fileName != null && (fileName.equals("audio_cache.dat") ||
						fileName.equals("Podcast24396_cache.dat")))
				{
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
					{
						cacheSyncTask.execute();
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

				return;
			}

			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action))
			{
				return;
			}

			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					// Cache errors with a non-empty message are shown as a long toast.
					Toast.makeText(Podcast24396.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Playback broadcasts are ignored while the service plays another playlist.
			if (!isPlaylistActive())
			{
				return;
			}

			if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
				intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					if (timeTotalView == null)
					{
						timeTotalView = (TextView) findViewById(R.id.time_current);
					}

					if (timeTotalView != null)
					{
						timeTotalView.setText(TimeFormatter.formatTime(position));
					}
				}

				return;
			}

			if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				return;
			}

			if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}

			if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// Playback errors replace the status text, which is then saved with the
					// instance state.
					setStatusText(errorMessage);
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////
	// Brings the cache state of the playlist's items in line with the
	// cached files and the playback state of the service

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Returns whether any status changed, so onPostExecute redraws only when needed.
			boolean changed = false;
			// Read once, so onStop clearing the field on the UI thread does not affect this run.
			final AudioCacheService audioCacheService = Podcast24396.this.audioCacheService;

			if (playlist != null && audioCacheService != null)
			{
				// Readable storage decides whether cached files are trusted; writable storage
				// decides whether queued downloads resume.
				boolean storageAvailable = StorageUtils.isExternalStorageReadable();
				boolean canDownload = StorageUtils.isExternalStorageWritable();

				if (audioService != null)
				{
					boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
					// With another playlist active, items are compared with AudioItem.empty()
					// instead of the service's current item.
					AudioItem currentItem = playlistIsActive ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					// Cancellation is checked on each pass so onStop can end a long run early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean isCurrent = item.isSameTrack(currentItem);

							if (audioCacheService.isInCache(url))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(url);

								// A flagged item whose file is gone, or whose storage is
								// unreadable, loses its flag; a downloaded but unflagged item
								// gains the flag when its file exists, or drops to NONE when it
								// does not.
								if (cacheItem.flagged)
								{
									if (!(storageAvailable && cachedFileExists(cacheItem.fileName)))
									{
										audioCacheService.setFileFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (storageAvailable && cachedFileExists(cacheItem.fileName))
									{
										audioCacheService.setFileFlag(url, true);
									}
									else
									{
										audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								// A QUEUED item resumes downloading when storage is writable; a
								// PLAYING or STREAMING status on a row that is not the service's
								// current track is set to STOPPED.
								if (canDownload && status == CacheItem.CacheStatus.QUEUED)
								{
									if (item.isDownloadable() && !item.isLiveStream())
									{
										audioCacheService.download(item.url, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!playlistIsActive || !isCurrent))
								{
									audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// The current row's status mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and no change when the service
							// is stopped.
							if (playlistIsActive && isCurrent)
							{
								CacheItem.CacheStatus playbackStatus;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										playbackStatus = CacheItem.CacheStatus.STREAMING;
									}
									else
									{
										playbackStatus = CacheItem.CacheStatus.PLAYING;
									}
								}
								else
								{
									if (!audioService.isPaused())
									{
										continue;
									}
									playbackStatus = CacheItem.CacheStatus.PAUSED;
								}
								audioCacheService.setStatus(url, playbackStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the service, only the file checks run, with the same flag and NONE
					// rules as above.
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							if (audioCacheService.isInCache(url))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								if (cacheItem.flagged)
								{
									if (storageAvailable && cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									audioCacheService.setFileFlag(url, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && cachedFileExists(cacheItem.fileName))
									{
										audioCacheService.setFileFlag(url, true);
									}
									else
									{
										audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// A cancelled run or one with no changes leaves the list as it is.
			if (!isCancelled() && changed && recyclerView != null)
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
