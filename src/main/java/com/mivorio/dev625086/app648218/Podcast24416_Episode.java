/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * stream, download, cancel or delete its audio. The screen binds to AudioService for playback and
 * to AudioCacheService for downloaded files, saved positions and per-URL cache status. Both are
 * bound in onStart and released in onStop, and nearly every method checks for a null service.
 * Three local broadcast receivers, registered in onStart, push service events into the seek bar,
 * time labels, status text, play/pause buttons and options menu. Each receiver acts only on events
 * that concern the episode at trackIndex, and showItem is what switches trackIndex and redraws the
 * episode details.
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
 * Overrides several MivorioActivity hooks near the end of the class: the layout, toolbar swatch
 * colours, parent lookup, analytics names and delayed ad loading.
 */
public class Podcast24416_Episode extends MivorioActivity {
	/**
	 * When false, onPrepareOptionsMenu hides the download, cancel and delete items, and
	 * onCreateContextMenu leaves out both download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Item ids for entries added in onCreateContextMenu and dispatched in onContextItemSelected;
	 * any id not matched there falls through to the superclass handler.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Holds -1 until onCreate resolves it through AppUtils; showItem uses it to build the podcast
	 * title for its analytics event.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen, with -1 meaning none. It is compared with the
	 * playlist's current index and the service's lastTrackIndex to decide whether a playback event
	 * belongs to this screen.
	 */
	private int trackIndex = -1;
	/**
	 * Read only in onCreateOptionsMenu: true pins the share item to the toolbar, false removes it
	 * from the menu.
	 */
	private boolean showShareItem = true;

    /**
     * Starts as STREAM, then onStart replaces it with the user's preferred mode; the play button
     * and the context Play entry pass it to playItem.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Static, so every instance of this screen shares one checker for isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Runs the delayed status refresh that follows a cache DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the play/pause icons and the text views next to them; setToolbarColor overwrites it
	 * whenever a colour is resolved.
	 */
	private int controlsColor = -536870913;
	/**
	 * Last toolbar swatch colour, applied as the background of the controls bar and the episode
	 * header.
	 */
	private int swatchColor;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected and onStop; together with
	 * serviceBinding it keeps onStart and startAndBind from binding twice.
	 */
	private boolean serviceBound = false;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set just before bindService and cleared only in onStop, so a bind that is still pending is
	 * not requested again from onStart.
	 */
	private boolean serviceBinding = false;
	/**
	 * Plays the same role for the cache service as serviceBinding does for the audio service.
	 */
	private boolean cacheServiceBinding;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Flipped on every blink tick, so the time label alternates between visible and hidden.
	 */
	private boolean blinkVisible;
	
	// Toggles the current time display on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		
		@Override
		public void run() {
			// timeCurrentView is looked up lazily by setCurrentTime, so ticks that arrive before
			// any time has been shown do nothing.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private TextView statusTextView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;

	/**
	 * Falls back to 0 when the layout has no seek bar. playItem sends this value as SEEK_TO, so
	 * the bar's position (live, restored or dragged) is where playback resumes.
	 */
	private int getSeekProgress() {
		int p = 0;
		if (getSeekBar() != null) {
			p = seekBar.getProgress();
		}
		return p;
	}

	/**
	 * Looks the view up once and keeps it; onStop clears the field, so the next call after a
	 * restart finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. Every broadcast
	 * handler checks for a non-empty URI before comparing, so an empty result never matches an
	 * event.
	 */
	private String getCurrentFileUri() {
		String uri = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				uri = audioItem.url;
			}
		}
		return uri;
	}

	/**
	 * Reconciles this screen's playlist with whatever the audio service already holds, so a
	 * playback session started elsewhere is neither interrupted nor shown wrongly.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through a reference whose get() may return null; in
			// that case the connection is ignored and serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService != null) {
				serviceBound = true;
				setupSeekBar();
				if (playlist != null) {
					// ensure the audio service has the correct playlist set
					Playlist currentServicePlaylist = audioService.getPlaylist();
					// An absent or empty service playlist is simply replaced by ours and tagged
					// with player type 2, the value the receivers later require before acting on a
					// state event.
					if (currentServicePlaylist == null || currentServicePlaylist.size() == 0){
						// No playlist set in service
						audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
					} else {
						// See if it's the same playlist
						if (playlist.isSame(currentServicePlaylist)) {
							// same playlist
							playlist = currentServicePlaylist;
						} else {
							// Different playlist
							if (currentServicePlaylist.playbackState != PlaybackState.Preparing
								&& currentServicePlaylist.playbackState != PlaybackState.Playing
								&& currentServicePlaylist.playbackState != PlaybackState.Paused) {
								// Different playlist and service is not busy playing one	
								audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
							}	
						}
					}
					// Forces onPrepareOptionsMenu to run again now that the service is known,
					// since the go-to-current-track item depends on it.
					supportInvalidateOptionsMenu();
					// Now make sure that track buttons, etc. are proper state
					if (audioService != null) {
						// If the service is paused on the very track this screen shows, the time
						// label resumes blinking, just as it does after a Paused broadcast.
						if (playlist.getCurrentIndex() == trackIndex &&
							audioService.state == PlaybackState.Paused) {
							// Current track is paused?
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								if (audioItem.isSameTrack(audioService.getCurrentItem())) {
									// Blink.
									startBlink();
								}
							}
						}
					}
				} else {
					// Adopt the service's playlist if it belongs to this activity
					Playlist currentServicePlaylist = audioService.getPlaylist();
					// With no playlist of its own, the screen adopts the service's playlist, but
					// only when it is tagged with player type 2 and its recorded activity class
					// name matches this class exactly or by suffix. It then shows the service's
					// current track.
					if (currentServicePlaylist != null 
							&& currentServicePlaylist.size() > 0
							&& audioService.getPlayerType() == 2){
						String podcastClassName = Podcast24416_Episode.this.getClass().getName();
						if (podcastClassName.equals(currentServicePlaylist.activityClassName)
								|| podcastClassName.contains(currentServicePlaylist.activityClassSuffix)) {
							playlist = currentServicePlaylist;
							showItem(playlist.getCurrentIndex());
						}
					} 
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The framework calls this only when the service process is lost unexpectedly; onStop
			// does its own cleanup.
			serviceBound = false;
			audioService = null;
		}
	};
	/**
	 * Once the cache service is ready, loads the cache data this screen relies on and shows the
	 * cached status and saved position for the current episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// Selects the shared cache file and then merges this podcast's file into it.
				// onStart repeats the same pair of calls when the connection already exists.
				audioCacheService.switchToFile("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast24416_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFromCache(item.url);
						// When the service is on the same playlist and its last track is this one,
						// the seek bar follows live playback, so the saved position must not
						// overwrite it.
						boolean fresh = audioService != null && playlist.isSame(audioService.getPlaylist()) && (audioService.lastTrackIndex == trackIndex);
						if (!fresh) {
							restoreProgress(item.url);
						}
					}
					// The download, cancel and delete items all need cache status, which only
					// becomes available at this point.
					refreshMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Fills the seek bar from live playback when the service is active on this track, and
	 * otherwise from the position saved in the cache. It does nothing while the audio service is
	 * unbound, so the connection callback calls it again. Each call installs a new change
	 * listener, replacing the previous one.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean fresh = false;
				if (playlist != null) {
					// Stays false without a playlist, so a service playing some other list never
					// drives this bar.
					fresh = playlist.isSame(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;
				}
				// Live branch: the bar's max is set to the service duration and its progress to
				// the current position. A position of 0 or less shows 0:00 instead of being
				// formatted.
				if (audioService.isActive() && fresh) {
					seekBar.setMax(audioService.getDuration());
					int progress = audioService.getCurrentPosition();
					String text;
					if (progress > 0) {
						seekBar.setProgress(progress);
						text = TimeFormatter.formatTime(progress);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);
					int duration = audioService.getDuration();
					setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
					if (audioService.isPlaying()) {
						// The update loop starts only while playing. progressUpdater reposts
						// itself every second and stops on its own once playback is no longer
						// Playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					AudioItem currentItem = null;
					if (playlist != null) {
						currentItem = playlist.getItem(trackIndex);
					}
					if (audioCacheService != null && currentItem != null) {
						int restore = audioCacheService.getSavedPosition(currentItem.url);
						String text;
						if (restore > 0) {
							// SeekBar clamps progress to its max, so the max is raised first. For
							// example, with max 0 and a saved position of 90000, the max becomes
							// 90000 and the thumb shows the real spot instead of 0.
							if (seekBar.getMax() < restore) seekBar.setMax(restore);
							seekBar.setProgress(restore);
							text = TimeFormatter.formatTime(restore);
						} else {
							seekBar.setProgress(0);
							text = "0:00";
						}
						setCurrentTime(text);
					} else {
						seekBar.setProgress(0);
					}
				}
				// Only user drags matter here, because programmatic setProgress calls arrive with
				// fromUser false and would otherwise echo positions back to the service.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && audioService != null) {
							// The service seeks only when it is on this track. Otherwise only the
							// label and the saved cache position change, and the next playItem
							// starts from the dragged point through getSeekProgress.
							boolean fresh = (playlist != null && playlist.isSame(audioService.getPlaylist())) && audioService.lastTrackIndex == trackIndex;
							if (fresh) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentFileUri(), progress);
							}
						}
					}
				});
				// In the saved-position branch fresh is false, so the pause button shows only when
				// the service is actively playing this very track.
				updatePlayPauseButtons(audioService.isPlaying() && fresh);
			}
		}
	}

	/**
	 * Plays in the user's preferred mode and logs a Play event; the return value of
	 * getActivityTitleForAnalytics is discarded here.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			playItem(playbackMode);		
			// Log
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast24416");
		}	
	}
	/**
	 * One instance is reused, so updatePlayPauseButtons can swap the click target of the buttons
	 * area without creating new listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Pausing happens only if the service is currently on this screen's track; see pauseIfCurrent.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pauseIfCurrent();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();


	/**************************************************
    * BroadcastReceivers
    **************************************************/
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Receives playback broadcasts from AudioService. State, position and track events update
		 * the UI only when they refer to this playlist and track. ERROR events are shown whenever
		 * the service is bound.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
				// AudioService state changed
				final String extra = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
				// An event counts as ours only if it carries player type 2, our playlist's current
				// index equals trackIndex, and the broadcast item is the same track as that
				// current item.
				boolean match = playerType == 2 
							&& playlist != null 
							&& item != null 
							&& (playlist.getCurrentIndex() == trackIndex) 
							&& item.isSameTrack(playlist.getCurrentItem());
				if (match) {					
					// Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
					// constant name.
					PlaybackState newState = AudioService.PlaybackState.valueOf(extra);
					updatePlayPauseButtons(newState == PlaybackState.Playing);
					if (newState == PlaybackState.Playing) {
						setupSeekBar();
						stopBlink();
						// A stored cache status such as DOWNLOADED wins over the generic PLAYING
						// label; PLAYING is used only when the cache reports NONE.
						setStatusTextFor(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));					
					} else if (newState == PlaybackState.Paused) {
						startBlink();
						setStatusTextFor(CacheItem.CacheStatus.PAUSED);					
					} else if (newState == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						setStatusTextFor(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
					} else if (newState == PlaybackState.Preparing) {
						// Buffering is shown only for downloadable items with no cached file,
						// because local or cached audio prepares without a network wait.
						stopBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isDownloadable()) {
								boolean cached = false;
								if (audioCacheService != null) {
									cached = audioCacheService.hasCachedFile(audioItem.url);
								}
								if (!cached) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					// Once playback runs, the playlist's current track may differ from the one
					// shown, so the go-to-current-track item is re-evaluated.
					if (AudioService.PlaybackState.valueOf(extra) == AudioService.PlaybackState.Playing) {
						updateGotoItemVisibility();
					}
				} else {
					// Service event for other track or playlist
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();				
				}	
				
			} else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
				// Service position changed
				String fileUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				// Position events are matched by URL. Besides moving the bar and label, the
				// position is saved in the cache so that reopening the episode resumes from it.
				boolean currentTrack = isCurrentTrackName(fileUri);
				if (currentTrack) {
					int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileUri, position);
					}
				}

			} else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Service now playing text changed

			} else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
				// Service current track changed
				int trackIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast24416_Episode.this.trackIndex && isServiceOnThisPlaylist()) {
					showItem(trackIndex);
				}

			} else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound and are not matched to a
				// track.
				if (audioService != null) {
					setStatusTextFor(CacheItem.CacheStatus.ERROR);
				}
			}
		}
		
	}

	/**
	 * Receives cache-service broadcasts about loading, download state, deletion and status
	 * changes. Every handler except LOADED acts only when the broadcast URI equals the URI of the
	 * episode on screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				if (filename != null) {
					// These are the two file names selected and merged in the cache connection
					// callback, so only loads of this screen's cache data trigger a menu refresh.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast24416_cache.dat")) {
						refreshMenuItems();
					}
				}
				
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					refreshMenuItems();
				}
				
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)) {
				// A finished download hides the progress bar and records DOWNLOADED. If the
				// service is playing this track, its current position is saved together with the
				// status so the resume point is not lost.
				String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();		
					refreshMenuItems();
					setStatusTextFor(CacheItem.CacheStatus.DOWNLOADED);
					if (audioCacheService != null) {			
						if (playlist != null) {
							if (isServicePlayingThisTrack()) {
								// Store latest playing spot
								int pos = audioService.getCurrentPosition();
								// A position of -1 is treated as no usable position, and only the
								// status is stored.
								if (pos != -1) {
									audioCacheService.setProgressAndStatus(fromUri, pos, CacheItem.CacheStatus.DOWNLOADED);
								} else {
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
								}
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
							}
						}				
					}
				}
				
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusTextFor(CacheItem.CacheStatus.CANCELLED);
	
					refreshMenuItems();
				}
				
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A file found already in the cache gets the same handling as a finished download.
				String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					refreshMenuItems();
					setStatusTextFor(CacheItem.CacheStatus.DOWNLOADED);
					if (audioCacheService != null) {			
						if (playlist != null) {
							if (isServicePlayingThisTrack()) {
								// Store latest playing spot
								int pos = audioService.getCurrentPosition();
								if (pos != -1) {
									audioCacheService.setProgressAndStatus(fromUri, pos, CacheItem.CacheStatus.DOWNLOADED);
								} else {
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
								}
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
							}
						}	
					}
				}
				
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
					// A missing or empty message falls back to the generic ERROR label; otherwise
					// the message is inserted into the error_message string.
					if (errorMessage == null || errorMessage.length() <= 0) {
						setStatusTextFor(CacheItem.CacheStatus.ERROR);
					} else {
						setStatusText(context.getString(R.string.error_message, errorMessage));						
					}
					
					refreshMenuItems();
				}
				
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				// The deleted notice stays for 4500 ms. Then the runnable replaces it with the
				// player's state (PLAYING or PAUSED) or, if the service is idle or unbound, the
				// cache status for the current URI.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						Runnable r = new Runnable() {
							
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusTextFor(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusTextFor(CacheItem.CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										setStatusTextFor(audioCacheService.getStatus(getCurrentFileUri()));									
									}
								} else if (audioCacheService != null) {
									setStatusTextFor(audioCacheService.getStatus(getCurrentFileUri()));
								}
								
								refreshMenuItems();
							}
						};
										
						handler.postDelayed(r, 4500);	
					}
					Toast.makeText(Podcast24416_Episode.this, 
									context.getString(R.string.downloaded_file_deleted),
									Toast.LENGTH_LONG).show();	
				}
				
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				if (fileName != null 
						&& fileName.length() > 0 
						&& fileName.equals(getCurrentFileUri())) {
					String statusStr = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
					if (statusStr != null) {
						// valueOf throws if the STATUS extra is not a CacheStatus constant name.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
						setStatusTextFor(status);
						refreshMenuItems();
					}
				}

			}
			
		}
		
	}

	/**
	 * Receives downloader broadcasts for progress, cancellation and errors, again only for the URI
	 * of the episode on screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows bytes done out of the total, and the bar
					// uses toKilobytes of both values. For example, at 500 of 1000 the bar is
					// visible; at 1000 of 1000 it is hidden because progress is no longer below
					// max.
					if (totalBytes > 0) {
						setStatusText(TimeFormatter.formatProgressMessage(context, 
									progressBytes, 
									totalBytes, 
									context.getString(R.string.downloading_x_of_y_bytesize)
									));
						int progress = TimeFormatter.toKilobytes(progressBytes);
						int max = TimeFormatter.toKilobytes(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					} else {
						// With no total, only the amount downloaded so far can be shown, and the
						// progress bar is left as it is.
						setStatusText(TimeFormatter.formatBytesMessage(context, 
								progressBytes, 
								context.getString(R.string.downloading_x_bytesize)
								));
					}
					refreshMenuItems();	
				}		
			} else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusTextFor(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					refreshMenuItems();
				}
			} else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusTextFor(CacheItem.CacheStatus.ERROR);							
					}
					hideDownloadProgress();
					refreshMenuItems();
				}				
			}		
		}
	}
	/**************************************************
	* End BroadcastReceivers
	**************************************************/
	

    @Override
    protected void onToolbarSwatchReady(int rgb, int txt) {
        // An rgb of -1 skips recolouring the backgrounds; the text and icon tint is still applied
        // through setToolbarColor.
        if (rgb != -1) {
            swatchColor = rgb;
            LinearLayout MusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (MusicControls != null) {
                MusicControls.setBackgroundColor(swatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(swatchColor);
            }
        }
        setToolbarColor(txt);
    }

	/**
	 * A colour of -1 means "derive from the theme": the toolbar theme's colour is resolved and its
	 * contrast colour is used. If the theme attribute cannot be resolved, controlsColor keeps its
	 * previous value.
	 */
	private void setToolbarColor(int color) {
		if (color == -1) {
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.toContrastColor(ThemeUtils.resolveThemeColor(this, resId));
				controlsColor = color;
			}
		} else {
			controlsColor = color;
		}

		ImageView imageView;
		TextView textView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN replaces the icon's own colour with controlsColor while keeping its shape.
			imageView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlsColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(controlsColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(controlsColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(controlsColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(controlsColor);
		}
	}

	/**
	 * Refreshes the bar and label once per second while the service plays this track. When the
	 * service is paused it refreshes once and does not reschedule, so the loop ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				boolean playing = audioService.isPlaying();
				boolean paused = audioService.isPaused();
				if (playing || paused) {
					// Even while playing another track the loop keeps rescheduling, but it moves
					// the bar only when the service is on this playlist and track.
					boolean fresh = (playlist != null && playlist.isSame(audioService.getPlaylist())) && audioService.lastTrackIndex == trackIndex;
					if (fresh) {
						// Update progress display
						int progress = audioService.getCurrentPosition();
						if (progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTime(TimeFormatter.formatTime(progress));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");						
						}
					}
					if (playing) {
						// Continue the update loop
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Chooses how to start the episode. Local files and assets play directly. Remote downloadable,
	 * non-live items play from the cache if present, otherwise stream when the type is STREAM or
	 * download in the background. Live or non-downloadable items stream with no seek offset.
	 * Nothing happens without a playlist or a valid trackIndex.
	 */
	private void playItem(PlayerType type) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The playlist goes to the service before the PLAY intent, so the intent's
				// TRACK_INDEX refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
				if (item.isLocalFile() || item.isLocalAsset()) {
					// Local or already cached file: just play it
					Intent playIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);	
					playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
					// The resume point is also written to the cache so both agree on where
					// playback restarts.
					int progress = getSeekProgress();
					playIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", progress);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.url, progress);
					}
					setStatusTextFor(CacheStatus.PLAYING);
					startAndBind(playIntent);
				} else if (!item.isLiveStream() && item.isDownloadable()) {
					// Remote file that can be streamed
					if (audioCacheService != null) {
						String fileUri = getCurrentFileUri();
						if (audioCacheService.hasCachedFile(fileUri)) {
							// Already downloaded: play it
							Intent playIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);	
							playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
							int progress = getSeekProgress();
							playIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", progress);
							audioCacheService.setProgress(fileUri, progress);
							// Shows STREAMING when the service is already prepared on this URL and
							// PLAYING otherwise.
							CacheStatus status = audioService != null && isCurrentTrackName(audioService.getCurrentItem().url) && audioService.isPrepared() ? CacheStatus.STREAMING : CacheStatus.PLAYING;
							setStatusTextFor(status);
							startAndBind(playIntent);
						} else if (type == PlayerType.STREAM) {
							// stream immediately
							Intent playIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);	
							playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
							int progress = getSeekProgress();
							playIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", progress);
							audioCacheService.setProgress(fileUri, progress);
							// Shows PLAYING when the service has just completed this same URL and
							// STREAMING otherwise.
							CacheStatus status = audioService != null && isCurrentTrackName(audioService.getCurrentItem().url) && audioService.isCompleted() ? CacheStatus.PLAYING : CacheStatus.STREAMING;
							setStatusTextFor(status);
							startAndBind(playIntent);
						
						} else {
							// Download in background
							if (canStartDownload(fileUri)) {
								if (fileUri != null && fileUri.length() > 0) {
									if (StorageUtils.isExternalStorageWritable()) {
										int progress = getSeekProgress();
										audioCacheService.setProgress(fileUri, progress);	
										boolean downloading = audioCacheService.download(fileUri, true);
										if (!downloading) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, 
												R.string.error_external_storage_not_available, 
												Toast.LENGTH_LONG).show();
									}
								}
							}				
						}
					} else {
						// Remote items cannot be checked for a cached copy without the cache
						// service, so the attempt stops with a message.
						Toast.makeText(this, 
									R.string.error_unable_to_access_cache, 
									Toast.LENGTH_LONG).show();
					}

				} else {
					// No SEEK_TO is sent here, so playback starts wherever the service starts it.
					Intent playIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
					setStatusTextFor(CacheStatus.STREAMING);
					startAndBind(playIntent);
				}
			}
		}		
	}

	/**
	 * Exactly one of the play and pause buttons is visible, and the whole buttons area gets the
	 * matching click action: pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24416_activity_title);
	}

	/**
	 * Applies the same UI mapping as the STATE_CHANGED handler, but reads the service state
	 * directly. showItem calls it so a newly shown track immediately reflects playback.
	 */
	private void refreshPlaybackState() {
		if (audioService != null && !isServicePlayingThisTrack()) {
			updatePlayPauseButtons(false);
		} else if (audioService != null) {
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				setupSeekBar();
				stopBlink();
				setStatusTextFor(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
			} else if (state == PlaybackState.Paused) {
				startBlink();
				setStatusTextFor(CacheItem.CacheStatus.PAUSED);					
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				setStatusTextFor(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							boolean cached = false;
							if (audioCacheService != null) {
								cached = audioCacheService.hasCachedFile(audioItem.url);
							}
							if (!cached) {
								setStatusText(getString(R.string.buffering));		
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Prefers the cache's stored status. For example, DOWNLOADED is returned as is, while NONE, or
	 * no bound cache service, returns the fallback.
	 */
	private CacheStatus resolveCacheStatus(String fileUri, CacheStatus fallback) {
		CacheStatus status;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(fileUri);
		} else {
			status = CacheStatus.NONE;
		}
		if (status != CacheStatus.NONE) {
			return status;
		}
		return fallback;
	}

	/**
	 * Also shows 0:00 when the layout has no seek bar.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);				
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Does nothing if index has no item. Otherwise it sets trackIndex, fills every detail view,
	 * restores status, progress and duration, updates the menus and playback buttons, and logs the
	 * view.
	 */
	private void showItem(int index) {
		if (playlist != null) {
			AudioItem playItem = playlist.getItem(index);
			if (playItem != null) {
				trackIndex = index;
				String title = playItem.title;
				String description = playItem.description;
				String datePublished = "";
				// A parsed date is shown relative to now, abbreviated with minute resolution; an
				// unparseable value is shown as the raw string; an empty one hides the date view.
				if (playItem.publishedDate != null && playItem.publishedDate.length() > 0) {
					Date date = DateParser.parse(playItem.publishedDate);
					Date now = new Date();
					if (date != null) {
						datePublished = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();	
					} else {
						datePublished = playItem.publishedDate;
					}
				}
				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				} 
				TextView trackView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The string is formatted with the 1-based index and the playlist size, so
					// index 2 in a list of 10 passes 3 and 10.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null) {
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}
				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (datePublished != null && datePublished.length() > 0) {
					if (dateView != null) {
						dateView.setText(datePublished);
						dateView.setVisibility(View.VISIBLE);					
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);						
					}
				}
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					if (description != null) {
						descriptionView.setText(description);
					} else {
						// A null description shows the no_description text, while an empty one is
						// shown as empty.
						descriptionView.setText(getString(R.string.no_description));
					}
				}
				TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
				
				String artist = "";
				boolean artistFound = artist.length() > 0;
				if (artistFound) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				updateStatusFromCache(playItem.url);
				// The download bar stays only while the cache reports DOWNLOADING for this URL, so
				// it does not carry over from the previous track.
				if (getCacheStatus(playItem.url) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				restoreProgress(playItem.url);

				// A positive item duration sets the total label and a bar max of duration × 1000;
				// for example, 1800 gives a max of 1800000. Otherwise the max from the restored
				// position stays.
				if (playItem.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(playItem.duration));
					if (getSeekBar() != null) {
						 seekBar.setMax(playItem.duration * 1000);
					}
				}

				updateGotoItemVisibility();
				refreshMenuItems();

				// Run last, so the play/pause state and status reflect the service after the cache
				// status set above.
				refreshPlaybackState();
				
				// Log
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, podcastId) + ")", "Show Track", title);			
			}
		}				
	}

	/**
	 * Looks the view up lazily, like the other view helpers, and hides it if present.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns NONE while the cache service is unbound, which also keeps the download bar hidden in
	 * showItem.
	 */
	private CacheStatus getCacheStatus(String fileUri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(fileUri);
		}
		return CacheStatus.NONE;
	}

	/**
	 * Leaves the status text untouched while the cache service is unbound.
	 */
	private void updateStatusFromCache(String fileUri) {
		if (audioCacheService != null) {
			setStatusTextFor(audioCacheService.getStatus(fileUri));
		}
	}

	private void setStatusText(String statusText) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(statusText);
		}
	}

	private void setStatusTextFor(CacheStatus status) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			// STOPPED and READY are shown as a blank status; every other value shows its own
			// label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				setStatusText("");
			} else {
				setStatusText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Starting the service before binding lets it keep playing after onStop unbinds. If already
	 * bound, onServiceConnected will not fire again, so the seek bar is refreshed here.
	 */
	private void startAndBind(Intent startIntent) {
		startService(startIntent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);				
		} else {
			// Service already bound
			setupSeekBar();
		}
	}
	
	/**
	 * Only positive saved positions are applied; 0 or less leaves the bar as it is.
	 */
	private void restoreProgress(String fileUri) {
		if (audioCacheService != null) {
			int restore = audioCacheService.getSavedPosition(fileUri);
			if (restore > 0) {
				if (getSeekBar() != null) {
					if (seekBar.getMax() < restore) seekBar.setMax(restore);
					seekBar.setProgress(restore);
					setCurrentTime(TimeFormatter.formatTime(restore));						
				}
			}
		}
	}

	private void updateGotoItemVisibility() {
		if (goToTrackItem != null) {
			boolean isShowing = goToTrackItem.isVisible();
			// Shown only when the service is on this playlist, a track is displayed, and the
			// playlist's current track is a different one; the menu is invalidated only when the
			// visibility actually changes.
			boolean shouldShow = audioService != null
									&& trackIndex != -1 
									&& isServiceOnThisPlaylist() 
									&& !isCurrentTrack();
			if (isShowing != shouldShow) {
				goToTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * False while either the service or the playlist is missing; isSame decides whether the two
	 * lists match.
	 */
	private boolean isServiceOnThisPlaylist() {
		boolean sameServicePlaylist = (audioService != null && playlist != null) && playlist.isSame(audioService.getPlaylist());
		return sameServicePlaylist;
	}

	/**
	 * Compares against lastTrackIndex, the track the service most recently handled, not the
	 * playlist's current index.
	 */
	private boolean isServicePlayingThisTrack() {
		return audioService != null
				&& playlist != null
				&& playlist.isSame(audioService.getPlaylist())
				&& audioService.lastTrackIndex == trackIndex;
	}

	private void setTotalTime(String totalText) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalText);
		}
	}
	
	/**
	 * Adds an item only if no item with that id exists, so repeated calls never create duplicates.
	 */
	private static void showContextMenuItem(ContextMenu menu, int itemId, int titleId) {
		MenuItem menuItem = menu.findItem(itemId);
		if (menuItem == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
		}
	}
	
	/**
	 * The menu is built from cache and playback state at the moment it opens. Nothing is added
	 * unless both the cache service and a playlist are available.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Downloadable and not yet cached: offers download entries, cancel, stream, pause and
			// stop according to the current status.
			if (item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentFileUri())) {
				String fileUri = getCurrentFileUri();
				if (downloadEnabled && canStartDownload(fileUri)) {
					showContextMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					showContextMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(fileUri)) {
					showContextMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				fileUri = getCurrentFileUri();
				CacheStatus status;
				// The status is assigned inside the condition. Streaming is offered unless the
				// file is already streaming, downloading, downloaded, playing or paused.
				boolean canStream = audioCacheService != null && (status = audioCacheService.getStatus(fileUri)) != CacheStatus.STREAMING
						&& status != CacheStatus.DOWNLOADING
						&& status != CacheStatus.DOWNLOADED
						&& status != CacheStatus.PLAYING 
						&& status != CacheStatus.PAUSED;
				if (canStream) {
					showContextMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				}
				if (isServicePlayingThisTrack() && audioService.isPlaying()) {
					showContextMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isServicePlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					showContextMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				// With no audio service, isServicePlayingThisTrack returns false, so Play is
				// always offered and audioService is never dereferenced.
				if (!isServicePlayingThisTrack() || !audioService.isPlaying()) {
					showContextMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				}
			} else {
				// Cached or non-downloadable items with a bound service: Play when this track is
				// not playing, Pause when it is, Stop when it is playing or paused.
				if (!isServicePlayingThisTrack() || !audioService.isPlaying()) {
					showContextMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				}
				if (isServicePlayingThisTrack() && audioService.isPlaying()) {
					showContextMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isServicePlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					showContextMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			// Rewind makes sense only when the bar is past position 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				showContextMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.hasCachedFile(getCurrentFileUri())) {
				showContextMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);				
			}
		}
		
	}

	/**
	 * Sends PAUSE only when the service is on this playlist and track. The cache status is set to
	 * PAUSED first, so the cache already holds PAUSED when the state broadcast arrives.
	 */
	private void pauseIfCurrent() {
		if (audioService != null 
				&& playlist != null 
				&& playlist.isSame(audioService.getPlaylist())
				&& audioService.lastTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
			}		
			Intent pauseIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	private boolean isCurrentTrackName(String fileName) {
		// Null or empty names never match, even if no episode is shown.
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri());
	}

	private void stopBlink() {
		// Stopping the timer may leave the label in its hidden phase, so it is forced visible.
		// This is skipped until the label view has been looked up.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Sets up the controls and the context menu on the buttons, resolves podcastId and restores
	 * trackIndex. The playlist itself is loaded in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast24416_activity_title);
		// The episode controls layout is inflated into the music_controls stub. Clearing the
		// inflated id lets the inflated root keep its own id, and the stub is hidden if inflation
		// returns nothing.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
		if (podcastId == -1) {
			podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24416");
		}
		// The restored index is shown here only if a playlist already exists. Otherwise onStart
		// loads the playlist and shows this index because trackIndex is no longer -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showItem(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24416_PlaylistManager.getCurrentPlaylist();
				showItem(index);
			}
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setToolbarColor(-1);
	}
	
	/**
	 * Loads the playlist, shows the requested track, reads the play-mode preference, binds both
	 * services and registers the three receivers. onStop undoes the bindings and registrations.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast24416_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			if (trackIndex != -1) {
				showItem(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					// The TRACK_INDEX extra is used only when no index was restored, and -1 shows
					// nothing.
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showItem(index);
					}
				}
			}
		}

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
					
		// Bind to Audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to AudioCache service
		if (!cacheServiceBound && !cacheServiceBinding) {
			// The cache service is started as well as bound, so it outlives this screen's binding.
			// BIND_IMPORTANT raises its priority while bound.
			cacheServiceBinding = true;
			Intent audioCacheServiceIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(audioCacheServiceIntent);
			bindService(audioCacheServiceIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (cacheServiceBound && audioCacheService != null) {
			// Service already bound and ready
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast24416_cache.dat");
		}
		
		// Register Broadcast receiver

		if (audioReceiver == null) {

			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
			}
		}

		if (cacheReceiver == null) {	
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		// While the binds above are still pending, audioService is null and this does nothing;
		// onServiceConnected calls it again.
		setupSeekBar();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// Asks the cache service to save its data before the binding is dropped, passing the
		// possibly null instance.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cached view references are dropped here and looked up again lazily after the next start.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent screens come from a string-array resource.
		String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Reachability is checked through the shared static checker with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Only the track index is saved; onCreate reads it back under the same "Track" key.
        outState.putInt("Track", trackIndex);
	}

	@Override
	public void onBackPressed() {
		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	/**
	 * Keeps references to the go-to, download, cancel and delete items so later code can toggle
	 * them without rebuilding the menu. The share item is either pinned with an icon or removed,
	 * depending on showShareItem.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}				
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track is enabled when the service is on this playlist and its current
		// index is set and differs from the track shown.
		if (goToTrackItem != null) {
			boolean enable = false;
			if (playlist != null && audioService != null) {
				boolean playerOnThisPlaylist = playlist.isSame(audioService.getPlaylist());
				if (playerOnThisPlaylist) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1 && currentTrack != trackIndex) {
							enable = true;
					}
				}
			}
			goToTrackItem.setVisible(enable);
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Downloadable means the item can be downloaded and has no cached file yet. Download
			// then also needs canStartDownload, cancel needs a queued or active download, and
			// delete needs an existing cached file.
			boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(fileUri);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canStartDownload(fileUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFileUri()));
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
	 * Unbound cache service counts as not queued or downloading.
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Blocks a new download while the file is queued, downloading, already downloaded or playing.
	 * Every other status, including NONE, allows one; an unbound cache service never does.
	 */
	private boolean canStartDownload(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
		return (status != CacheItem.CacheStatus.QUEUED
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
				&& status != CacheItem.CacheStatus.PLAYING);
	}
	
	/**
	 * Changes only the items whose visibility differs from what the cache reports and invalidates
	 * the menu once, so frequent progress broadcasts do not rebuild it every time.
	 */
	private void refreshMenuItems() {
		boolean supportRefresh = false;
		if (audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(fileUri);
			boolean visible;
			if (downloadItem != null) {
				visible = downloadItem.isVisible();
				boolean show = downloadable && canStartDownload(fileUri);
				if (visible != show) {
					downloadItem.setVisible(show);
					supportRefresh = true;
				}
			}
			if (cancelDownloadItem != null) {
				visible = cancelDownloadItem.isVisible();
				// Here only DOWNLOADING counts, while onPrepareOptionsMenu also counts QUEUED; the
				// next menu preparation applies its own rule.
				boolean show = downloadable && isDownloading(fileUri);
				if (visible != show) {
					cancelDownloadItem.setVisible(show);
					supportRefresh = true;
				}
			}
			if (deleteItem != null) {
				visible = deleteItem.isVisible();
				boolean show = downloadable && audioCacheService.hasCachedFile(getCurrentFileUri());
				if (visible != show) {
					deleteItem.setVisible(show);
					supportRefresh = true;
				}
			}
		} else {
			// Without cache service or playlist, all three download items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				supportRefresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				supportRefresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				supportRefresh = true;
			}
		}
		if (supportRefresh) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * QUEUED is not counted here, unlike isQueuedOrDownloading.
	 */
	private boolean isDownloading(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String currentUri;
		// Each handled case returns true; unknown ids go to the superclass.
		switch (item.getItemId()) {
		case CONTEXT_MENU_PLAY:
			playItem(playbackMode);
			// Log
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast24416");
			return true;
			
		case CONTEXT_MENU_PAUSE:
			if (isServicePlayingThisTrack()) {
				pauseIfCurrent();
			}
			return true;

		case CONTEXT_MENU_STREAM:
			playItem(PlayerType.STREAM);
			// Log
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast24416");
			return true;

		case CONTEXT_MENU_DOWNLOAD:
			// Uses the bound cache service directly when available; otherwise the same request is
			// sent as a DOWNLOAD intent with autoplay off.
			if (audioCacheService != null) {
				currentUri = getCurrentFileUri();
				audioCacheService.download(currentUri, false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUri());
				downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
				startService(downloadIntent);				
			}
			return true;
			
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A fresh request code gives each autoplay PendingIntent its own identity, so
					// the system does not treat it as the same as an earlier one. The cache
					// service fires it to start playback after the download.
					int requestCode = RequestCodes.next();
					PendingIntent autoplayIntent = Podcast24416.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					if (audioCacheService != null) {
						audioCacheService.downloadFile(getCurrentFileUri(), false, true, autoplayIntent);
					} else {
						Intent autoDownloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						autoDownloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUri());
						autoDownloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
						autoDownloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(autoDownloadIntent);
					}
					// Log
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast24416");
				}
			}
			return true;
			
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;

		case CONTEXT_MENU_STOP:
			// Stop acts whenever the service is on this playlist, even if it is playing another
			// track.
			if (isServiceOnThisPlaylist()) {				
				Intent stopIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);				
			}
			return true;

		case CONTEXT_MENU_REWIND:
			// Seeks the service to 0 and saves 0 for the playlist's current item, which may not be
			// the track shown. The bar resets only when the service is on this track.
			if (isServiceOnThisPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.url, 0);
					}
				}
				if (getSeekBar() != null && isServicePlayingThisTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
			
		case CONTEXT_MENU_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				Intent deleteIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUri());
				startService(deleteIntent);					
			}
			return true;
			
		default:
			return super.onContextItemSelected(item);					
		}
	}

	/**
	 * Compares with the playlist's current index, not with the service's last track.
	 */
	private boolean isCurrentTrack() {
		boolean isCurrent = (playlist != null) && playlist.getCurrentIndex() == trackIndex;
		return isCurrent;
	}

	/**
	 * Handles the toolbar actions. Stop, rewind, download, cancel and delete mirror the context
	 * menu entries of the same names.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		String currentUri;
		switch (item.getItemId()) {
		// Jumps to the playlist's current track, with a message when there is no current track or
		// no playlist.
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					showItem(currentTrack);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
			}
			return true;
			
		case R.id.stop:
			if (isServiceOnThisPlaylist()) {
				Intent stopIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
			
		case R.id.rewind:
			if (isServiceOnThisPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.url, 0);
					}
				}
				if (getSeekBar() != null && isServicePlayingThisTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");				
				}
			}
			return true;

		case R.id.download:
			if (audioCacheService != null) {
				currentUri = getCurrentFileUri();
				audioCacheService.download(currentUri, false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUri());
				downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
				startService(downloadIntent);				
			}
			return true;

		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
			
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				Intent deleteIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUri());
				startService(deleteIntent);					
			}
			return true;
			
		case R.id.share:
			if (true) {
				Intent sendIntent=new Intent(android.content.Intent.ACTION_SEND);  
				String title = getTitle().toString();
				// With no playlist the shared text is just the screen title. With a playlist but
				// no item at trackIndex it is empty.
				String url = title;
				if (playlist != null) {
					url = "";
					AudioItem audioItem = playlist.getItem(this.trackIndex);
					if (audioItem != null) {
						title = audioItem.title;
						String album = audioItem.album;
						String date = audioItem.artist;
						String datePublished = audioItem.publishedDate;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						boolean hasDatePublished = datePublished != null && datePublished.length() > 0;
						// Builds "title (album, artist, date) url" from whichever parts are
						// present. For example, title "Ep 5", album "Show", no artist and a
						// parseable date give "Ep 5 (Show, <formatted date>) <url>". An
						// unparseable date is left out.
						if (hasAlbum || hasDate || hasDatePublished) {
							title = title + " (";
							if (hasAlbum) {
								title = title + album;
								if (hasDate) {
									title = title + ", " + date;
								}
								if (hasDatePublished) {
									Date d = DateParser.parse(datePublished);
									String formattedDate;
									if (d != null) {
										formattedDate = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										title = title + ", " + formattedDate;
									}
								}
							} else if (hasDate) {
								title = title + date;
								if (hasDatePublished) {
									Date d = DateParser.parse(datePublished);
									String formattedDate;
									if (d != null) {
										formattedDate = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										title = title + ", " + formattedDate;
									}
								}
							} else if (hasDatePublished) {
								Date d = DateParser.parse(datePublished);
								String formattedDate;
								if (d != null) {
									formattedDate = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									title = title + formattedDate;
								}
							}
							title = title + ")";
						}
						title = title + " ";
						title = title + audioItem.url;
						url = title;
					}
				}
				sendIntent.setType("text/plain");  
				// The composed text is inserted into the listening_to string and offered to any
				// app that accepts plain text.
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, url));  
				startActivity(sendIntent);
			}
			return true;
		
		case R.id.preferences:
			// Opens the preferences screen. The play mode chosen there is read again in the next
			// onStart.
			Intent settingsIntent = new Intent(this, PodcastPreferences.class);
			startActivity(settingsIntent);
			return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Looks the label up lazily. The blink timer depends on this lookup, since it only toggles a
	 * label that has been found.
	 */
	private void setCurrentTime(String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}
	
	/**
	 * Stores the new intent so later getIntent calls see it, takes the manager's current playlist
	 * if there is one, and shows TRACK_INDEX when present.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			
			Playlist p = Podcast24416_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
			}
			
			int index = intent.getIntExtra("TRACK_INDEX", -1);
	        if (index != -1) {
	            showItem(index);
	        }
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Reloads the ad into the same layout that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);		
	}
}
