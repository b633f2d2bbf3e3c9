/*
 * Shows one episode of a podcast playlist with play, pause, seek and download controls, and drives
 * playback and caching through two bound services. onStart loads the playlist from
 * Podcast24411_PlaylistManager, picks the track from the field or the launching intent, binds the
 * audio and cache services and registers three local broadcast receivers. onStop saves the cache,
 * unbinds and unregisters, so service references and receivers are only usable between onStart and
 * onStop. The service connection callbacks reconcile this screen's playlist with the one the audio
 * service holds, and the receivers feed status, position, download progress and track changes back
 * into the seek bar, status line, buttons and menus. trackIndex names the episode shown, which can
 * differ from the track the service is on, so most checks compare both the playlist and the index.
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

import java.util.Date;

import com.mivorio.dev625086.app648218.AudioService.PlaybackState;
import com.mivorio.dev625086.app648218.CacheItem.CacheStatus;

public class Podcast24411_Episode extends MivorioActivity {

	/**
	 * Stays -1 until onCreate looks up the podcast id; showTrack uses it to label its analytics
	 * event.
	 */
	int	activityId = -1;
	/**
	 * Static, so one checker instance serves every instance of this screen.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Kept as fields so updateControls can swap these same two listener instances onto the button
	 * container as playback starts and stops.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Captured in onCreateOptionsMenu and null before the menu is built, which is why every method
	 * that touches these items checks for null first.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * May be replaced by the audio service's own instance in onServiceConnected when both describe
	 * the same playlist, so that both sides share one object's current index and state.
	 */
	private Playlist playlist;
	/**
	 * The bound flags turn true in onServiceConnected; the requested flags stop onStart from
	 * binding a second time while a connection is still pending. onStop resets both pairs so the
	 * next onStart binds again.
	 */
	private boolean cacheBound;
	private boolean audioBound;
	private boolean cacheBindRequested;
	private boolean audioBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService cacheService;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;

	private final Handler handler = new Handler();

	/**
	 * Index of the episode shown on this screen, -1 when none; saved under "Track" in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * Tint for the icons and time labels, replaced by a theme contrast color or a toolbar swatch
	 * color in applyControlColor.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * Flipped by the blink runnable on each tick, so the current-time label alternates between
	 * visible and invisible.
	 */
	private boolean blinkVisible;

	/**
	 * Static switch that gates the download entries in both the context menu and the options menu.
	 */
	private static boolean downloadEnabled = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private boolean showShareOption = true;
	/**
	 * Mode used by the Play button and the context Play entry; starts as STREAM and is reloaded
	 * from preferences in every onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Starts playback of the shown track in the preferred mode, then records a Play analytics
	 * event.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast24411");
		}
	}

	/**
	 * Pauses, but pausePlayback acts only when the audio service is on this playlist and this
	 * track.
	 */
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The broadcast manager is fetched here so the receivers registered in onStart and removed
		// in onStop all use the same instance.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast24411_activity_title);

		ViewStub musicControlsLayout = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsLayout != null) {
			// Inflates the episode controls into the stub; NO_ID lets the inflated root keep
			// whatever id its own layout gives it.
			musicControlsLayout.setLayoutResource(R.layout.episode_controls);
			musicControlsLayout.setInflatedId(ViewStub.NO_ID);
			View inflatedMusicControlsView = musicControlsLayout.inflate();
			// If inflation yields nothing, the stub is hidden so it takes no space.
			if (inflatedMusicControlsView == null) {
				musicControlsLayout.setVisibility(View.GONE); // Failed to inflate?
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the play, pause and container views means a long press on any of them
			// opens the menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Resolved only once; a later onCreate on the same instance keeps the id already found.
		if (activityId == -1) {
			activityId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24411");
		}

		// The restored index is shown here only if a playlist already exists; otherwise onStart
		// shows it after loading the playlist, since the field survives until then.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24411_PlaylistManager.getLastPlaylist();
				showTrack(newTrackIndex);
			}
		}

		// The ad is loaded into the content layout again in onDelayedAdLoad.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Passing -1 makes applyControlColor derive the tint from the toolbar theme instead of
		// using a given color.
		applyControlColor(-1);
	}

	/**
	 * A color of -1 means derive the tint from the toolbar theme's contrast color; any other value
	 * is used as given. The tint then goes to both icons and all five labels, each looked up by id
	 * and skipped when absent.
	 */
	private void applyControlColor(int color) {

		if (color == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			// When the theme attribute does not resolve (0), controlColor keeps its previous
			// value, so the default or last swatch tint is applied again.
			if (themeId != 0) {
				int themeRes = ThemeUtils.resolveThemeColor(this, themeId);
				color = ThemeUtils.toContrastColor(themeRes);
				controlColor = color;
			}
		} else {
			controlColor = color;
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			// SRC_IN keeps each icon's shape and alpha but replaces its colors with the tint.
			play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(controlColor);
		}
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(controlColor);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(controlColor);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(controlColor);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(controlColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	/**
	 * Lazy lookup, needed because onStop clears the field; callers then read the field directly
	 * after a non-null result.
	 */
	private SeekBar getSeekBar() {

		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {

		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	protected boolean isDetailActivity() {

		return true;
	}

	@Override
	public void onBackPressed() {

		// finish() is called before the superclass handler, so the screen closes even if the
		// superclass would otherwise navigate elsewhere.
		finish();

		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {

		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Stored so onCreate can reopen the same episode after the activity is recreated.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onStart() {

		super.onStart();

		// The playlist is kept across stop and start; only a missing one is fetched again from the
		// manager.
		if (playlist == null) {
			playlist = Podcast24411_PlaylistManager.getLastPlaylist();
		}

		if (playlist != null) {
			int trackIndex = -1;
			// A non-negative field value wins over the intent extra, so a restored or
			// since-changed track is not replaced by the launch intent's original index.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		// Read on every start, so a change made on the preferences screen applies when this screen
		// becomes visible again.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds the audio service with the START action and player type 2; BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (!audioBound && !audioBindRequested) {

			audioBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);

		}
		if (!cacheBound && !cacheBindRequested) {

			cacheBindRequested = true;

			Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started before binding so it keeps running after this screen
			// unbinds in onStop; BIND_IMPORTANT raises its priority while bound.
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

		} else {
			// When already bound, the shared cache file is reloaded and this podcast's file merged
			// in, in the same order the cache connection uses on first connect.
			if (cacheBound) {
				if (cacheService != null) {
					cacheService.switchToFile("audio_cache.dat");
					cacheService.mergeCacheFile("Podcast24411_cache.dat");
				}
			}
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls them, so each start leaves exactly one of each registered.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Without a bound audio service this only re-finds the bar and returns; it runs again from
		// onServiceConnected once the service arrives.
		setupSeekBar();
	}

	/**
	 * Connection to the audio service; the connected callback decides whose playlist wins and
	 * brings the seek bar and menus up to date.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// If the binder no longer holds the service, the method returns without setting
			// audioBound, leaving audioBindRequested true.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			if (audioService == null) {
				return;
			}

			audioBound = true;

			setupSeekBar();

			// Same playlist: adopt the service's instance. Different playlist: hand ours over only
			// when the service is not Preparing, Playing or Paused, so another active playlist is
			// never interrupted. Empty or missing playlist in the service: always hand ours over.
			if (playlist != null) {
				Playlist storedPlaylist = audioService.getPlaylist();
				if (storedPlaylist != null && storedPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(storedPlaylist)) {
						playlist = storedPlaylist;
					} else {
						if (storedPlaylist.playbackState != PlaybackState.Preparing
								&& storedPlaylist.playbackState != PlaybackState.Playing
								&& storedPlaylist.playbackState != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu(); // To ensure that 'Go to
												// current track' item is enabled
												// (if
												// applicable)
				if (audioService != null) {
					// Connecting to a paused service that sits on this very track starts the
					// blink, matching what onPlaybackStateChanged does for Paused.
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == PlaybackState.Paused) {
							AudioItem adjacentItem = playlist.getCurrentItem();
							if (adjacentItem != null
									&& adjacentItem.isSameTrack(audioService.getCurrentItem())) {
								startBlinking();
							}
						}
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the service's playlist only when
				// the service uses player type 2 and the stored class name equals this class or
				// contains the stored suffix, then shows the service's current track.
				Playlist storedPlaylist = audioService.getPlaylist();
				if (storedPlaylist != null && storedPlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String className = Podcast24411_Episode.this.getClass().getName();
						if (className.equals(storedPlaylist.activityClassName)
								|| className.contains(storedPlaylist.activityClassSuffix)) {
							playlist = storedPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * startService delivers the command in the intent; binding happens only when not yet bound,
	 * otherwise setupSeekBar refreshes at once because onServiceConnected will not fire again.
	 */
	private void startAudioService(Intent audioIntent) {

		startService(audioIntent);

		if (!audioBound) {
			audioBindRequested = true;
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Connection to the cache service; on connect it loads the cache files and shows the shown
	 * track's status, progress and menu state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			if (cacheService != null) {

				// The shared cache file is loaded first and this podcast's file merged into it, so
				// status lookups see both.
				cacheService.switchToFile("audio_cache.dat");
				cacheService.mergeCacheFile("Podcast24411_cache.dat");

				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {

						updateCacheStatus(track.url);
						
						boolean sameTrack = false;

						if (audioService != null) {

							// When the audio service is on this track, the live position already
							// shown by setupSeekBar stands; otherwise the bar is restored from the
							// saved progress.
							if (playlist.isSamePlaylist(audioService.getPlaylist())
									&& audioService.lastTrackIndex == trackIndex) {
								
								sameTrack = true;
							}
						}

						if (!sameTrack) {
							restoreCachedProgress(track.url);
						}
					}

					// Called once the playlist is known so the download, cancel and delete items
					// match the track's cache status.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			cacheBound = false;
			cacheService = null;
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Podcast24411_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Podcast Episode";
	}

	@Override
	public void onStop() {

		super.onStop();

		// Saving runs before unbinding, while cacheService still holds the reference.
		AudioCacheService.requestSaveCache(this, cacheService);

		// Both flags are cleared along with the reference so the next onStart binds again instead
		// of assuming a live connection.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing the views stops the one-second progressUpdater loop, which returns when seekBar
		// is null; the lazy getters find the views again later.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Each branch ignores broadcasts for any URL other than getCurrentFile(), so downloads of
	 * other episodes never change this screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			// Refreshes the menus when the loaded file is one of the two cache files this screen
			// reads.
			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast24411_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (url != null && url.length() > 0) {

					if (url.equals(getCurrentFile())) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateMenuItems();
						showCacheStatus(CacheStatus.DOWNLOADED);
						saveCacheStatus(Podcast24411_Episode.this, url, CacheStatus.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFile())) {
						// Shows the deleted message, then after 4500 ms replaces it with PLAYING,
						// PAUSED or the cache status, depending on what the audio service is doing
						// at that moment.
						showStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showCacheStatus(CacheStatus.PLAYING);
										} else {
											if (audioService.isPaused()) {
												showCacheStatus(CacheStatus.PAUSED);
											} else {
												if (cacheService != null) {
													showCacheStatus(cacheService.getStatus(getCurrentFile()));
												}
											}
										}
									} else {
										if (cacheService != null) {
											showCacheStatus(cacheService.getStatus(getCurrentFile()));
										}
									}

									updateMenuItems();
								}

							}, 4500l);
						}
						Toast.makeText(Podcast24411_Episode.this,
								context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFile())) {
						showCacheStatus(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFile())) {
						// A non-empty error text from the service is shown inside the
						// error_message format; otherwise the generic ERROR label is used.
						final String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							showCacheStatus(CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the file under FILE rather than FROM_URI;
				// CacheStatus.valueOf requires the STATUS extra to be the exact name of a
				// constant.
				final String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						final String statusName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
						if (statusName != null) {
							CacheStatus status = CacheStatus.valueOf(statusName);
							showCacheStatus(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Static and reads all state from the given activity; it returns without storing when the URL,
	 * cache service or playlist is missing. The play position is stored with the status only when
	 * the audio service is on the shown track; for example a position of 42000 gives
	 * setProgressAndStatus(url, 42000, status), otherwise setStatus leaves the saved position
	 * untouched.
	 */
	private static void saveCacheStatus(Podcast24411_Episode activity, final String url, final CacheStatus status) {

		if (url == null) {
			return;
		}
		if (activity.cacheService == null) {
			return;
		}
		if (activity.playlist == null) {
			return;
		}

		int seekPos;
		if (activity.isPlayingCurrentTrack()) {
			seekPos = activity.audioService.getCurrentPosition();
		} else {
			seekPos = -1;
		}
		if (seekPos != -1) {
			activity.cacheService.setProgressAndStatus(url, seekPos, status);
		} else {
			activity.cacheService.setStatus(url, status);
		}
	}

	/**
	 * Builds the long-press menu from the shown track's cache and playback state; the header is
	 * set even when no items can be added.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without the cache service or a playlist, the menu keeps only its header.
		if (cacheService == null || playlist == null) {
			return;
		}

		AudioItem track = playlist.getItem(trackIndex);
		// This branch covers tracks that are not downloadable or are already cached, so only Play,
		// Pause and Stop are offered, each depending on whether the service is on this track and
		// playing or paused.
		if (track == null || !track.isDownloadable() || cacheService.hasCachedFile(getCurrentFile())) {
			if (audioService == null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play); // Play
				}
			} else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play); // Play
				}
				// Pause
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				// Stop
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		} else {

			// Otherwise download entries appear when downloads are enabled and the status allows a
			// new download, and Cancel appears while the file is queued or downloading.
			if (downloadEnabled && isDownloadable(getCurrentFile())) {

				addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play); // Download
																						// and
																						// play
				addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download); // Download
			}
			if (isQueuedOrDownloading(getCurrentFile())) {

				addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download); // Cancel
																						// download
			}

			// Stream is offered unless the file is already streaming, downloading, downloaded,
			// playing or paused.
			CacheStatus streamStatus = cacheService.getStatus(getCurrentFile());
			if (streamStatus != CacheStatus.STREAMING && streamStatus != CacheStatus.DOWNLOADING
					&& streamStatus != CacheStatus.DOWNLOADED && streamStatus != CacheStatus.PLAYING
					&& streamStatus != CacheStatus.PAUSED) {
				addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream); // Stream
			}

			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause); // Pause
			}
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop); // Stop
			}
		}
		// Rewind and Delete are added in either branch: Rewind when the bar is past zero, Delete
		// when a cached copy exists.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind); // Rewind
		}
		if (cacheService.hasCachedFile(getCurrentFile())) {
			addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete); // Delete
		}
	}

	/**
	 * The findItem check keeps each id at most once in the menu.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleRStringId) {

		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleRStringId);
		}
	}

	/**
	 * Handles the ids 11 to 19 added in onCreateContextMenu; anything else goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Intent serviceIntent;
		switch (item.getItemId()) {
		case 11:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					// A fresh request code per PendingIntent keeps separate download-and-play
					// requests from being merged into one PendingIntent.
					int requrestCode = RequestCodes.next();
					PendingIntent intent = Podcast24411.createPlayPendingIntent(this, playlist,
							trackIndex, trackItem.title, requrestCode);
					// With the cache service bound the call is direct; otherwise a DOWNLOAD intent
					// with the AUTOPLAY flag and the play intent asks the service to start
					// playback when the file is ready.
					if (cacheService != null) {

						cacheService.downloadFile(getCurrentFile(), false, true, intent);

					} else {
						serviceIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
						serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
						serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", intent);
						startService(serviceIntent);
					}

					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast24411");
				}
			}
			return true;
		case 12:
			// Plain download without autoplay, by direct call or by intent depending on whether
			// the cache service is bound.
			if (cacheService != null) {

				cacheService.download(getCurrentFile(), false);
			} else {
				serviceIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
						AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
				serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			return true;
		case 13:
			// Cancel works only with a bound cache service; there is no intent fallback here.
			if (cacheService != null) {

				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case 14:

			startPlayback(PlayerType.STREAM);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast24411");

			return true;
		case 15:

			startPlayback(playMode);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast24411");

			return true;
		case 16:
			// Pausing is limited to the case where the service is on this playlist and this track.
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;

		case 17:
			// Stop is sent only when the service holds this playlist, so stopping from here cannot
			// stop another podcast's playback.
			if (isPlaylistActive()) {

				serviceIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(serviceIntent);
			}
			return true;

		case 18:

			if (isPlaylistActive()) {
				// Seeks the service to 0 and resets the saved progress of the playlist's current
				// item, which is the one the service plays; the bar is reset only if that is also
				// the shown track.
				audioService.seekTo(0);
				if (cacheService != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.url, 0);
						}
					}
				}
				if (getSeekBar() != null) {

					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}

			return true;
		case 19:
			// Delete goes straight to the bound cache service or, when unbound, through a DELETE
			// intent carrying the URL.
			if (cacheService != null) {

				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				serviceIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(),
						AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
				startService(serviceIntent);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Compares the playlist's own current index with the shown track, without asking the audio
	 * service.
	 */
	private boolean isCurrentTrack() {

		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the audio service is bound and holds the same playlist as this screen, whatever
	 * track it is on.
	 */
	private boolean isPlaylistActive() {

		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Adds the track check to isPlaylistActive; for example shown track 3 with service
	 * lastTrackIndex 5 gives false.
	 */
	private boolean isPlayingCurrentTrack() {

		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.lastTrackIndex == trackIndex;
	}

	/**
	 * Turns download progress, cancel and error broadcasts for the shown file into the status
	 * line, progress bar and menu state.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFile())) {

						long currentBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0l);
						long totalBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0l);

						// A total of 0 means the length is unknown, so only the byte count message
						// is shown and the progress bar is left as it is.
						if (totalBytes > 0l) {

							String message = TimeFormatter.formatProgressMessage(context, currentBytes, totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize));
							showStatusMessage(message);

							// Both counts pass through toKilobytes to fit the int range the
							// ProgressBar takes.
							int current = TimeFormatter.toKilobytes(currentBytes);
							int total = TimeFormatter.toKilobytes(totalBytes);
							setDownloadProgress(current, total);
						} else {
							String message = TimeFormatter.formatBytesMessage(context, currentBytes,
									context.getString(R.string.downloading_x_bytesize));
							showStatusMessage(message);
						}

						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFile())) {
						showCacheStatus(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFile())) {

						final String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							showCacheStatus(CacheStatus.ERROR);
						}

						// The bar is hidden on error or cancel so a stale partial progress does
						// not stay on screen.
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}

	}

	/**
	 * Looks the bar up lazily, so it works before the first progress broadcast has found it.
	 */
	private void hideDownloadProgress() {

		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the cache status when it is set and the default otherwise; for example NONE with
	 * default PLAYING gives PLAYING, while DOWNLOADED stays DOWNLOADED. Without a cache service
	 * the default is returned.
	 */
	private CacheStatus resolveCacheState(String url, CacheStatus defaultState) {

		CacheStatus cacheState;
		if (cacheService != null) {
			cacheState = cacheService.getStatus(url);
		} else {
			cacheState = CacheStatus.NONE;
		}

		return cacheState != CacheStatus.NONE ? cacheState : defaultState;
	}

	private CacheStatus getCacheState(String url) {

		// Unlike resolveCacheState this returns NONE as is when nothing is known.
		return cacheService != null ? cacheService.getStatus(url) : CacheStatus.NONE;
	}

	/**
	 * URL of the shown track, or an empty string when there is no playlist or no item at
	 * trackIndex.
	 */
	private String getCurrentFile() {

		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				return currentItem.url;
			}
		}

		return "";
	}

	private boolean isCurrentFile(String filename) {

		// A null or empty name is never treated as the shown file.
		return filename != null && filename.length() > 0 ? filename.equals(getCurrentFile()) : false;
	}

	/**
	 * Returns without doing anything when there is no playlist or trackIndex is outside it.
	 */
	private void startPlayback(PlayerType playerType) {

		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The service gets this playlist, player type 2 and caching before the PLAY intent is
		// sent, so PLAY's TRACK_INDEX refers to this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
		}

		AudioItem trackItem = playlist.getItem(trackIndex);
		if (trackItem != null) {

			// Live streams, local files and local assets are played directly, starting from the
			// seek bar position, which is also stored as the saved progress.
			if (trackItem.isLiveStream() || trackItem.isLocalFile() || trackItem.isLocalAsset()) {
				Intent audioIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
				audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

				int position = getSeekPosition();
				audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);

				if (cacheService != null) {
					cacheService.setProgress(trackItem.url, position);
				}

				showCacheStatus(CacheStatus.PLAYING);

				startAudioService(audioIntent);

				return;

			} else {
				// Downloadable tracks need the cache service to decide between playing a cached
				// file, streaming and downloading; without it a toast is shown.
				if (!trackItem.isLiveStream() && trackItem.isDownloadable()) {

					if (cacheService != null) {
						boolean isCached = cacheService.hasCachedFile(trackItem.url);

						// A cached file is played from the saved position; the label is STREAMING
						// when the service is already prepared on this file and PLAYING otherwise.
						if (isCached) {

							Intent audioIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
							audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

							int position = getSeekPosition();
							audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);

							cacheService.setProgress(trackItem.url, position);

							boolean isCurrentFile = false; 
							if (audioService != null) {
								if (isCurrentFile(audioService.getCurrentItem().url)) {
									if (audioService.isPrepared()) {
										isCurrentFile = true;
									}
								}
							}

							showCacheStatus(isCurrentFile ? CacheStatus.STREAMING : CacheStatus.PLAYING);

							startAudioService(audioIntent);

							return;
						} else {
							// STREAM mode plays without caching first; the label is PLAYING when
							// the service has just completed this same file and STREAMING
							// otherwise.
							if (playerType == PlayerType.STREAM) {

								Intent audioIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
								audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

								int position = getSeekPosition();
								audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);

								cacheService.setProgress(trackItem.url, position);

								boolean isCurrentFile = false; 
								if (audioService != null) {
									if (isCurrentFile(audioService.getCurrentItem().url)) {
										if (audioService.isCompleted()) {
											isCurrentFile = true;
										}
									}
								}

								showCacheStatus(isCurrentFile ? CacheStatus.PLAYING : CacheStatus.STREAMING);

								startAudioService(audioIntent);

								return;
							} else {
								// Any other mode downloads with autoplay, storing the bar position
								// first so playback resumes there. When the status is queued,
								// downloading, downloaded or playing, no download is started.
								if (isDownloadable(trackItem.url)) {

									String url = trackItem.url;
									if (url != null && url.length() > 0) {

										if (StorageUtils.isExternalStorageWritable()) {

											cacheService.setProgress(trackItem.url, getSeekPosition());

											boolean downloadStarted = cacheService.download(url, true);

											// download() reports whether the download began; a
											// refusal is shown as a toast rather than failing
											// silently.
											if (!downloadStarted) {
												Toast.makeText(this, R.string.error_unable_to_start_download,
														Toast.LENGTH_LONG).show();
											}

											return;

										} else {

											Toast.makeText(
													this,
													R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG).show();
										}

									} else {
										return;
									}
								}
							}
						}

					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}

		}
	}

	/**
	 * Acts only when the service is on this playlist and this track. The cache status is set to
	 * PAUSED before the PAUSE command so the saved status matches even if no state broadcast
	 * follows.
	 */
	private void pausePlayback() {

		if (audioService == null) {
			return;
		}
		if (playlist == null) {
			return;
		}

		boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.lastTrackIndex == trackIndex;

		if (isCurrentlyPlaying) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			}

			Intent audioIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class);
			startService(audioIntent);
		}
	}

	/**
	 * Mirrors the audio service's broadcasts on this screen; state changes apply only when they
	 * concern the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
				final String stateAsString = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
				// A missing player type reads as 0, which does not match 2, so such broadcasts
				// fall through to the reset below.
				final int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
				if (playlist != null && playerType == 2) {
					// The new state is applied only when the playlist's current index is the shown
					// track and the broadcast item is that same track; PlaybackState.valueOf
					// requires the exact name of a constant.
					if (currentItem != null && playlist.getCurrentIndex() == trackIndex) {
						AudioItem adjacentItem = playlist.getCurrentItem();
						if (currentItem.isSameTrack(adjacentItem)) {

							PlaybackState newState = PlaybackState.valueOf(stateAsString);
							onPlaybackStateChanged(newState);
							if (PlaybackState.valueOf(stateAsString) == PlaybackState.Playing) {

								updateGoToTrackItem();
							}

							return;
						}
					}
				}

				// Any other state broadcast is about a different track, so this screen returns to
				// its idle look: bar at zero, Play shown, no blinking.
				resetSeekBar();
				updateControls(false);
				stopBlinking();

			} else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for the shown file move the bar and time label and are saved,
				// so the position is restored when the episode is opened again.
				final String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				if (isCurrentFile(filename)) {
					final int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (cacheService != null) {
						cacheService.setProgress(filename, position);
					}
				}
			} else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now-playing text is not shown on this screen
			} else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen follows the service to a new track only when the service plays this
				// playlist and the index changed.
				final int newTrackIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistActive()) {

					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
				// Errors are reported only while the audio service is bound.
				if (audioService != null) {
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Paused playback makes the current time label blink.
	 */
	private void startBlinking() {

		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stopping always leaves the label visible, whatever phase the blink was in.
	 */
	private void stopBlinking() {

		if (blinkTimer == null || timeCurrentText == null) {
			return;
		}

		blinkTimer.stop();
		timeCurrentText.setVisibility(View.VISIBLE);
	}

	/**
	 * Playing restarts the seek bar loop and shows the cache status or PLAYING; Paused blinks and
	 * shows PAUSED; Stopped resets the bar and shows the cache status or STOPPED; Preparing may
	 * show buffering.
	 */
	private void onPlaybackStateChanged(PlaybackState newState) {

		updateControls(newState == PlaybackState.Playing);

		if (newState == PlaybackState.Playing) {

			setupSeekBar();
			stopBlinking();

			CacheStatus cacheState = resolveCacheState(getCurrentFile(), CacheStatus.PLAYING);
			showCacheStatus(cacheState);

		} else {
			if (newState == PlaybackState.Paused) {
				startBlinking();

				CacheStatus cacheState = CacheStatus.PAUSED;
				showCacheStatus(cacheState);
			} else if (newState == PlaybackState.Stopped) {

				resetSeekBar();

				stopBlinking();

				CacheStatus cacheState = resolveCacheState(getCurrentFile(), CacheStatus.STOPPED);
				showCacheStatus(cacheState);
			} else if (newState == PlaybackState.Preparing) {
				stopBlinking();

				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						if (track.isDownloadable()) {
							// Buffering is shown only for downloadable tracks without a cached
							// copy.
							if (cacheService == null || !cacheService.hasCachedFile(track.url)) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}

	// Brings the controls in line with the audio service's current state
	private void refreshPlaybackState() {

		// Same mapping as onPlaybackStateChanged, but the state is read from the bound service,
		// and the buttons follow audioService.isPlaying() for whatever track it plays.
		if (audioService == null) {
			return;
		}

		updateControls(audioService.isPlaying());

		PlaybackState state = audioService.getState();
		if (state == PlaybackState.Playing) {

			setupSeekBar();
			stopBlinking();

			CacheStatus cacheState = resolveCacheState(getCurrentFile(), CacheStatus.PLAYING);
			showCacheStatus(cacheState);

		} else {
			if (state == PlaybackState.Paused) {
				startBlinking();

				CacheStatus cacheState = CacheStatus.PAUSED;
				showCacheStatus(cacheState);
			} else if (state == PlaybackState.Stopped) {

				resetSeekBar();

				stopBlinking();

				CacheStatus cacheState = resolveCacheState(getCurrentFile(), CacheStatus.STOPPED);
				showCacheStatus(cacheState);
			} else if (state == PlaybackState.Preparing) {
				stopBlinking();

				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						if (track.isDownloadable()) {
							if (cacheService == null || !cacheService.hasCachedFile(track.url)) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each tick sets the label to the current phase, then flips the phase, so consecutive ticks
	 * alternate visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {

			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Go-to-current-track is shown only when the service holds this playlist and its current
		// index is neither -1 nor the shown track; for example current 4 and shown 2 shows it.
		if (goToCurrentTrackItem != null) {

			if (playlist != null && audioService != null) {
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());

				int currentTrackIndex = playlist.getCurrentIndex();
				boolean isCurrentTrack = currentTrackIndex == -1 || currentTrackIndex == trackIndex;

				goToCurrentTrackItem.setVisible(isPlaylistActive && !isCurrentTrack);

			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}
		// With downloads enabled and both the cache service and playlist present, the items follow
		// the track's cache state; otherwise all three are hidden.
		if (downloadEnabled && cacheService != null && playlist != null) {

			final String uri = getCurrentFile();

			AudioItem track = playlist.getItem(trackIndex);

			boolean isDownloadable;
			// A track counts as downloadable only when its item allows download and no cached copy
			// exists yet.
			if (track != null && track.isDownloadable() && !cacheService.hasCachedFile(uri)) {
				isDownloadable = true;
			} else {
				isDownloadable = false;
			}
			
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				// Here cancel is shown while queued or downloading; updateMenuItems shows it only
				// while downloading.
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				// Delete depends only on a cached copy of a downloadable track.
				deleteItem.setVisible(track != null && track.isDownloadable() && cacheService.hasCachedFile(getCurrentFile()));
			}

		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Recomputes the go-to-current-track visibility and rebuilds the menu only when it changed.
	 */
	private void updateGoToTrackItem() {

		if (goToCurrentTrackItem == null) {
			return;
		}

		boolean wasVisible = goToCurrentTrackItem.isVisible();
		boolean isVisible = audioService != null && trackIndex != -1 && isPlaylistActive()
				&& !isCurrentTrack();
		if (wasVisible != isVisible) {

			goToCurrentTrackItem.setVisible(isVisible);

			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * setIntent makes later onStart calls read this intent's TRACK_INDEX; the playlist is replaced
	 * only when the manager has one.
	 */
	@Override
	public void onNewIntent(Intent intent) {

		if (intent != null) {

			setIntent(intent);

			Playlist newPlaylist = Podcast24411_PlaylistManager.getLastPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int tapeIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (tapeIndex != -1) {

				showTrack(tapeIndex);
			}
		}
	}

	/**
	 * Shows the item at newTrackIndex and brings status, progress, duration, menus and controls in
	 * line with it; an index with no item leaves everything, trackIndex included, unchanged.
	 */
	private void showTrack(int newTrackIndex) {

		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(newTrackIndex);
		if (item == null) {
			return;
		}

		this.trackIndex = newTrackIndex;

		final String header = item.title;
		final String body = item.description;
		String subHeader = "";
		if (item.publishedDate != null && item.publishedDate.length() > 0) {
			// A parsable date is shown relative to now at minute resolution with abbreviations; an
			// unparsable one is shown as its raw text.
			Date date = DateParser.parse(item.publishedDate);
			Date now = new Date();
			if (date != null) {
				subHeader = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				subHeader = item.publishedDate;
			}
		}

		TextView tv = (TextView)findViewById(R.id.title_text);
		if (tv != null) {
			tv.setText(header);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		// Shows the one-based position; for example index 2 in a list of 10 formats x_of_y with 3
		// and 10.
		String currentTextLabel = this.trackIndex != -1 && playlist != null ? getString(
				R.string.x_of_y, this.trackIndex + 1, playlist.size()) : null;
		if (trackText != null) {
			if (currentTextLabel != null) {
				trackText.setText(currentTextLabel);
				trackText.setVisibility(View.VISIBLE);

			} else {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (subHeader != null && subHeader.length() > 0) {
			if (dateText != null) {
				dateText.setText(subHeader);
				dateText.setVisibility(View.VISIBLE);

			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		tv = (TextView)findViewById(R.id.description_text);
		if (tv != null) {
			// A null description is replaced by the no_description text.
			tv.setText(body == null ? getString(R.string.no_description) : body);
		}

		TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
		View artistLineView = (View)findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		final String artistName = "";
		if (artistName.length() > 0) {
			if (artistHeadingText != null) {
				artistHeadingText.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText("");
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingText != null) {
				artistHeadingText.setVisibility(View.GONE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		updateCacheStatus(item.url);

		// The progress bar stays only while this track is downloading.
		if (getCacheState(item.url) != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}

		// Saved progress is restored first, then a positive duration sets the bar's maximum to
		// duration times 1000; for example 90 gives 90000.
		restoreCachedProgress(item.url);

		if (item.duration > 0) {
			String totalTimeText = TimeFormatter.formatDuration(item.duration);
			setTotalTime(totalTimeText);
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		updateGoToTrackItem();

		updateMenuItems();

		// Refreshing playback state last lets a live service state override the saved progress
		// shown just above.
		refreshPlaybackState();

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, activityId) + ")", "Show Track", item.title);
	}

	/**
	 * Puts the bar at zero and the label at "0:00"; the label is set even when there is no bar.
	 */
	private void resetSeekBar() {

		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Fills the bar from the live service when it is playing this track, or from saved progress
	 * otherwise, attaches the seek listener and updates the buttons.
	 */
	private void setupSeekBar() {

		// Always looks the bar up again, since onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null) {
			return;
		}

		boolean isPlaylistActive;
		if (playlist != null) {
			isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
		} else {
			isPlaylistActive = false;
		}
		boolean isPlayingCurrentTrack = isPlaylistActive && audioService.lastTrackIndex == trackIndex;

		// Live case: the range is the service duration, the label shows the position, and the
		// update loop is scheduled only while actually playing.
		if (audioService.isActive() && isPlayingCurrentTrack) {
			int max = audioService.getDuration();
			seekBar.setMax(max);

			int position = audioService.getCurrentPosition();
			String currentTimeText;
			if (position > 0) {
				seekBar.setProgress(position);
				currentTimeText = TimeFormatter.formatTime(position);
			} else {
				currentTimeText = "0:00";
				seekBar.setProgress(0);
			}

			setCurrentTime(currentTimeText);

			int maxTime = audioService.getDuration();
			String totalTimeText = "0:00";
			if (maxTime > 0) {
				totalTimeText = TimeFormatter.formatTime(maxTime);
			}
			setTotalTime(totalTimeText);

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// Otherwise the saved position is shown; for example a bar maximum of 0 with a saved
			// 30000 is first raised to 30000 so the progress is not clipped.
			AudioItem track = playlist != null ? playlist.getItem(trackIndex) : null;
			if (cacheService != null && track != null) {
				int savedPosition = cacheService.getSavedPosition(track.url);
				if (savedPosition > 0) {
					if (seekBar.getMax() < savedPosition) { seekBar.setMax(savedPosition); }
					seekBar.setProgress(savedPosition);
					setCurrentTime(TimeFormatter.formatTime(savedPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// Do nothing
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

				// Do nothing
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Only user drags act: the service seeks only when it is on this track, while the
				// label and saved progress are updated in every case, so a later start resumes at
				// the dragged spot.
				if (fromUser && audioService != null) {

					boolean isPlaylistActive = playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlayingCurrentTrack = isPlaylistActive
							&& audioService.lastTrackIndex == trackIndex;

					if (isPlayingCurrentTrack) {
						audioService.seekTo(progress);
					}

					setCurrentTime(TimeFormatter.formatTime(progress));
					if (cacheService != null) {
						cacheService.setProgress(getCurrentFile(), progress);
					}
				}
			}
		});

		// The pause button shows only when the service is playing and on this track.
		boolean isPlaying = audioService.isPlaying() && isPlayingCurrentTrack;

		updateControls(isPlaying);
	}

	/**
	 * The bar position is the start point for every play request; without a bar playback starts at
	 * 0.
	 */
	private int getSeekPosition() {

		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}

		return 0;
	}

	private void updateCacheStatus(final String url) {

		// Does nothing until the cache service is bound; the cache connection calls it again once
		// bound.
		if (cacheService != null) {

			CacheStatus status = cacheService.getStatus(url);
			showCacheStatus(status);
		}
	}

	private void showCacheStatus(CacheStatus status) {

		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null) {

			// STOPPED and READY clear the line instead of showing a label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Shares the status line with showCacheStatus, so whichever call runs last decides the text.
	 */
	private void showStatusMessage(String text) {

		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Compares each item's visibility with the new value and calls supportInvalidateOptionsMenu
	 * once, only when something changed.
	 */
	private void updateMenuItems() {

		boolean needInvalidate = false;

		if (cacheService != null && playlist != null) {
			final String uri = getCurrentFile();

			AudioItem track = playlist.getItem(trackIndex);

			boolean isDownloadable;
			if (track != null && track.isDownloadable() && !cacheService.hasCachedFile(uri)) {
				isDownloadable = true;
			} else {
				isDownloadable = false;
			}
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean isVisible = isDownloadable && isDownloadable(uri);
				if (wasVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean isVisible = isDownloadable && isDownloading(uri);
				if (wasVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					needInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean isVisible = track != null && track.isDownloadable() && cacheService.hasCachedFile(getCurrentFile());
				if (wasVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					needInvalidate = true;
				}
			}
		} else {

			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needInvalidate = true;
			}
		}

		if (needInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private boolean isDownloadable(String url) {

		if (cacheService == null) {
			return false;
		}

		CacheStatus status = cacheService.getStatus(url);
		// False for queued, downloading, downloaded or playing files and whenever the cache
		// service is unbound.
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
	}

	private boolean isQueuedOrDownloading(String url) {

		if (cacheService == null) {
			return false;
		}

		CacheStatus status = cacheService.getStatus(url);
		// Queued counts here, unlike isDownloading.
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	private boolean isDownloading(String url) {

		if (cacheService == null) {
			return false;
		}

		CacheStatus status = cacheService.getStatus(url);
		return status == CacheStatus.DOWNLOADING;
	}

	/**
	 * The bar shows only while current is below total; for example 512 of 1024 shows it at half,
	 * 1024 of 1024 hides it.
	 */
	private void setDownloadProgress(int current, int total) {

		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {

			downloadProgress.setMax(total);
			downloadProgress.setProgress(current);
			downloadProgress.setVisibility(current < total ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A positive saved position moves the bar there, raising its maximum if needed; zero or none
	 * resets the bar to "0:00". Nothing happens without the cache service.
	 */
	private void restoreCachedProgress(String uri) {

		if (cacheService != null) {
			int savedPosition = cacheService.getSavedPosition(uri);
			if (savedPosition > 0) {
				if (getSeekBar() != null) {
					if (seekBar.getMax() < savedPosition) { seekBar.setMax(savedPosition); }
					seekBar.setProgress(savedPosition);
					setCurrentTime(TimeFormatter.formatTime(savedPosition));
				}
			} else {
				resetSeekBar();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references are what updateMenuItems and onPrepareOptionsMenu later show or hide.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Share is pinned to the toolbar with its icon when enabled and removed from the menu
		// otherwise.
		if (showShareOption) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int colorWithAlpha) {

		// -1 means no swatch, so the backgrounds are left alone, but the tint is still applied
		// from colorWithAlpha.
		if (color != -1) {

			toolbarColor = color;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyControlColor(colorWithAlpha);
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
		{
			if (playlist != null) {
				// Jumps to the playlist's current track, with toasts for a missing current track
				// or missing playlist.
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					showTrack(trackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			return true;
		}
		case R.id.stop:

			// Like the context Stop, this stops only this playlist's playback.
			if (isPlaylistActive()) {

				Intent stopIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}

			return true;
		case R.id.rewind:
		{

			// Same steps as the context Rewind entry.
			if (isPlaylistActive()) {

				audioService.seekTo(0);

				if (cacheService != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.url, 0);
						}
					}
				}

				if (getSeekBar() != null) {

					if (isPlayingCurrentTrack()) {

						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}

			return true;
		}
		case R.id.delete:
			// Same as the context Delete entry.
			if (cacheService != null) {

				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		case R.id.download:
			// Same as the context Download entry, without autoplay.
			if (cacheService != null) {

				cacheService.download(getCurrentFile(), false);
			} else {
				intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (cacheService != null) {

				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case R.id.preferences:
		{

			// Returning from preferences runs onStart again, which reloads playMode.
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);

			return true;
		}

		case R.id.share:
		{

			// Builds "title (artist, album, date) url" from whichever parts exist; for example
			// title "Ep 1", artist "Host", no album and a parsable date gives "Ep 1 (Host, <date>)
			// <url>". Unparsable dates are left out.
			String title = "";
			String text = getTitle().toString();
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {

					title = trackItem.title;
					String providerText = trackItem.artist;
					String providerUrl = trackItem.album;
					String itemDateText = trackItem.publishedDate;

					boolean isProviderTextAvailable = providerText != null && providerText.length() > 0;
					boolean isProviderUrlAvailable = providerUrl != null && providerUrl.length() > 0;
					boolean isItemDateTextAvailable = itemDateText != null && itemDateText.length() > 0;

					if (isProviderTextAvailable || isProviderUrlAvailable || isItemDateTextAvailable) {

						title += " (";
						if (isProviderTextAvailable) {
							title += providerText;
							if (isProviderUrlAvailable) {
								title += ", " + providerUrl;
							}
							if (isItemDateTextAvailable) {
								Date itemDate = DateParser.parse(itemDateText);
								if (itemDate != null) {
									title += ", " + DateUtils.formatDateTime(this, itemDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (isProviderUrlAvailable) {
							title += providerUrl;

							if (isItemDateTextAvailable) {
								Date itemDate = DateParser.parse(itemDateText);
								if (itemDate != null) {
									title += ", " + DateUtils.formatDateTime(this, itemDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (isItemDateTextAvailable) {
							Date itemDate = DateParser.parse(itemDateText);
							if (itemDate != null) {
								title += DateUtils.formatDateTime(this, itemDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}

					title += " ";
					title += trackItem.url;
				}

				text = title;
			}

			// Plain text is shared with the listening_to format wrapped around the composed text.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");

			String startMessage = getString(R.string.listening_to, text);
			intent.putExtra(Intent.EXTRA_TEXT, startMessage);

			startActivity(intent);

			return true;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	private void setCurrentTime(String label) {

		// Lazily finds the label, so time updates work after onStop cleared other views.
		if (timeCurrentText == null) {
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentText != null) {
			timeCurrentText.setText(label);
		}
	}

	private void setTotalTime(String label) {

		if (timeTotalText == null) {
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}

		if (timeTotalText != null) {
			timeTotalText.setText(label);
		}
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		// Reloads the ad into the same layout that onCreate used.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {

		// Stopping the timer before destruction keeps it from toggling the label of a destroyed
		// screen.
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Shows exactly one of Play or Pause and points the container's click at the matching
	 * listener, so tapping anywhere on it toggles playback.
	 */
	private void updateControls(boolean isPlaying) {

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Updates the bar and label once per second while the service is on this track; it returns
	 * when the bar was cleared by onStop or the service is unbound.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (seekBar == null) {
				return;
			}

			if (audioService == null) {
				return;
			}

			// While paused the position is refreshed once but the runnable is not reposted, so the
			// loop ends until setupSeekBar starts it again.
			if (audioService.isPlaying() || audioService.isPaused()) {

				boolean isPlaylistActive = playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isPlayingCurrentTrack = isPlaylistActive
						&& audioService.lastTrackIndex == trackIndex;

				if (isPlayingCurrentTrack) {
					int position = audioService.getCurrentPosition();
					String currentTimeText;
					if (position > 0) {
						seekBar.setProgress(position);
						currentTimeText = TimeFormatter.formatTime(position);
					} else {
						currentTimeText = "0:00";
						seekBar.setProgress(0);
					}

					setCurrentTime(currentTimeText);
				}

				if (audioService.isPlaying()) {

					// Reposting every 1000 ms while playing keeps the loop going.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

}
