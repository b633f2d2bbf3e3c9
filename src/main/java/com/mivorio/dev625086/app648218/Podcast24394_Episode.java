/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete it. In onStart it binds an AudioService for playback and an
 * AudioCacheService for downloaded copies; in onStop it unbinds both and unregisters its three
 * local broadcast receivers, so either service field can be null at any time and most methods
 * check for that. trackIndex selects the displayed item of playlist. loadTrack fills the text
 * views, then asks the services for status, saved position and menu state. Later changes arrive as
 * broadcasts, filtered to the displayed track's URL, which update the seek bar, status line,
 * play/pause buttons and menu items.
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

public class Podcast24394_Episode extends MivorioActivity
{
	/**
	 * Gates the download entries of the context menu and makes onPrepareOptionsMenu hide Download,
	 * Cancel and Delete when false; static, so it is shared by every instance of this screen.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * One checker shared by all instances; isParentReachable asks it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set from the palette swatch in onToolbarSwatchReady and used as the background of the
	 * controls and episode header.
	 */
	private int toolbarColor;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of promoting it to an
	 * always-shown action.
	 */
	private boolean showShareAction = true;
	/**
	 * Mode used by the play button and the context menu's Play entry; STREAM until onStart
	 * replaces it with the user's preferred default.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * -1 means the podcast id has not been looked up yet; onCreate fills it, and loadTrack passes
	 * it to AppUtils.getPodcastTitle for the analytics label.
	 */
	int analyticsId = -1;

	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
	 * soon as bindService is called; onStart checks both so a pending bind is not requested twice,
	 * and onStop clears both.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private AudioCacheService cacheService;
	/**
	 * Same bound/requested pair as for the audio service, applied to the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private Playlist playlist;
	/**
	 * Playlist index of the displayed episode, -1 when none; it is saved under "Track" in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * Created with the activity and used only to post the delayed status restore after a cached
	 * file is deleted.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Flipped by each blink tick, so the current-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible;
	/**
	 * Replaced by applyTintColor, which colors the play/pause icons and the time, status, track
	 * and date texts.
	 */
	private int tintColor = 0xDFFFFFFF;

	// UI references
	private SeekBar seekBar;
	/**
	 * These view references are looked up lazily; onStop sets statusText and seekBar back to null
	 * so they are found again after the next start.
	 */
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ProgressBar downloadProgressBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsContainer;

	// Options menu items
	private MenuItem goToTrackItem;
	/**
	 * Captured in onCreateOptionsMenu and null before the menu exists, which is why every
	 * visibility update checks them first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * A non-null receiver means it is registered; onStop unregisters and clears each one so
	 * onStart registers a fresh instance.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Callers test the result for null and then use the seekBar field directly, relying on this
	 * call having filled it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Queries the cache service for the current status of a URL.
	 * Returns the provided {@code fallback} status if the cache service
	 * is unavailable or reports no status for the URL.
	 */
	private CacheStatus resolveCacheStatus(String url, CacheStatus fallback) {
		// With no cache service the status counts as NONE, so the fallback wins. For example, if
		// the service reports DOWNLOADED and the fallback is PLAYING, DOWNLOADED is returned; if
		// it reports NONE, PLAYING is returned.
		CacheStatus status = (cacheService != null) ? cacheService.getStatus(url) : CacheStatus.NONE;
		return (status != CacheStatus.NONE) ? status : fallback;
	}

	/**
	 * An argument of 0xFFFFFFFF asks for a color derived from the toolbar theme, made contrasting
	 * with the theme's color. If the theme attribute resolves to 0, the field keeps its previous
	 * value and that is applied instead. Any other argument is used as given. onCreate passes that
	 * value; onToolbarSwatchReady passes the swatch's title color.
	 */
	private void applyTintColor(int tintColor) {
		if (tintColor == 0xFFFFFFFF) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				tintColor = ThemeUtils.toContrastColor(ThemeUtils.resolveThemeColor(this, theme));
				this.tintColor = tintColor;
			}
		} else {
			this.tintColor = tintColor;
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN keeps the icon's own shape and alpha and replaces only its color with the
			// tint.
			play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply tint color to all text views
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.tintColor);
		}
		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(this.tintColor);
		}
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
			timeTotal.setTextColor(this.tintColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.tintColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.tintColor);
		}
	}

	/**
	 * The service is started as well as bound, which keeps it running after onStop unbinds. The
	 * first call binds it and the connection callback then refreshes the UI; once it is bound, the
	 * refresh happens here directly.
	 */
	private void startAudioService(final Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Service already bound, refresh the playback UI
			refreshPlaybackUi();
		}
	}

	/**
	 * Adds the entry only if no item with that id is present yet, so an id is never listed twice.
	 */
	private static void addContextMenuItem(ContextMenu menu, int itemId, int resId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, resId);
		}
	}

	private void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			/* Show no text if status is stopped or ready */
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Chooses how to start the displayed track. Local files and assets play directly. Live streams
	 * play with no seek position. Downloadable remote items play from the cached copy when one
	 * exists, stream when mode is STREAM, and otherwise request a download that plays when done.
	 * Each PLAY intent carries the track index, player type 2 and, except for live streams, the
	 * seek bar's position, which setProgress also records in the cache. Remote items that are
	 * neither live nor downloadable, a null playlist or an invalid index start nothing.
	 */
	private void playTrack(PlayerType mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service gets this playlist before the PLAY intent arrives, so TRACK_INDEX refers
			// to this list and not to whatever the service held before.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoAdvance(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocalFile() && !item.isLocalAsset()) {
					if (!item.isLiveStream() && item.isDownloadable()) {
						if (cacheService != null) {
							if (cacheService.hasCachedFile(item.url)) {
								// Play the cached copy
								Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY",
										null,
										getApplicationContext(),
										AudioService.class);
								intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(item.url, seekPosition);
								// Reads STREAMING only if the service is already on this file and
								// streaming it; otherwise PLAYING, since a cached copy is about to
								// be played.
								setStatusText(audioService != null
										&& isCurrentFile(audioService.getCurrentItem().url)
										&& audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
								startAudioService(intent);
								return;
							}
							// With no cached copy, STREAM mode plays from the network right away;
							// the status reads PLAYING only if the service reports this file as
							// already playing from cache.
							if (mode == PlayerType.STREAM) {
								Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY",
										null,
										getApplicationContext(),
										AudioService.class);
								intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(item.url, seekPosition);
								setStatusText(audioService != null
										&& isCurrentFile(audioService.getCurrentItem().url)
										&& audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
								startAudioService(intent);
								return;
							}
							// Download first, playback starts once the download is done
							if (isDownloadable(item.url)) {
								String url = item.url;
								if (url != null && url.length() > 0) {
									// Downloads are only attempted when external storage is
									// writable; otherwise a toast explains why.
									if (StorageUtils.isExternalStorageWritable()) {
										cacheService.setProgress(item.url, getSeekPosition());
										// The second argument is true here, while the plain
										// Download menu actions pass false; a false return from
										// the service shows an error toast.
										if (!cacheService.download(url, true)) {
											Toast.makeText(this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						}
					} else if (item.isLiveStream()) {
						// Live streams get no SEEK_TO extra and no cache progress, since they have
						// no saved position.
						Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY",
								null,
								getApplicationContext(),
								AudioService.class);
						intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
						setStatusText(CacheStatus.STREAMING);
						startAudioService(intent);
					}
				} else {
					// Local files and assets skip every cache check, but the seek position is
					// still recorded when the cache service is bound.
					Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY",
							null,
							getApplicationContext(),
							AudioService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
					if (cacheService != null) {
						cacheService.setProgress(item.url, seekPosition);
					}
					setStatusText(CacheStatus.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}

	/**
	 * False whenever the cache service is missing. Otherwise true for any status except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING; for example CANCELLED or NONE gives true, QUEUED gives
	 * false.
	 */
	private boolean isDownloadable(String url) {
		if (cacheService == null) return false;
		
		CacheStatus status = cacheService.getStatus(url);
		return status != CacheStatus.QUEUED
				&& status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING;
	}

	/**
	 * Exactly one of play and pause is visible. The whole buttons container also switches its
	 * click listener, so a tap anywhere on it does what the visible button would do.
	 */
	private void updateControlButtons(boolean playing) {
		// Lazy initialization of UI references
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		// Lazy initialization of buttons container
		if (buttonsContainer == null) {
			buttonsContainer = findViewById(R.id.buttons);
		}
		
		// Update buttons container click listener
		if (buttonsContainer != null) {
			buttonsContainer.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		// Update visibility based on playing state
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Handles clicks on the pause button.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Handles clicks on the play button.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
			// Play clicks are logged under a fixed category, action and label, whatever track is
			// shown.
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast24394");
		}
	}

	/**
	 * One listener instance each, created with the activity and reused by updateControlButtons
	 * every time it swaps the container's listener.
	 */
	private final PlayClickListener playClickListener = new PlayClickListener();
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Makes trackPosition the displayed track and fills the header from that playlist item; if
	 * there is no item there, nothing changes, not even trackIndex. After the text views it pulls
	 * status, saved position and download-progress visibility from the cache service, sets the
	 * seek range from the item's duration, then refreshes menus and play state. Both services may
	 * still be connecting when this runs; their connection callbacks repeat the status, position
	 * and menu steps.
	 */
	private void loadTrack(int trackPosition) {
		if (playlist == null) {
			return;
		}
		AudioItem track = playlist.getItem(trackPosition);
		if (track == null) {
			return;
		}
		trackIndex = trackPosition;

		String title = track.title;
		String description = track.description;
		// Episodes show no artist
		final String artist = "";
		String date = "";
		if (track.publishedDate != null && track.publishedDate.length() > 0) {
			Date parsedDate = DateParser.parse(track.publishedDate);
			Date today = new Date();
			if (parsedDate != null) {
				// Shows a relative span with abbreviated units and months, measured against now. A
				// date that DateParser cannot parse is shown as the raw string.
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), today.getTime(),
						                                        DateUtils.MINUTE_IN_MILLIS,
						                                        DateUtils.FORMAT_ABBREV_RELATIVE
								                                        | DateUtils.FORMAT_ABBREV_MONTH)
						               .toString();
			} else {
				date = track.publishedDate;
			}
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// x_of_y gets a 1-based position: index 0 in a 12-item playlist gives the arguments 1
			// and 12.
			String trackText2 = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackText2);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(date);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			if (description == null) {
				// A missing description is replaced by the no_description string rather than left
				// empty.
				description = getString(R.string.no_description);
			}
			descriptionText.setText(description);
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		refreshStatus(track.url);
		// The download progress bar stays only while this URL is DOWNLOADING, so switching tracks
		// hides a bar left over from another file.
		if (getCacheStatus(track.url) != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreSavedPosition(track.url);

		// A duration of zero or less leaves the total-time label and the seek bar's maximum as
		// they were.
		if (track.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(track.duration));
			if (getSeekBar() != null) {
				// The duration is multiplied by 1000 for the bar's range: a duration of 90 gives a
				// maximum of 90000.
				seekBar.setMax(track.duration * 1000);
			}
		}

		updateGotoTrackItem();
		updateMenuItems();
		syncWithService();
		
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, analyticsId) + ")", "Show Track", title);
	}

	/**
	 * True when the bound service holds the same playlist as this screen, whichever track of it is
	 * current.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String url) {
		if (cacheService == null) return false;
		CacheStatus status = cacheService.getStatus(url);
		return status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Compares with the playlist's own current index, not with the service's lastTrackIndex.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String url) {
		if (cacheService == null) return false;
		CacheStatus status = cacheService.getStatus(url);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * True whenever the service holds this playlist and last used the displayed index, whether it
	 * is playing, paused or stopped; callers that care check isPlaying or isPaused as well.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null
				       && playlist != null
				       && playlist.isSamePlaylist(audioService.getPlaylist())
				       && audioService.lastTrackIndex == trackIndex;
	}

	private boolean isCurrentFile(String file) {
		String thisFile = getCurrentUrl();
		// A null or empty argument never matches, so broadcasts without a file name are ignored.
		return file != null && file.length() > 0 && file.equals(thisFile);
	}

	private CacheStatus getCacheStatus(String url) {
		return (cacheService != null) ? cacheService.getStatus(url) : CacheStatus.NONE;
	}

	/**
	 * Pauses only when the service's track is the displayed one. The cache is marked PAUSED before
	 * the intent is sent, so the stored status reads paused even before the service's state
	 * broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null
				    && playlist.isSamePlaylist(audioService.getPlaylist())
				    && audioService.lastTrackIndex == trackIndex) {

			if (cacheService != null) {
				cacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE",
					                          null,
					                          getApplicationContext(),
					                          AudioService.class);
			startService(intent);
		}
	}

	private int getSeekPosition() {
		// Returns 0 when the seek bar is not in the layout, so playback then starts from the
		// beginning.
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Falls back to an empty string when there is no playlist or no item at trackIndex, so the URL
	 * comparisons in the receivers find no match.
	 */
	private String getCurrentUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.url;
			}
		}
		return "";
	}

	private void refreshStatus(String url) {
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(url);
			setStatusText(status);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Positions of zero or less are ignored. If the saved position exceeds the current maximum,
	 * the maximum is raised first: with a max of 0 and a saved 30000, the max becomes 30000 and
	 * the thumb sits at its end.
	 */
	private void restoreSavedPosition(String url) {
		if (cacheService != null) {
			int savedPosition = cacheService.getSavedPosition(url);
			if (savedPosition > 0 && getSeekBar() != null) {
				if (seekBar.getMax() < savedPosition) seekBar.setMax(savedPosition);
				seekBar.setProgress(savedPosition);
				setCurrentTime(TimeFormatter.formatTime(savedPosition));
			}
		}
	}

	/**
	 * Visible when the bound service holds this playlist and the playlist's current index differs
	 * from the displayed track. The menu is invalidated only when visibility actually changes, so
	 * repeated calls cost nothing.
	 */
	private void updateGotoTrackItem() {
		if (goToTrackItem != null) {
			boolean oldVisibility = goToTrackItem.isVisible();
			boolean newVisibility = (audioService != null
					 && (trackIndex != -1)
					 && isPlaylistActive())
					 && !isCurrentTrack();
			if (oldVisibility != newVisibility) {
				goToTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String text) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}

	/**
	 * Keeps the three download items in line with the cache after status broadcasts. Here Cancel
	 * shows only while DOWNLOADING, whereas onPrepareOptionsMenu also shows it while QUEUED. The
	 * menu is invalidated only if some item changed.
	 */
	private void updateMenuItems() {
		if (cacheService != null && playlist != null) {
			boolean invalidateMenu = false;
			String url = getCurrentUrl();
			AudioItem track = playlist.getItem(trackIndex);
			// An episode counts as downloadable only if the item allows it and no cached copy
			// exists yet; Delete instead requires a cached copy.
			boolean downloadableEpisode = (track != null && track.isDownloadable()) && !cacheService.hasCachedFile(url);
			if (downloadItem != null) {
				boolean oldVisibility = downloadItem.isVisible();
				boolean newVisibility = downloadableEpisode && isDownloadable(url);
				if (oldVisibility != newVisibility) {
					downloadItem.setVisible(newVisibility);
					invalidateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldVisibility = cancelDownloadItem.isVisible();
				boolean newVisibility = downloadableEpisode && isDownloading(url);
				if (oldVisibility != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					invalidateMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean oldVisibility = deleteItem.isVisible();
				boolean newVisibility = track != null && track.isDownloadable() && cacheService.hasCachedFile(getCurrentUrl());
				if (oldVisibility != newVisibility) {
					deleteItem.setVisible(newVisibility);
					invalidateMenu = true;
				}
			}
			if (invalidateMenu) {
				supportInvalidateOptionsMenu();
			}
		} else {
			// Without a cache service or playlist, none of the download actions can work, so all
			// three are hidden.
			boolean invalidateMenu = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateMenu = true;
			}
			if (invalidateMenu) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setCurrentTime(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	/**
	 * Maps the service's current state onto the buttons, blink, seek bar and status line, in the
	 * same way the STATE_CHANGED branch of AudioServiceReceiver does for broadcasts.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updateControlButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				refreshPlaybackUi();
				stopTimeBlink();
				String url = getCurrentUrl();
				// While playing, a more specific cache status such as STREAMING or DOWNLOADED
				// takes precedence over PLAYING.
				CacheStatus status = resolveCacheStatus(url, CacheStatus.PLAYING);
				setStatusText(status);
			} else if (state == AudioService.PlaybackState.Paused) {
				startTimeBlink();
				setStatusText(CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopTimeBlink();
				String url = getCurrentUrl();
				CacheStatus status = resolveCacheStatus(url, CacheStatus.STOPPED);
				setStatusText(status);
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopTimeBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable()) {
						if (cacheService == null || !cacheService.hasCachedFile(item.url)) {
							// Buffering appears only for downloadable items with no cached copy,
							// because a cached copy plays without network buffering.
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// Sets the label even when the seek bar cannot be found.
		setCurrentTime("0:00");
	}

	/**
	 * Looks up the seek bar again on every call because onStop clears the field. When the service
	 * is active on the displayed item, the bar shows the service's duration and position.
	 * Otherwise it shows the position saved in the cache, or 0. While playing, it posts
	 * progressUpdater for one second later. The change listener is replaced on each call, so only
	 * the latest one is attached.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean isThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean isThisItem = isThisPlaylist && audioService.lastTrackIndex == trackIndex;
		
		if (audioService.isActive() && isThisItem) {
			seekBar.setMax(audioService.getDuration());
			int seekPosition = audioService.getCurrentPosition();
			String currentTime;
			if (seekPosition > 0) {
				seekBar.setProgress(seekPosition);
				currentTime = TimeFormatter.formatTime(seekPosition);
			} else {
				seekBar.setProgress(0);
				currentTime = "0:00";
			}
			setCurrentTime(currentTime);
			int duration = audioService.getDuration();
			// A duration of zero or less shows "0:00" instead of a formatted time.
			String totalTime = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
			setTotalTime(totalTime);
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
			}
			if (cacheService != null && item != null) {
				int seekPosition = cacheService.getSavedPosition(item.url);
				String currentTime;
				if (seekPosition > 0) {
					if (seekBar.getMax() < seekPosition) seekBar.setMax(seekPosition);
					seekBar.setProgress(seekPosition);
					currentTime = TimeFormatter.formatTime(seekPosition);
				} else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTime(currentTime);
			} else {
				seekBar.setProgress(0);
			}
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user act here; the programmatic setProgress calls elsewhere
				// report fromUser as false, so they never feed back into seekTo.
				if (fromUser && audioService != null) {
					// A drag on a track the service is not playing only moves the bar and stores
					// the position, which playTrack later sends as SEEK_TO.
					if (isPlaylistActive() && audioService.lastTrackIndex == trackIndex) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatTime(progress));
					if (cacheService != null) {
						cacheService.setProgress(getCurrentUrl(), progress);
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

		// Pause shows only while the service is playing this very item; otherwise the play button
		// stays visible.
		boolean buttonsVisible = audioService.isPlaying() && isThisItem;
		updateControlButtons(buttonsVisible);
	}

	private final ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			// The binder holds a reference to the service; if it yields null, the method returns
			// with serviceBound still false.
			if ((audioService = (AudioService) binder.serviceReference.get()) == null) {
				return;
			}
			serviceBound = true;

			// Refresh UI to grab current service state
			refreshPlaybackUi();

			if (playlist != null) {
				Playlist playlist2 = audioService.getPlaylist();
				boolean validService = playlist2 != null && playlist2.size() != 0;
				if (validService) {
					// For the same playlist, the service's instance is adopted so both share one
					// current index and playback state.
					if (playlist.isSamePlaylist(playlist2)) {
						playlist = playlist2;
					} else if (playlist2.playbackState != AudioService.PlaybackState.Preparing &&
							           playlist2.playbackState != AudioService.PlaybackState.Playing &&
							           playlist2.playbackState != AudioService.PlaybackState.Paused) {
						// A different playlist replaces the service's list only when the service
						// is not preparing, playing or paused, so playback that is running is
						// never cut off.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					// A missing or empty service playlist is simply replaced with this screen's
					// list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();

				// If the service is paused on the displayed track, the time label starts blinking
				// again, as it would after a Paused broadcast.
				if (audioService != null &&
						 playlist.getCurrentIndex() == trackIndex &&
						 audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameTrack(audioService.getCurrentItem())) {
						startTimeBlink();
					}
				}
					
			} else {
				// With no playlist of its own, the screen adopts the service's non-empty list if
				// the player type is 2 and the list was started by this activity class, matched by
				// full name or by suffix, and then shows its current track.
				Playlist playlist2 = audioService.getPlaylist();
				if (playlist2 != null
						&& playlist2.size() > 0
						&& audioService.getPlayerType() == 2) {
					String activityClassName = getClass().getName();
					if (activityClassName.equals(playlist2.activityClassName)
							|| activityClassName.contains(playlist2.activityClassSuffix)) {
						playlist = playlist2;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			// Marked bound even if the reference is null; the later steps then run only when the
			// service actually exists.
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				// The shared cache file is selected first and this podcast's file is merged into
				// it; onStart repeats the same order on an existing binding.
				cacheService.switchToFile("audio_cache.dat");
				cacheService.mergeCacheFile("Podcast24394_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshStatus(item.url);
						boolean playing = audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.lastTrackIndex == trackIndex;
						// When the service is already on this track, refreshPlaybackUi supplies
						// the live position, so the saved one is not applied over it.
						boolean restored = playing;
						if (!restored) {
							restoreSavedPosition(item.url);
						}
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
	 * Each tick flips the current-time label's visibility; blinkVisible changes only when the
	 * label exists.
	 */
	private final BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {

				@Override
				public void run() {
					if (timeCurrentText != null) {
						timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopTimeBlink() {
		if (blinkTimer != null && timeCurrentText != null) {
			blinkTimer.stop();
			// Stopping also forces the label visible, so a stop between ticks never leaves the
			// time hidden.
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates the bar only for the displayed item, but keeps reposting itself every second as long
	 * as the service is playing any track. Once paused it does one last update and stops, until
	 * refreshPlaybackUi posts it again.
	 */
	private final Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isThisItem = isThisPlaylist && audioService.lastTrackIndex == trackIndex;
					if (isThisPlaylist && isThisItem) {
						int seekPosition = audioService.getCurrentPosition();
						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							setCurrentTime(TimeFormatter.formatTime(seekPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24394_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 11 to 19 match the entries added in onCreateContextMenu. Play, stream, and
		// download-and-play with an existing item leave the switch with break and reach the
		// analytics call at the end; every other handled entry returns true at once.
		switch (item.getItemId()) {
			case 15: // play
            	playTrack(playMode);
            	break;
                
            case 14: // stream
            	playTrack(PlayerType.STREAM);
            	break;
                
            case 16: // pause
            	if (isPlayingCurrentTrack()) {
            	    pausePlayback();
            	}
            	return true;
                
            case 17: // stop
            	if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP",
							                          null,
							                          getApplicationContext(),
							                          AudioService.class);
					startService(intent);
				}
            	return true;
                
            case 18: // rewind
            	if (isPlaylistActive()) {
					// Rewind seeks the service to 0 and stores 0 for the playlist's current item,
					// which may differ from the displayed track; the seek bar is reset only when
					// the displayed track is the service's.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null) {
							cacheService.setProgress(item2.url, 0);
						}
					}

					// If this track is currently displayed in the seek bar
					// of the UI, also update the seek bar
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
            	return true;
                
            case 12: // download
            	if (cacheService != null) {
                	// When the cache service is not bound, the same request is sent as a DOWNLOAD
                	// intent, which also starts the service.
                	cacheService.download(getCurrentUrl(), false);
            	} else {
					Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD",
							                          null,
							                          getApplicationContext(),
							                          AudioCacheService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
					startService(intent);
            	}
            	return true;
            	
            case 11: { // download and play
            	if (playlist != null) {
            		AudioItem playlistItem = playlist.getItem(trackIndex);
            		if (playlistItem != null) {
                    	// A fresh request code per download keeps this PendingIntent apart from
                    	// earlier ones that have an equal intent, so one does not replace another.
                    	int requestCode = RequestCodes.next();
            			// The pending intent carries the playlist, index and title, so it can
            			// start playback of this episode once the download finishes.
            			PendingIntent pending = Podcast24394.createPlayPendingIntent(
            					this, playlist, trackIndex, playlistItem.title, requestCode);
						if (cacheService != null) {
							cacheService.downloadFile(getCurrentUrl(), false, true, pending);
						} else {
							Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD",
									                          null,
									                          getApplicationContext(),
									                          AudioCacheService.class);
							intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentUrl());
							intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", pending);
							startService(intent);
						}
						// Only this path reaches the analytics call; without a playlist or item,
						// the action returns true without downloading anything.
						break;
					}
            	}
            	return true;
            }
            	
            case 13: // cancel download
            	if (cacheService != null) {
            	    cacheService.cancelDownload(getCurrentUrl());
            	}
            	return true;
            	
            case 19: // delete
          		if (cacheService != null) {
                	cacheService.deleteCachedFile(getCurrentUrl());
          		} else {
					Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE",
							                          null,
							                          getApplicationContext(),
							                          AudioCacheService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentUrl());
					startService(intent);
          		}
                return true;
                
            default:
                return super.onContextItemSelected(item);
		}
		// Reached only through the break statements above, so only play-type actions are logged.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast24394");
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Layout and toolbar title are set up before any view lookup; the ViewStub is inflated
		// next so the control views it holds can be found.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast24394_activity_title);

		// Inflate the music controls layout from episode_controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id declared in episode_controls instead of
			// taking one from the stub.
			viewStub.setInflatedId(View.NO_ID);
			View stubInflated = viewStub.inflate();
			if (stubInflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Initialize UI references first so click handlers can be attached
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering for a context menu makes a long press open the audio action menu built
			// in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// Lazy initialization of buttons container
		if (buttonsContainer == null) {
			buttonsContainer = findViewById(R.id.buttons);
		}

		if (buttonsContainer != null) {
			registerForContextMenu(buttonsContainer);
		}

		if (analyticsId == -1) {
			analyticsId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24394");
		}
		
		// Restore track index from saved state if available
		if (savedInstanceState != null) {
			// getInt returns 0 if the key is missing; a value of -1 means no track was shown
			// before.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		
		// If track not yet loaded, check intent extras
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24394_PlaylistManager.getCurrentPlaylist();
				loadTrack(intentTrackIndex);
			}
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The opaque-white argument makes applyTintColor derive the tint from the toolbar theme
		// until a palette swatch arrives.
		applyTintColor(0xFFFFFFFF);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,
									View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the menu from current state each time it opens. A downloadable episode without a
		// cached copy gets download, cancel, stream, pause and stop entries as they apply. Any
		// other episode gets play, pause and stop. Rewind and Delete are added in every case.
		// Nothing is added while the cache service or playlist is missing.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService != null && playlist != null) {
			AudioItem playlistItem = playlist.getItem(trackIndex);
			boolean downloadableEpisode = (playlistItem != null && playlistItem.isDownloadable()) && !cacheService.hasCachedFile(getCurrentUrl());
			if (downloadableEpisode) {
				if (downloadsEnabled && isDownloadable(getCurrentUrl())) {
					addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUrl())) {
					addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String url = getCurrentUrl();
				CacheStatus status;
				// Stream is offered only when the URL is not already streaming, downloading,
				// downloaded, playing or paused in the cache.
				boolean streamable = cacheService != null
						&& (status = cacheService.getStatus(url)) != CacheStatus.STREAMING
						&& status != CacheStatus.DOWNLOADING
						&& status != CacheStatus.DOWNLOADED
						&& status != CacheStatus.PLAYING
						&& status != CacheStatus.PAUSED;
				if (streamable) {
					addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService == null) {
				// Without an audio service isPlayingCurrentTrack is false, so the first operand is
				// true and Play is always added without calling the service.
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying()
						|| audioService.isPaused()))  {
					addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered only when the seek bar exists and is past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete depends only on a cached copy, independent of the downloadable check above.
			if (cacheService.hasCachedFile(getCurrentUrl())) {
				addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The four items are kept as fields so updateMenuItems and onPrepareOptionsMenu can toggle
		// them later.
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Finishes through the base class's variant that also takes the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist2 = Podcast24394_PlaylistManager.getCurrentPlaylist();
			if (playlist2 != null) {
				playlist = playlist2;
			}
			int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentTrackIndex != -1) {
				loadTrack(intentTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share and Preferences only build intent2; it is started after the switch, and every
		// handled item returns true.
		Intent intent2 = null;
		switch (item.getItemId()) {
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null) {
							cacheService.setProgress(item2.url, 0);
						}
					}

					// If this track is currently displayed in the seek bar
					// of the UI, also update the seek bar
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;

			case R.id.stop:
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP",
							null,
							getApplicationContext(),
							AudioService.class);
					startService(intent);
				}
				break;

			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentUrl(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;

				case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				break;

			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentUrl());
				} else {
					Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				break;

			case R.id.goto_current_track:
				// currentIndex holds the playlist's current index and is then reused for the
				// string resource id of the toast.
				int currentIndex;
				if (playlist != null) {
					currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						// If the playlist has a current index, that track is shown and no toast
						// appears.
						loadTrack(currentIndex);
						break;
					}
					currentIndex = R.string.no_current_track;
				}
				else {
					currentIndex = R.string.error_no_playlist;
				}
				Toast.makeText(this,
						currentIndex,
						Toast.LENGTH_LONG).show();
				break;

			case R.id.share:
				// Builds "title (artist, album, date) url", leaving out empty parts. For example
				// title "Ep 5", artist "A", no album and a parseable date give "Ep 5 (A, <date>)
				// <url>". A date that cannot be parsed is dropped, but the parentheses stay: a
				// date alone gives "Ep 5 () <url>".
				String link = "";
				String shareSubject = getTitle().toString();
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						link = playlistItem.title;
						String art = playlistItem.artist;
						String alb = playlistItem.album;
						String dat = playlistItem.publishedDate;
						boolean haveArt = art != null && art.length() > 0;
						boolean haveAlb = alb != null && alb.length() > 0;
						boolean haveDat = dat != null && dat.length() > 0;
						if (haveArt || haveAlb || haveDat) {
							link += " (";
							if (haveArt) {
								link += art;
								if (haveAlb) {
									link += ", " + alb;
								}
								if (haveDat) {
									Date dateObj = DateParser.parse(dat);
									if (dateObj != null) {
										link += ", " + DateUtils.formatDateTime(this,
												dateObj.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (haveAlb) {
								link += alb;
								if (haveDat) {
									Date dateObj = DateParser.parse(dat);
									if (dateObj != null) {
										link += ", " + DateUtils.formatDateTime(this,
												dateObj.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (haveDat) {
								Date dateObj = DateParser.parse(dat);
								if (dateObj != null) {
									link += DateUtils.formatDateTime(this,
											dateObj.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							link += ")";
						}
						link += " ";
						link += playlistItem.url;
					}
					shareSubject = link;
				}
				// The text goes to any app that accepts plain text, wrapped in the listening_to
				// string.
				intent2 = new Intent(Intent.ACTION_SEND);
				intent2.setType("text/plain");
				intent2.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareSubject));
				break;

			case R.id.preferences:
				intent2 = new Intent(this, PodcastPreferences.class);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		if (intent2 != null) {
			startActivity(intent2);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputes every item on each menu preparation. Go-to-track shows when the service holds
		// this playlist and its current index is set and differs from the displayed one. Download,
		// Cancel and Delete follow the cache state, with Cancel also covering QUEUED, and all
		// three are hidden when downloads are disabled or the cache service or playlist is
		// missing.
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean show = isThisPlaylist
						               && (currentIndex != -1)
						               && currentIndex != trackIndex;
				goToTrackItem.setVisible(show);
			} else {
				goToTrackItem.setVisible(false);
			}
		}
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String url = getCurrentUrl();
			AudioItem playlistItem = playlist.getItem(trackIndex);
			boolean downloadableEpisode = (playlistItem != null && playlistItem.isDownloadable()) && !cacheService.hasCachedFile(url);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadableEpisode && isDownloadable(url));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadableEpisode && isQueuedOrDownloading(url));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(playlistItem != null && playlistItem.isDownloadable() && cacheService.hasCachedFile(getCurrentUrl()));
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate so a recreated screen shows the same episode.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		// Loads the track before the services connect, so the status and position steps inside
		// loadTrack are skipped now and done later by the connection callbacks.
		super.onStart();

		if (playlist == null) {
			playlist = Podcast24394_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int newTrackIndex = -1;
			if (trackIndex != -1) {
				newTrackIndex = trackIndex;
                loadTrack(newTrackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						loadTrack(newTrackIndex);
					}
				}
			}
		}
		// Read on every start, so a change to the preference applies when the user returns from
		// the preferences screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to audio service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START",
					                          null,
					                          getApplicationContext(),
					                          AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to cache service
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START",
					                          null,
					                          getApplicationContext(),
					                          AudioCacheService.class);
			// The cache service is started as well as bound, and BIND_IMPORTANT is added to its
			// binding.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (cacheBound && cacheService != null) {
			// Service already bound, reload the cache files
			cacheService.switchToFile("audio_cache.dat");
			cacheService.mergeCacheFile("Podcast24394_cache.dat");
		}

		// Register audio service receiver
		if (audioReceiver == null) {
			// All three receivers use LocalBroadcastManager, so they receive only broadcasts sent
			// inside this app's process.
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Register file downloader receiver
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Register cache service receiver
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Refresh UI to sync with current playback state
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saving is requested while cacheService is still set, before the unbind below clears it.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so the next start looks these views up again rather than keeping old references.
		statusText = null;
		seekBar = null;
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
	protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTitleTextColor) {
		// A white swatch background leaves the backgrounds as they are, but the title color is
		// still applied as the tint.
		if (swatchBackgroundColor != 0xFFFFFFFF) {
			toolbarColor = swatchBackgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		applyTintColor(swatchTitleTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
				// A change from another player type, another playlist position or another track
				// only resets this screen to a stopped look: bar at 0, play button, no blink.
				if (playerType != 2
						|| playlist == null
						|| currentItem == null
						|| playlist.getCurrentIndex() != trackIndex
						|| !currentItem.isSameTrack(playlist.getCurrentItem())) {

					// The change is not about the displayed track
					resetSeekBar();
					updateControlButtons(false);
					stopTimeBlink();
				} else {
					// The displayed track changed its state
					PlaybackState playbackState = PlaybackState.valueOf(state);
					updateControlButtons(playbackState == PlaybackState.Playing);
					if (playbackState == PlaybackState.Playing) {
						refreshPlaybackUi();
						stopTimeBlink();
						String url = getCurrentUrl();
						CacheStatus status2 = resolveCacheStatus(url, CacheStatus.PLAYING);
						setStatusText(status2);
					} else if (playbackState == PlaybackState.Paused) {
						startTimeBlink();
						setStatusText(CacheStatus.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						stopTimeBlink();
						String url = getCurrentUrl();
						CacheStatus status2 = resolveCacheStatus(url, CacheStatus.STOPPED);
						setStatusText(status2);
					} else if (playbackState == PlaybackState.Preparing) {
						stopTimeBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isDownloadable()) {
								if (cacheService == null || !cacheService.hasCachedFile(item.url)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// Go-to-track can change only when playback starts, so it is refreshed just
					// then.
					if (playbackState == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				// Positions for other files are ignored; a matching one moves the bar and is also
				// stored as the cache's resume position.
				if (isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (cacheService != null) {
						cacheService.setProgress(file, seekPosition);
					}
				}
			} else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				/* Ignore now playing text changes */
			} else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
				// Follows the service to a new track only while it holds this playlist; a repeat
				// of the shown index is ignored.
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					loadTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
				// Errors are shown only while an audio service is bound.
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String dlFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (dlFile != null && dlFile.length() > 0 && dlFile.equals(getCurrentUrl())) {
					long progress = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
					long maxSize = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
					// With a known total, the status shows "x of y", and the bar shows both byte
					// counts after TimeFormatter.toKilobytes; with no total, only the bytes
					// received are shown.
					if (maxSize > 0) {
						String progressText = TimeFormatter.formatProgressMessage(
								context, progress, maxSize, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progressText);
						int scaledProgress = TimeFormatter.toKilobytes(progress);
						int scaledMax = TimeFormatter.toKilobytes(maxSize);
						if (downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(scaledMax);
							downloadProgressBar.setProgress(scaledProgress);
							// The bar hides itself once the scaled progress reaches the scaled
							// maximum.
							boolean completed = scaledProgress >= scaledMax;
							downloadProgressBar.setVisibility(completed ? View.GONE : View.VISIBLE);
						}
					} else {
						String progressText = TimeFormatter.formatBytesMessage(
								context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(progressText);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String dlFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (dlFile != null && dlFile.length() > 0 && dlFile.equals(getCurrentUrl())) {
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
				String dlFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (dlFile != null && dlFile.length() > 0 && dlFile.equals(getCurrentUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				if (file != null
						&& (file.equals("audio_cache.dat")
								    || file.equals("Podcast24394_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String download = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (download != null && download.length() > 0 && download.equals(getCurrentUrl())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
					           || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String download = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (download != null && download.length() > 0 && download.equals(getCurrentUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheStatus.DOWNLOADED);
					// If the service is on this track, its current position is stored together
					// with DOWNLOADED so playback can resume there; otherwise only the status
					// changes.
					if (download != null && cacheService != null && playlist != null) {
						int position = -1;
						if (isPlayingCurrentTrack()) {
							position = audioService.getCurrentPosition();
						}
						if (position != -1) {
							cacheService.setProgressAndStatus(download, position, CacheStatus.DOWNLOADED);
						} else {
							cacheService.setStatus(download, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
				final String dlFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (dlFile != null && dlFile.length() > 0 && dlFile.equals(getCurrentUrl())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (uiHandler != null) {
						// Shows "deleted" for 4500 ms (4 × 1000 + 1000 / 2), then replaces it with
						// the playback state, or with the cache's status when nothing is playing
						// or paused.
						uiHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheStatus.PAUSED);
									} else {
										if (cacheService != null) {
											setStatusText(cacheService.getStatus(getCurrentUrl()));
										}
									}
								} else {
									if (cacheService != null) {
										setStatusText(cacheService.getStatus(getCurrentUrl()));
									}
								}
								updateMenuItems();
							}
						}, DateUtils.SECOND_IN_MILLIS * 4 + DateUtils.SECOND_IN_MILLIS / 2);
					}
					Toast.makeText(Podcast24394_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
				String download = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (download != null && download.length() > 0 && download.equals(getCurrentUrl())) {
					setStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
				String dlFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (dlFile != null && dlFile.length() > 0 && dlFile.equals(getCurrentUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String cacheFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentUrl())) {
					String statusName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
					if (statusName != null) {
						// valueOf needs the STATUS extra to name a CacheStatus constant exactly;
						// an unknown name throws.
						CacheStatus status = CacheStatus.valueOf(statusName);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}
}
