/*
 * Shows one episode of a shared podcast playlist and drives its playback and offline download
 * through two bound services. The playlist comes from Podcast24413_PlaylistManager or from the
 * audio service; loadTrack fills the views for currentTrackIndex, and most helpers find the
 * episode through that index and its item URL. onStart binds AudioService and AudioCacheService
 * and registers three local broadcast receivers, and onStop undoes all of it, so both service
 * fields are null outside that span and every use checks them. User actions go out as intents or
 * direct service calls, and broadcasts coming back are filtered to the shown episode before they
 * touch the seek bar, status text, buttons or menu.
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

import com.mivorio.dev625086.app648218.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast24413_Episode extends MivorioActivity {
	// YOU CAN CHANGE THIS---------------------------------------------------------------------------------------------------------------------------------------------

	// Should the audio download options be available in the context and actionbar menus?
	private static boolean downloadEnabled = true;

	// Shoud the Share menu option be visible?
	private boolean showShareOption = true;

	// The default play mode to use if the user clicks the play button.
	private PlayerType playerType = PlayerType.STREAM;

	// DON'T CHANGE ANYTHING BELOW UNLESS YOU KNOW WHAT YOU ARE DOING--------------------------------------------------------------------------------------------
	int podcastId = -1;

	/**
	 * Playlist shown here; when the audio service holds an equal playlist, onServiceConnected
	 * swaps in the service's own instance so both read the same current index.
	 */
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Index of the shown episode in playlist; -1 means none is loaded. loadTrack sets it only
	 * after getItem returns an item, and onSaveInstanceState stores it under "Track".
	 */
	private int currentTrackIndex = -1;

	/**
	 * Each receiver exists only between onStart and onStop; onStart creates and registers one only
	 * while its field is null, and onStop unregisters and nulls it, so each is registered at most
	 * once at a time.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Live reference taken from the binder in onServiceConnected; nulled on disconnect and in
	 * onStop, so every caller checks it first.
	 */
	private AudioService audioService;
	/**
	 * serviceBound turns true once the connection callback delivers a service;
	 * serviceBindRequested turns true when bindService is called, so onStart does not bind again
	 * while that callback is pending. onStop clears both when the service is bound.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;

	/**
	 * Cache-service counterparts of the audio-service fields above, managed the same way by
	 * onStart, onStop and audioCacheServiceConnection.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;
	/**
	 * Menu items captured in onCreateOptionsMenu; they stay null until the options menu is built,
	 * so updateGoToCurrentItem and updateMenuItems skip them until then.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Like the other view fields below, looked up lazily on first use and then cached; onStop
	 * resets statusText and seekBar so the next use looks them up again.
	 */
	private ProgressBar downloadProgress;
	/**
	 * Visibility the next blink tick applies to the current-time text; the blink runnable flips it
	 * after each tick.
	 */
	private boolean statusBlinkVisible;
	private SeekBar seekBar;
	private TextView statusText;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	/**
	 * Background colour from the toolbar swatch, applied to the music controls and the episode
	 * header in onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Tint for the play and pause icons and text colour for the five texts on the coloured bars;
	 * setToolbarColor overwrites it with either the passed colour or a contrast colour from the
	 * toolbar theme.
	 */
	private int toolbarIconColor = 0xDFFFFFFF;
	/**
	 * Single listener instances, reused by updatePlayPauseButtons when it swaps the click handler
	 * on the controls container.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Per-podcast cache file; on each connect or start the cache service switches to the shared
	 * "audio_cache.dat" and merges this file into it, and a LOADED broadcast naming either file
	 * refreshes the menu.
	 */
	private static final String AUDIO_CACHE_FILE_NAME = "Podcast24413_cache.dat";

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Looks the seek bar up only while the field is null; callers test the result and then use the
	 * seekBar field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Class names read from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static ParentChecker materialChecker = new ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return materialChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24413_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Prefers the cache service's own status for the file and falls back to defaultStatus when the
	 * service is unbound or reports NONE. For example, with the cache service unbound,
	 * resolveStatus(url, PLAYING) returns PLAYING; with it reporting DOWNLOADED, the result is
	 * DOWNLOADED whatever the default.
	 */
	private CacheStatus resolveStatus(String fileName, CacheStatus defaultStatus) {
		CacheStatus status;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(fileName);
		} else {
			status = CacheStatus.NONE;
		}

		if (status != CacheStatus.NONE) {
			return status;
		} else {
			return defaultStatus;
		}
	}

	/**
	 * A value of -1 asks for the colour to be derived: the toolbar_theme attribute is resolved and
	 * its colour turned into a contrast colour. If the attribute resolves to 0 the previous
	 * toolbarIconColor stays. The chosen colour is then applied as an SRC_IN tint to the play and
	 * pause images and as text colour to the time, status, track and date texts, skipping any view
	 * missing from the layout.
	 */
	private void setToolbarColor(int iconColor) {
		if (iconColor == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				iconColor = ThemeUtils.toContrastColor(ThemeUtils.resolveThemeColor(this, themeId));
				toolbarIconColor = iconColor;
			}
		} else {
			toolbarIconColor = iconColor;
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(toolbarIconColor);
		}

		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(toolbarIconColor);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(toolbarIconColor);
		}

		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(toolbarIconColor);
		}

		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(toolbarIconColor);
		}
	}

	/**
	 * startService runs first so the PLAY intent reaches the service whether or not it is bound.
	 * When no binding exists yet, setupSeekBar will run from onServiceConnected; when one already
	 * exists no new callback comes, so the seek bar is set up here directly.
	 */
	private void startAndBindAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);		  
		} else {
			setupSeekBar();
		}
	}

	// Ensure that only one copy of the menu item can be displayed
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(0, id, 0, title);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its label from
	 * CacheStatus.getLabel.
	 */
	private void setStatusFromCache(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);	
		}

		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);	
		}

		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Does nothing unless a playlist is loaded and currentTrackIndex is valid in it. Live streams
	 * and local files or assets play straight away; a downloadable item that is not already queued
	 * or downloading plays from the cache when present, otherwise it streams or downloads
	 * depending on the playerType argument. A downloadable item that is queued or downloading, or
	 * an item that is neither local nor downloadable, is left as it is.
	 */
	private void playEpisode(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Hands this playlist to the service and sets its player type to 2, the same value
				// sent in every PLAY and START intent here and the one the STATE_CHANGED receiver
				// and onServiceConnected expect back.
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}

			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null) {

				if (item.isLiveStream() || item.isLocalFile() || item.isLocalAsset()) {
					// Play the item directly through the audio service
					Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", currentTrackIndex);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
					// Resumes at the seek bar's current position, 0 if the bar is missing, and
					// passes that position to the cache service under the item URL before playback
					// starts.
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.url, seekTo);
					}
					setStatusFromCache(CacheStatus.PLAYING);
					startAndBindAudioService(intent);
				} else if (!isQueuedOrDownloading(item.url) && item.isDownloadable()) {
					if (audioCacheService != null) {
						if (audioCacheService.hasCachedFile(item.url)) {
							/* The file is already in the cache so play it from there */
							Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", currentTrackIndex);
							intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.url, seekTo);
							// The label shows STREAMING only when the service is already on this
							// same file and reports streaming; otherwise the cached copy is shown
							// as PLAYING.
							setStatusFromCache(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
							startAndBindAudioService(intent);
						} else {
							// Uses the playerType argument, which shadows the field of the same
							// name; the context menu's stream action passes STREAM whatever the
							// saved preference is.
							if (playerType == PlayerType.STREAM) {
								/* Stream through the audio service */
								Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", currentTrackIndex);
								intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(item.url, seekTo);
								// Mirror of the cached case: PLAYING only when the service is on
								// this file and already playing it from the cache, STREAMING
								// otherwise.
								setStatusFromCache(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
								startAndBindAudioService(intent);
							} else {
								// canDownload rejects files already queued, downloading,
								// downloaded or playing, so in those cases this branch does
								// nothing and shows no message.
								if (canDownload(item.url)) {
									/* Download the file through the cache service */
									String fileName = item.url;
									if (fileName != null && fileName.length() > 0) {
										if (StorageUtils.isExternalStorageWritable()) {
											audioCacheService.setProgress(item.url, getSeekPosition());
											// The second argument is true here, while the menu
											// download actions pass false; a false return from
											// download shows an error toast instead.
											if (!audioCacheService.download(fileName, true)) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}

										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();			
										}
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
	 * Shows exactly one of play and pause and points taps on the whole controls container at the
	 * matching listener, so a tap on the container toggles playback. Views missing from the layout
	 * are skipped.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}

		if (controlsView != null) {
			controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false while the cache service is unbound, and also for QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING.
	 */
	private boolean canDownload(String fileName) {
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus status = audioCacheService.getStatus(fileName);
		return !(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING);
	}

	/**
	 * Fills the detail views for the item at trackIndex and makes it the shown episode. With no
	 * playlist, or when getItem returns null, nothing changes, currentTrackIndex included.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			currentTrackIndex = trackIndex;
			String title = item.title;
			String description = item.description;
			String dateText = "";
			// A date DateParser can read is shown relative to now at minute resolution (1000*60
			// ms) with abbreviated month and units; an unreadable date is shown as the raw string,
			// and a missing or empty one hides the date view.
			if (item.publishedDate != null && item.publishedDate.length() > 0) {
				Date episodeDate = DateParser.parse(item.publishedDate);
				Date timeNow = new Date();
				if (episodeDate != null) {
					dateText = DateUtils.getRelativeTimeSpanString(episodeDate.getTime(), timeNow.getTime(), 1000*60, DateUtils.FORMAT_ABBREV_RELATIVE|DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else {
					dateText = item.publishedDate;
				}
			}
			String author = "";

			TextView tv = (TextView) findViewById(R.id.title_text);
			if (tv != null) {
				tv.setText(title);
			}

			tv = (TextView) findViewById(R.id.track_text);
			if (currentTrackIndex != -1 && playlist != null) {
				// Position text is one-based: index 0 in a playlist of 12 is passed to x_of_y as 1
				// and 12.
				String trackText = getString(R.string.x_of_y, currentTrackIndex+1, playlist.size());
				if (tv != null) {
					tv.setText(trackText);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			tv = (TextView) findViewById(R.id.date_text);
			if (dateText != null && dateText.length() > 0) {
				if (tv != null) {
					tv.setText(dateText);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			tv = (TextView) findViewById(R.id.description_text);
			if (tv != null) {
				// A null description is replaced by the no_description string so the view does not
				// keep the previous episode's text.
				if (description == null) {
					description = getString(R.string.no_description);
				}

				tv.setText(description);
			}

			tv = (TextView) findViewById(R.id.artist_heading);
			View line = findViewById(R.id.artist_line); 
			TextView textView = (TextView) findViewById(R.id.artist_text);
			// The artist heading, divider and text are shown together only for a non-empty author;
			// author is initialised empty above, so these views are hidden here.
			if (author.length() > 0) {
				if (tv != null) {
					tv.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(author);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Status, download bar and saved position are refreshed for the new item's URL; the
			// download bar is hidden unless the cache reports that URL as DOWNLOADING, so a bar
			// left from another episode does not linger.
			updateStatus(item.url);
			CacheStatus status = getCacheStatus(item.url);
			if (status != CacheStatus.DOWNLOADING) {
				hideDownloadProgress();
			}
			// restoreProgress runs before the duration is applied, so a saved position may first
			// raise the seek bar's maximum. The maximum is then set to duration times 1000: a
			// duration of 90 gives 90000. A duration of 0 or less leaves the total time and
			// maximum as they were.
			restoreProgress(item.url);
			if (item.duration > 0) {
				setTotalTime(TimeFormatter.formatDuration(item.duration));
				if (getSeekBar() != null) {
					seekBar.setMax(item.duration*1000);
				}
			}

			// Menu visibility and play-state views depend on currentTrackIndex, so they are
			// recomputed after it changes.
			updateGoToCurrentItem();
			updateMenuItems();
			updateFromService();
			getActivityTitleForAnalytics();

			/* Produce analytics for tracks as they are browsed to and played.*/
			Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
		}
	}

	/**
	 * True only while the audio service is bound and holds a playlist that isSamePlaylist matches
	 * to ours; several menu actions require it before sending commands.
	 */
	private boolean isServicePlaylistLoaded() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Strictly DOWNLOADING; isQueuedOrDownloading below also counts QUEUED.
	 */
	private boolean isDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus status = audioCacheService.getStatus(fileName);
		return status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Compares the playlist's own current index with the episode shown here.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus status = audioCacheService.getStatus(fileName);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Checks only that the service holds this playlist and that its last track index is the shown
	 * one; the service may be paused or stopped, so callers test isPlaying or isPaused when that
	 * matters.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == currentTrackIndex;
	}

	/**
	 * Null and empty names never match, which also keeps broadcasts from matching when no episode
	 * is loaded and getCurrentFileUrl returns an empty string.
	 */
	private boolean isCurrentFile(String fileName) {
		return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl()));
	}

	/**
	 * An unbound cache service reads as NONE.
	 */
	private CacheStatus getCacheStatus(String fileName) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(fileName);
		} else {
			return CacheStatus.NONE;
		}
	}

	/**
	 * Acts only when the service holds this playlist on the shown track. PAUSED is written to the
	 * cache before the PAUSE intent goes out, so a status read taken during the pause already
	 * reports it.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == currentTrackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Seek bar progress, the value sent as the service's SEEK_TO extra; 0 when the bar is absent.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}

		return 0;
	}

	/**
	 * Returns an empty string rather than null when there is no playlist or no item at
	 * currentTrackIndex.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null) {
				return item.url;
			}
		}

		return "";
	}

	/**
	 * Does nothing while the cache service is unbound, leaving the current status text.
	 */
	private void updateStatus(String fileName) {
		if (audioCacheService != null) {
			setStatusFromCache(audioCacheService.getStatus(fileName));
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a positive saved position is applied. The maximum is raised first because SeekBar
	 * limits progress to its maximum: with max 0 and a saved 42000, setProgress alone would show
	 * 0.
	 */
	private void restoreProgress(String fileName) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getSavedPosition(fileName);
			if (progress > 0 && getSeekBar() != null) {
				if (seekBar.getMax() < progress) { seekBar.setMax(progress); }
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}
	}

	/**
	 * The go-to item appears when the service holds this playlist but its current index is a
	 * different episode than the one shown. The menu is invalidated only when visibility actually
	 * changes, avoiding needless rebuilds.
	 */
	private void updateGoToCurrentItem() {
		// If the currently playing audioService item is in this playlist then enable the option to show it
		if (goToCurrentTrackItem != null) {
			final boolean oldVisible = goToCurrentTrackItem.isVisible();
			final boolean newVisible = audioService != null && 
					currentTrackIndex != -1 && isServicePlaylistLoaded() && !isCurrentTrack();
			if (oldVisible != newVisible) {
				goToCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String formattedTime) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalText != null) {
			timeTotalText.setText(formattedTime);
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility for the shown episode and collects changes
	 * in one flag, so the menu is invalidated at most once per call. Without a cache service or
	 * playlist all three are hidden. This path does not consult downloadEnabled, and its cancel
	 * item tests only DOWNLOADING, while onPrepareOptionsMenu also counts QUEUED.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String fileName = getCurrentFileUrl();
			AudioItem item = playlist.getItem(currentTrackIndex);
			// canDownloadFile requires a downloadable item with no cached copy.
			boolean canDownloadFile = item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(fileName);

			if (downloadItem != null) {
				final boolean oldVisible = downloadItem.isVisible();
				final boolean newVisible = canDownloadFile && canDownload(fileName);
				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				final boolean oldVisible = cancelDownloadItem.isVisible();
				final boolean newVisible = canDownloadFile && isDownloading(fileName);
				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}

			if (deleteItem != null) {
				final boolean oldVisible = deleteItem.isVisible();
				final boolean newVisible = canDownloadFile && audioCacheService.hasCachedFile(getCurrentFileUrl());
				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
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

		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String formattedTime) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentText != null) {
			timeCurrentText.setText(formattedTime);
		}
	}

	/**
	 * Maps the service's playback state onto buttons, seek bar, blinking and status text. Playing
	 * and Stopped prefer the cache's status for the file; Paused always shows PAUSED. Preparing
	 * shows the buffering text only for a downloadable item without a cached copy and returns
	 * before the status is overwritten; other states return too. No-op while the service is
	 * unbound.
	 */
	private void updateFromService() {
		if (audioService != null) {
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
			final AudioService.PlaybackState state = audioService.getState();
			CacheStatus status;
			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				startStatusBlink();
				status = resolveStatus(getCurrentFileUrl(), CacheStatus.PLAYING);
			} else if (state == AudioService.PlaybackState.Paused) {
				stopStatusBlink();
				status = CacheStatus.PAUSED;
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startStatusBlink();
				status = resolveStatus(getCurrentFileUrl(), CacheStatus.STOPPED);	
			} else if (state == AudioService.PlaybackState.Preparing) {
				startStatusBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrackIndex);
					if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedFile(item.url))) {
						setStatusText(getString(R.string.buffering));
					}
				}

				return;
			} else {
				// Other states leave the status unchanged
				return;
			}

			setStatusFromCache(status);
		}
	}

	/**
	 * Used when playback stopped or belongs to another episode; shows 0:00 even if the bar is
	 * missing.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Always looks the bar up again instead of using getSeekBar, since onStop clears the field.
	 * Does nothing until the audio service is bound.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			AudioItem item = null;
			boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isSamePlaylist && audioService.lastTrackIndex == currentTrackIndex;
			// When the service is active on the shown track, the bar takes the service's live
			// duration and position, and the updater is posted only if audio is running. Otherwise
			// the bar shows the position saved by the cache service for this URL, or 0.
			if (audioService.isActive() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getCurrentPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int dur = audioService.getDuration();
				String durationText = "0:00";
				if (dur > 0) {
					durationText = TimeFormatter.formatTime(dur);
				}

				setTotalTime(durationText);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			} else {
				if (playlist != null) {
					item = playlist.getItem(currentTrackIndex);
				}

				if (audioCacheService != null && item != null) {
					int pos = audioCacheService.getSavedPosition(item.url);
					String currentText = "0:00";
					if (pos > 0) {
						if (seekBar.getMax() < pos) { seekBar.setMax(pos); }
						seekBar.setProgress(pos);
						currentText = TimeFormatter.formatTime(pos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentText);
				} else {
					seekBar.setProgress(0);
				}
			}

			// Only user drags act: the service seeks only when it is on this track, but the time
			// text and the cache's saved position update either way, so a drag on a non-playing
			// episode sets where the next play resumes. Programmatic setProgress calls arrive with
			// fromUser false and are ignored.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = isSamePlaylist && audioService.lastTrackIndex == currentTrackIndex;

						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUrl(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});    

			// Pause is shown only when the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Leaves the time text visible so it does not stay hidden after an off tick.
	 */
	private void stopStatusBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeCurrentText != null) {
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts nothing until timeCurrentText has been looked up, which setCurrentTime does on first
	 * use.
	 */
	private void startStatusBlink() {
		if (blinkTimer != null && timeCurrentText != null) {
			blinkTimer.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}  
	}

	/**
	 * Used to post the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Updates the bar from the service while this track is playing or paused and reposts itself
	 * every 1000 ms only while playing, so pausing or stopping ends the loop at the next tick. It
	 * also stops once onStop clears seekBar.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isSamePlaylist && audioService.lastTrackIndex == currentTrackIndex;
				if (isCurrentTrack) {
					int pos = audioService.getCurrentPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Turns the binder into the service; if its reference is already gone the callback returns
	 * without marking the service bound.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName cn, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get(); 
			if (audioService == null) {
				return;
			}

			serviceBound = true;
			setupSeekBar();

			// Reconciles playlists. If the service's playlist equals ours its instance is adopted;
			// if it differs, ours replaces it only when that playlist is not preparing, playing or
			// paused, so playback started elsewhere is not cut off; an empty or missing service
			// playlist is always replaced.
			if (playlist != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) { 
						playlist = p;
					} else {
						if (p.playbackState != AudioService.PlaybackState.Preparing && 
								p.playbackState != AudioService.PlaybackState.Playing && 
								p.playbackState != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();
				// When the service is paused on the shown episode, the blink is stopped so the
				// paused time stays steady.
				if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex) {
					if (audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameTrack(audioService.getCurrentItem())) {
							stopStatusBlink();
						}
					}
				}
			} else {
				// With no playlist of its own, the activity adopts a non-empty service playlist of
				// player type 2 whose recorded activity class name is this class, or is contained
				// in its name as a suffix, and shows that playlist's current track.
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
					String className = getClass().getName();
					if (className.equals(p.activityClassName) || className.contains(p.activityClassSuffix)) {
						// It looks like this is our audioService and we should show
						// this playlist if we don't already have one
						playlist = p;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Drops the reference so no further calls reach a service that has gone away.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Switches the cache service to the shared file and merges this podcast's file into it before
	 * any status is read. The saved position is restored only when the audio service is not on
	 * this track, because setupSeekBar already showed its live position.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName cn, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				audioCacheService.switchToFile("audio_cache.dat");
				audioCacheService.mergeCacheFile(AUDIO_CACHE_FILE_NAME);

				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrackIndex);
					if (item != null) {
						updateStatus(item.url);

						boolean isPlaylistTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == currentTrackIndex);
						if (!isPlaylistTrack) {
							restoreProgress(item.url);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick alternates the current-time text between visible and invisible; the tick timing
	 * lives in BlinkTimer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});

	/**
	 * Handles audio-service broadcasts. STATE_CHANGED applies only when the broadcast's player
	 * type is 2, its current item is the playlist's current track and that track is the one shown;
	 * anything else resets the views to a stopped look. For example, when the service starts
	 * episode 4 while episode 2 is displayed, the bar goes to 0:00 and the play button returns.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
				if (playerType != 2 || playlist == null || currentItem == null || 
						playlist.getCurrentIndex() != currentTrackIndex || !currentItem.isSameTrack(playlist.getCurrentItem())) {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startStatusBlink();
					return;
				}

				// stateName must name an AudioService.PlaybackState constant; valueOf throws otherwise,
				// including on null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				// Pause is shown only for Playing; the state branches below mirror
				// updateFromService.
				updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
				CacheStatus status;
				if (state == AudioService.PlaybackState.Playing) {
					setupSeekBar();
					startStatusBlink();
					status = resolveStatus(getCurrentFileUrl(), CacheStatus.PLAYING);
				} else if (state == AudioService.PlaybackState.Paused) {
					stopStatusBlink();
					status = CacheStatus.PAUSED;
				} else if (state == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					startStatusBlink();
					status = resolveStatus(getCurrentFileUrl(), CacheStatus.STOPPED);	
				} else if (state == AudioService.PlaybackState.Preparing) {
					startStatusBlink();
					if (playlist != null) {
						AudioItem item = playlist.getItem(currentTrackIndex);
						if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedFile(item.url))) {
							setStatusText(getString(R.string.buffering));
						}
					}

					return;
				} else {
					// Other states leave the status unchanged
					return;
				}

				setStatusFromCache(status);

				// Playing may start on a track other than the one shown, so the go-to item is
				// refreshed.
				if (state == AudioService.PlaybackState.Playing) {
					updateGoToCurrentItem();
				}
			} else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				if (isCurrentFile(fileName)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, seekPosition);
					}
				}
			} else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
				// Load the new track
				int trackIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it plays this playlist and the
				// index differs from the one shown.
				if (trackIndex != currentTrackIndex && isServicePlaylistLoaded()) {
					loadTrack(trackIndex);
				}
			} else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
				// The error is shown only while the service is bound.
				if (audioService != null) {
					setStatusFromCache(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Handles cache-service broadcasts, each filtered to the shown episode's URL or to this
	 * activity's cache files before touching the views.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat") || 
						fileName.equals(AUDIO_CACHE_FILE_NAME))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusFromCache(CacheStatus.DOWNLOADED);
					// When the service is playing this track, its live position is stored together
					// with the DOWNLOADED status; otherwise only the status is stored.
					if (audioCacheService != null && playlist != null) {
						// -1 marks "service not on this track": only the status is stored.
						int seekPosition = -1;
						if (isPlayingCurrentTrack()) {
							seekPosition = audioService.getCurrentPosition();
						}

						if (seekPosition != -1) {
							audioCacheService.setProgressAndStatus(fileName, seekPosition, CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fileName, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
				// Show a temporary message and return to the download message after a few seconds
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
					setStatusText(context.getString(R.string.status_deleted));
					// After 4500 ms the status line returns to the service's play state when it is
					// playing or paused, otherwise to the cache's status for the current file, and
					// the menu is refreshed.
					if (handler != null) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusFromCache(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusFromCache(CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										setStatusFromCache(audioCacheService.getStatus(getCurrentFileUrl()));
									}
								} else {
									if (audioCacheService != null) {
										setStatusFromCache(audioCacheService.getStatus(getCurrentFileUrl()));
									}
								}

								updateMenuItems();
							}

						}, 4500L);
					}

					// And show a toast
					Toast.makeText(Podcast24413_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Show cancelled status and update the menu
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
					setStatusFromCache(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusFromCache(CacheStatus.ERROR);
					}

					updateMenuItems();
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
					String statusString = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
					if (statusString != null) {
						// valueOf throws on a name that is not a CacheStatus constant; a missing
						// extra is skipped by the null check.
						CacheStatus status = CacheStatus.valueOf(statusString);
						setStatusFromCache(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles download progress, cancel and error broadcasts for the shown episode's URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
					long progress = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
					long maxProgress = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
					// With a known total the text shows progress of total and the bar runs on
					// values from TimeFormatter.toKilobytes, since ProgressBar takes int values;
					// the bar hides once the value reaches the maximum. A total of 0 or less means
					// the size is unknown, so only the byte count is shown and the bar is left
					// alone.
					if (maxProgress > 0) {
						setStatusText(TimeFormatter.formatProgressMessage(context, progress, maxProgress, context.getString(R.string.downloading_x_of_y_bytesize)));
						int value = TimeFormatter.toKilobytes(progress);
						int max = TimeFormatter.toKilobytes(maxProgress);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(value);
							downloadProgress.setVisibility(value < max ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(TimeFormatter.formatBytesMessage(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			} else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
					setStatusFromCache(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusFromCache(CacheStatus.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Uses the playerType field, which onStart reloads from PodcastPreferences each time the
	 * activity starts.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			playEpisode(playerType);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast24413");
		}
	}


	/**
	 * pausePlayback does nothing unless the service is on the shown track.
	 */
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Keeps references to the go-to, download, cancel and delete items so later state changes can
	 * toggle them without a menu rebuild. Share is pinned to the toolbar with its icon when
	 * showShareOption is set and removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareOption) {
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

		// Delegates to the base class's three-argument overload with the inflater and menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Visibility is recomputed from scratch each time the menu is prepared. Go-to appears when the
	 * service holds this playlist and its current index is set and differs from the shown one.
	 * Download, cancel and delete need downloadEnabled, a bound cache service and a playlist;
	 * cancel covers queued and running downloads, and delete appears for a downloadable item that
	 * has a cached copy.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(isSamePlaylist && currentTrack != -1 && currentTrack != currentTrackIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fileName = getCurrentFileUrl();
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean canDownloadFile = item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(fileName);
			if (downloadItem != null) {
				downloadItem.setVisible(canDownloadFile && canDownload(fileName));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownloadFile && isQueuedOrDownloading(fileName));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFileUrl()));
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Jumps the view to the playlist's current track, or explains by toast why it cannot;
		// errorMsg stays -1 on success.
		case R.id.goto_current_track:
			int errorMsg = -1;
			if (playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					loadTrack(currentTrack);
				} else {
					errorMsg = R.string.no_current_track;
				}
			} else {
				errorMsg = R.string.error_no_playlist;
			}

			if (errorMsg != -1) {
				Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			}

			return true;
		// Rewinds the service to 0 and clears the saved position of the playlist's current item;
		// the bar is reset only when the service is on the shown track, so another episode's view
		// is left alone.
		case R.id.rewind:
			// Start over.
			if (isServicePlaylistLoaded()) {
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.url, 0);
					}
				}

				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			return true;
		// Without a bound cache service the request goes as a DOWNLOAD intent with AUTOPLAY false,
		// which also starts the service.
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false);		    	
			} else {
				Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
				startService(intent);		    			
			}

			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}

			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUrl());		    	
			} else {
				Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);		    			
			}

			return true;
		case R.id.stop:
			if (isServicePlaylistLoaded()) {
				Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}

			return true;
		case R.id.preferences: {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		}
		// Only the valid parts go inside the parentheses: artist "Host" and a readable date give
		// "Ep 5 (Host, <date>) <url>"; album alone gives "Ep 5 (Album) <url>"; none of the three
		// gives "Ep 5 <url>". An unreadable date is dropped, so a date-only item with such a date
		// yields "Ep 5 () <url>". With no playlist the activity title is shared; with a playlist
		// but no item, an empty string.
		case R.id.share: {
			String shareText = "";
			String appName = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(currentTrackIndex);
				if (audioItem != null) {
					String title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String dateText = audioItem.publishedDate;
					boolean artistValid = artist != null && artist.length() > 0;
					boolean albumValid =  album != null && album.length() > 0;
					boolean dateValid = dateText != null && dateText.length() > 0;
					Date episodeDate;
					if (artistValid || albumValid || dateValid) {
						shareText = title + " (";
						if (artistValid) {
							shareText += artist;	
							if (albumValid) {
								shareText += ", " + album;
							}

							if (dateValid) {
								episodeDate = DateParser.parse(dateText);
								if (episodeDate != null) {
									shareText += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (albumValid) {
							shareText += album;
							if (dateValid) {
								episodeDate = DateParser.parse(dateText);
								if (episodeDate != null) {
									shareText += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (dateValid) {
							episodeDate = DateParser.parse(dateText);
							if (episodeDate != null) {
								shareText += DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						shareText += ")";
					} else {
						shareText = title;
					}

					shareText += " ";
					shareText += audioItem.url;
				}
			} else {
				shareText = appName;
			}

			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The share text fills the listening_to format string, which becomes the message text.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(intent);
			return true;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ids 11 to 19 are the items added in onCreateContextMenu: download and play, download,
	 * cancel, stream, play, pause, stop, restart and delete.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		// Download and play: a PendingIntent from Podcast24413 for this track, with a fresh
		// request code from RequestCodes.next(), is handed to the cache service or sent in a
		// DOWNLOAD intent with AUTOPLAY true.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(currentTrackIndex);
				if (audioItem != null) {
					int requestCode = RequestCodes.next();
					PendingIntent playIntent = Podcast24413.createPlayPendingIntent(this, playlist, currentTrackIndex, audioItem.title, requestCode);
					if (audioCacheService != null) {
						audioCacheService.downloadFile(getCurrentFileUrl(), false, true, playIntent);
					} else {
						intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUrl());
						intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playIntent);
						startService(intent);
					}

					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast24413");
				}
			}

			return true;
		case 12:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false);		    	
			} else {
				intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
				startService(intent);		    			
			}

			return true;
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());	    	
			}

			return true;
		// Stream always passes STREAM; id 15 below uses the preferred playerType instead.
		case 14:
			playEpisode(PlayerType.STREAM);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast24413");
			return true;
		case 15:
			playEpisode(playerType);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast24413");
			return true;
		// Pause only when the service is on the shown track.
		case 16:
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}

			return true;
		case 17:
			if (isServicePlaylistLoaded()) {
				intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}

			return true;
		// Same rewind steps as the options menu's rewind item.
		case 18:
			if (isServicePlaylistLoaded()) {
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.url, 0);
					}
				}

				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			return true;
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUrl());		    	
			} else {
				intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);		    			
			}

			return true;
		default:
			return super.onContextItemSelected(item);		
		}
	}

	/**
	 * Swaps the episode_controls layout into the music_controls stub; setInflatedId with NO_ID
	 * keeps the id the inflated layout's root already has. The play, pause and controls views get
	 * click listeners and context menus, so a long press offers the actions built in
	 * onCreateContextMenu.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast24413_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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

		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}

		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}

		// podcastId starts at -1 and is looked up once by this activity's class name; it labels
		// analytics events.
		if (podcastId == -1) {
			podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24413");
		}

		// Restores the shown track index saved in onSaveInstanceState; onStart then reloads that
		// track.
		if (savedInstanceState != null) {	
			currentTrackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			}
		}

		if (playlist != null && currentTrackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				// Pull the current playlist so we can get the track
				playlist = Podcast24413_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 lets setToolbarColor derive the icon colour from the toolbar theme until a swatch
		// arrives.
		setToolbarColor(-1);
	}

	/**
	 * Reuses this instance for a new episode: the manager's current playlist replaces ours when it
	 * has one, and only an explicit TRACK_INDEX loads a track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast24413_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		// Save the current track index
		savedInstanceState.putInt("Track", currentTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Loads the shown track: the restored or current index first, otherwise the intent's
	 * TRACK_INDEX. The default play mode is reread from preferences on each start.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast24413_PlaylistManager.getCurrentPlaylist();
		}

		int trackIndex = -1;
		if (playlist != null) {
			if (currentTrackIndex != -1) {
				trackIndex = currentTrackIndex;
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is only bound here; startService reaches it later through the PLAY and
		// PAUSE intents. The cache service is both started and bound, with BIND_IMPORTANT.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBindRequested) {
			cacheServiceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			this.bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// An existing cache binding gets the same switch and merge as a fresh connection.
			if (cacheServiceBound && audioCacheService != null) {
				audioCacheService.switchToFile("audio_cache.dat");
				audioCacheService.mergeCacheFile(AUDIO_CACHE_FILE_NAME);
			}
		}

		// Each receiver listens on the local broadcast manager only, so only broadcasts sent
		// through it within this process reach it.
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

		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
			}
		}

		// Usually runs before the audio service connects and then returns after finding the bar;
		// onServiceConnected repeats it once the service is available.
		setupSeekBar();
	}

	/**
	 * A color of -1 means no swatch: backgrounds keep their theme colour, and textColor, which may
	 * itself be -1, goes to setToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) { 
		if (color != -1) {
			toolbarColor = color;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}

			final LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}

		}

		setToolbarColor(textColor);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Requests a cache save with the bound service reference before the binding is dropped.
	 * Clearing both flag pairs lets the next onStart bind again, and clearing statusText and
	 * seekBar makes later lookups find fresh views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so its runnable no longer toggles the time text.
		stopStatusBlink();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Finishes explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	/**
	 * Called by the base class for a later ad load; the content ad layout is filled again.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Try again
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Builds the long-press menu for the controls. Nothing beyond the header is added until the
	 * cache service is bound and a playlist exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean canDownloadFile = item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentFileUrl());
			// For a downloadable episode without a cached copy: download options when
			// downloadEnabled and canDownload allow, cancel while queued or downloading, stream
			// unless the cache is already streaming, downloading, downloaded, playing or paused
			// for it, plus pause and stop when the service is on this track.
			if (canDownloadFile) {
				if (downloadEnabled && canDownload(getCurrentFileUrl())) {
					// Download and play
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

					// Download
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					// Cancel download
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				boolean streamingAvailable = true;
				String fileName = getCurrentFileUrl();
				if (audioCacheService != null) {
					CacheStatus status = audioCacheService.getStatus(fileName);
					streamingAvailable = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
				}

				if (streamingAvailable) {
					// Stream
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack()) {
					if (audioService.isPlaying()) {
						// Pause
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
				}

				if (isPlayingCurrentTrack()) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						// Stop
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			} else {
				// Cached or non-downloadable episodes get play unless this track is already
				// playing; with no service bound, isPlayingCurrentTrack is false, so play is
				// offered and isPlaying is never reached.
				if (audioService == null) {
					// Play
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					// Play
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isPlayingCurrentTrack()) {
						if (audioService.isPlaying()) {
							// Pause
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
					}

					if (isPlayingCurrentTrack()) {
						if (audioService.isPlaying() || audioService.isPaused()) {
							// Stop
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				}
			}

			// Restart
			if (seekBar != null && seekBar.getProgress() > 0) {
				// Restart is offered only when the bar shows a position past 0.
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete
			if (audioCacheService.hasCachedFile(getCurrentFileUrl())) {
				// Delete appears whenever a cached copy exists, downloadable or not.
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
}
