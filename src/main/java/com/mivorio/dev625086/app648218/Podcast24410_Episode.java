/*
 * Shows one episode of the current podcast playlist and controls its playback and offline caching
 * through two bound services. onStart takes the playlist from Podcast24410_PlaylistManager and
 * picks a track index from saved state or the TRACK_INDEX extra. It then binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop unbinds and unregisters
 * all of them. Download, cancel and delete requests call the cache service directly when it is
 * bound, while play, pause and stop reach AudioService as start-service intents. Service
 * broadcasts and a repeating progress runnable write state back into the seek bar, status text,
 * play/pause buttons and menus, all keyed on the shared playlist and trackIndex fields.
 */
package com.mivorio.dev625086.app648218;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev625086.app648218.AudioService.PlaybackState;
import com.mivorio.dev625086.app648218.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Activity which plays audio.
 */

public class Podcast24410_Episode extends MivorioActivity
{
	//region Fields...

	int podcastId = -1;
	/**
	 * Index of the shown item in playlist, or -1 when nothing is shown. showTrack sets it only
	 * after the index resolves to an item, and onCreate also restores it from the saved "Track"
	 * key. Nearly every check compares the service's lastTrackIndex or the playlist's current
	 * index against this value.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share entry instead of pinning it to the
	 * toolbar.
	 */
	private boolean showShareItem = true;
	/**
	 * Playlist holding the shown episode. It may be swapped for the service's own instance when
	 * isSamePlaylist matches, so the activity and AudioService then read the same current index
	 * and playback state.
	 */
	private Playlist playlist;

	/**
	 * Set in onCreate, before onStart registers the receivers with it and onStop removes them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Play mode for the play button and context item 15. onStart overwrites it from
	 * PodcastPreferences.getDefaultPlayMode each time, so STREAM holds only until then.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These four references stay null until onCreateOptionsMenu runs; updateGotoItem,
	 * updateMenuItems and onPrepareOptionsMenu null-check them before toggling visibility.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * View references are looked up lazily with findViewById. onStop clears seekBar and
	 * statusTextView so the next access looks them up again.
	 */
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusTextView;
	private ProgressBar downloadProgress;

	/**
	 * Flipped on every blink tick, so the status text alternates between visible and invisible.
	 */
	private boolean textBlinkVisible;

	/**
	 * Posts the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * Shared instances so setPlayPauseButtons can swap the buttons area's click handler between
	 * playing and pausing.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * A non-null receiver means it is registered. onStart registers only when the field is null
	 * and onStop unregisters and nulls it, so registration never doubles.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Static switch that gates the download entries in both the context menu and the options menu.
	 */
	private static boolean downloadEnabled = true;
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Each tick toggles the status text's visibility to make it blink; stopBlinking stops the
	 * timer and leaves the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// statusTextView is cleared in onStop and may not have been looked up yet, so a tick
			// without it does nothing.
			if (null != statusTextView)
			{
				statusTextView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	/**
	 * serviceStartRequested stops onStart from binding a second time while a connection is still
	 * pending; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceStartRequested;
	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service that can come back null; in that case
			// the method returns without marking the service bound.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null)
				return;

			serviceBound = true;

			// Refreshes the seek bar, times and buttons from the live service before the playlists
			// are reconciled.
			updateProgress();

			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist is handled in one of three ways. If it is the same
				// playlist, its instance is adopted so state is shared. If it is a different
				// playlist that is not preparing, playing or paused, this playlist replaces it. If
				// it is a different playlist that is still in use, it is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
						playlist = servicePlaylist;
					else if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else
				{
					// An empty or missing service playlist is simply replaced with this one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuilds the options menu so onPrepareOptionsMenu can recompute the go-to-track
				// entry now that the service is known.
				supportInvalidateOptionsMenu();

				if (audioService != null)
				{
					// When the service is paused on exactly the shown track, blinking stops so the
					// status text stays steady.
					if (playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();
						if (null != item && item.isSameTrack(audioService.getCurrentItem()))
							stopBlinking();
					}
				}
			}
			else
			{
				// With no playlist of its own, the activity adopts the service's playlist. This
				// happens only if the service runs player type 2 and the playlist names this
				// activity class, or a suffix contained in its class name; the service's current
				// track is then shown.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String className = Podcast24410_Episode.this.getClass().getName();
					if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityClassSuffix))
					{
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Clearing the reference makes every later null check skip the service until a new
		// connection arrives.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	private boolean cacheBound;
	private boolean cacheStartRequested;
	private AudioCacheService audioCacheService;
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Unlike the audio connection, cacheBound is set even when the reference comes back
			// null, so later code still checks audioCacheService itself.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			cacheBound = true;

			if (audioCacheService != null)
			{
				// Switches to the shared cache file and then merges this podcast's own cache file
				// into it; onStart repeats the same pair when the service is already bound.
				audioCacheService.switchToFile("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast24410_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						// Shows the shown item's cache status as soon as the cache is reachable.
						updateStatusFromCache(item.url);

						boolean isActive = false;
						if (audioService != null)
							isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;

						// A saved position is restored only when the audio service is not on this
						// track; otherwise updateProgress shows the live position instead.
						if (!isActive)
							restoreProgress(item.url);
					}

					// Download, cancel and delete visibility depend on cache state, so the entries
					// are recomputed once the cache is reachable.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Moves the seek bar once a second while the service plays. It reposts itself only while
	 * isPlaying is true, so pausing or stopping ends the loop. Posting on the seek bar runs it on
	 * the UI thread.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isActive = false;
				if (playlist != null)
					isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;

				// The bar moves only when the service is on this playlist and track. Playback of
				// some other track still keeps the loop alive without touching the bar.
				if (isActive)
				{
					int position = audioService.getCurrentPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

				}

				// updateProgress starts this loop, and each run schedules the next one 1000 ms
				// later.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	//endregion

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast24410_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names this detail screen may treat as its parent come from an array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The static ParentChecker decides reachability using the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// finish is called before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			// Download-and-play: builds a pending intent that plays this track through
			// Podcast24410 and hands it to the cache service with the download.
			case 11:
			{
				if (playlist == null)
					return true;

				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null)
					return true;

				// A fresh request code from RequestCodes.next keeps this pending intent from
				// matching an earlier one built for the same component.
				int requestCode = RequestCodes.next();
				PendingIntent intentToNotify = Podcast24410.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
				if (audioCacheService != null)
					audioCacheService.downloadFile(getCurrentFile(), false, true, intentToNotify);
				else
				{
					// When the cache service is unbound, the same request is sent as a DOWNLOAD
					// start-service intent that carries the AUTOPLAY flag and the pending intent
					// as extras.
					Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", intentToNotify);

					startService(downloadIntent);
				}

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast24410");

				break;
			}

			// Download only: the AUTOPLAY extra is false here.
			case 12:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentFile(), false);
				else
				{
					intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);

					startService(intent);
				}

				break;

			// Cancel has no intent fallback, so it does nothing while the cache service is
			// unbound.
			case 13:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());

				break;

			// Always streams, whatever the preferred play mode is.
			case 14:
			{
				PlayerType playMode = PlayerType.STREAM;
				playEpisode(playMode);

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast24410");

				break;
			}

			// Plays with the play mode read from preferences in onStart.
			case 15:
				PlayerType playMode = playerType;
				playEpisode(playMode);

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast24410");

				break;

			// Pauses only when the service is on this playlist and on the shown track.
			case 16:
				if (isCurrentPlaying())
					pausePlayback();

				break;

			// Stop needs only the same playlist, so it also stops a different track of this
			// playlist.
			case 17:
				if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				break;

			// Rewind seeks the service to 0 and stores progress 0 for the playlist's current item.
			// The bar is reset only when the service is on the shown track.
			case 18:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						AudioItem currentItem = (playlist != null) ? playlist.getCurrentItem() : null;
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.url, 0);
					}

					if (getSeekBar() != null)
					{
						if (isCurrentPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}

				break;

			// Deletes the cached copy directly, or through a DELETE start-service intent when the
			// cache service is unbound.
			case 19:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentFile());
				else
				{
					intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers the receivers through it.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast24410_activity_title);

		// Inflates the episode controls into the music_controls stub. NO_ID keeps the inflated
		// layout's own id instead of replacing it with an inflated id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			// The stub is hidden when inflation produced no view.
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// registerForContextMenu makes a long press on the play button, pause button or buttons
		// area open onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Look up the podcast ID from the activity class name
		if (podcastId == -1)
			podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24410");

		// onStart shows trackIndex whenever it is not -1, so the restored value carries the shown
		// track across recreation.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		// The intent's TRACK_INDEX, or -1 when absent, is used only when no track was restored.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24410_PlaylistManager.getCurrentPlaylist();
				showTrack(selectedIndex);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyTint derive the tint from the toolbar theme.
		applyTint(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a bound cache service or a playlist, the menu shows only its header.
		if (audioCacheService != null && playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentFile()))
			{
				// Download entries need the static switch on and a cache status outside QUEUED,
				// DOWNLOADING, DOWNLOADED and PLAYING.
				if (downloadEnabled && canDownload(getCurrentFile()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				// Cancel appears while the file is queued or downloading.
				if (isQueuedOrDownloading(getCurrentFile()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = true;
				if (audioCacheService != null)
				{
					CacheStatus status = audioCacheService.getStatus(getCurrentFile());
					if (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING || status == CacheStatus.PAUSED)
						canStream = false;
				}

				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				if (isCurrentPlaying() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				if (audioService == null)
				{
					if (!isCurrentPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					// Play is offered unless the shown track is the one playing; pause needs it
					// playing, and stop needs it playing or paused.
					if (!isCurrentPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);

					if (isCurrentPlaying() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);

					if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered only when the bar is past 0.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			// Delete is offered whenever a cached copy exists, whichever branch ran above.
			if (audioCacheService.hasCachedFile(getCurrentFile()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// The item references are kept so later state changes can toggle their visibility without
		// a rebuild.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				// Pins share to the toolbar as an action with the share icon.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (null != shareItem)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Hands the inflater and menu to the base activity's own three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Retries the ad load into the same layout used in onCreate.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy()
	{
		// Stops the blink timer so no tick runs after the activity is destroyed.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent makes later getIntent calls, as in onStart, read the new extras.
			setIntent(intent);

			// Takes the manager's current playlist when one exists and otherwise keeps the old
			// one.
			Playlist pl = Podcast24410_PlaylistManager.getCurrentPlaylist();
			if (pl != null)
				playlist = pl;

			int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// A missing TRACK_INDEX (-1) leaves the shown track unchanged.
			if (selectedIndex != -1)
				showTrack(selectedIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Preferences and share set intent and break to startActivity at the end; the other cases
		// return on their own.
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			// Builds "title (artist, publisher, date) url", dropping missing parts. For example,
			// title T, artist A, no publisher and a parseable date give "T (A, <date>) url", and a
			// title alone gives "T url". With no playlist the window title is sent instead.
			case R.id.share:
				String message = "";
				String defaultMessageBase = getTitle().toString();
				String defaultMessage = defaultMessageBase;

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String title, artist, publisher, dateString;
						title = audioItem.title;
						artist = audioItem.artist;
						publisher = audioItem.album;
						dateString = audioItem.publishedDate;

						boolean haveArtist = (artist != null && artist.length() > 0);
						boolean havePublisher = (publisher != null && publisher.length() > 0);
						boolean haveDate = (dateString != null && dateString.length() > 0);

						message = title;
						if (haveArtist || havePublisher || haveDate)
						{
							message += " (";
							if (haveArtist)
							{
								message += artist;
								if (havePublisher)
									message += ", " + publisher;
								if (haveDate)
								{
									// The date is parsed and formatted as an abbreviated calendar
									// date; when parsing fails, the date is left out.
									Date date = DateParser.parse(dateString);
									if (date != null)
										message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (havePublisher)
							{
								message += publisher;
								if (haveDate)
								{
									Date date = DateParser.parse(dateString);
									if (date != null)
										message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (haveDate)
							{
								Date date = DateParser.parse(dateString);
								if (date != null)
									message += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}

							message += ")";
						}

						message += " ";
						message += audioItem.url;
					}

					defaultMessage = message;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The message is wrapped in the listening_to string before it is sent as plain
				// text.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, defaultMessage));

				break;

			// Jumps to the playlist's current track and toasts when there is no current track or
			// no playlist.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1)
					{
						showTrack(currentTrackIndex);
						return true;
					}
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				return true;

			// Same download request as context item 12, without autoplay.
			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentFile(), false);
				else
				{
					intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);

					startService(intent);
				}

				return true;

			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());

				return true;

			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentFile());
				else
				{
					intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}

				return true;

			// Stop and rewind act as context items 17 and 18 do.
			case R.id.stop:
				if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;

			case R.id.rewind:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						AudioItem currentItem = (playlist != null) ? playlist.getCurrentItem() : null;
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.url, 0);
					}

					if (getSeekBar() != null)
					{
						if (isCurrentPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}

		// Only preferences and share reach this point; share sends ACTION_SEND directly, with no
		// chooser.
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Go-to-track is visible when the service has this playlist and the playlist's current
		// index is set and differs from the shown track.
		if (goToTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible(isPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else
				goToTrackItem.setVisible(false);
		}

		// Download shows for a downloadable, uncached item whose status allows downloading. Cancel
		// shows when it is queued or downloading, which is broader than updateMenuItems'
		// downloading-only test. Delete shows once a cached copy exists.
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String audioFile = getCurrentFile();
			boolean canDownload = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(audioFile))
				canDownload = true;

			if (downloadItem != null)
				downloadItem.setVisible(canDownload && canDownload(audioFile));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(audioFile));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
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
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Stored under "Track", which onCreate reads back.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Keeps an existing playlist, for example one adopted from the service, and otherwise asks
		// the manager.
		if (playlist == null)
			playlist = Podcast24410_PlaylistManager.getCurrentPlaylist();

		if (playlist != null)
		{
			int trackIndexToShow = -1;
			// An already set trackIndex wins over the intent's TRACK_INDEX extra.
			if (trackIndex != -1)
				trackIndexToShow = trackIndex;
			else
			{
				Intent intent = getIntent();
				if (intent != null)
					trackIndexToShow = intent.getIntExtra("TRACK_INDEX", -1);
			}

			if (trackIndexToShow != -1)
				showTrack(trackIndexToShow);
		}

		// Re-read on every start, so a preference change applies when the user returns.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds the audio service with player type 2. The request flag keeps a second onStart from
		// binding again before onServiceConnected arrives.
		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;

			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStartRequested)
		{
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds.
			cacheStartRequested = true;

			Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);

			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast24410_cache.dat");
		}

		// Each receiver is created and registered only when the field is null, and onStop resets
		// it.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (null != fileDownloaderReceiver)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (null != audioCacheServiceReceiver)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// Shows the last known progress right away, even before the service connections complete.
		updateProgress();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Asks for the cache to be saved while the service reference is still held, before it is
		// cleared below.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbinding resets both flags, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
			audioService = null;
		}

		if (cacheBound)
		{
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheStartRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Dropped view references are looked up again on the next access.
		statusTextView = null;
		seekBar = null;
	}

	//region Private methods...

	private static void addMenuItem(ContextMenu menu, int itemId, int titleResourceId)
	{
		// Skips an id already in the menu, so no entry appears twice.
		if (menu.findItem(itemId) == null)
			menu.add(Menu.NONE, itemId, Menu.NONE, titleResourceId);
	}

	private boolean canDownload(String audioFile)
	{
		// Returns false when the cache is unbound. Any status other than the four listed, such as
		// NONE or ERROR, allows a download.
		if (audioCacheService == null)
			return false;

		CacheStatus cacheState = audioCacheService.getStatus(audioFile);
		return cacheState != CacheStatus.QUEUED && cacheState != CacheStatus.DOWNLOADING && cacheState != CacheStatus.DOWNLOADED && cacheState != CacheStatus.PLAYING;
	}

	private int toolbarColor;
	/**
	 * Tint used when applyTint finds no toolbar theme.
	 */
	private int tintColor = -536870913;

	private void applyTint(int tint)
	{
		// With -1 the tint is the contrast color of the toolbar theme's color; when the theme
		// attribute resolves to 0, the previous tint is kept. Any other value is used as the color
		// itself.
		if (tint == -1)
		{
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				int color = ThemeUtils.resolveThemeColor(this, theme);
				tintColor = ThemeUtils.toContrastColor(color);
			}
		}
		else
			tintColor = tint;

		ImageView play = (ImageView) findViewById(R.id.play);
		// SRC_IN recolors the icon in the tint color while keeping its shape.
		if (play != null)
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(tintColor);
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private boolean isCurrentFile(String audioFile)
	{
		// A null or empty file never matches, so an empty result from getCurrentFile cannot match
		// either.
		if (audioFile != null && audioFile.length() > 0)
			return audioFile.equals(getCurrentFile());

		return false;
	}

	private boolean isCurrentPlaying()
	{
		// True when the service is on this playlist and its lastTrackIndex equals the shown track,
		// whether it is playing, paused or neither.
		boolean isActive = false;
		if (audioService != null && playlist != null)
			isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;

		return isActive;
	}

	private boolean isCurrentTrack()
	{
		if (playlist == null)
			return false;

		// Compares the playlist's current index, not the service's, against the shown track.
		return playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isDownloading(String audioFile)
	{
		if (audioCacheService == null)
			return false;

		CacheStatus cacheState = audioCacheService.getStatus(audioFile);
		return cacheState == CacheStatus.DOWNLOADING;
	}

	private boolean isPlaylistActive()
	{
		if (audioService == null)
			return false;

		if (playlist == null)
			return false;

		// Checks only that the playlists match; the track may differ.
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String audioFile)
	{
		if (audioCacheService == null)
			return false;

		CacheStatus cacheState = audioCacheService.getStatus(audioFile);
		return cacheState == CacheStatus.QUEUED || cacheState == CacheStatus.DOWNLOADING;
	}

	private void pausePlayback()
	{
		boolean isActive = false;
		if (audioService != null && playlist != null)
			isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;

		// The cache status is set to PAUSED before the PAUSE intent goes to the service, and only
		// for the shown track.
		if (isActive)
		{
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);

			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.url;
		}

		// Empty when there is no playlist or no item at trackIndex; callers still pass this value
		// to the cache service.
		return "";
	}

	private int getSeekProgress()
	{
		// Returns 0 when the bar cannot be found.
		int progress = 0;
		if (getSeekBar() != null)
			progress = seekBar.getProgress();

		return progress;
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		return seekBar;
	}

	private CacheStatus getCacheState(String audioFile)
	{
		// NONE stands in for every file while the cache service is unbound.
		if (audioCacheService != null)
			return audioCacheService.getStatus(audioFile);

		return CacheStatus.NONE;
	}

	private CacheStatus resolveCacheState(String audioFile, CacheStatus fallbackState)
	{
		// The cache status wins unless it is NONE. For example, a cache reporting DOWNLOADED shows
		// DOWNLOADED while playing, and an unbound cache gives the fallback.
		CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null)
			status = audioCacheService.getStatus(audioFile);
		if (status != CacheStatus.NONE)
			return status;

		return fallbackState;
	}

	/**
	 * The value from getSavedPosition is shown as a position in milliseconds. A value of 0 or less
	 * leaves the bar untouched.
	 */
	private void restoreProgress(String audioFile)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getSavedPosition(audioFile);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					// The bar clamps progress to its max, so the max is raised first to keep the
					// saved value.
					if (seekBar.getMax() < progress) { seekBar.setMax(progress); }
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
	}

	private void updateStatusFromCache(String audioFile)
	{
		if (audioCacheService != null)
			setStatus(audioCacheService.getStatus(audioFile));
	}

	private void setStatusText(String text)
	{
		if (statusTextView == null)
			statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setText(text);
	}

	private void setStatus(CacheStatus status)
	{
		if (statusTextView == null)
			statusTextView = (TextView)findViewById(R.id.status_text);
		// STOPPED and READY clear the text; every other status shows its label.
		if (statusTextView != null)
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
				statusTextView.setText("");
			else
				statusTextView.setText(status.getLabel(this));
	}

	private void setCurrentTime(String time)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (null != timeCurrentView)
			timeCurrentView.setText(time);
	}

	/**
	 * Shows exactly one of the two buttons, and the buttons area performs the opposite action:
	 * pause while playing, play otherwise.
	 */
	private void setPlayPauseButtons(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private void setTotalTime(String time)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(time);
	}

	private void showTrack(int newTrackIndex)
	{
		// An index without an item returns early, so trackIndex and the screen stay on the
		// previous track.
		if (playlist == null)
			return;

		AudioItem audioItem = playlist.getItem(newTrackIndex);
		if (audioItem == null)
			return;

		trackIndex = newTrackIndex;

		String title, description;
		String dateString;

		title = audioItem.title;
		description = audioItem.description;
		dateString = audioItem.publishedDate;

		if (dateString != null && dateString.length() > 0)
		{
			// The date becomes a relative span with minute resolution and abbreviated units; an
			// unparseable date keeps its raw text.
			Date date = DateParser.parse(dateString);
			Date currentDate = new Date();

			if (date != null)
				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
		}
		else
			dateString = "";

		TextView textView = (TextView)findViewById(R.id.title_text);
		if (null != textView)
			textView.setText(title);

		textView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// Shown one-based: index 0 in a 12-item playlist reads as item 1 of 12.
			String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (textView != null)
			{
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null)
			textView.setVisibility(View.GONE);

		textView = (TextView)findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0)
		{
			if (textView != null)
			{
				textView.setText(dateString);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null)
			textView.setVisibility(View.GONE);

		textView = (TextView)findViewById(R.id.description_text);
		// A null description shows the no_description string.
		if (textView != null)
			textView.setText(description == null ? getString(R.string.no_description) : description);

		TextView heading = (TextView)findViewById(R.id.artist_heading);
		View line = findViewById(R.id.artist_line);
		textView = (TextView)findViewById(R.id.artist_text);
		if ("".length() > 0)
		{
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);

			if (textView != null)
			{
				textView.setText("");
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		// Status and download progress are refreshed before the saved position is restored.
		updateStatusFromCache(audioItem.url);

		CacheStatus cacheState = getCacheState(audioItem.url);
		if (cacheState != CacheStatus.DOWNLOADING)
			hideDownloadProgress();

		// Runs before the max is set from the duration, so the duration-based max below replaces
		// any max raised here.
		restoreProgress(audioItem.url);

		if (audioItem.duration > 0)
		{
			setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
			// Duration is multiplied by 1000 so the bar's scale matches positions in milliseconds:
			// 90 gives a max of 90000.
			if (getSeekBar() != null)
				seekBar.setMax(audioItem.duration * 1000);
		}

		// Menus and buttons follow the new track.
		updateGotoItem();
		updateMenuItems();
		syncPlaybackState();

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast" + " (" + AppUtils.getPodcastTitle(this, podcastId) + ")", "Show Track", title);
	}

	private void playEpisode(PlayerType playMode)
	{
		// No-op for a missing playlist or an invalid index.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		if (audioService != null)
		{
			// Gives the service this playlist before any PLAY intent, so TRACK_INDEX refers to
			// this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;

			audioService.setCacheEnabled(true);
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null)
		{
			// Live streams and local files or assets play at once, starting from the bar's
			// position, which is also saved to the cache.
			if (audioItem.isLiveStream() || audioItem.isLocalFile() || audioItem.isLocalAsset())
			{
				Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
				int progress = getSeekProgress();
				intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", progress);
				if (audioCacheService != null)
					audioCacheService.setProgress(audioItem.url, progress);

				setStatus(CacheStatus.PLAYING);
				startAndBindService(intent);
			}
			else if (!audioItem.isLiveStream() && audioItem.isDownloadable())
			{
				if (audioCacheService != null)
				{
					if (audioCacheService.hasCachedFile(audioItem.url))
					{
						Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
						int progress = getSeekProgress();
						intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", progress);
						audioCacheService.setProgress(audioItem.url, progress);

						CacheStatus cacheState = CacheStatus.PLAYING;
						// Shows STREAMING instead of PLAYING when the service is already streaming
						// this same file.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming())
							cacheState = CacheStatus.STREAMING;

						setStatus(cacheState);
						startAndBindService(intent);
					}
					else if (playMode == PlayerType.STREAM)
					{
						Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
						int progress = getSeekProgress();
						intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", progress);
						audioCacheService.setProgress(audioItem.url, progress);

						CacheStatus cacheState = CacheStatus.STREAMING;
						// Shows PLAYING instead of STREAMING when the service has completed this
						// same file.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isCompleted())
							cacheState = CacheStatus.PLAYING;

						setStatus(cacheState);
						startAndBindService(intent);
					}
					else if (canDownload(audioItem.url))
					{
						String url = audioItem.url;
						if (url != null && url.length() > 0)
						{
							// Saves the bar position and downloads only when external storage is
							// writable; otherwise a toast explains the failure.
							if (StorageUtils.isExternalStorageWritable())
							{
								audioCacheService.setProgress(audioItem.url, getSeekProgress());
								// A false return from download is reported with a toast.
								if (!audioCacheService.download(url, true))
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	private void startAndBindService(Intent intent)
	{
		// Start service
		startService(intent);

		// Binds only when not yet bound. When already bound, onServiceConnected will not run
		// again, so progress is refreshed here.
		if (!serviceBound)
		{
			serviceStartRequested = true;

			// Bind to service
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateProgress();
	}

	private void startBlinking()
	{
		// Does nothing until the status view has been looked up.
		if (null != blinkTimer && null != statusTextView)
		{
			blinkTimer.start();
			statusTextView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking()
	{
		if (null != blinkTimer)
			blinkTimer.stop();
		if (null != statusTextView)
			statusTextView.setVisibility(View.VISIBLE);
	}

	private void syncPlaybackState()
	{
		// Applies the same state handling as the STATE_CHANGED receiver, but reads the state from
		// the bound service.
		if (audioService == null)
			return;

		setPlayPauseButtons(audioService.isPlaying());
		PlaybackState state = audioService.getState();
		if (state == PlaybackState.Playing)
		{
			updateProgress();
			startBlinking();
			// Playing restarts the progress loop and shows the cache status, falling back to
			// PLAYING.
			CacheStatus cacheState = resolveCacheState(getCurrentFile(), CacheStatus.PLAYING);
			setStatus(cacheState);
		}
		else if (state == PlaybackState.Paused)
		{
			stopBlinking();
			setStatus(CacheStatus.PAUSED);
		}
		else if (state == PlaybackState.Stopped)
		{
			resetSeekBar();
			startBlinking();
			// Stopped resets the bar and shows the cache status, falling back to STOPPED.
			CacheStatus cacheState = resolveCacheState(getCurrentFile(), CacheStatus.STOPPED);
			setStatus(cacheState);
		}
		else if (state == PlaybackState.Preparing)
		{
			// Preparing shows "buffering" only for a downloadable item with no cached copy.
			startBlinking();
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable())
				{
					// Streaming
					boolean isInCache = false;
					if (audioCacheService != null)
						isInCache = audioCacheService.hasCachedFile(item.url);

					if (!isInCache)
						setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	private void updateGotoItem()
	{
		if (goToTrackItem != null)
		{
			// Holds the current visibility; the menu is rebuilt only when the value actually
			// changes.
			boolean newValue = goToTrackItem.isVisible();

			boolean visible = false;
			// Visible when the service has this playlist and the playlist's current track is not
			// the shown one.
			if (audioService != null && trackIndex != -1)
				visible = isPlaylistActive() && !isCurrentTrack();

			if (newValue != visible)
			{
				goToTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Visibility is recomputed for each item, and the menu is rebuilt at most once, only if
	 * something changed.
	 */
	private void updateMenuItems()
	{
		boolean invalidateMenu = false;

		if (audioCacheService != null && playlist != null)
		{
			String audioFile = getCurrentFile();
			boolean canDownload = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(audioFile))
				canDownload = true;

			if (downloadItem != null)
			{
				boolean newValue = downloadItem.isVisible();
				boolean visible = canDownload && canDownload(audioFile);
				if (newValue != visible)
				{
					downloadItem.setVisible(visible);
					invalidateMenu = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean newValue = cancelDownloadItem.isVisible();
				// Cancel here requires DOWNLOADING, so a queued file shows no cancel entry until
				// it starts.
				boolean visible = canDownload && isDownloading(audioFile);
				if (newValue != visible)
				{
					cancelDownloadItem.setVisible(visible);
					invalidateMenu = true;
				}
			}

			if (deleteItem != null)
			{
				boolean newValue = deleteItem.isVisible();
				boolean visible = item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile());
				if (newValue != visible)
				{
					deleteItem.setVisible(visible);
					invalidateMenu = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidateMenu = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidateMenu = true;
			}
		}

		if (invalidateMenu)
			supportInvalidateOptionsMenu();
	}

	private void updateProgress()
	{
		// Always looks the bar up again because onStop may have cleared it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			// Only reflect the seek and music playback progress if this client is playing this
			boolean isActive = false;
			if (playlist != null)
				isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;

			// When the service is idle or on another track, the bar shows the saved position, or 0
			// when there is none or the cache is unbound.
			if (!audioService.isActive() || !isActive)
			{
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem(trackIndex);
				if (audioCacheService != null && item != null)
				{
					int progress = audioCacheService.getSavedPosition(item.url);
					if (progress > 0)
					{
						if (seekBar.getMax() < progress) { seekBar.setMax(progress); }
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}
			else
			{
				// An active track takes its max, position and total time from the service.
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getCurrentPosition();
				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTime(TimeFormatter.formatTime(duration));
				else
					setTotalTime("0:00");
				// Starts the once-a-second progress loop only while playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}

			// Replaces any earlier listener each time updateProgress runs.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser)
				{
					// Only user drags count. They seek the service only when it is on this track,
					// but the time label and the saved progress are always updated.
					if (fromUser && audioService != null)
					{
						boolean isActive = false;
						if (playlist != null)
							isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;

						if (isActive)
							audioService.seekTo(progress);

						setCurrentTime(TimeFormatter.formatTime(progress));

						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentFile(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Shows the pause button only when the service is playing this track.
			setPlayPauseButtons(audioService.isPlaying() && isActive);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int argb, int textColor)
	{
		// -1 means no swatch color, so the backgrounds keep their current color; the text color is
		// still applied.
		if (argb != -1)
		{
			toolbarColor = argb;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyTint(textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	//endregion

	//region Receivers and listeners...

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			// Plays in the preferred mode and logs a Play event.
			playEpisode(playerType);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast24410");
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The receiver handles state, position, track and error broadcasts from the audio
			// service; a now-playing text change has an empty branch.
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
				boolean isActive = false;
				// A broadcast counts only when it comes from player type 2, the playlist's current
				// index is the shown track, and the broadcast item is that same track.
				if (playerType == 2 && playlist != null && item != null)
				{
					if (playlist.getCurrentIndex() == trackIndex)
						isActive = item.isSameTrack(playlist.getCurrentItem());
				}

				if (isActive)
				{
					// STATE must name a PlaybackState constant, because valueOf throws on an
					// unknown name.
					setPlayPauseButtons(AudioService.PlaybackState.valueOf(stateString) == PlaybackState.Playing);

					if (AudioService.PlaybackState.valueOf(stateString) == PlaybackState.Playing)
					{
						updateProgress();
						startBlinking();
						CacheStatus cacheState = resolveCacheState(getCurrentFile(), CacheStatus.PLAYING);
						setStatus(cacheState);
					}
					else if (AudioService.PlaybackState.valueOf(stateString) == PlaybackState.Paused)
					{
						stopBlinking();
						setStatus(CacheStatus.PAUSED);
					}
					else if (AudioService.PlaybackState.valueOf(stateString) == PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlinking();
						CacheStatus cacheState = resolveCacheState(getCurrentFile(), CacheStatus.STOPPED);
						setStatus(cacheState);
					}
					else if (AudioService.PlaybackState.valueOf(stateString) == PlaybackState.Preparing)
					{
						startBlinking();
						if (playlist != null)
						{
							AudioItem playbackItem = playlist.getItem(trackIndex);
							if (playbackItem != null)
							{
								if (playbackItem.isDownloadable())
								{
									// Streaming
									boolean isInCache = false;
									if (audioCacheService != null)
										isInCache = audioCacheService.hasCachedFile(playbackItem.url);

									if (!isInCache)
										setStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					// The go-to entry is refreshed only on a transition to Playing.
					if (AudioService.PlaybackState.valueOf(stateString) == PlaybackState.Playing)
						updateGotoItem();
				}
				else
				{
					// A state change for another player or track leaves this screen idle: bar at
					// 0, play button shown, status blinking.
					resetSeekBar();
					setPlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action))
			{
				String audioFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				// Positions for other files are ignored; a matching position moves the bar and is
				// saved to the cache.
				if (isCurrentFile(audioFile))
				{
					int progress = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}

					if (audioCacheService != null)
						audioCacheService.setProgress(audioFile, progress);
				}
			}
			else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
				// Follows the service to its new track when it plays this playlist.
				if (newTrackIndex != trackIndex && isPlaylistActive())
					showTrack(newTrackIndex);
			}
			else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the audio service is bound.
				if (audioService == null)
					return;

				CacheStatus cacheState = CacheStatus.ERROR;
				setStatus(cacheState);
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String audioFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (audioFile != null && audioFile.length() > 0 && audioFile.equals(getCurrentFile()))
				{
					long progress = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
					long contentLength = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);

					// With a known length the status shows bytes of total, and the bar shows
					// kilobytes. Both values go through toKilobytes because ProgressBar takes int
					// values.
					if (contentLength > 0)
					{
						String text = TimeFormatter.formatProgressMessage(context, progress, contentLength, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(text);

						int value = TimeFormatter.toKilobytes(progress);
						int max = TimeFormatter.toKilobytes(contentLength);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (null != downloadProgress)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(value);
							// The bar hides once the value reaches the max.
							downloadProgress.setVisibility(value < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// With an unknown length only the byte count is shown.
						String text = TimeFormatter.formatBytesMessage(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusText(text);
					}

					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String audioFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (audioFile != null && audioFile.length() > 0 && audioFile.equals(getCurrentFile()))
				{
					// Shows CANCELLED, hides the bar and updates the menus for the shown file.
					setStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action))
			{
				String audioFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (audioFile != null && audioFile.length() > 0 && audioFile.equals(getCurrentFile()))
				{
					// A non-empty message from the broadcast is shown in error_message; otherwise
					// the generic ERROR label appears.
					String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						String displayMessage = context.getString(R.string.error_message, errorMessage);
						setStatusText(displayMessage);
					}
					else
						setStatus(CacheStatus.ERROR);

					hideDownloadProgress();
					updateMenuItems();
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
			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName  = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				// Either cache file, shared or podcast-specific, triggers a menu refresh.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24410_cache.dat")))
					updateMenuItems();
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String audioFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (audioFile != null && audioFile.length() > 0 && audioFile.equals(getCurrentFile()))
					updateMenuItems();
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A finished download and an already cached file are handled alike: the progress
				// bar is hidden and DOWNLOADED is shown and stored.
				String audioFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (audioFile != null && audioFile.length() > 0 && audioFile.equals(getCurrentFile()))
				{
					hideDownloadProgress();
					updateMenuItems();
					setStatus(CacheStatus.DOWNLOADED);

					// Stores the service's position along with the DOWNLOADED status. The value
					// stays -1 when the audio service is not on this track, and then only the
					// status is stored.
					if (audioCacheService != null && playlist != null)
					{
						int progress = -1;
						if (isCurrentPlaying())
							progress = audioService.getCurrentPosition();
						if (progress != -1)
							audioCacheService.setProgressAndStatus(audioFile, progress, CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(audioFile, CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action))
			{
				String audioFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (audioFile != null && audioFile.length() > 0 && audioFile.equals(getCurrentFile()))
				{
					// The "deleted" text shows for 4500 ms before the delayed task replaces it.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Playing or paused playback wins; otherwise the cache status is
								// shown, and the menus are refreshed either way.
								CacheStatus cacheState = CacheStatus.NONE;

								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										cacheState = CacheStatus.PLAYING;
										setStatus(cacheState);
									}
									else if (audioService.isPaused())
									{
										cacheState = CacheStatus.PAUSED;
										setStatus(cacheState);
									}
									else if (audioCacheService != null)
									{
										cacheState = audioCacheService.getStatus(getCurrentFile());
										setStatus(cacheState);
									}
								}
								else if (audioCacheService != null)
								{
									cacheState = audioCacheService.getStatus(getCurrentFile());
									setStatus(cacheState);
								}

								updateMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast24410_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String audioFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (audioFile != null && audioFile.length() > 0 && audioFile.equals(getCurrentFile()))
				{
					// A cache-level cancel updates the status and menus but leaves the progress
					// bar as it is.
					setStatus(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action))
			{
				String audioFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (audioFile != null && audioFile.length() > 0 && audioFile.equals(getCurrentFile()))
				{
					// The message is chosen the same way as in the downloader's error branch.
					String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						String displayMessage = context.getString(R.string.error_message, errorMessage);
						setStatusText(displayMessage);
					}
					else
						setStatus(CacheStatus.ERROR);

					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This broadcast names the file in the FILE extra, not in FROM_URI.
				String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
				{
					String statusString = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
					if (statusString != null)
					{
						// STATUS must name a CacheStatus constant, because valueOf throws on an
						// unknown name.
						CacheStatus status = CacheStatus.valueOf(statusString);
						setStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	//endregion
}
