/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, rewind, share or delete it. The screen binds to an audio service for playback and to a
 * cache service for downloads and saved positions. Three local broadcast receivers update the seek
 * bar, status text, play and pause buttons and menu items; most of their handlers act only when
 * the broadcast names the URL of the displayed track. The fields playlist and trackIndex are the
 * shared state that every check compares against the service's playlist and lastTrackIndex.
 * Services are bound and receivers registered in onStart and released in onStop, so any callback
 * may find either service reference null.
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

public class Podcast24396_Episode extends MivorioActivity {
	/**
	 * Starts as -1, meaning not yet looked up; onCreate resolves it once and showTrack uses it to
	 * label analytics events with the podcast title.
	 */
	int categoryId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is shown. It is saved under
	 * "Track" in onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;
	private Playlist playlist;
	private int toolbarColor;
	/**
	 * Static, so every instance shares it; it gates the download, cancel and delete items in
	 * onPrepareOptionsMenu and the download entries of the context menu.
	 */
	private static boolean downloadsEnabled = true;
	private static ParentChecker parentHelper = new ParentChecker();
	@Override
	protected boolean isParentReachable() {
		// The parent check is delegated to the single static ParentChecker with the fixed key
		// "material".
		return (parentHelper.isReachable(this, "material"));
	}
	@Override
	public String[] getParentClassNamesArray(){
		return getResources().getStringArray(R.array.activity_000_classes);	
	}
	private boolean showShareItem = true;
	/**
	 * Defaults to STREAM until onStart reads the preferred play mode; the play button and the
	 * context menu "play" entry pass it to playWithType.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Posts the delayed status restore after a cached file is deleted; it runs on the thread that
	 * creates the activity.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	/**
	 * Finds the seek bar lazily; onStop clears the field, so the next call looks the view up
	 * again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Applied as a colour filter and text colour by applyTintColor; the theme or the toolbar
	 * swatch replaces this starting value.
	 */
	private int tintColor = (int) 0xdfffffff;
	private boolean blinkVisible;
	// Toggles the current time text between visible and invisible
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Ticks before the time view has been cached do nothing, because the runnable only
			// ever uses the field and never looks the view up.
			if (currentTimeText != null) {
				if (blinkVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);
				// Flipping after each tick makes successive ticks alternate between showing and
				// hiding the current time.
				blinkVisible = !blinkVisible;
			}
		}
	});
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	private TextView currentTimeText, totalTimeText, statusText;
	private ProgressBar downloadProgress;
	private MenuItem goToTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	private AudioService audioService;
	private AudioCacheService cacheService;	
	// Service Connection
	private boolean audioBinding;
	private boolean audioBound;
	/**
	 * Plays the same role for the cache service as audioBinding does for the audio service; onStop
	 * resets both flags.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;	
	// Broadcast receivers
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Receives playback broadcasts from the audio service and mirrors them on this screen, but
	 * only after checking that the service is playing this screen's track.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
				// Any mismatch resets the display to idle: the player type is not 2, a playlist or
				// item is missing, the playlist's current index is not the shown track, or the
				// broadcast item is a different track.
				if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameTrack(playlist.getCurrentItem())) {
					resetSeekBar();
					updateControls(false);
					startBlink();
				} else {
					// newState must name a PlaybackState constant, because valueOf throws for null
					// or unknown names.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
					updateControls(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlink();								
						// While playing, a known cache status such as DOWNLOADED is shown in
						// preference to the plain PLAYING label.
						setStatusFromCache(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlink();								
						setStatusFromCache(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();								
						setStatusFromCache(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								// The buffering text appears only for downloadable items that are
								// not already cached, since a cached file needs no network wait.
								if (item.isDownloadable() && (cacheService == null || !cacheService.hasCachedFile(item.url)))
								setStatusText(getString(R.string.buffering));								
							}
						}
					}
					// The go-to-track item is refreshed only when playback has actually started.
					if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
				String changedFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				// isCurrentFile rejects null and empty names, so a broadcast without a file is
				// ignored.
				if (isCurrentFile(changedFile)) {
					int progress = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					// Mirroring the position into the cache lets restoreProgress bring back this
					// point the next time the episode is shown.
					if (cacheService != null)
						cacheService.setProgress(changedFile, progress);
				}
			} else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown on this screen
			} else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only while the service plays this playlist;
				// otherwise the screen stays on the episode the user opened.
				if (index != trackIndex && isPlaylistPlaying())
					showTrack(index);
			} else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
				if (audioService != null)
					setStatusFromCache(CacheItem.CacheStatus.ERROR);
			}
		}
	}

	/**
	 * Receives cache service broadcasts. Each handler except LOADED compares the broadcast URI
	 * with getCurrentFile, so updates for other episodes are dropped.
	 */
	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				// Only the shared cache file and this podcast's own cache file, the two that
				// cacheConnection switches to and merges, cause a menu refresh.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24396_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden
				// and the status becomes DOWNLOADED.
				String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateMenuItems();
						setStatusFromCache(CacheItem.CacheStatus.DOWNLOADED);
						if (cacheService != null && playlist != null) {
							// A value of -1 means no audio service is bound on this track, so only the
							// status is stored and not a position.
							int seekPosition = isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;
							if (seekPosition != -1)
								cacheService.setProgressAndStatus(uri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
							else
								cacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						// The "deleted" text is shown for 4500 ms, after which the runnable below
						// puts back the status that matches the current playback or cache state.
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Playing wins over paused, and paused over the stored cache
									// status; with no audio service only the cache status is used.
									if(audioService != null) {
										if(audioService.isPlaying()) {
											setStatusFromCache(CacheItem.CacheStatus.PLAYING);
										} else if(audioService.isPaused()) {
											setStatusFromCache(CacheItem.CacheStatus.PAUSED);
										} else if (cacheService != null) {
											setStatusFromCache(cacheService.getStatus(getCurrentFile()));
										}
									} else {
										if(cacheService != null) {
											setStatusFromCache(cacheService.getStatus(getCurrentFile()));
										}									
									}
									updateMenuItems();				
								}
							}, 4500);				
						}
						// The toast is shown at once, alongside the temporary status text.
						Toast.makeText(Podcast24396_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						setStatusFromCache(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
						// A non-empty message from the service is shown inside the error_message
						// string; otherwise the generic ERROR label is shown.
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusFromCache(CacheItem.CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						String statusString = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
						if (statusString != null) {
							// The extra must name a CacheStatus constant, because valueOf throws
							// for unknown names.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
							setStatusFromCache(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the cache service's status for file unless it is NONE or there is no service, in
	 * which case defaultStatus is used. For example, a DOWNLOADED file with default PLAYING gives
	 * DOWNLOADED, while an unknown file gives PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus status = (cacheService != null) ? cacheService.getStatus(file) : CacheItem.CacheStatus.NONE;
		if (status != CacheItem.CacheStatus.NONE)
			return status;
		return defaultStatus;
	}

	/**
	 * Receives per-byte download progress and shows it as status text and in the download progress
	 * bar for the episode on screen.
	 */
	public class FileDownloaderReceiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						long bytesSoFar = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
						// A total of 0 or less means the size is unknown, so only the byte count
						// so far is shown and the bar is left alone.
						if (totalBytes > 0) {
							String displayTotal = TimeFormatter.formatProgressMessage(context, bytesSoFar, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusText(displayTotal);
							// Byte counts are longs but a ProgressBar takes ints, so both values
							// are converted to kilobytes before they are set as progress and max.
							int progress = TimeFormatter.toKilobytes(bytesSoFar);
							int max = TimeFormatter.toKilobytes(totalBytes);
							if (downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								// The bar hides itself once progress reaches max, so a finished
								// download leaves no bar behind.
								downloadProgress.setVisibility((progress >= max) ? View.GONE : View.VISIBLE);
							}
						} else {
							String displayTotal = TimeFormatter.formatBytesMessage(context, bytesSoFar, context.getString(R.string.downloading_x_bytesize));
							setStatusText(displayTotal);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						setStatusFromCache(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusFromCache(CacheItem.CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Connects the audio service to this screen and decides whose playlist is used, the screen's
	 * or the service's.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The reference can yield null; then nothing is marked bound and no state changes.
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) return;
			audioBound = true;
			updateSeekBar();

			if (playlist != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this screen's playlist with
				// player type 2.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);							
					audioService.playerType = 2;
				} else if (!playlist.isSamePlaylist(audioPlaylist)) {
					// A different playlist replaces the service's only while that one is not
					// preparing, playing or paused, so playback started elsewhere is not cut off.
					if (audioPlaylist.playbackState != AudioService.PlaybackState.Preparing && audioPlaylist.playbackState != AudioService.PlaybackState.Playing && audioPlaylist.playbackState != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else { 
					// Same playlist: use the service's instance
					playlist = audioPlaylist;
				}
				supportInvalidateOptionsMenu();
				
				// When the service is paused on this exact track, the blink stops so the paused
				// time stays visible.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameTrack(audioService.getCurrentItem())) {
						stopBlink();
					}
				}
			} else {
				Playlist audioPlaylist = audioService.getPlaylist();
				// With no playlist of its own, the screen adopts the service's playlist only for
				// player type 2 and when this class name equals the playlist's activityClassName
				// or contains its activityClassSuffix.
				if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String className = Podcast24396_Episode.this.getClass().getName();
					if (className.equals(audioPlaylist.activityClassName) || className.contains(audioPlaylist.activityClassSuffix)) {
						playlist = audioPlaylist;
						showTrack(playlist.getCurrentIndex());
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

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// cacheBound is set even when the reference yields null, so onStop still unbinds.
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {				
				// The shared cache file is selected first and this podcast's file merged into it;
				// onStart repeats the same pair when already bound.
				cacheService.switchToFile("audio_cache.dat");
				cacheService.mergeCacheFile("Podcast24396_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusForFile(item.url);
						// The saved position is restored only when the service is not on this
						// track; otherwise the live position from the service is kept.
						boolean currentTrackIsPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex);
						if (!currentTrackIsPlaying)
							restoreProgress(item.url);
					}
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

	/**
	 * Moves the seek bar once per second while the service plays this track; it stops rescheduling
	 * itself as soon as playback is no longer running.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The runnable also stops when onStop has cleared seekBar or the service is gone.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean currentTrackIsPlaying = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.lastTrackIndex == trackIndex);
				if (currentTrackIsPlaying) {
					int currentPosition = audioService.getCurrentPosition();
					// A position of 0 or less shows as 0:00.
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// Only a playing service reschedules, so a paused track gets one update and then
				// the loop ends.
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private TextView getCurrentTimeText() {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		return currentTimeText;
	}

	private void setCurrentTime(String timeString) {
		TextView textView = getCurrentTimeText();
		if (textView != null) textView.setText(timeString);
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		// Defaults to "0:00" so the time text and the seek bar never disagree after a reset.
		setCurrentTime("0:00");
	}

	/**
	 * Shows the go-to-track item only when the service plays this playlist and the playlist's
	 * current index is not the shown track.
	 */
	private void updateGotoItem() {
		if (goToTrackItem == null)
			return;
		boolean changed = false;
		boolean wasVisible = goToTrackItem.isVisible();
		boolean show = false;
		// No bound service or no shown track keeps the item hidden.
		if (audioService != null && trackIndex != -1) {
			if (isPlaylistPlaying() && !isCurrentTrack())
				show = true;
		}

		// Only update if something changed
		if (wasVisible != show) {
			goToTrackItem.setVisible(show);
			changed = true;
		}
		if (changed)
			supportInvalidateOptionsMenu();
	}

	private void setStatusText(String text) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}

	/**
	 * Shows the label for a cache status, except STOPPED and READY, which clear the status text.
	 */
	private void setStatusFromCache(CacheItem.CacheStatus status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
	}

	private void setTotalTime(String timeString) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(timeString);
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Does nothing without a cache service, so the previous status text stays.
	 */
	private void updateStatusForFile(String currentFile) {
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(currentFile);
			setStatusFromCache(status);
		}
	}

	/**
	 * Recomputes which of the download, cancel and delete items are visible for the shown track
	 * and rebuilds the menu only when one of them changed.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		if (cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// The download and cancel items apply only to downloadable items that are not yet cached,
			// delete only to cached ones. With no cache service or no playlist, all three are hidden.
			boolean canDownload = (item != null) && item.isDownloadable() && !cacheService.hasCachedFile(currentFile);
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				// Download also needs canDownload, which rules out files that are queued,
				// downloading, downloaded or playing.
				boolean show = canDownload && canDownload(currentFile);
				if (wasVisible != show) {
					downloadItem.setVisible(show);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				// Here cancel appears only while DOWNLOADING; onPrepareOptionsMenu also counts
				// QUEUED.
				boolean show = (canDownload && isDownloading(currentFile));
				if (wasVisible != show) {
					cancelDownloadItem.setVisible(show);
					changed = true;
				}
			}

			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean show = (item != null && item.isDownloadable() && cacheService.hasCachedFile(getCurrentFile()));
				if (wasVisible != show) {
					deleteItem.setVisible(show);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		// Invalidating only on change avoids rebuilding the menu on every progress broadcast.
		if (changed) supportInvalidateOptionsMenu();
	}

	/**
	 * Makes index the shown track and fills every view from its item; an index outside the
	 * playlist leaves the screen unchanged because getItem gives null.
	 */
	private void showTrack(int index) {
		if (playlist == null)
			return;
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		trackIndex = index;
		String trackTitle = item.title;
		String trackDescription = item.description;
		String dateString = "";
		if (item.publishedDate != null && item.publishedDate.length() > 0) {
			// A parsable date is shown as a relative span at minute resolution; an unparsable one
			// is shown as its raw string.
			Date date = DateParser.parse(item.publishedDate);
			Date d = new Date();
			if (date != null) {
				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), d.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateString = item.publishedDate;
			}
		}

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(trackTitle);
		}
		textView = (TextView) findViewById(R.id.track_text);
		// The position is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to the
		// x_of_y string.
		String trackIndexString = (trackIndex != -1) && (playlist != null) ? getString(R.string.x_of_y, trackIndex + 1, playlist.size()) : null;
		if (trackIndexString != null) {
			if (textView != null) {
				textView.setText(trackIndexString);
				textView.setVisibility(View.VISIBLE);
			}
		} else if (textView != null) {
			textView.setVisibility(View.GONE);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
			if (textView != null) {
				textView.setText(dateString);
				textView.setVisibility(View.VISIBLE);
			}
		} else if (textView != null) {
			textView.setVisibility(View.GONE);
		}
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			String descriptionToDisplay = (trackDescription != null) ? trackDescription : getString(R.string.no_description);
			textView.setText(descriptionToDisplay);
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistView != null) {
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistView != null)
				artistView.setVisibility(View.GONE);
		}

		// Status comes first, and the progress bar stays only while the cache reports DOWNLOADING.
		updateStatusForFile(item.url);
		if (getCacheStatus(item.url) != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress();
		// The saved position is restored before the duration is applied.
		restoreProgress(item.url);
		// duration is multiplied by 1000 for the seek bar max, so 90 gives a max of 90000; items
		// with a duration of 0 keep the previous max.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}
		updateGotoItem();
		updateMenuItems();
		// Runs last so live service state overrides the saved values just shown.
		syncWithService();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, categoryId) + ")", "Show Track", trackTitle);
	}

	/**
	 * Gives the position used as SEEK_TO when playback starts, 0 when the seek bar is missing.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private CacheItem.CacheStatus getCacheStatus(String uri) {
		return ((cacheService != null) ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE);
	}
	
	/**
	 * Returns the shown item's URL, or "" when there is no playlist or item; the receivers reject
	 * empty URIs before comparing, so "" never matches.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return (item.url);
		}
		return "";
	}

	private boolean isDownloading(String uri) {
		if (cacheService == null)
			return false;
		return (cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null)
			return false;
		CacheItem.CacheStatus status = cacheService.getStatus(uri);
		return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * True unless the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; false without a cache
	 * service.
	 */
	private boolean canDownload(String uri) {
		if (cacheService == null)
			return false;
		CacheItem.CacheStatus status = cacheService.getStatus(uri);
		return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
	}

	private boolean isCurrentTrack() {
		// Compares with the playlist's current index, not the service's lastTrackIndex as
		// isCurrentTrackPlaying does.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isCurrentTrackPlaying() {
		// True when the service holds this playlist and its lastTrackIndex is the shown track,
		// whatever its play state.
		boolean currentTrackIsPlaying = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.lastTrackIndex == trackIndex;
		return currentTrackIsPlaying;
	}

	private boolean isPlaylistPlaying() {
		// True whenever the service holds this playlist, even if it is stopped.
		return ((audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	private boolean isCurrentFile(String file) {
		if (file == null || file.length() <= 0)
			return false;
		return file.equals(getCurrentFile());
	}

	/**
	 * Brings the controls, seek bar, blink and status in line with the service's state; its
	 * branches match the STATE_CHANGED handling for this track.
	 */
	private void syncWithService() {
		if (audioService == null) return;
		updateControls(audioService.isPlaying());
		AudioService.PlaybackState state = audioService.getState();
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startBlink();
			setStatusFromCache(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));

		} else if (state == AudioService.PlaybackState.Paused) {
			stopBlink();
			setStatusFromCache(CacheItem.CacheStatus.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startBlink();
			setStatusFromCache(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isDownloadable() && (cacheService == null || !cacheService.hasCachedFile(item.url)))
						setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Shows the saved position for uri, widening max if needed: a saved 120000 with a max of 100
	 * raises max to 120000. A saved 0 leaves the bar as it is.
	 */
	private void restoreProgress(String uri) {
		if (cacheService != null) {
			int progress = cacheService.getSavedPosition(uri);
			if (progress > 0 && getSeekBar() != null) {
				if (seekBar.getMax() < progress) seekBar.setMax(progress);
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}

	}

	/**
	 * Always looks the seek bar up again and shows the live position when the service is active on
	 * this track, otherwise the saved position for the shown item.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean currentTrackIsPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.lastTrackIndex == trackIndex;
			// Active means the service is playing or paused in some form; only then are its
			// duration and position meaningful for this track.
			if (audioService.isActive() && currentTrackIsPlaying) {
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				// Total time
				int duration = audioService.getDuration();
				setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying) {
					// Starts the one-second progress loop; a paused service gets no loop.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && item != null) {
					int savedPosition = cacheService.getSavedPosition(item.url);
					if (savedPosition > 0) {
						if (seekBar.getMax() < savedPosition) seekBar.setMax(savedPosition);
						seekBar.setProgress(savedPosition);
						setCurrentTime(TimeFormatter.formatTime(savedPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without a cache service or item the bar goes to 0 but the time text is left
					// unchanged.
					seekBar.setProgress(0);
				}
			}
			// The listener is set again on every call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						// A user drag seeks the service only when it is on this track; the
						// position is stored in the cache in every case, so it is used next time
						// playback starts.
						boolean currentTrackIsPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.lastTrackIndex == trackIndex;
						if (currentTrackIsPlaying) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (cacheService != null) {
							String currentFile = getCurrentFile();
							cacheService.setProgress(currentFile, progress);
						}
					}
				}
			});
			// The pause button shows only when the service plays this very track.
			updateControls(audioService.isPlaying() && currentTrackIsPlaying);
		}
	}

	private void startBlink() {
		// Starts only once the time view has been cached, and makes the time visible so the first
		// tick can hide it.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Starts playback of the shown track in the given mode, checking its source type first, then
	 * cache availability, then the mode.
	 */
	private void playWithType(PlayerType playerType) {
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(trackIndex))
			return;
		// The service gets this playlist before any intent is sent, so the TRACK_INDEX extra
		// refers to the right list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		// Local assets and live streams play directly, without any cache check.
		if (item.isLocalAsset() || item.isLiveStream()) {
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
			if (cacheService != null)
				cacheService.setProgress(item.url, seekTo);
			setStatusFromCache(CacheItem.CacheStatus.PLAYING);
			startAndBind(intent);
			return;
		} else if (item.isLocalFile() || !item.isDownloadable()) {
			return;
		}
		// Every later branch needs the cache service to record the position or start a download.
		if (cacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		if (cacheService.hasCachedFile(item.url)) {
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
			cacheService.setProgress(item.url, seekTo);
			// STREAMING is shown only when the service is already prepared on this file; otherwise
			// PLAYING.
			setStatusFromCache(((audioService != null) && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPrepared()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
			startAndBind(intent);
		} else if (playerType == PlayerType.STREAM) {
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
			cacheService.setProgress(item.url, seekTo);
			// The labels run the other way here: PLAYING after a completed run of this file,
			// otherwise STREAMING.
			setStatusFromCache(((audioService != null) && isCurrentFile(audioService.getCurrentItem().url) && audioService.isCompleted()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
			startAndBind(intent);
		} else if (canDownload(item.url)) {
			String url = item.url;
			if (url != null && url.length() > 0) {
				if (StorageUtils.isExternalStorageReadable()) {
					cacheService.setProgress(item.url, getSeekPosition());
					if (!cacheService.download(url, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Starting the service before binding keeps it running after this screen unbinds; if already
	 * bound, only the seek bar is refreshed.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Switches between the play and pause buttons and points the shared buttons area at the
	 * matching listener.
	 */
	private void updateControls(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private void pausePlayback() {
		// Pauses only when the service is on this track; the cache is marked PAUSED before the
		// PAUSE intent is sent.
		boolean currentTrackIsPlaying = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.lastTrackIndex == trackIndex;
		if (currentTrackIsPlaying) {
			if(cacheService != null) 
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Podcast24396_Episode.this.playWithType(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast24396");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Podcast24396_Episode.this.pausePlayback();
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24396_activity_title);
	}		

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem(R.id.goto_current_track);		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(com.mivorio.dev625086.app648218.R.id.delete);

		if(showShareItem) {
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
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Unlike updateGotoItem, this check only needs the same playlist, a current index other
		// than -1 and one that differs from the shown track.
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean canGoTo = (sameList && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
				goToTrackItem.setVisible(canGoTo);
			} else {
				goToTrackItem.setVisible(false);
			}
		}

		// Recomputes the same rules as updateMenuItems, but the cancel item also appears while the
		// file is only QUEUED.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = (item != null) && item.isDownloadable() && !cacheService.hasCachedFile(currentFile);
			if (downloadItem != null)
				downloadItem.setVisible(canDownload && canDownload(currentFile));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible((canDownload && isQueuedOrDownloading(currentFile)));
			if (deleteItem != null)
				deleteItem.setVisible((item != null && item.isDownloadable() && cacheService.hasCachedFile(getCurrentFile())));
		} else {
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
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// Jumps to the track the playlist marks as current, with a toast when there is none.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.download:
				// Without a bound cache service the download is requested through a DOWNLOAD
				// intent with AUTOPLAY false.
				if (cacheService != null)
					cacheService.download(getCurrentFile(), false);
				else {
					intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFile());
				return true;
			case com.mivorio.dev625086.app648218.R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.stop:
				// Stop is sent only when the service holds this playlist.
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Seeks the service to 0 and stores 0 for the playlist's current item, which may
			// differ from the shown track; the seek bar resets only if the service is on the shown
			// track.
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							cacheService.setProgress(currentItem.url, 0);
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");

						}
					}
				}
				return true;
			// Builds "title (artist, album, date) url" from the parts that exist: with all of them
			// the text is "T (A, B, date) url"; with none it is "T url". Without a playlist the
			// activity title is shared.
			case R.id.share:
				String shareBody = "";
				String title;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						title = audioItem.title;
						shareBody = title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.publishedDate;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (pubDate != null && pubDate.length() > 0);
						if (hasArtist || hasAlbum || hasDate) {
							shareBody += " (";
							if (hasArtist) {
								shareBody += artist;
								if (hasAlbum) shareBody += ", " + album;
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										shareBody += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								shareBody += album;
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										shareBody += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									shareBody += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							shareBody += ")";
						}
						shareBody += " ";
						shareBody += audioItem.url;
					}
				} else {
					shareBody = this.getTitle().toString();
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareBody));
				startActivity(intent);
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds the context menu for the play, pause and buttons views from the shown item's cache
	 * and playback state.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Items that are not downloadable, or already cached, get playback entries; others get
			// download and stream entries.
			if (!(item != null && item.isDownloadable() && !cacheService.hasCachedFile(getCurrentFile()))) {
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			} else {
				if (downloadsEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = true;
				String uri = getCurrentFile();
				if (cacheService != null) {
					CacheItem.CacheStatus status = cacheService.getStatus(uri);
					if (status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.PAUSED) {
						canStream = false;
					} else {
						canStream = true;
					}
				}
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind and delete can follow either branch; delete needs the file to be cached.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (cacheService.hasCachedFile(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds an item only if its id is not yet in the menu, so no entry is added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int nameStringId) {
		if (menu.findItem(menuItemId) == null) {
			menu.add(0, menuItemId, 0, nameStringId);
		}
	}

	/**
	 * Entries that start or queue playback break out of the switch to reach the analytics call at
	 * the end; all other entries return at once.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		AudioItem audioItem;
		PlayerType mode;
		switch (item.getItemId()) {
			case 11:
				// Download-and-play passes a pending intent that starts playback of this track
				// once the download is done.
				if (playlist != null && (audioItem = playlist.getItem(trackIndex)) != null) {
					PendingIntent nextIntent = Podcast24396.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next());
					if (cacheService != null) {
						cacheService.downloadFile(getCurrentFile(), false, true, nextIntent);
					} else {
						intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", nextIntent);
						startService(intent);
					}
					break;
				}
				return true;
			case 12:
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFile());
				return true;
			case 14:
				// Forces stream mode whatever the default play mode is.
				mode = PlayerType.STREAM;
				Podcast24396_Episode.this.playWithType(mode);
				break;
			case 15:
				// Uses the default play mode read in onStart.
				mode = playerType;
				Podcast24396_Episode.this.playWithType(mode);
				break;
			case 16:
				if (isCurrentTrackPlaying())
					pausePlayback();
				return true;
			case 17:
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							cacheService.setProgress(currentItem.url, 0);
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case 19:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast24396");
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		// The playlist manager's current playlist, when there is one, replaces the screen's before
		// the requested track is shown.
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast24396_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) playlist = currentPlaylist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onToolbarSwatchReady(int colour, int tint) {
		// The swatch colour is applied to the controls and header only when it differs from that
		// fixed value; the tint is always applied.
		if(colour != 0xFFFFFFFF) {
			this.toolbarColor = colour;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if(episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
			
		}
		applyTintColor(tint);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast24396_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
			stub.setInflatedId( -1);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Each control view is registered for the context menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (categoryId == -1) {
			// Resolves the podcast id from this activity's class name for analytics.
			categoryId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24396");
		}
		
		if (savedInstanceState != null) {
			// Restores the index saved in onSaveInstanceState; showTrack runs in onStart once the
			// playlist is known.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24396_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyTintColor( -1); // This will come from theme...
	}

	@Override
	public void onStart() {
		super.onStart();
		// The playlist manager supplies the playlist the first time; later starts keep the one
		// already held.
		if (playlist == null) {
			playlist = Podcast24396_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int index = -1;
			// A known trackIndex wins over the intent's TRACK_INDEX, so rotation or return keeps
			// the same episode.
			if(trackIndex != -1) {
				index = trackIndex;
				showTrack(index);							
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) showTrack(index);
				}
			}
		}
		// Read on every start, so a change made in the preferences screen applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		
		// Binds without starting the audio service; it keeps running only if it was started
		// elsewhere.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// The cache service is started and bound; BIND_WAIVE_PRIORITY keeps this binding from
			// raising its priority.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
		} else if (cacheBound && cacheService != null) {
			// An existing binding still re-selects this screen's cache files.
			cacheService.switchToFile("audio_cache.dat");
			cacheService.mergeCacheFile("Podcast24396_cache.dat");
		}
		// Each receiver is created and registered once per start; onStop unregisters it and sets
		// the field back to null.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");			
			intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);		
			audioReceiver = new AudioServiceReceiver();	
			if(audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");			
			intentFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);		
			fileDownloaderReceiver = new FileDownloaderReceiver();	
			if(fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}	
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");			
			intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");			
			intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);		
			cacheReceiver = new AudioCacheServiceReceiver();	
			if(cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		// Runs before the audio binding completes, so it shows the saved position until
		// onServiceConnected refreshes it.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Saving is requested before unbinding, while cacheService is still set.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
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
		// Dropping the cached views makes the next start look them up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	/**
	 * -1 means take the tint from the toolbar theme's contrast colour; if the theme gives no
	 * attribute, the last tint is kept.
	 */
	private void applyTintColor(int tintColor) {
		if (tintColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				int colorTheme = ThemeUtils.resolveThemeColor(this, toolbarThemeId);
				tintColor = ThemeUtils.toContrastColor(colorTheme);
				this.tintColor = tintColor;
			}
		} else {
			this.tintColor = tintColor;
		}
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(this.tintColor);
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(this.tintColor);
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(this.tintColor);
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(this.tintColor);
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(this.tintColor);
	}

	@Override
	public void onBackPressed() {
		// Finishes explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// trackIndex is stored so onCreate can show the same episode again.
		outState.putInt("Track", trackIndex);
	}

}
