/*
 * Shows one episode of a podcast playlist, with its title, position, date, description, seek bar,
 * play and pause controls and download status, and drives two bound services: one that plays audio
 * and one that caches audio files. onStart takes the shared playlist, loads the track at the saved
 * or intent-supplied index, binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds, unregisters and clears the service and view references. Button,
 * context-menu and options-menu actions become direct calls on a bound service, or service intents
 * when it is not bound. Broadcasts about playback state, position, track changes, downloads and
 * cache status come back through the receivers into the same small view helpers. Most decisions
 * compare trackIndex and the playlist with the service's playlist and lastTrackIndex to tell
 * whether the player is on this screen's track.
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

public class Podcast24399_Episode extends MivorioActivity {
	/**
	 * Podcast id, looked up in onCreate from the podcast class-name string while it is still -1;
	 * it only feeds the analytics label in loadTrack.
	 */
	int pageId = -1;
	/**
	 * Index in playlist of the episode on screen, -1 until a track is loaded. It is saved under
	 * "Track" in onSaveInstanceState and compared with the service's lastTrackIndex and the
	 * playlist's current index to decide whether playback concerns this episode.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Mode handed to playEpisode by the play button and by context item 15; onStart replaces this
	 * STREAM default with the user's preference each time the screen starts.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Main-thread handler whose only use is the delayed status refresh posted after a cached file
	 * is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Color for the play and pause icons and the time and info labels; applyToolbarTint overwrites
	 * it with the swatch text color or the theme's contrast color.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * The listeners live in fields so updatePlayPauseButtons can swap the controls container's
	 * click handler between the same two instances on every state change.
	 */
	private Podcast24399_Episode.PlayClickListener playClickListener = new Podcast24399_Episode.PlayClickListener();
	private Podcast24399_Episode.PauseClickListener pauseClickListener = new Podcast24399_Episode.PauseClickListener();
	/**
	 * Static switch checked by onCreateContextMenu before offering download items and by
	 * onPrepareOptionsMenu before showing any download-related option.
	 */
	private static boolean downloadEnabled = true;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Takes the service from the binder's weak-style reference; if it has already gone, the
		// method returns without marking the connection bound, so later onStart calls still see
		// serviceBound false.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			if(audioService == null) {
				return;
			}

			serviceBound = true;
			updateSeekBar();
			// With a playlist on screen, the service's playlist is adopted when it is the same
			// one, so both share one object and current index. Otherwise this playlist replaces
			// the service's only when the service has none or is not preparing, playing or paused,
			// so another playlist that is in use keeps playing.
			if(playlist != null) {
				Playlist listService = audioService.getPlaylist();
				if(listService != null && listService.size() != 0) {
					if(playlist.isSamePlaylist(listService)) {
						playlist = listService;
					} else if(listService.playbackState != PlaybackState.Preparing && listService.playbackState != PlaybackState.Playing && listService.playbackState != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The options menu is rebuilt so onPrepareOptionsMenu sees the bound service. If
				// the service is paused on this very track, the time label starts blinking just as
				// a Paused broadcast would make it.
				supportInvalidateOptionsMenu();
				if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if(item != null && item.isSameTrack(audioService.getCurrentItem())) {
						startBlink();
					}
				}
				return;
			}

			// With no playlist yet, the service's playlist is taken over only when it is
			// non-empty, belongs to player type 2 and was started from this activity class,
			// matched by full name or by suffix; the screen then shows that playlist's current
			// track.
			Playlist listService = audioService.getPlaylist();
			if(listService != null && listService.size() > 0 && audioService.getPlayerType() == 2) {
				String className1 = Podcast24399_Episode.this.getClass().getName();
				if(className1.equals(listService.activityClassName) || className1.contains(listService.activityClassSuffix)) {
					playlist = listService;
					loadTrack(playlist.getCurrentIndex());
				}
			}
		}

		// Clearing the reference sends the helpers that test audioService into their no-service
		// branches until a new connection arrives.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
			audioService = null;
		}
	};
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		// Points the cache service at the shared cache file and merges this podcast's file into
		// it, the same two calls onStart repeats when already bound, before any status for the
		// shown track is read.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			AudioItem item;
			if(audioCacheService != null) {
				audioCacheService.switchToFile("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast24399_cache.dat");
				if(playlist != null) {
					item = playlist.getItem(trackIndex);
					if(item != null) {
						updateCacheStatus(item.url);
						// The saved position is pushed into the seek bar only when the player is
						// not on this track: no service, a different playlist, or another index.
						// Otherwise updateSeekBar's live position would be overwritten. Example:
						// service on index 3, screen on index 5, so restore is true.
						boolean restore;
						if(audioService == null) {
							restore = true;
						} else if(!playlist.isSamePlaylist(audioService.getPlaylist())) {
							restore = true;
						} else if(audioService.lastTrackIndex != trackIndex) {
							restore = true;
						} else {
							restore = false;
						}
						if(restore) {
							restoreDownloadProgress(item.url);
						}
					}
					// Runs even without a track item, so the options menu reflects the
					// now-readable cache state.
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	private Playlist playlist;
	private boolean serviceBinding;
	private boolean cacheServiceBinding;
	private boolean serviceBound;
	private boolean cacheServiceBound;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean statusBlinkVisible;
	private TextView statusView;
	private Podcast24399_Episode.AudioServiceReceiver audioReceiver;
	private Podcast24399_Episode.FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast24399_Episode.AudioCacheServiceReceiver audioCacheServiceReceiver;
	// Toggles the current time label while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies the current flag and then flips it, so ticks alternate shown and
			// hidden; stopBlink forces the label visible again.
			if(currentTimeView != null) {
				currentTimeView.setVisibility(statusBlinkVisible?View.VISIBLE:View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});
	/**
	 * Polls the player once a second. The bar and label move only when the service is on this
	 * screen's playlist and track, and the runnable reposts itself only while the player is
	 * playing, so a pause or stop ends the loop on its next tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean sameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;
				if(sameTrack) {
					int currentPosition = audioService.getCurrentPosition();
					// A zero or negative position shows 0:00 instead of being formatted.
					if(currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	private TextView currentTimeView;
	private TextView totalTimeView;
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private int toolbarColor;
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	/**
	 * Finds the seek bar lazily; onStop clears the field, so it is looked up again after a
	 * restart. Returns null when the layout has none, and callers then skip their seek-bar work.
	 */
	private SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache service's status for the uri, but NONE, and the no-service case, fall back
	 * to the caller's default. Example: a file with no cache entry while the player reports
	 * Playing yields PLAYING.
	 */
	private CacheStatus resolveCacheState(String uri, CacheStatus fallback) {
		CacheStatus cacheState = null;
		if(audioCacheService != null) {
			cacheState = audioCacheService.getStatus(uri);
		} else {
			cacheState = CacheStatus.NONE;
		}

		if(cacheState == CacheStatus.NONE) {
			cacheState = fallback;
		}

		return cacheState;
	}

	/**
	 * -1 means no swatch text color is known: the toolbar theme attribute is resolved and the
	 * contrast color of its color is used, and if the attribute resolves to 0 tintColor keeps its
	 * previous value. Any other value is used as given. The color then goes to the play and pause
	 * icons and to the five labels that exist.
	 */
	private void applyToolbarTint(int swatchTextColor) {
		TextView trackText;
		if(-1 == swatchTextColor) {
			int resolvedAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(resolvedAttr != 0) {
				swatchTextColor = ThemeUtils.toContrastColor(ThemeUtils.resolveThemeColor(this, resolvedAttr));
				tintColor = swatchTextColor;
			}
		} else {
			tintColor = swatchTextColor;
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if(playView != null) {
			// SRC_IN replaces the icon's colors with tintColor while keeping its alpha shape.
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if(currentTimeText != null) {
			currentTimeText.setTextColor(tintColor);
		}

		trackText = (TextView)findViewById(R.id.status_text);
		if(trackText != null) {
			trackText.setTextColor(tintColor);
		}

		trackText = (TextView)findViewById(R.id.time_total);
		if(trackText != null) {
			trackText.setTextColor(tintColor);
		}

		trackText = (TextView)findViewById(R.id.track_text);
		if(trackText != null) {
			trackText.setTextColor(tintColor);
		}

		trackText = (TextView)findViewById(R.id.date_text);
		if(trackText != null) {
			trackText.setTextColor(tintColor);
		}

	}

	/**
	 * Starts the service before binding so it keeps running after this screen unbinds. When
	 * already bound the seek bar is refreshed at once; otherwise onServiceConnected refreshes it
	 * once the binding completes.
	 */
	private void startPlaybackService(Intent intent) {
		startService(intent);
		if(!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}

	}

	/**
	 * Uses group 0 and order 0 and skips an id already present, so different branches of
	 * onCreateContextMenu can ask for the same item without duplicating it.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int title) {
		if(menu.findItem(id) == null) {
			menu.add(0, id, 0, title);
		}

	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its own label.
	 */
	private void showCacheStatus(CacheStatus status) {
		if(statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}

		if(statusView != null) {
			if(status != CacheStatus.STOPPED && status != CacheStatus.READY) {
				statusView.setText(status.getLabel(this));
			} else {
				statusView.setText("");
			}
		}

	}

	/**
	 * The bar stays visible only while progress is below max; for example 2048 of 2048 hides it.
	 */
	private void showDownloadProgress(int progress, int max) {
		if(downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if(downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max?View.VISIBLE:View.GONE);
		}
	}

	/**
	 * Maps a state broadcast for this track onto buttons, seek bar, blink and status line. Playing
	 * restarts the seek-bar updates and stops blinking, Paused blinks, Stopped resets to 0:00, and
	 * Preparing shows buffering only for a downloadable item without a cached file, the case that
	 * has to stream.
	 */
	private void onPlaybackStateChanged(PlaybackState state) {
		updatePlayPauseButtons(state == PlaybackState.Playing);
		if(state == PlaybackState.Playing) {
			updateSeekBar();
			stopBlink();
			showCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
		} else if(state == PlaybackState.Paused) {
			startBlink();
			showCacheStatus(CacheStatus.PAUSED);
		} else if(state == PlaybackState.Stopped) {
			resetSeekBar();
			stopBlink();
			showCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
		} else if(state == PlaybackState.Preparing) {
			stopBlink();
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null && audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedFile(audioItem.url))) {
					showStatus(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * currentPosition stays -1 when no playback service is bound or it is not active on this
	 * track, and in that case only the status is stored, without a position.
	 */
	private void saveCacheStatus(String uri, CacheStatus status) {
		if(uri != null && audioCacheService != null && playlist != null) {
			int currentPosition = -1;
			// A position is read only when the player is active on this screen's track, so another
			// track's position is never stored against this uri.
			if(audioService != null && audioService.isActive() && isPlayingCurrentTrack()) {
				currentPosition = audioService.getCurrentPosition();
			}

			if(currentPosition != -1) {
				audioCacheService.setProgressAndStatus(uri, currentPosition, status);
				return;
			}
			audioCacheService.setStatus(uri, status);
		}
	}

	/**
	 * The playlist is handed to the service before any PLAY intent, so the TRACK_INDEX extra
	 * refers to this playlist. Local and resource items play directly. A remote, non-live item
	 * plays from the cache if a cached file exists, streams in STREAM mode, and otherwise starts a
	 * download. A live stream, or an item that is none of these, is streamed.
	 */
	private void playEpisode(PlayerType mode) {
		// Nothing happens without a playlist or when trackIndex lies outside it.
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			if(audioService != null) {
				// Caching is enabled on the player, which now plays this screen's playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				if(!item.isLocalFile() && !item.isLocalAsset()) {
					if(!item.isLiveStream() && item.isDownloadable()) {
						// Without a bound cache service a remote downloadable item cannot be
						// played from here; the else branch only shows a toast.
						if(audioCacheService != null) {
							// Cached file: SEEK_TO carries the seek bar's position and the same
							// value is stored as cache progress, so both agree. The status reads
							// STREAMING only when the player is already streaming this very file,
							// otherwise PLAYING.
							if(audioCacheService.hasCachedFile(item.url)) {
								Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.url, seekPosition);
								showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
								startPlaybackService(intent);
								return;
							}

							// STREAM mode with no cached copy: the same intent as above, but the
							// status reads PLAYING only when the player is already playing this
							// file from the cache, otherwise STREAMING.
							if(mode == PlayerType.STREAM) {
								Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.url, seekPosition);
								showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
								startPlaybackService(intent);
								return;
							}

							// Download mode: download(url, true) is requested only when
							// canDownload allows it and external storage is writable, after the
							// seek position is stored as progress. A queued or running download,
							// or an empty url, ends without playback or a new request.
							if(canDownload(item.url)) {
								String url = item.url;
								if(url != null && url.length() > 0) {
									if(StorageUtils.isExternalStorageWritable()) {
										audioCacheService.setProgress(item.url, getSeekPosition());
										if(!audioCacheService.download(url, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}

									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					} else {
						// Live streams and non-downloadable remote items are sent without a
						// SEEK_TO extra and without stored progress.
						Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
						showCacheStatus(CacheStatus.STREAMING);
						startPlaybackService(intent);
					}
				} else {
					// Local files and assets start at the seek bar's position; progress is stored
					// only when the cache service is bound.
					Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
					if(audioCacheService != null) {
						audioCacheService.setProgress(item.url, seekPosition);
					}
					showCacheStatus(CacheStatus.PLAYING);
					startPlaybackService(intent);
				}
			}
		}
	}

	/**
	 * Shows free text on the status line, unlike showCacheStatus which shows a status label.
	 */
	private void showStatus(String text) {
		if(statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}

		if(statusView != null) {
			statusView.setText(text);
		}

	}

	/**
	 * Shows exactly one of the play and pause buttons and points the container's click handler at
	 * the matching action, so tapping anywhere in the controls toggles playback.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if(buttonsView != null) {
			buttonsView.setOnClickListener(playing?pauseClickListener:playClickListener);
		}

		if(playButton != null) {
			playButton.setVisibility(playing?View.GONE:View.VISIBLE);
		}

		if(pauseButton != null) {
			pauseButton.setVisibility(playing?View.VISIBLE:View.GONE);
		}

	}

	/**
	 * A new download is allowed unless the status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
	 * with no cache service the answer is false.
	 */
	private boolean canDownload(String uri) {
		if(audioCacheService == null) {
			return false;
		} else {
			CacheStatus status = audioCacheService.getStatus(uri);
			return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
		}
	}

	/**
	 * Makes index the shown episode and refreshes everything derived from it. An index with no
	 * item changes nothing, trackIndex included. trackIndex is set first because getCurrentFile
	 * and the menu and status helpers called below all read it.
	 */
	private void loadTrack(int index) {
		if(playlist != null) {
			AudioItem audioItem = playlist.getItem(index);
			if(audioItem != null) {
				trackIndex = index;
				String trackTitle = audioItem.title;
				String description = audioItem.description;
				String dateStr = "";
				// A parseable date becomes a relative span such as minutes or days ago; an
				// unparseable one is shown raw; a missing one hides the date view.
				if(audioItem.publishedDate != null && audioItem.publishedDate.length() > 0) {
					Date pubTime = DateParser.parse(audioItem.publishedDate);
					Date now = new Date();
					if(pubTime != null) {
						CharSequence cst = DateUtils.getRelativeTimeSpanString(pubTime.getTime(), now.getTime(), 60000L, 327680);
						dateStr = cst.toString();
					} else {
						dateStr = audioItem.publishedDate;
					}
				}

				TextView titleView = (TextView)findViewById(R.id.title_text);
				if(titleView != null) {
					titleView.setText(trackTitle);
				}

				TextView trackText = (TextView)findViewById(R.id.track_text);
				if(trackIndex != -1 && playlist != null) {
					// Position is shown 1-based: index 0 in a playlist of 12 formats x_of_y with 1
					// and 12.
					String trackText1 = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if(trackText != null) {
						trackText.setText(trackText1);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if(trackText != null) {
					trackText.setVisibility(View.GONE);
				}

				TextView dateView = (TextView)findViewById(R.id.date_text);
				if(dateStr != null && dateStr.length() > 0) {
					if(dateView != null) {
						dateView.setText(dateStr);
						dateView.setVisibility(View.VISIBLE);
					}
				} else if(dateView != null) {
					dateView.setVisibility(View.GONE);
				}

				TextView descriptionView1 = (TextView)findViewById(R.id.description_text);
				if(descriptionView1 != null) {
					if(description == null) {
						description = this.getString(R.string.no_description);
					}

					descriptionView1.setText(description);
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				String featuringText = "";
				if(featuringText.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistText != null) {
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// The progress bar is hidden unless this file is downloading, so a bar left from
				// the previously shown episode disappears.
				this.updateCacheStatus(audioItem.url);
				CacheStatus cacheState = this.getCacheState(audioItem.url);
				if(cacheState != CacheStatus.DOWNLOADING) {
					this.hideDownloadProgress();
				}

				// The saved position is restored before the duration sets the bar's max. The
				// duration is multiplied by 1000 to match the millisecond positions, so 90 becomes
				// a max of 90000.
				this.restoreDownloadProgress(audioItem.url);
				if(audioItem.duration > 0) {
					this.setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
					if(getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				// Menus and playback controls are refreshed last, once trackIndex and the cache
				// status reflect the new track.
				this.updateGotoTrackMenu();
				this.updateCacheMenuItems();
				this.updatePlaybackUi();
				this.getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, pageId) + ")", "Show Track", trackTitle);
			}
		}

	}

	/**
	 * True when the service plays this screen's playlist, whatever its track.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String uri) {
		if(audioCacheService == null) {
			return false;
		} else {
			CacheStatus status = audioCacheService.getStatus(uri);
			return status == CacheStatus.DOWNLOADING;
		}
	}

	/**
	 * Compares with the playlist's own current index, not with the service's lastTrackIndex as
	 * isPlayingCurrentTrack does.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Unlike isDownloading, a queued file also counts; the context menu uses this to offer cancel.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if(audioCacheService == null) {
			return false;
		} else {
			CacheStatus status = audioCacheService.getStatus(uri);
			return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		}
	}

	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())?audioService.lastTrackIndex == trackIndex:false;
	}

	/**
	 * A null or empty name never matches, so a broadcast without a file extra cannot match.
	 */
	private boolean isCurrentFile(String targetFile) {
		return targetFile != null && targetFile.length() > 0?targetFile.equals(getCurrentFile()):false;
	}

	/**
	 * NONE stands for every file while no cache service is bound.
	 */
	private CacheStatus getCacheState(String path) {
		return audioCacheService != null?audioCacheService.getStatus(path):CacheStatus.NONE;
	}

	/**
	 * Acts only when the player is on this screen's playlist and track. PAUSED is recorded in the
	 * cache before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex) {
			if(audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			}

			Intent pauseIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Falls back to 0 when there is no seek bar, which makes playback start from the beginning.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null?seekBar.getProgress():0;
	}

	/**
	 * The shown item's url is the key for cache lookups and for matching broadcasts; without a
	 * playlist or item it is an empty string.
	 */
	private String getCurrentFile() {
		if(playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				return item.url;
			}
		}

		return "";
	}

	/**
	 * Without a cache service the status line is left as it is.
	 */
	private void updateCacheStatus(String uri) {
		if(audioCacheService != null) {
			CacheStatus cacheStatus = audioCacheService.getStatus(uri);
			showCacheStatus(cacheStatus);
		}

	}

	private void hideDownloadProgress() {
		if(downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if(downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}

	}

	/**
	 * The value from getSavedPosition is used as a millisecond position, both for the bar and for the
	 * time label. A value of 0 or less leaves both unchanged.
	 */
	private void restoreDownloadProgress(String uri) {
		// The max is raised to fit the saved position because a SeekBar clamps progress to its
		// max.
		if(audioCacheService != null) {
			int savedPosition = audioCacheService.getSavedPosition(uri);
			if(savedPosition > 0 && getSeekBar() != null) {
				if(seekBar.getMax() < savedPosition) seekBar.setMax(savedPosition);
				seekBar.setProgress(savedPosition);
				setCurrentTime(TimeFormatter.formatTime(savedPosition));
			}
		}

	}

	/**
	 * The go-to-current item is shown only when the service is bound, a track is shown, the
	 * service plays this playlist and the playlist's current index differs from the shown one; the
	 * menu is rebuilt only when visibility actually changes.
	 */
	private void updateGotoTrackMenu() {
		if(gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			boolean different;
			if(audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack()) {
				different = true;
			} else {
				different = false;
			}

			if(visible != different) {
				gotoCurrentItem.setVisible(different);
				supportInvalidateOptionsMenu();
			}
		}

	}

	private void setTotalTime(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}

	}

	/**
	 * Download shows when the item is downloadable, not cached and canDownload allows it; cancel
	 * when downloadable, not cached and downloading; delete when downloadable and cached. Without
	 * a cache service or playlist all three are hidden. The menu is rebuilt only when some
	 * visibility changed.
	 */
	private void updateCacheMenuItems() {
		boolean invalidate = false;
		if(audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean notCached = audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasCachedFile(currentFile);
			if(downloadItem != null) {
				boolean canDownloadNow = notCached && canDownload(currentFile);
				if(downloadItem.isVisible() != canDownloadNow) {
					downloadItem.setVisible(canDownloadNow);
					invalidate = true;
				}
			}

			if(cancelDownloadItem != null) {
				boolean canCancel = notCached && isDownloading(currentFile);
				if(cancelDownloadItem.isVisible() != canCancel) {
					cancelDownloadItem.setVisible(canCancel);
					invalidate = true;
				}
			}

			if(deleteItem != null) {
				boolean canDelete = audioItem != null && audioItem.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile());
				if(deleteItem.isVisible() != canDelete) {
					deleteItem.setVisible(canDelete);
					invalidate = true;
				}
			}
		} else {
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}

			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}

			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if(invalidate) {
			supportInvalidateOptionsMenu();
		}

	}

	private void setCurrentTime(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}

	}

	/**
	 * Applies the same mapping as onPlaybackStateChanged, but from the service's current state
	 * instead of a broadcast; without a service nothing changes. The buttons follow the service's
	 * isPlaying for any track.
	 */
	private void updatePlaybackUi() {
		if(audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			PlaybackState state = audioService.getState();
			if(state == PlaybackState.Playing) {
				this.updateSeekBar();
				this.stopBlink();
				this.showCacheStatus(this.resolveCacheState(this.getCurrentFile(), CacheStatus.PLAYING));
			} else if(state == PlaybackState.Paused) {
				this.startBlink();
				this.showCacheStatus(CacheStatus.PAUSED);
			} else if(state == PlaybackState.Stopped) {
				this.resetSeekBar();
				this.stopBlink();
				this.showCacheStatus(this.resolveCacheState(this.getCurrentFile(), CacheStatus.STOPPED));
			} else if(state == PlaybackState.Preparing) {
				this.stopBlink();
				if(playlist != null) {
					AudioItem data = playlist.getItem(trackIndex);
					if(data != null && data.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedFile(data.url))) {
						this.showStatus(this.getString(R.string.buffering));
					}
				}
			}
		}

	}

	/**
	 * Resets both bar and label to the start, used when playback stops or concerns another track.
	 */
	private void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if(seekBar != null) {
			seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	/**
	 * Always re-finds the seek bar. When the player is active on this track the bar takes the
	 * service's duration and position, and progressUpdater is started if playing. Otherwise the
	 * bar shows the cached saved position, or 0. A new change listener is attached on each call,
	 * and pause shows only when playing this track.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null && audioService != null) {
			boolean sameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;

			if(audioService.isActive() && sameTrack) {
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getCurrentPosition();
				String currentTime;
				if(currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					currentTime = TimeFormatter.formatTime(currentPosition);
				} else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}

				this.setCurrentTime(currentTime);
				int total = audioService.getDuration();
				this.setTotalTime(total > 0?TimeFormatter.formatTime(total):"0:00");
				if(audioService.isPlaying()) {
					// Kicks off the once-a-second loop that progressUpdater then keeps going on
					// its own.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				AudioItem audioItem = null;
				if(playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}

				if(audioCacheService != null && audioItem != null) {
					int savedPosition = audioCacheService.getSavedPosition(audioItem.url);
					String currentTimeText;
					if(savedPosition > 0) {
						if(seekBar.getMax() < savedPosition) seekBar.setMax(savedPosition);
						seekBar.setProgress(savedPosition);
						currentTimeText = TimeFormatter.formatTime(savedPosition);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}

					this.setCurrentTime(currentTimeText);
				} else {
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags count. The player seeks only when it is on this track;
					// otherwise the drag just moves the label and stores the progress, which
					// playEpisode later sends as SEEK_TO through getSeekPosition.
					if(fromUser && audioService != null) {
						boolean sameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;
						if(sameTrack) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatTime(progress));
						if(audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
		}

	}

	/**
	 * Starts the timer whose ticks toggle the current-time label.
	 */
	private void startBlink() {
		if(blinkTimer != null) {
			blinkTimer.start();
		}

	}

	/**
	 * Does nothing until currentTimeView has been found. The label is forced visible because the
	 * timer may stop during a hidden phase.
	 */
	private void stopBlink() {
		if(blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast24399_activity_title);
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
	 * Parent activity class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Ids 11 to 19 are those added by onCreateContextMenu. Cases that break reach the play
	 * analytics event at the end: 14, 15, and 11 when a download request was made. All others
	 * return true directly, and unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch(item.getItemId()) {
			case 11:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null) {
						// Download and play: a pending intent that plays this track is built with
						// a request code from RequestCodes.next. A bound cache service gets it
						// directly; otherwise a DOWNLOAD intent carries the uri, AUTOPLAY true and
						// the pending intent.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast24399.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if(audioCacheService != null) {
							audioCacheService.downloadFile(this.getCurrentFile(), false, true, playIntent);
							break;
						}

						Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", this.getCurrentFile());
						downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playIntent);
						this.startService(downloadIntent);
						break;
					}
				}

				return true;
			// Plain download with the autoplay argument false, by direct call or by DOWNLOAD
			// intent.
			case 12:
				if(audioCacheService != null) {
					audioCacheService.download(this.getCurrentFile(), false);
					return true;
				}

				intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", this.getCurrentFile());
				intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
				this.startService(intent);
				return true;
			// Cancelling works only through a bound cache service.
			case 13:
				if(audioCacheService != null) {
					audioCacheService.cancelDownload(this.getCurrentFile());
				}

				return true;
			case 14:
				this.playEpisode(PlayerType.STREAM);
				break;
			case 15:
				this.playEpisode(playMode);
				break;
			case 16:
				if(this.isPlayingCurrentTrack()) {
					this.pausePlayback();
				}

				return true;
			case 17:
				if(this.isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					this.startService(intent);
				}

				return true;
			// Rewind seeks to 0 and resets the stored progress of the playlist's current item; the
			// bar and label are zeroed only when the player is on the shown track.
			case 18:
				if(this.isPlaylistActive()) {
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null) {
							audioCacheService.setProgress(currentItem.url, 0);
						}
					}

					if(this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}

				return true;
			// Delete goes through the bound cache service, or else as a DELETE intent with the
			// uri.
			case 19:
				if(audioCacheService != null) {
					audioCacheService.deleteCachedFile(this.getCurrentFile());
					return true;
				}

				intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", this.getCurrentFile());
				this.startService(intent);
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		this.getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast24399");
		return true;
	}

	/**
	 * Inflates the episode controls into the stub. An inflated id of -1 lets the inflated view
	 * keep its own id. The container is hidden if inflation yields no view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast24399_activity_title);
		ViewStub music_controls = (ViewStub)this.findViewById(R.id.music_controls);
		if(music_controls != null) {
			music_controls.setLayoutResource(R.layout.episode_controls);
			music_controls.setInflatedId(-1);
			View view1 = music_controls.inflate();
			if(view1 == null) {
				music_controls.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the controls container opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null) {
			buttonsView = this.findViewById(R.id.buttons);
		}

		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if(pageId == -1) {
			String data = "com.mivorio.dev625086.app648218.Podcast24399";
			pageId = AppUtils.getPodcastId(this, data);
		}

		// Restores the shown index from the saved state; the track is loaded here only if a
		// playlist is already set, and otherwise onStart loads it.
		if(savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1) {
				this.loadTrack(trackIndex);
			}
		}

		// With a playlist but no track yet, the TRACK_INDEX extra of the starting intent picks the
		// track after the shared playlist is fetched.
		if(this.playlist != null && this.trackIndex == -1) {
			Intent startIntent = getIntent();
			if(startIntent != null) {
				int index = startIntent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast24399_PlaylistManager.getCurrentPlaylist();
				this.loadTrack(index);
			}
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		setVolumeControlStream(3);
		// -1 gives the theme-based tint until onToolbarSwatchReady supplies a swatch color.
		applyToolbarTint(-1);

	}

	/**
	 * Rebuilt on each long press. Without a cache service or playlist only the header is set. A
	 * downloadable, uncached item offers download, cancel, stream and pause/stop; any other item
	 * offers play when not already playing this track, plus pause and stop when the service is
	 * bound. Rewind needs a positive bar position and delete a cached file.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if(audioCacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentFile())) {
				if(downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}

				if(isQueuedOrDownloading(getCurrentFile())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String uri = getCurrentFile();
				boolean isNotProtected = false;
				CacheStatus status;
				if(audioCacheService != null) {
					status = audioCacheService.getStatus(uri);
					// Stream is offered only while the file is not already streaming, downloading,
					// downloaded, playing or paused.
					if(status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED) {
						isNotProtected = true;
					}
				}

				if(isNotProtected) {
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}

				if(isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}

				if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if(audioService == null) {
				if(!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if(!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}

				if(isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}

				if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			if(seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}

			if(audioCacheService.hasCachedFile(getCurrentFile())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to four items so updateCacheMenuItems and updateGotoTrackMenu can change
	 * their visibility later without a menu lookup.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if(this.shareEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null) {
				menuItem.setShowAsAction(2);
				menuItem.setShowAsAction(2);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reuses this instance for a new request: the latest shared playlist is adopted if one exists,
	 * and the track is loaded only when the intent names an index other than -1.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if(intent != null) {
			this.setIntent(intent);
			Playlist currentPlaylist = Podcast24399_PlaylistManager.getCurrentPlaylist();
			if(currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			int trackIndex1 = intent.getIntExtra("TRACK_INDEX", -1);
			if(trackIndex1 != -1) {
				this.loadTrack(trackIndex1);
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch(item.getItemId()) {
			case R.id.cancel_download:
				if(audioCacheService != null) {
					audioCacheService.cancelDownload(this.getCurrentFile());
				}

				return true;
			case R.id.delete:
				if(audioCacheService != null) {
					audioCacheService.deleteCachedFile(this.getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", this.getCurrentFile());
					this.startService(intent);
				}

				return true;
			case R.id.download:
				if(audioCacheService != null) {
					audioCacheService.download(this.getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", this.getCurrentFile());
					intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
					this.startService(intent);
				}

				return true;
			case R.id.goto_current_track:
				// Loads the playlist's current track, or toasts why none exists: no playlist, or a
				// current index of -1.
				int currentTrackIndex = -1;
				String messageText = null;
				if(playlist == null) {
					messageText = this.getString(R.string.error_no_playlist);
				} else {
					currentTrackIndex = playlist.getCurrentIndex();
					if(currentTrackIndex == -1) {
						messageText = this.getString(R.string.no_current_track);
					}
				}

				if(currentTrackIndex != -1) {
					this.loadTrack(currentTrackIndex);
				} else {
					Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
				}

				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				this.startActivity(intent);
				return true;
			case R.id.rewind:
				if(isPlaylistActive()) {
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null) {
							audioCacheService.setProgress(currentItem.url, 0);
						}
					}

					if(this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}

				return true;
			// Shares title, details and url. Example: title T, artist A, album B and a parseable
			// date give "T (A, B, date) url"; with only a parseable date, "T (date) url". Without
			// a playlist the screen title is shared instead.
			case R.id.share:
				String shareText = "";
				String message = this.getTitle().toString();
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null) {
						String text = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.publishedDate;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = pubDate != null && pubDate.length() > 0;
						if(hasArtist || hasAlbum || hasDate) {
							String details = text + " (";
							if(hasArtist) {
								details = details + artist;
								if(hasAlbum) {
									details = details + ", " + album;
								}

								if(hasDate) {
									Date pubTime = DateParser.parse(pubDate);
									if(pubTime != null) {
										details = details + ", " + DateUtils.formatDateTime(this, pubTime.getTime(), 524304);
									}
								}
							} else if(hasAlbum) {
								details = details + album;
								if(hasDate) {
									Date pubTime1 = DateParser.parse(pubDate);
									if(pubTime1 != null) {
										details = details + ", " + DateUtils.formatDateTime(this, pubTime1.getTime(), 524304);
									}
								}
							} else if(hasDate) {
								Date pubTime2 = DateParser.parse(pubDate);
								if(pubTime2 != null) {
									details = details + DateUtils.formatDateTime(this, pubTime2.getTime(), 524304);
								}
							}

							text = details + ")";
						}

						shareText = text + " " + audioItem.url;
					}

					message = shareText;
				}

				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, message));
				this.startActivity(intent);
				return true;
			case R.id.stop:
				if(isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					this.startService(stopIntent);
				}

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Go-to-current shows when the service plays this playlist and its current index is known and
	 * differs from the shown one. The download items follow the same rules as
	 * updateCacheMenuItems, but cancel also counts a queued file, and all three stay hidden while
	 * downloadEnabled is false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(gotoCurrentItem != null) {
			if(playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int foundCurrent = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(samePlaylist && foundCurrent != -1 && foundCurrent != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		if(downloadEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean notCached = audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasCachedFile(currentFile);
			if(downloadItem != null) {
				downloadItem.setVisible(notCached && canDownload(currentFile));
			}

			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(notCached && isQueuedOrDownloading(currentFile));
			}

			if(deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile()));
			}
		} else {
			if(downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if(deleteItem != null) {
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

	/**
	 * Saves the shown index so onCreate can restore it under "Track".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * The playlist must be present before a track is loaded. The serviceBinding and
	 * cacheServiceBinding flags stop a second bind while one is still pending. The cache service
	 * is started before being bound so it keeps running after unbind; if it is already bound, the
	 * cache files are selected again instead. Receivers are registered only when their field is
	 * null, and updateSeekBar runs last.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(this.playlist == null) {
			this.playlist = Podcast24399_PlaylistManager.getCurrentPlaylist();
		}

		if(this.playlist != null) {
			if(this.trackIndex != -1) {
				this.loadTrack(this.trackIndex);
			} else {
				Intent startIntent = getIntent();
				if(startIntent != null) {
					int index = startIntent.getIntExtra("TRACK_INDEX", -1);
					if(index != -1) {
						this.loadTrack(index);
					}
				}
			}
		}

		this.playMode = PodcastPreferences.getDefaultPlayMode(this);
		if(!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			this.bindService(serviceIntent, audioServiceConnection, 1);
		}

		if(!this.cacheServiceBound && !this.cacheServiceBinding) {
			this.cacheServiceBinding = true;
			Intent cacheIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			this.startService(cacheIntent);
			this.bindService(cacheIntent, audioCacheServiceConnection, 65);
		} else if(this.cacheServiceBound && audioCacheService != null) {
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast24399_cache.dat");
		}

		if(this.audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new Podcast24399_Episode.AudioServiceReceiver();
			if(this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
			}
		}

		if(this.fileDownloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory("android.intent.category.DEFAULT");
			this.fileDownloaderReceiver = new Podcast24399_Episode.FileDownloaderReceiver();
			if(this.fileDownloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, downloaderFilter);
			}
		}

		if(this.audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			this.audioCacheServiceReceiver = new Podcast24399_Episode.AudioCacheServiceReceiver();
			if(this.audioCacheServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
			}
		}

		this.updateSeekBar();
	}

	/**
	 * The cache is saved first, while audioCacheService is still set. Both services are then
	 * unbound and their fields nulled, the receivers are unregistered, and the view references are
	 * cleared so they are looked up again after restart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if(serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if(cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		if(audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if(audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		statusView = null;
		seekBar = null;
	}

	/**
	 * A background of -1 leaves the layouts' colors unchanged; the text color goes to
	 * applyToolbarTint, where -1 means fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int textColor) {
		if(-1 != background) {
			toolbarColor = background;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if(headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTint(textColor);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Pauses only when the player is on this track, through pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Podcast24399_Episode.this.pausePlayback();
		}
	}

	/**
	 * Plays in the user's preferred mode and records a play analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Podcast24399_Episode.this.playEpisode(Podcast24399_Episode.this.playMode);
			Podcast24399_Episode.this.getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast24399");
		}
	}

	/**
	 * Only broadcasts whose FROM_URI equals the shown file are handled. Progress with a known
	 * total shows a formatted message and a bar sized from kilobyte values; an unknown total shows
	 * a bytes-only message and leaves the bar as it is. Cancel and error hide the bar, and every
	 * handled case refreshes the options menu.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24399_Episode.this.getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0L);
					if(totalBytes > 0L) {
						String progress = context.getString(R.string.downloading_x_of_y_bytesize);
						String progressText = TimeFormatter.formatProgressMessage(context, progressBytes, totalBytes, progress);
						Podcast24399_Episode.this.showStatus(progressText);
						Podcast24399_Episode.this.showDownloadProgress(TimeFormatter.toKilobytes(progressBytes), TimeFormatter.toKilobytes(totalBytes));
					} else {
						String progress1 = context.getString(R.string.downloading_x_bytesize);
						progress1 = TimeFormatter.formatBytesMessage(context, progressBytes, progress1);
						Podcast24399_Episode.this.showStatus(progress1);
					}

					Podcast24399_Episode.this.updateCacheMenuItems();
				}
			} else if("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri2 = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if(fromUri2 != null && fromUri2.length() > 0 && fromUri2.equals(Podcast24399_Episode.this.getCurrentFile())) {
					Podcast24399_Episode.this.showCacheStatus(CacheStatus.CANCELLED);
					Podcast24399_Episode.this.hideDownloadProgress();
					Podcast24399_Episode.this.updateCacheMenuItems();
				}
			} else if("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri3 = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if(fromUri3 != null && fromUri3.length() > 0 && fromUri3.equals(Podcast24399_Episode.this.getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						String errorText = context.getString(R.string.error_message, errorMessage);
						Podcast24399_Episode.this.showStatus(errorText);
					} else {
						Podcast24399_Episode.this.showCacheStatus(CacheStatus.ERROR);
					}

					Podcast24399_Episode.this.hideDownloadProgress();
					Podcast24399_Episode.this.updateCacheMenuItems();
				}
			}

		}
	}

	/**
	 * Only broadcasts naming the shown file are handled. Deleted shows a deleted message, toasts,
	 * and after 4500 ms restores a status from the player's state or the cache. Cancelled and
	 * error update the status line. A status change shows the named status. Downloaded or
	 * already-in-cache hide the bar and record DOWNLOADED, with a position when the player is on
	 * this track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String from;
			if("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
				from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				if(from != null && (from.equals("audio_cache.dat") || from.equals("Podcast24399_cache.dat"))) {
					Podcast24399_Episode.this.updateCacheMenuItems();
				}
			} else if("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if(from != null && from.length() > 0 && from.equals(Podcast24399_Episode.this.getCurrentFile())) {
					Podcast24399_Episode.this.updateCacheMenuItems();
				}
			} else if(!"com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				if("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
					from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
					if(from != null && from.length() > 0 && from.equals(Podcast24399_Episode.this.getCurrentFile())) {
						String deletedText = context.getString(R.string.status_deleted);
						Podcast24399_Episode.this.showStatus(deletedText);
						if(Podcast24399_Episode.this.handler != null) {
							Podcast24399_Episode.this.handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if(audioService != null) {
										if(audioService.isPlaying()) {
											showCacheStatus(CacheStatus.PLAYING);
										} else if(audioService.isPaused()) {
											showCacheStatus(CacheStatus.PAUSED);
										} else if(audioCacheService != null) {
											showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
										}
									} else if(audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
									}

									updateCacheMenuItems();
								}
							}, 4500L);
						}

						String deletedToast = context.getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast24399_Episode.this, deletedToast, Toast.LENGTH_LONG).show();
					}
				} else if("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
					from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
					if(from != null && from.length() > 0 && from.equals(Podcast24399_Episode.this.getCurrentFile())) {
						Podcast24399_Episode.this.showCacheStatus(CacheStatus.CANCELLED);
						Podcast24399_Episode.this.updateCacheMenuItems();
					}
				} else if("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
					from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
					if(from != null && from.length() > 0 && from.equals(Podcast24399_Episode.this.getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
						if(errorMessage != null && errorMessage.length() > 0) {
							String errorText = context.getString(R.string.error_message, errorMessage);
							Podcast24399_Episode.this.showStatus(errorText);
						} else {
							Podcast24399_Episode.this.showCacheStatus(CacheStatus.ERROR);
						}

						Podcast24399_Episode.this.updateCacheMenuItems();
					}
				} else if("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
					String currentStatus = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
					if(currentStatus != null && currentStatus.length() > 0 && currentStatus.equals(Podcast24399_Episode.this.getCurrentFile())) {
						String statusString = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
						if(statusString != null) {
							CacheStatus status = CacheStatus.valueOf(statusString);
							Podcast24399_Episode.this.showCacheStatus(status);
							Podcast24399_Episode.this.updateCacheMenuItems();
						}
					}
				}
			} else {
				from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if(from != null && from.length() > 0 && from.equals(Podcast24399_Episode.this.getCurrentFile())) {
					Podcast24399_Episode.this.hideDownloadProgress();
					Podcast24399_Episode.this.updateCacheMenuItems();
					Podcast24399_Episode.this.showCacheStatus(CacheStatus.DOWNLOADED);
					Podcast24399_Episode.this.saveCacheStatus(from, CacheStatus.DOWNLOADED);
				}
			}

		}
	}

	/**
	 * STATE_CHANGED is applied only for player type 2 when the playlist's current index is the
	 * shown track and the broadcast item is that same track; any other state change resets the
	 * controls to idle. POSITION_CHANGED for the shown file moves the bar and stores the progress.
	 * TRACK_CHANGED makes the screen follow the player to the new index while this playlist is
	 * active. ERROR shows an error status when the service is bound.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
				if(playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameTrack(playlist.getCurrentItem())) {
					Podcast24399_Episode.this.onPlaybackStateChanged(PlaybackState.valueOf(stateString));
					if(PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
						Podcast24399_Episode.this.updateGotoTrackMenu();
					}
				} else {
					Podcast24399_Episode.this.resetSeekBar();
					Podcast24399_Episode.this.updatePlayPauseButtons(false);
					Podcast24399_Episode.this.stopBlink();
				}
			} else if("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				if(isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					if(audioCacheService != null) {
						audioCacheService.setProgress(file, seekPosition);
					}
				}
			} else if("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing shown for now-playing text on this screen
			} else if("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
				int newIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
				if(newIndex != trackIndex && isPlaylistActive()) {
					Podcast24399_Episode.this.loadTrack(newIndex);
				}
			} else if("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action) && audioService != null) {
				showCacheStatus(CacheStatus.ERROR);
			}
		}
	}
}
