/*
 * An Android screen that shows one podcast episode from a shared playlist and lets the user play,
 * pause, seek, download, cancel, delete and share it. Playback goes through a bound player service
 * and downloads through a bound cache service; both references stay null until their
 * ServiceConnection fires and are cleared again in onStop. Local broadcasts from the player, the
 * downloader and the cache service reach three inner receivers, which update the status text, seek
 * bar, play/pause buttons and menu visibility only for the track shown here. onStart fetches the
 * playlist, shows the track, binds both services and registers the receivers; onStop saves the
 * cache, unbinds, unregisters and drops the cached seek bar and status views.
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

/**
 * Screen state lives in a few fields that many methods share: playlist and trackIndex pick the
 * shown item, and the two service references decide whether actions are direct calls or fallback
 * intents. Views are looked up lazily because the control views come from a ViewStub inflated in
 * onCreate.
 */
public class Podcast24415_Episode extends MivorioActivity
{
	/**
	 * Set in audioServiceConnection.onServiceConnected and reset to null on disconnect and in
	 * onStop, so nearly every use first checks it for null.
	 */
	private AudioService audioService;
	/**
	 * True only once the player service has connected and handed back an instance; onStop sets it
	 * false again after unbinding.
	 */
	private boolean serviceBound;
	/**
	 * Set before bindService is called so onStart does not issue a second bind while the first is
	 * still pending; cleared in onStop together with serviceBound.
	 */
	private boolean serviceBindRequested;
	/**
	 * Null until cacheServiceConnection connects; when null, download and delete actions fall back
	 * to startService intents, and status queries report NONE.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Same role as serviceBindRequested, but guarding the bind to the cache service in onStart.
	 */
	private boolean cacheServiceBindRequested;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * May be replaced by the player service's own instance in onServiceConnected when both
	 * describe the same playlist, so later reads of the current index follow the service.
	 */
	private Playlist playlist;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * -1 means not yet known; onCreate resolves it through AppUtils.getPodcastId, and showTrack
	 * uses it to build the analytics subcategory.
	 */
	int categoryId = -1;
	/**
	 * Not reassigned in this class; when false, onPrepareOptionsMenu hides the download items and
	 * onCreateContextMenu offers no download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Chosen in onCreateOptionsMenu: true keeps the share item as an action with an icon, false
	 * removes it from the menu.
	 */
	private boolean shareVisible = true;

	/**
	 * These four references are captured in onCreateOptionsMenu and stay null until the menu
	 * exists, so every method that toggles them checks them first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Index of the shown track in playlist; -1 means none. showTrack changes it only when the
	 * playlist has an item at the new index, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Toggled by the blink timer on every tick, so the current time text alternates between
	 * visible and invisible while paused.
	 */
	private boolean blinkVisible;
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private TextView statusText;
	private TextView currentTimeText;
	private ProgressBar downloadProgressBar;
	/**
	 * Starts as STREAM and is replaced in onStart with the user's preference; the play button and
	 * context item 15 pass it to playEpisode.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private View buttonsView;

	/**
	 * Lazy lookup; onStop sets seekBar to null so the view is found again after a restart. Callers
	 * check the return value and then use the seekBar field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as the delayed
	 * status restore after a delete, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Starting tint for the controls; applyTintColor replaces it with a given color or with the
	 * toolbar theme color when that theme can be resolved.
	 */
	private int tintColor = 0xdfffffff;

	/**
	 * Gets the status for the given file, falling back to the provided default value if there is none.
	 *
	 * @param fileName The file whose status needs to be determined.
	 * @param fallback The value to return if there is no status saved for the given file.
	 * @return The status for the given file.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fileName, CacheItem.CacheStatus fallback) {
		// A missing cache service counts as NONE, and NONE always yields the fallback. Example:
		// with a status of DOWNLOADED and fallback PLAYING, the result is DOWNLOADED; with no
		// saved status it is PLAYING.
		CacheItem.CacheStatus cacheStatus = audioCacheService != null ?
			audioCacheService.getStatus(fileName) :
			CacheItem.CacheStatus.NONE;
		return (cacheStatus != CacheItem.CacheStatus.NONE) ?
			cacheStatus :
			fallback;
	}

	/**
	 * Applies the given color, or the one set as the toolbar theme if the color is -1.
	 *
	 * @param baseColor The color to apply or -1 to use the toolbar theme.
	 */
	private void applyTintColor(int baseColor) {
		// -1 is the signal to use the theme. If the toolbar_theme attribute resolves to 0,
		// tintColor keeps its earlier value and that color is applied again.
		if (baseColor == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				baseColor = ThemeUtils.resolveThemeColor(this, theme);
				tintColor = baseColor;
			}
		}
		else {
			tintColor = baseColor;
		}

		// Each view is looked up on every call and skipped when missing, so the method works both
		// before and after the control layout is inflated.
		ImageView playControl = (ImageView) findViewById(R.id.play);
		if (playControl != null) {
			playControl.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseControl = (ImageView) findViewById(R.id.pause);
		if (pauseControl != null) {
			pauseControl.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(tintColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}
		TextView timeTotal= (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(tintColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	/**
	 * startService runs first on every call so the PLAY intent is delivered even when already
	 * bound. A new bind is requested only when not bound; once it connects, onServiceConnected
	 * refreshes the seek bar. When already bound, the seek bar is refreshed right away.
	 */
	private void bindAudioService(Intent serviceIntent) {
		startService(serviceIntent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Adds an entry only when its id is not already in the menu, so ids reached from more than one
	 * condition are never listed twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its own label. The
	 * TextView is found lazily, and the field is cleared in onStop.
	 */
	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY)) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Picks one of five paths: local files and assets play from the seek bar position; cached
	 * downloadable episodes do the same; uncached ones are either downloaded (mode other than
	 * STREAM) or streamed; live or non-downloadable items play with no seek position.
	 */
	private void playEpisode(PlayerType mode) {
		// Does nothing when there is no playlist or trackIndex is outside it, for example while it
		// is still -1.
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			if (audioService != null) {
				// Runs only when the service is already bound; on a first bind, onServiceConnected
				// decides whether this playlist is handed over.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {

				// Local content needs no cache check and plays at once from the seek bar position.
				if (item.isLocalFile() || item.isLocalAsset()) {
					// Ask the service to play the track from the saved position.
					Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
					// Seek bar progress is in milliseconds (showTrack sets its max to duration ×
					// 1000). Saving it to the cache first keeps the position if playback never
					// starts.
					int seekPosition = getSeekPosition();
					serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.url, seekPosition);
					}
					setStatusText(CacheItem.CacheStatus.PLAYING);
					bindAudioService(serviceIntent);
				}
				else if (!item.isLiveStream() && item.isDownloadable()) {
					if (audioCacheService != null) {
						if (audioCacheService.hasCachedFile(item.url)) {
							// Ask the service to play the track from the saved position.
							Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.url, seekPosition);
							// If the service's current item is already this file and is prepared,
							// the label is STREAMING; otherwise it is PLAYING.
							setStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPrepared() ?
								CacheItem.CacheStatus.STREAMING :
								CacheItem.CacheStatus.PLAYING);
							bindAudioService(serviceIntent);
						}
						else {
							// For any mode other than STREAM, an uncached episode is only queued
							// for download here; playback does not start from this branch.
							if (mode != PlayerType.STREAM) {
								// If mode is not "stream", check if we're able to download the file.
								if (canDownloadFile(item.url)) {
									String downloadFrom = item.url;
									// An empty or null URL is skipped with no message; unwritable
									// external storage and a refused download each show a toast.
									if ((downloadFrom != null) && (downloadFrom.length() > 0)) {
										if (StorageUtils.isExternalStorageWritable()) {
											audioCacheService.setProgress(item.url, getSeekPosition());
											if (!audioCacheService.download(downloadFrom, true)) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
							else {
								// Start streaming the file.
								Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.url, seekPosition);

								// Shows PLAYING only when the service reports this same file as
								// completed; otherwise STREAMING.
								setStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().url) && audioService.isCompleted() ?
									CacheItem.CacheStatus.PLAYING :
									CacheItem.CacheStatus.STREAMING);
								bindAudioService(serviceIntent);
							}
						}
					}
					else {
						// Downloadable episodes need the cache service to decide between cached
						// playback, download and streaming, so with no connection nothing plays
						// and a toast is shown.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
				else {
					// Live streams and non-downloadable items send no SEEK_TO extra and store no
					// progress, so they start wherever the service starts them.
					Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
					setStatusText(CacheItem.CacheStatus.STREAMING);
					bindAudioService(serviceIntent);
				}
			}
		}
	}

	/**
	 * Besides swapping the two buttons, the whole buttons container gets the matching listener.
	 * Example: playing=true hides play, shows pause, and a tap anywhere in the container pauses.
	 */
	private void updatePlayControls(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Determines whether the episode file can be downloaded.
	 *
	 * @param fileName The file to be checked.
	 * @return true If the current file can be downloaded.
	 */
	private boolean canDownloadFile(String fileName) {
		// With no cache service, nothing can be downloaded. Otherwise, any status except QUEUED,
		// DOWNLOADING, DOWNLOADED and PLAYING allows it, so NONE, STREAMING, PAUSED, CANCELLED and
		// ERROR all return true.
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);

		// The file can be downloaded if it is not already queued, downloading, downloaded, or playing.
		return ((status != CacheItem.CacheStatus.QUEUED)
			&& (status != CacheItem.CacheStatus.DOWNLOADING)
			&& (status != CacheItem.CacheStatus.DOWNLOADED)
			&& (status != CacheItem.CacheStatus.PLAYING));
	}

	/**
	 * Fills every episode view for the given index, then brings the status, saved position,
	 * duration, menus and play controls up to date and logs an analytics event. An index with no
	 * item leaves the screen and trackIndex unchanged.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// trackIndex is updated only after the item is found, so a bad index from an
				// intent or broadcast cannot leave the screen pointing at nothing.
				this.trackIndex = trackIndex;
				String title = item.title;
				String description = item.description;

				String formattedDate = "";
				String date = item.publishedDate;
				if ((date != null) && (date.length() > 0)) {
					// A date that parses becomes a relative span with minute resolution and
					// abbreviated months; a date that does not parse is shown as the raw string.
					Date trackDate = DateParser.parse(date);
					Date now = new Date();
					if (trackDate != null) {
						// Get the relative time span
						CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(
							trackDate.getTime(),
							now.getTime(),
							DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						formattedDate = relativeDate.toString();
					}
					else {
						formattedDate = date;
					}
				}

				// Set the title.
				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}

				// Show the track number (track X of Y).
				TextView trackView = (TextView) findViewById(R.id.track_text);
				// Shown as a 1-based number. Example: trackIndex 0 in a 12-item playlist passes 1
				// and 12 to the x_of_y string.
				if ((this.trackIndex != -1) && (playlist != null)) {
					String trackNumber = getString(R.string.x_of_y,
						(this.trackIndex + 1),
						playlist.size());
					if (trackView != null) {
						trackView.setText(trackNumber);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}

				// Set the date.
				TextView dateView = (TextView) findViewById(R.id.date_text);
				// The date row is hidden when there is no date, so an item with an empty
				// publishedDate shows no blank line.
				if ((formattedDate != null) && (formattedDate.length() > 0)) {
					if (dateView != null) {
						dateView.setText(formattedDate);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}

				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					// Only a null description is replaced with the no_description text; an empty
					// string is shown as it is.
					String infoText = (description == null ? getString(R.string.no_description) : description);
					descriptionView.setText(infoText);
				}

				// Author - not used
				TextView authorHeadingView = (TextView) findViewById(R.id.artist_heading);
				View authorLine = findViewById(R.id.artist_line);
				TextView authorText = (TextView) findViewById(R.id.artist_text);
				if ("".length() > 0) {
					if (authorHeadingView != null) {
						authorHeadingView.setVisibility(View.VISIBLE);
					}
					if (authorLine != null) {
						authorLine.setVisibility(View.VISIBLE);
					}
					if (authorText != null) {
						String authorName = "";
						authorText.setText(authorName);
						authorText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (authorHeadingView != null) {
						authorHeadingView.setVisibility(View.GONE);
					}
					if (authorLine != null) {
						authorLine.setVisibility(View.GONE);
					}
					if (authorText != null) {
						authorText.setVisibility(View.GONE);
					}
				}

				// Status comes from the cache service and is left unchanged when it is not
				// connected. The progress bar is hidden unless this file is downloading, so a bar
				// from an earlier track does not stay visible.
				updateStatusFor(item.url);
				if (getCacheStatus(item.url) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// The value from getSavedPosition is used as a seek position in ms and applied only
				// when it is greater than 0.
				restoreDownloadProgress(item.url);

				// The duration is in seconds, while the seek bar works in milliseconds. Example:
				// 95 seconds gives a total time from formatDuration(95) and a seek bar max of
				// 95000. A duration of 0 leaves both unchanged.
				if (item.duration > 0) {
					// duration is in seconds
					String durationText = TimeFormatter.formatDuration(item.duration);
					setTotalTimeText(durationText);

					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Menu visibility and play controls depend on the new trackIndex, so they are
				// refreshed only after it has been set above.
				updateGotoTrackItem();
				updateMenuItems();
				refreshPlaybackState();

				getActivityTitleForAnalytics();
				// The subcategory takes the form "Podcast (<podcast title>)", with the title
				// looked up by categoryId and the episode title as the event label.
				String subcategory = "Podcast (" + AppUtils.getPodcastTitle(this, categoryId) + ")";
				Analytics.trackEvent(subcategory, "Show Track", title);
			}
		}
	}

	/**
	 * True whenever the bound service holds the same playlist, whichever track it is on; compare
	 * isPlayingCurrentTrack, which also needs the service's track to match.
	 */
	private boolean isPlaylistActive() {
		return ((audioService != null)
			&& (playlist != null)
			&& (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Determines if the given file is being downloaded.
	 *
	 * @param fileName The file to check.
	 * @return true If the given file is being downloaded.
	 */
	private boolean isDownloading(String fileName) {
		// Counts only DOWNLOADING, not QUEUED; isQueuedOrDownloading below includes both and is
		// used by the context menu and onPrepareOptionsMenu.
		if (audioCacheService == null) {
			return false;
		}
		else {
			return (audioCacheService.getStatus(fileName) == CacheItem.CacheStatus.DOWNLOADING);
		}
	}

	/**
	 * Compares against the playlist's own current index and needs no service; updateGotoTrackItem
	 * uses it to hide "go to current" when that track is already on screen.
	 */
	private boolean isCurrentTrack() {
		return ((playlist != null)
				&& (playlist.getCurrentIndex() == trackIndex));
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		else {
			CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
			return ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING));
		}
	}

	/**
	 * Requires the service to hold this playlist and its last track index to equal the shown one;
	 * says nothing about whether audio is playing or paused.
	 */
	private boolean isPlayingCurrentTrack() {
		return ((audioService != null)
			&& (playlist != null)
			&& (playlist.isSamePlaylist(audioService.getPlaylist()))
			&& (audioService.lastTrackIndex == trackIndex));
	}

	/**
	 * Null and empty names never match. That matters because getCurrentFileName returns "" when
	 * there is no item, and "" must not count as the current file.
	 */
	private boolean isCurrentFile(String fileName) {
		return ((fileName != null)
			&& (fileName.length() > 0)
			&& (fileName.equals(getCurrentFileName())));
	}

	private CacheItem.CacheStatus getCacheStatus(String fileName) {
		return (audioCacheService != null) ?
			audioCacheService.getStatus(fileName) :
			CacheItem.CacheStatus.NONE;
	}

	/**
	 * Acts only when the service is on the shown track. The cache is marked PAUSED before the
	 * PAUSE intent is sent, so the saved status is already right when broadcasts arrive.
	 */
	private void pausePlayback() {
		if ((audioService != null)
			&& (playlist != null)
			&& (playlist.isSamePlaylist(audioService.getPlaylist()))
			&& (audioService.lastTrackIndex == trackIndex)) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheStatus.PAUSED);
			}
			startService(new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * Falls back to 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null) ?
			seekBar.getProgress() :
			0;
	}

	/**
	 * Writes free text into the same status view that setStatusText uses, so a later status change
	 * overwrites messages such as download progress.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * The shown item's URL is the key for every cache-service call. It is "" when there is no
	 * playlist or item, and the receivers and isCurrentFile ignore that value.
	 */
	private String getCurrentFileName() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.url;
			}
		}

		return "";
	}

	private void updateStatusFor(String fileName) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
			setStatusText(status);
		}
	}

	/**
	 * Looks up the download progress bar once and reuses it; hidden whenever a download ends,
	 * fails or is cancelled, and when the shown track is not downloading.
	 */
	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Restores the saved playback position in milliseconds, not a download amount. If the seek bar
	 * max is smaller, it is raised first; for example, a saved 120000 with max 0 sets max to
	 * 120000. A saved value of 0 changes nothing.
	 */
	private void restoreDownloadProgress(String fileName) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getSavedPosition(fileName);
			if ((progress > 0) && (getSeekBar() != null)) {
				if (seekBar.getMax() < progress) seekBar.setMax(progress);
				seekBar.setProgress(progress);
				String time = TimeFormatter.formatTime(progress);
				setCurrentTimeText(time);
			}
		}
	}

	/**
	 * Visible only when the service is bound, a track is shown, the service holds this playlist,
	 * and the playlist's current track is a different one. The menu is invalidated only when
	 * visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean wasVisible = gotoCurrentTrackItem.isVisible();
			boolean isVisible = ((audioService != null)
				&& (trackIndex != -1)
				&& (isPlaylistActive())
				&& (!isCurrentTrack()));
			if (wasVisible != isVisible) {
				gotoCurrentTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * Sets the menu items for the currently active episode.
	 */
	private void updateMenuItems() {
		// Each item's visibility is compared with its old value, and the menu is invalidated at
		// most once, after the checks. canDownloadCurrent means the item is downloadable and not
		// yet cached. onPrepareOptionsMenu recomputes these items by its own rules whenever the
		// menu is prepared.
		boolean changed = false;
		if ((audioCacheService != null) && (playlist != null)) {
			String currentFileName = getCurrentFileName();
			AudioItem currentFileItem = playlist.getItem(trackIndex);
			boolean canDownloadCurrent = (currentFileItem != null)
				&& (currentFileItem.isDownloadable())
				&& (!audioCacheService.hasCachedFile(currentFileName));
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean isVisible = ((canDownloadCurrent)
					&& (canDownloadFile(currentFileName)));
				if (wasVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean isVisible = ((canDownloadCurrent)
					&& (isDownloading(currentFileName)));
				if (wasVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean isVisible = ((canDownloadCurrent)
					&& (audioCacheService.hasCachedFile(getCurrentFileName())));
				if (wasVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					changed = true;
				}
			}
		}
		else {
			// Without a cache service or a playlist, none of the download-related items can act,
			// so any visible one is hidden.
			if ((downloadItem != null) && (downloadItem.isVisible())) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if ((deleteItem != null) && (deleteItem.isVisible())) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}

		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	private void refreshPlaybackState() {
		// Does nothing until the player service is bound. If the service is on another track, only
		// the play button is shown; otherwise the controls, seek bar, blinking and status follow
		// the service's state, as in AudioServiceReceiver's switch.
		if (audioService != null && !isPlayingCurrentTrack()) {
			updatePlayControls(false);
		} else if (audioService != null) {
			updatePlayControls(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				setStatusText(resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				setStatusText(CacheItem.CacheStatus.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				setStatusText(resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				// While preparing, "buffering" appears only for downloadable items that are not
				// cached; cached or local items keep their current status text.
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if ((item != null)
						&& (item.isDownloadable())
						&& ((audioCacheService == null) || (!audioCacheService.hasCachedFile(item.url)))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Puts the position back to zero and shows "0:00"; used when the service stops or is on
	 * another track.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateSeekBar() {
		// Unlike getSeekBar, this always looks the view up again, and it does nothing until the
		// player service is bound.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean currentSong = (((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
					&& (audioService.lastTrackIndex == trackIndex));
			// Live values are used only when the service is active on this exact track. Otherwise,
			// the position saved in the cache service is shown, or progress is simply set to 0.
			if ((audioService.isActive()) && currentSong) {
				// Max and position both come from the service in milliseconds, so this replaces
				// the max that showTrack derived from the item's duration.
				int duration = audioService.getDuration();
				seekBar.setMax(duration);

				// Update the current playback position.
				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					String time = TimeFormatter.formatTime(position);
					setCurrentTimeText(time);
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				// Set the total track play time.
				duration = audioService.getDuration();
				if (duration > 0) {
					String totalTime = TimeFormatter.formatTime(duration);
					setTotalTimeText(totalTime);
				}
				else {
					setTotalTimeText("0:00");
				}

				// When playing, progressUpdater runs one second later and then reschedules itself
				// while playback continues.
				if (audioService.isPlaying()) {
					// Start the update handler.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				// Use the position saved in the cache service.
				AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if ((audioCacheService != null) && (audioItem != null)) {
					int position = audioCacheService.getSavedPosition(audioItem.url);
					if (position > 0) {
						if (seekBar.getMax() < position) seekBar.setMax(position);
						seekBar.setProgress(position);
						String time = TimeFormatter.formatTime(position);
						setCurrentTimeText(time);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else {
					// With no cache service or item, only the progress is reset; the time text
					// keeps its last value.
					seekBar.setProgress(0);
				}
			}

			// A new listener is installed on every call. It reacts only to user drags, so
			// programmatic setProgress calls are not sent back to the service.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// Dragging seeks the service only when it is on this track; otherwise the new
					// position is shown and saved to the cache, and playEpisode later reads it
					// from the seek bar. Example: dragging to 30000 shows formatTime(30000) and
					// saves 30000 for this URL.
					public void onProgressChanged(SeekBar seekBar, int i, boolean fromTouch) {
						if (fromTouch && (audioService != null)) {
							boolean currentSong = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
									&& (audioService.lastTrackIndex == trackIndex));
							if (currentSong) {
								audioService.seekTo(i);
							}
							String time = TimeFormatter.formatTime(i);
							setCurrentTimeText(time);

							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentFileName(), i);
							}
						}
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

			// The pause button appears only when the service is playing and is on this track; in
			// every other case, play is shown.
			updatePlayControls(!audioService.isPlaying() || !currentSong ? false : true);
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop through LocalBroadcastManager, so callbacks
	 * run on the main thread and only while the screen is started.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);

				// We're interested in state changes only if they come from our player.
				if (playerType != 2) {
					resetSeekBar();
					updatePlayControls(false);
					stopBlinking();
				}
				else {
					// Check which item's state has changed. We handle it only if it is the currently
					// active one.
					AudioItem changedItem = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
					// The state is applied only when the playlist's current index is the shown
					// track and the broadcast item is the same track; otherwise the screen resets
					// as if stopped.
					if ((playlist != null)
						&& (changedItem != null)
						&& (playlist.getCurrentIndex() == trackIndex)
						&& (changedItem.isSameTrack(playlist.getCurrentItem()))) {
						// Enum valueOf throws if the STATE extra is missing or is not a constant
						// name, so the sender must always include a valid name.
						AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
						updatePlayControls(state == AudioService.PlaybackState.Playing);
						switch (state) {
							case Playing: {
								updateSeekBar();
								stopBlinking();
								setStatusText(resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING));
								break;
							}
							case Paused: {
								startBlinking();
								setStatusText(CacheItem.CacheStatus.PAUSED);
								break;
							}
							case Stopped: {
								resetSeekBar();
								stopBlinking();
								setStatusText(resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED));
								break;
							}
							case Preparing: {
								stopBlinking();
								if (playlist != null) {
									AudioItem item = playlist.getItem(trackIndex);
									if ((item != null)
										&& (item.isDownloadable())
										&& ((audioCacheService == null) || (!audioCacheService.hasCachedFile(item.url)))) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
								break;
							}
						}

						// The "go to current track" item is re-evaluated only when playback
						// starts, because that is when the playing track can move away from the
						// shown one.
						if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
							updateGotoTrackItem();
						}
					}
					else {
						resetSeekBar();
						updatePlayControls(false);
						stopBlinking();
					}
				}
			}
			else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				// Only position updates for the shown file move the seek bar; each one is also
				// saved to the cache so the position survives leaving the screen.
				if (isCurrentFile(fileName)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						String time = TimeFormatter.formatTime(seekPosition);
						setCurrentTimeText(time);
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now playing text.
			}
			else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
				// Get the new track index.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
				// The screen follows the service to the new track only when the service holds this
				// playlist and the index actually differs.
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			}
			else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)
				&& (audioService != null)) {
				setStatusText(CacheItem.CacheStatus.ERROR);
			}
		}
	}

	/*
	 * Blinking of the current time while paused.
	 */
	private void startBlinking() {
		// Shows the paused state by starting the timer, which toggles the current time text on
		// each tick.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// After stopping, the time text is forced visible so it is never left hidden mid-blink. If
		// the time text was never looked up, nothing is stopped.
		if ((blinkTimer != null) && (currentTimeText != null)) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick applies blinkVisible and then flips it. Starting from false, the first tick hides
	 * the text and the next shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ?
					View.VISIBLE :
					View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Handles progress, cancel and error broadcasts from the downloader, and only for the URL of
	 * the shown track.
	 */
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String downloadFrom = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if ((downloadFrom != null)
					&& (downloadFrom.length() > 0)
					&& (downloadFrom.equals(getCurrentFileName()))) {
					long progress = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
					// With a known total, both a text message and the bar are updated; values are
					// converted with toKilobytes because ProgressBar takes ints. The bar hides
					// once progress reaches the total.
					if (max > 0) {
						String statusMessage = TimeFormatter.formatProgressMessage(context, progress, max,
							context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(statusMessage);

						if (downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgressBar != null) {
							int progress2 = TimeFormatter.toKilobytes(progress);
							int max2 = TimeFormatter.toKilobytes(max);
							downloadProgressBar.setMax(max2);
							downloadProgressBar.setProgress(progress2);
							downloadProgressBar.setVisibility(progress2 < max2 ?
								View.VISIBLE :
								View.GONE);
						}
					}
					else {
						// With an unknown total (0 or less), only the bytes received so far are
						// shown, and the progress bar is left as it was.
						String statusMessage = TimeFormatter.formatBytesMessage(context, progress,
							context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(statusMessage);
					}

					// Runs on every progress broadcast; updateMenuItems invalidates the menu only
					// when a visibility actually changes.
					updateMenuItems();
				}

			}
			else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String downloadFrom = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if ((downloadFrom != null)
					&& (downloadFrom.length() > 0)
					&& (downloadFrom.equals(getCurrentFileName()))) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
				String downloadFrom = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if ((downloadFrom != null)
					&& (downloadFrom.length() > 0)
					&& (downloadFrom.equals(getCurrentFileName()))) {
					String error = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
					if ((error != null) && (error.length() > 0)) {
						String message = context.getString(R.string.error_message, error);
						setStatusMessage(message);
					}
					else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Mirrors the cache service's lifecycle events for the shown file into the status line,
	 * progress bar and menu items; registered and unregistered with the other receivers.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				if (fileName != null) {
					// Reacts only to the two cache files this screen points the cache service at
					// when it connects or starts.
					if (fileName.equals("audio_cache.dat")
						|| (fileName.equals("Podcast24415_cache.dat"))) {
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String downloadFrom = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if ((downloadFrom != null) && (downloadFrom.length() > 0)) {
					String currentFileName = getCurrentFileName();
					if (downloadFrom.equals(currentFileName)) {
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
				// Completion and already-in-cache are handled the same way: the progress bar is
				// hidden, menus refresh, and the file is stored as DOWNLOADED.
				String downloadFrom = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if ((downloadFrom != null) && (downloadFrom.length() > 0)) {
					String currentFileName = getCurrentFileName();
					if (downloadFrom.equals(currentFileName)) {
						hideDownloadProgress();
						updateMenuItems();
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);

						// Save the downloaded status in the cache.
						if ((audioCacheService != null) && (playlist != null)) {
							// Use the player's position if it is on this track.
							int lastPosition = -1;
							// -1 means no live position. A position is taken from the player only
							// when it is on this track, so the saved progress then matches what is
							// playing.
							if (isPlayingCurrentTrack()) {
								lastPosition = audioService.getCurrentPosition();
							}
							if (lastPosition != -1) {
								audioCacheService.setProgressAndStatus(
									downloadFrom,
									lastPosition,
									CacheItem.CacheStatus.DOWNLOADED);
							}
							else {
								audioCacheService.setStatus(downloadFrom, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
				String downloadFrom = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if ((downloadFrom != null) && (downloadFrom.length() > 0)) {
					String currentFileName = getCurrentFileName();
					if (downloadFrom.equals(currentFileName)) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							// 4.5 seconds later, the temporary message is replaced with PLAYING,
							// PAUSED, or the cache service's status for the shown file, and the
							// menus are refreshed.
							handler.postDelayed(new Runnable() { public void run() {
								if ((audioService != null) && (audioService.isPlaying())) {
									setStatusText(CacheItem.CacheStatus.PLAYING);
								}
								else if ((audioService != null) && (audioService.isPaused())) {
									setStatusText(CacheItem.CacheStatus.PAUSED);
								}
								else if (audioCacheService != null) {
									setStatusText(audioCacheService.getStatus(getCurrentFileName()));
								}
								updateMenuItems();
							} }, 4500);
						}

						String message = context.getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast24415_Episode.this, message, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
				String downloadFrom = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if ((downloadFrom != null) && (downloadFrom.length() > 0)) {
					String currentFileName = getCurrentFileName();
					if (downloadFrom.equals(currentFileName)) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
				String downloadFrom = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if ((downloadFrom != null) && (downloadFrom.length() > 0)) {
					String currentFileName = getCurrentFileName();
					if (downloadFrom.equals(currentFileName)) {
						String error = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
						if ((error != null) && (error.length() > 0)) {
							String message = context.getString(R.string.error_message, error);
							setStatusMessage(message);
						}
						else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				if ((fileName != null) && (fileName.length() > 0)) {
					String currentFileName = getCurrentFileName();
					if (fileName.equals(currentFileName)) {
						String statusName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
						if (statusName != null) {
							// valueOf throws if the STATUS extra is not a CacheStatus constant
							// name; a missing extra is skipped by the null check above.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
							setStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Kept as single instances so updatePlayControls can put the same listener on both the buttons
	 * and the container.
	 */
	private final PlayClickListener playClickListener = new PlayClickListener();
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	final class PlayClickListener
		implements View.OnClickListener
	{
		private PlayClickListener() {
		}

		@Override
		public final void onClick(View view) {
			// Uses the preferred play mode read in onStart, so a tap can stream, play or start a
			// download depending on settings and cache state.
			playEpisode(playMode);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast24415");
		}
	}

	final class PauseClickListener
		implements View.OnClickListener
	{
		private PauseClickListener() {
		}

		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	private Runnable progressUpdater = new Runnable() { public void run() {
		// Runs only while the bar exists and the service is playing or paused; it moves the bar
		// only when the service is on this track.
		if ((seekBar != null) && (audioService != null) && ((audioService.isPlaying() || (audioService.isPaused())))) {
			boolean currentSong = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
					&& (audioService.lastTrackIndex == trackIndex));

			if (currentSong) {
				// Update the current playback position.
				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					String time = TimeFormatter.formatTime(position);
					setCurrentTimeText(time);
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}

			// Rescheduling stops once playback is no longer playing, so pausing ends the loop;
			// updateSeekBar starts it again when playback resumes.
			if (audioService.isPlaying()) {
				// Keep updating while playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	}};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder holds a reference that can be empty; in that case the method returns
			// without marking the service bound or touching the playlist.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) {
				return;
			}

			// updateSeekBar runs right after connecting, so a track that is already playing shows
			// its live position.
			serviceBound = true;
			updateSeekBar();

			if (playlist != null) {
				// Check if the service has the same playlist.
				Playlist newPlaylist = audioService.getPlaylist();
				// An empty service playlist simply takes this one, along with this screen's player
				// type.
				if ((newPlaylist == null)
					|| (newPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else {
					// Use the service's playlist if it is the same as the current one.
					if (playlist.isSamePlaylist(newPlaylist)) {
						// Same content: the service's instance is taken, so current-index reads
						// here match what the service is playing.
						playlist = newPlaylist;
					}
					else {
						// Continue with the current playlist (unless it's already playing).
						if ((newPlaylist.playbackState != AudioService.PlaybackState.Preparing)
							&& (newPlaylist.playbackState != AudioService.PlaybackState.Playing)
							&& (newPlaylist.playbackState != AudioService.PlaybackState.Paused)) {
							// A different playlist is replaced only when the service is not
							// preparing, playing or paused, so active playback of other content is
							// left alone.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				supportInvalidateOptionsMenu();

				// Blinking resumes when the service is paused on the shown track, since the Paused
				// broadcast may have arrived before this screen registered.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
					if (audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem selectedItem = playlist.getCurrentItem();
						if ((selectedItem != null) && (selectedItem.isSameTrack(audioService.getCurrentItem()))) {
							startBlinking();
						}
					}
				}
			}
			else {
				// Check the service for a playlist.
				Playlist newPlaylist = audioService.getPlaylist();
				// Reached when this screen has no playlist. The service's playlist is used only if
				// it is non-empty, has this player type, and names this activity by full class
				// name or suffix; then its current track is shown.
				if ((newPlaylist != null)
					&& (newPlaylist.size() > 0)
					&& (audioService.getPlayerType() == 2)) {
					// Check if this activity is the parent of the current playlist. If it is,
					// use it to show the current track.
					String myName = getClass().getName();
					if ((myName.equals(newPlaylist.activityClassName))
						|| (myName.contains(newPlaylist.activityClassSuffix))) {
						playlist = newPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Called when the service goes away unexpectedly; the bind-requested flag is left set, so
		// onStart does not rebind until onStop has cleared it.
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Once connected, the cache service gets the same two file calls as in onStart, then the
		// shown track's status and position are loaded and the menus refreshed.
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			if (audioCacheService != null) {
				audioCacheService.switchToFile("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast24415_cache.dat");

				if (playlist != null) {
					AudioItem selectedTrack = playlist.getItem(trackIndex);
					if (selectedTrack != null) {
						updateStatusFor(selectedTrack.url);
						boolean isPlayingFile = ((audioService != null)
								&& (playlist.isSamePlaylist(audioService.getPlaylist()))
								&& (audioService.lastTrackIndex == trackIndex));
						// The saved position is restored only when the player is not on this
						// track; otherwise updateSeekBar has already shown the live position.
						if (!isPlayingFile) {
							restoreDownloadProgress(selectedTrack.url);
						}
					}

					updateMenuItems();
				}
			}
		}

		// Clearing the reference makes download and delete actions fall back to service intents
		// until the cache service connects again.
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24415_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent screens come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return (parentChecker.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Finishes the activity before handing back-press to the base class.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Ids 11–19 are the entries added in onCreateContextMenu. Cases that return true skip the
	 * trailing analytics event; only 14, 15, and 11 when it finds an item break out and reach it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11: // Download and play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						// A fresh request code per call keeps each play PendingIntent distinct;
						// the platform reuses PendingIntents whose request code and intent match.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast24415.buildPlayPendingIntent(this,
							playlist, trackIndex, selectedItem.title, requestCode);
						if (audioCacheService != null) {
							// With a connected cache service, the call goes directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true carries the same play
							// PendingIntent to the service.
							audioCacheService.downloadFile(getCurrentFileName(), false, true, playIntent);
						}
						else {
							// Call the service to download the file.
							Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
							serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playIntent);
							startService(serviceIntent);
						}
						break;
					}
				}
				return true;
			case 12: // Download
				// Plain download: a direct call when bound, otherwise a DOWNLOAD intent with
				// AUTOPLAY false.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileName(), false);
				}
				else {
					// Call the service to download the file.
					Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
					serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			case 13: // Cancel download
				// Cancelling needs a bound cache service; there is no intent fallback, so it does
				// nothing while disconnected.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			case 14: // Play stream
				playEpisode(PlayerType.STREAM);
				break;
			case 15: // Play
				playEpisode(playMode);
				break;
			case 16: // Pause playback
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case 17: // Stop playback
				if (isPlaylistActive()) {
					Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			case 18: // Rewind
				// Rewind seeks the service to 0 and saves 0 for the playlist's current item, which
				// may differ from the shown one; the bar resets only when the service is on the
				// shown track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					// Save the position to the cache service.
					if ((audioCacheService != null)
						&& (playlist != null)) {
						AudioItem selectedItem = playlist.getCurrentItem();
						if (selectedItem != null) {
							audioCacheService.setProgress(selectedItem.url, 0);
						}
					}

					if ((getSeekBar() != null)
						&& (isPlayingCurrentTrack())) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						return true;
					}
				}
				return true;
			case 19: // Delete
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileName());
				}
				else {
					// Call the service to delete the file.
					Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
					startService(serviceIntent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast24415");
		return true;
	}

	/**
	 * Runs once per instance: controls are inflated, listeners and context menus wired, the
	 * category resolved, the saved track index restored, the ad loaded and the tint applied.
	 * Playlist loading and service binding happen in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast24415_activity_title);

		// The controls layout is inflated into the music_controls stub. setInflatedId(NO_ID) lets
		// the inflated root keep its own id, and the stub is hidden if nothing was inflated.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up after inflation; each one and the container are registered so
		// a long press opens onCreateContextMenu.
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

		// Look up the category id if not already known.
		if (categoryId == -1) {
			// The podcast id is resolved from this screen's name only when not already set.
			categoryId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24415");
		}

		// The index comes back under the same "Track" key written in onSaveInstanceState; onStart,
		// which follows, shows it once the playlist has been fetched.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}

		if ((playlist != null)
			&& (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				// Find out which track we need.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				// The shared playlist is fetched from the manager before the intent's TRACK_INDEX
				// is shown.
				playlist = Podcast24415_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		// The same ad layout is loaded again in onDelayedAdLoad.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The toolbar theme color is used until onToolbarSwatchReady supplies a swatch color.
		applyTintColor(-1);
	}

	/**
	 * Nothing is added unless both the cache service and a playlist exist. Items that are not
	 * downloadable, or already cached, get play/pause/stop; downloadable, uncached items get
	 * download, cancel, stream, pause and stop. Rewind and delete are added in both cases when
	 * they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((audioCacheService != null) && (playlist != null)) {
			AudioItem currentFileItem = playlist.getItem(trackIndex);

			// The condition is the same canDownloadCurrent test used in updateMenuItems, negated.
			if (!((currentFileItem != null)
				&& (currentFileItem.isDownloadable())
				&& (!audioCacheService.hasCachedFile(getCurrentFileName())))) {
				// The file is not downloadable.
				if (audioService == null) {
					// No audio service? Play the file only.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			else {
				// Download entries appear only when downloads are enabled and the file's status is
				// not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
				if (downloadEnabled) {
					if (canDownloadFile(getCurrentFileName())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}
				// Cancel applies to both queued and active downloads.
				if (isQueuedOrDownloading(getCurrentFileName())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// Determine whether the episode can be streamed.
				boolean canStream = false;
				String fileName = getCurrentFileName();
				if (audioCacheService != null) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
					// Streaming is offered unless the file is already streaming, downloading,
					// downloaded, playing or paused. Example: QUEUED or CANCELLED allows it;
					// DOWNLOADING does not.
					canStream = (status != CacheItem.CacheStatus.STREAMING)
						&& (status != CacheItem.CacheStatus.DOWNLOADING)
						&& (status != CacheItem.CacheStatus.DOWNLOADED)
						&& (status != CacheItem.CacheStatus.PLAYING)
						&& (status != CacheItem.CacheStatus.PAUSED);
				}
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind appears only when the seek bar has moved past 0; the seekBar field is read
			// directly, so it must have been looked up since the last onStop.
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete is offered whenever a cached file exists for the shown URL, whether or not
			// the item is marked downloadable.
			if (audioCacheService.hasCachedFile(getCurrentFileName())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Inflates the options menu and keeps references to the items that later updates toggle; the
	 * base overload receives the inflater as well.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When share is kept, it is forced to always show as an action with the share icon;
		// otherwise it is removed so it never appears.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A new intent switches to the manager's current playlist if there is one; a missing
	 * TRACK_INDEX keeps the shown track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			// Get the current playlist.
			Playlist newPlaylist = Podcast24415_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	/**
	 * The download, cancel and delete items behave like the matching context menu entries,
	 * including the intent fallbacks when the cache service is not bound.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileName(), false);
				}
				else {
					// Call the service to download the file.
					Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
					serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			}
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileName());
				}
				else {
					// Call the service to delete the file.
					Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
					startService(serviceIntent);
				}
				return true;
			}
			// Jumps to the playlist's current index; a toast explains when there is no current
			// track (-1) or no playlist.
			case R.id.goto_current_track: {
				int message;
				if (playlist != null) {
					int currentPlayIndex = playlist.getCurrentIndex();
					if (currentPlayIndex != -1) {
						showTrack(currentPlayIndex);
						return true;
					}
					else {
						message = R.string.no_current_track;
					}
				}
				else {
					message = R.string.error_no_playlist;
				}

				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return true;
			}
			// Same steps as context entry 18: the service seeks to 0, the cache saves 0 for the
			// current item, and the bar resets only when on the shown track.
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					// Save the position to the cache service.
					if ((audioCacheService != null)
						&& (playlist != null)) {
						AudioItem selectedItem = playlist.getCurrentItem();
						if (selectedItem != null) {
							audioCacheService.setProgress(selectedItem.url, 0);
						}
					}

					if ((getSeekBar() != null)
						&& (isPlayingCurrentTrack())) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case R.id.share: {
				// Build the text for the shown track.
				String playingText = "";

				// The activity title is shared only when there is no playlist; with a playlist,
				// the track text below replaces it, or an empty string if the index has no item.
				String sharedText = getTitle().toString();

				boolean hasAuthor = false;
				boolean hasDate = false;

				AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if (currentItem != null) {
					String title = currentItem.title;
					String author = currentItem.artist;
					String album = currentItem.album;
					String date = currentItem.publishedDate;
					hasAuthor = ((author != null) && (author.length() > 0));
					boolean hasAlbum = ((album != null) && (album.length() > 0));
					hasDate = ((date != null) && (date.length() > 0));
					// Builds "title (author, album, date)". Example: author "A", no album, and a
					// parsed date give "title (A, <formatted date>)". A date that does not parse
					// is left out, and with no details the bare title is used.
					if (hasAuthor || hasAlbum || hasDate) {
						String detailTitle = title + " (";
						if (hasAuthor) {
							detailTitle += author;

							if (hasAlbum) {
								detailTitle += ", " + album;
							}

							if (hasDate) {
								Date trackDate = DateParser.parse(date);
								if (trackDate != null) {
									detailTitle += ", " + DateUtils.formatDateTime(Podcast24415_Episode.this,
										trackDate.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}
						}
						else if (hasAlbum) {
							detailTitle += album;

							if (hasDate) {
								Date trackDate = DateParser.parse(date);
								if (trackDate != null) {
									detailTitle += ", " + DateUtils.formatDateTime(Podcast24415_Episode.this,
										trackDate.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}
						}
						else if (hasDate) {
							Date trackDate = DateParser.parse(date);
							if (trackDate != null) {
								detailTitle += DateUtils.formatDateTime(Podcast24415_Episode.this,
									trackDate.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
							}
						}

						title = detailTitle + ")";
					}

					// The episode URL follows the title after one space, so the shared text points
					// at the audio itself.
					playingText = title + " ";
					playingText += currentItem.url;
				}
				if (playlist != null) {
					sharedText = playingText;
				}

				// The text goes into the listening_to format and is sent as a plain-text
				// ACTION_SEND intent.
				String subject = getString(R.string.listening_to, sharedText);
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
				this.startActivity(shareIntent);
				return true;
			}
			// STOP is sent only when the service holds this playlist, so other playback is not
			// stopped from here.
			case R.id.stop: {
				if (isPlaylistActive()) {
					Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes every toggled item each time the menu is prepared, so the result here is what is
	 * finally shown after any invalidation.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// See if we can enable the "current track" menu item.
		if (gotoCurrentTrackItem != null) {
			// "Go to current track" is shown when the service holds this playlist and its current
			// index is set and differs from the shown one.
			if ((playlist != null)
				&& (audioService != null)) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(playing
					&& (currentTrackIndex != -1)
					&& (currentTrackIndex != trackIndex));
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// All three download items are hidden when downloads are disabled or the cache service or
		// playlist is missing.
		if ((!downloadEnabled)
			|| (audioCacheService == null)
			|| (playlist == null)) {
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
		else {
			// Check if should show download or cancel download options.
			String currentFileName = getCurrentFileName();
			AudioItem currentFileItem = playlist.getItem(trackIndex);
			boolean canDownloadCurrent = (currentFileItem != null)
				&& (currentFileItem.isDownloadable())
				&& (!audioCacheService.hasCachedFile(currentFileName));
			if (downloadItem != null) {
				downloadItem.setVisible(!canDownloadCurrent ?
					false :
					canDownloadFile(currentFileName));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(!canDownloadCurrent ?
					false :
					isQueuedOrDownloading(currentFileName));
			}
			if (deleteItem != null) {
				// Delete depends only on the item being downloadable and a cached file existing.
				deleteItem.setVisible(!(currentFileItem != null && currentFileItem.isDownloadable()) ?
					false :
					audioCacheService.hasCachedFile(getCurrentFileName()));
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

	/**
	 * The key "Track" must match the one read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Order: fetch the playlist, show the saved or requested track, read the play mode, bind both
	 * services, register the receivers, then refresh the seek bar. The seek bar refresh does
	 * nothing until the player service connects, so onServiceConnected repeats it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Get the current playlist.
		if (playlist == null) {
			// An existing playlist is kept, so one taken from the service or from onNewIntent
			// survives a stop and start.
			playlist = Podcast24415_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int trackNumber = -1;
			// The in-memory or restored index wins over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				trackNumber = trackIndex;
				showTrack(trackNumber);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackNumber != -1) {
						showTrack(trackNumber);
					}
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service.
		if ((!serviceBound) && (!serviceBindRequested)) {
			// The player service is only bound here, not started; playEpisode starts it when
			// playback is requested.
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service.
		if ((!cacheServiceBound) && (!cacheServiceBindRequested)) {
			// The cache service is started as well as bound, and BIND_IMPORTANT raises its
			// priority to match this screen's.
			cacheServiceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if ((cacheServiceBound) && (audioCacheService != null)) {
			// When still bound, the same file setup from cacheServiceConnection runs again so each
			// start points the cache service at the same files.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast24415_cache.dat");
		}

		// Add to the local broadcast receiver list.
		if (audioReceiver == null) {
			// Receivers are created and registered only when null; onStop unregisters them and
			// sets them to null so the next start registers fresh ones.
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
			// Only the listed actions with the default category reach these receivers, all through
			// the app-local broadcast manager.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Add to the local broadcast receiver list.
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

		// Add to the local broadcast receiver list.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Update the seek bar to show this track's position.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		// The cache save is requested before unbinding, so the bound cache service, if any, is
		// passed in.
		super.onStop();

		// Save the cache.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbind from the audio service.
		if (serviceBound) {
			// Each unbind clears both flags and the reference, so the next onStart binds again
			// from scratch.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
			audioCacheService = null;
		}

		// Remove from the local broadcast receiver list.
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		// Remove from the local broadcast receiver list.
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		// Remove from the local broadcast receiver list.
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cached views are dropped so the next lookups find them again; getSeekBar and
		// setStatusText look them up lazily.
		statusText = null;
		seekBar = null;
	}

	/**
	 * i is the background color, with -1 meaning none, which leaves the backgrounds as they are; j
	 * goes to applyTintColor, where -1 falls back to the toolbar theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int i, int j) {
		if (i != -1) {
			toolbarColor = i;

			LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (buttonsLayout != null) {
				buttonsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyTintColor(j);
	}

	/**
	 * Called by the base class to set the layout that holds the music_controls stub and the
	 * episode views used above.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
}
