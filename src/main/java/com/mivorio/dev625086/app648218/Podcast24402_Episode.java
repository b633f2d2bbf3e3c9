/*
 * Shows one podcast episode from the current playlist and controls its playback and offline
 * caching through two bound services, the audio player and the audio cache. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves the cache, unbinds and
 * unregisters them, so the service fields are null while the activity is stopped and are set again
 * by the connection callbacks. Service callbacks and broadcasts feed a small set of view updaters
 * (status text, seek bar, play/pause buttons, blinking time, menu visibility). These are keyed on
 * trackIndex and on the URL that getCurrentFile returns for the shown item. Button, options-menu
 * and context-menu actions call the bound services directly, or start a service with an action
 * intent carrying the file URL when it is not bound.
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

/**
 * Fills in the base activity's hooks (content view, toolbar, analytics names, parent lookup) and
 * adds the episode screen on top of them.
 */
public class Podcast24402_Episode extends MivorioActivity {

	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared checker for the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Runs when the audio service binds, and decides whether this screen adopts the service's
	 * playlist, hands its own playlist to the service, or leaves the service alone.
	 */
	private class ServiceConnectionImpl implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            // The binder holds a reference that may already be cleared. In that case the method
            // returns before serviceBound is set, so the activity behaves as unbound.
            audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null)
				return;

            // Set before the playlist logic so the helpers called below (updateSeekBar,
            // isPlaylistPlaying) can see the bound state.
            serviceBound = true;

			// Shows the live position if the service is already on this track, otherwise the
			// position saved in the cache.
			updateSeekBar();

			// First case: this screen already has a playlist. Second case (else): it has none and
			// may take the service's playlist if that playlist was started by this activity class.
			if (playlist != null) {
                // Are we controlling the active playlist in AudioService
                // or is a playlist already active that we must switch to?
                Playlist p = audioService.getPlaylist();
                // When the service's playlist is the same list, the service's own instance
                // replaces ours, so both sides share the current index and items. A different list
                // is replaced only if the service is not Preparing, Playing or Paused, so binding
                // never cuts off other playback.
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p))
                        playlist = p;
                    else if (p.playbackState != AudioService.PlaybackState.Preparing
                            && p.playbackState != AudioService.PlaybackState.Playing
                            && p.playbackState != AudioService.PlaybackState.Paused) {
                        // assign our playlist to audio service player
                        audioService.setPlaylist(playlist);
                        // The same player type value is written in playTrack and checked by both
                        // receivers and the no-playlist branch below.
                        audioService.playerType = 2;
                    }
                }
                else {
                    // assign our playlist to audio service player
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

				// The goto-current-track item depends on audioService, which was null when the
				// menu was last prepared.
				supportInvalidateOptionsMenu();

				// Start blinking of current status message if the
				// current playing track is paused.
				if (audioService != null) {
					// Blinking starts only when three things hold: the shown track is the
					// playlist's current one, the service is paused, and the service's current
					// item is the same track. The paused-episode look then survives leaving and
					// reopening the screen.
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
                                AudioItem audioItem2 = audioService.getCurrentItem();
                                if (audioItem.isSameTrack(audioItem2))
                                    startBlink();
							}
						}
					}
				}
			}
			else {
				// Are we controlling the active playlist in AudioService?
				Playlist p = audioService.getPlaylist();
				// Without its own playlist, the screen adopts the service's non-empty playlist
				// only if the service is the podcast player. The playlist's activity class name
				// must also equal this class's full name, or its suffix must occur in that name.
				// The screen then displays the playlist's current index.
				if (p != null && p.size() > 0) {

					if (audioService.getPlayerType() == 2) {
						String thisClassName = Podcast24402_Episode.this.getClass().getName();
                        if (thisClassName.equals(p.activityClassName) || thisClassName.contains(p.activityClassSuffix)) {
							playlist = p;
							showTrack(playlist.getCurrentIndex());
                        }
					}
				}
			}
        }

        /**
         * serviceBinding stays as it was, so onStart will not rebind until onStop has reset it.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
			audioService = null;
        }

    }

    /**
     * Runs when the audio cache service binds. It selects the cache files this screen uses, then
     * brings the shown track's status text and saved position up to date.
     */
    private class AudioCacheServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;

            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            // Marked bound even when the reference is null, so onStop still unbinds this
            // connection.
            audioCacheBound = true;

            if (audioCacheService != null) {
                // The shared cache file is selected first and the podcast-specific file is merged
                // into it. onStart repeats the same two calls, in the same order, when the service
                // is already bound.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24402_cache.dat");
            }
            else
                return;

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {

                    // Shows the stored cache status for the shown episode, such as DOWNLOADED or
                    // QUEUED.
                    updateCacheStatus(audioItem.url);

                    // If the currently playing track is the same as the track
                    // showing here, then let the current status remain in place.
                    boolean isCurrentTrack = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (audioService.lastTrackIndex == trackIndex);
                    // If the service is on this very track, the seek bar already shows the live
                    // position from updateSeekBar. The saved position is only restored for other
                    // tracks, so a stale value cannot overwrite a live one.
                    if (!isCurrentTrack)
                        restoreDownloadProgress(audioItem.url);

                }

                // Download, cancel and delete visibility all depend on the cache service, which
                // has only just become available.
                refreshMenu();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            audioCacheService = null;
        }

    }

    /**
     * Receives player broadcasts. Every branch checks that the event concerns the shown track
     * before touching the views; NOW_PLAYING_TEXT_CHANGED, which onStart also registers, matches
     * no branch and has no effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =	intent.getAction();
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {

                String playbackStateStr = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");

                // 2 is the podcast player type
                if (playerType == 2 && playlist != null && audioItem != null
                        && playlist.getCurrentIndex() == trackIndex && audioItem.isSameTrack(playlist.getCurrentItem())) {

                    // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                    // name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateStr);
                    updatePlayButtons(state == AudioService.PlaybackState.Playing);

                    // Stays null for Preparing, so the buffering message set in that branch is not
                    // overwritten by updateStatusText below.
                    CacheStatus cacheStatus = null;

                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();

                        String fileName = getCurrentFile();
                        // A stored cache status wins over the plain state. For example, a
                        // downloaded file that starts playing shows the DOWNLOADED label, and
                        // PLAYING appears only when the cache has NONE.
                        cacheStatus = resolveCacheState(fileName, CacheStatus.PLAYING);
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        cacheStatus = CacheStatus.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // A stop returns the seek bar and time text to zero.
                        resetProgress();
                        stopBlink();

                        String fileName = getCurrentFile();
                        cacheStatus = resolveCacheState(fileName, CacheStatus.STOPPED);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        // Do not set a status message if the file is already cached.
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(trackIndex);
                            // Buffering is shown only for downloadable items that have no cached
                            // copy, or when the cache service is unbound and cannot tell.
                            if (ai != null && ai.isDownloadable() &&
                                    (audioCacheService == null || !audioCacheService.hasCachedFile(ai.url))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    if (cacheStatus != null)
                        updateStatusText(cacheStatus);

                    // The goto-current-track item can change only once a track actually plays.
                    if (state == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                }
                else {
                    // Show play button
                    resetProgress();
                    // A state change for another player type, or for a different track, returns
                    // this screen to its idle look: seek bar at zero (reset just above), play
                    // button shown, blinking stopped.
                    updatePlayButtons(false);
                    stopBlink();
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
				String currentFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				// The position is mirrored to the seek bar and time text. It is also stored in the
				// cache so restoreDownloadProgress can show it later when the service is
				// elsewhere.
				if (isCurrentFile(currentFile)) {
					int seekPos = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(currentFile, seekPos);
					}
				}
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                // The index defaults to -1 when the extra is missing. The screen follows the
                // service to another track only while the service plays this screen's playlist.
                int currentIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
                if (currentIndex != trackIndex && isPlaylistPlaying()) {
                    // We are not showing the correct track - display that track.
                    showTrack(currentIndex);
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                // Shows the ERROR label only while the player service is bound.
                if (audioService != null) {
                    updateStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives audio cache broadcasts. The branches that compare a URI or file extra act only when
     * it equals getCurrentFile, after rejecting null or empty extras. Because empty extras are
     * rejected first, nothing matches when no track is shown.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =	intent.getAction();

            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if (filename != null) {
                    // Only a load of one of the two cache files this screen selects changes the
                    // menu.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast24402_cache.dat"))
                        refreshMenu();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile()))
                        refreshMenu();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is
                    // hidden, the menu updated and the DOWNLOADED label shown.
                    if (fromUri.equals(getCurrentFile())) {

                        hideDownloadProgress();
                        refreshMenu();

                        updateStatusText(CacheStatus.DOWNLOADED);

                        // Save the current position we are playing from
                        // together with the downloaded status.
                        if (audioCacheService != null && playlist != null) {
                            // -1 means "no live position". If the service is on this track, the
                            // position and status are stored together. Otherwise only the status
                            // is stored, which keeps the position saved earlier.
                            int position = -1;
                            if (isPlayingCurrentTrack())
                                position = audioService.getCurrentPosition();

                            if (position != -1)
                                audioCacheService.setProgressAndStatus(fromUri, position, CacheStatus.DOWNLOADED);
                            else
                                audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The deleted message stays for CLEAR_STATUS_DELAY milliseconds before the
                        // runnable below replaces it.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // 4500 ms, so the message stays about four and a half seconds.
                            final long CLEAR_STATUS_DELAY = 4500L;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The fields are read when the runnable fires, not when it was
                                    // posted. If the activity has stopped by then, both services
                                    // are null and only refreshMenu runs, which hides the
                                    // download-related items.
                                    if (audioService != null) {
                                        if (audioService.isPlaying())
                                            updateStatusText(CacheStatus.PLAYING);
                                        else if (audioService.isPaused())
                                            updateStatusText(CacheStatus.PAUSED);
                                        else {
                                            if (audioCacheService != null)
                                                updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                    else {
                                        if (audioCacheService != null)
                                            updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                    refreshMenu();
                                }
                            }, CLEAR_STATUS_DELAY);
                        }

                        // The toast adds to the status message; it shows even when handler is
                        // null.
                        Toast.makeText(Podcast24402_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }

            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A cancel through the cache service shows the CANCELLED label and updates
                        // the menu; the progress bar is left as it is.
                        updateStatusText(CacheStatus.CANCELLED);
                        refreshMenu();
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A non-empty ERROR_MESSAGE extra is shown inside the error_message string
                        // resource. Otherwise the generic ERROR label is used.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                            updateStatusText(CacheStatus.ERROR);

                        refreshMenu();
                    }
                }

            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (file != null && file.length() > 0) {

                    if (file.equals(getCurrentFile())) {
                        String statusStr = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
                        if (statusStr != null) {
                            // Enum.valueOf throws if the STATUS extra is not a CacheStatus name; a
                            // null extra was already filtered out above.
                            CacheStatus status = CacheStatus.valueOf(statusStr);
                            updateStatusText(status);

                            refreshMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * This class receives broadcasts from the file downloader when downloading files.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =	intent.getAction();
            // PROGRESS updates the status text with the bytes received and, when the total is
            // known, the progress bar.
            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriString = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (uriString.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
                        // With a known total, the bar is scaled to kilobytes and hidden once
                        // progress reaches the total. For example, progress equal to total gives
                        // GONE. With a total of 0, only the received byte count is shown and the
                        // bar is left as it is.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgressMessage(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progress = TimeFormatter.toKilobytes(progressBytes);
                            int total = TimeFormatter.toKilobytes(totalBytes);
                            // Looked up lazily, because this broadcast can arrive before any other
                            // code has needed the bar.
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            setStatusMessage(TimeFormatter.formatBytesMessage(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        refreshMenu();
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateStatusText(CacheStatus.CANCELLED);

                        // Unlike the cache service's CANCELLED branch, this one also hides the
                        // progress bar, since it was shown by PROGRESS from this downloader.
                        hideDownloadProgress();

                        refreshMenu();
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Same message rule as the cache service's ERROR branch, plus the progress
                        // bar is hidden.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                            updateStatusText(CacheStatus.ERROR);

                        hideDownloadProgress();

                        refreshMenu();
                    }
                }
            }
        }

    }

	/**
	 * Static, so it is shared by every instance. It gates the download items in
	 * onPrepareOptionsMenu and the download entries of the context menu.
	 */
	private static boolean downloadAllowed = true;

    /**
     * Stays -1 until onCreate looks it up. It is used only to build the analytics key in
     * showTrack.
     */
    int podcastId = -1;

    /**
     * -1 means no track is shown. The value is saved under "Track" in onSaveInstanceState and read
     * back in onCreate.
     */
    private int trackIndex = -1;
	private int toolbarColor;

    /**
     * True from the moment bindService is called until onStop resets it. This keeps onStart from
     * binding a second time while a bind is pending.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Null until it is taken from Podcast24402_PlaylistManager in onStart or onNewIntent, or
     * adopted from the audio service on connect.
     */
    private Playlist playlist = null;

    // Controls initial behavior of Play button (stream or download & play)
    private PlayerType playMode = PlayerType.STREAM;

    // Views
    private TextView statusText;
    /**
     * The view fields below are found lazily on first use; onStop clears statusText and seekBar so
     * they are looked up again.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Toggled on every blink timer tick to alternate the current time text between shown and
     * hidden.
     */
    private boolean blinkVisible;
    /**
     * Created on the thread that builds the activity, so posted runnables run there and may touch
     * views.
     */
    private final Handler handler = new Handler();

    /**
     * Replaced by applyToolbarColor, which tints the controls and text views with it.
     */
    private int tintColor = 0xDFFFFFFF;


    // Menu
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * When true, the share item is kept as an always-visible action. When false, it is removed
     * from the menu.
     */
    private boolean showShare = true;

    /**
     * An argument of -1 means no color was supplied: the contrast color of the themed toolbar is
     * used instead. If the theme attribute resolves to 0, tintColor keeps its earlier value. The
     * play and pause icons and five text views are then tinted with tintColor.
     */
    private void applyToolbarColor(int toolbarColor) {

    	if (toolbarColor == -1) {
            int theRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theRes != 0) {
                toolbarColor = ThemeUtils.toContrastColor(ThemeUtils.resolveThemeColor(
                        this, theRes));
				this.tintColor = toolbarColor;
            }
        }
		else
			this.tintColor = toolbarColor;

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.tintColor);
		}
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(this.tintColor);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.tintColor);
		}

		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(this.tintColor);
		}

		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(this.tintColor);
		}

    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {

		// -1 means no swatch background; the two header containers keep their current background.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout mv = (LinearLayout)findViewById(R.id.music_controls);
			if (mv != null)
				mv.setBackgroundColor(this.toolbarColor);

			mv = (LinearLayout)findViewById(R.id.episode_header);
			if (mv != null)
				mv.setBackgroundColor(this.toolbarColor);
		}

		// primaryTextColor may also be -1, which makes applyToolbarColor fall back to the theme
		// color.
		applyToolbarColor(primaryTextColor);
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
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    /**
     * One instance per activity, because unbindService must receive the same ServiceConnection
     * that was passed to bindService.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnectionImpl();

    private ServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection();

    /**
     * Set in AudioCacheServiceConnection and cleared in onStop or on disconnect; audioCacheBinding
     * plays the same role as serviceBinding.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBinding;
    private boolean audioCacheBound;

    /**
     * Each tick flips the current time text between VISIBLE and INVISIBLE. stopBlink forces it
     * back to VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shared listeners, so updatePlayButtons can swap the container's click handler without
     * allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Non-null exactly while registered. onStart creates and registers it; onStop unregisters it
     * and sets it to null.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The shown item's URL, used as the key for cache status, saved position and broadcast
     * matching. It is "" when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(this.trackIndex);
            if (item != null)
                return item.url;
            else
                return "";
        }
        else
            return "";
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheStatus getCacheStatus(String file) {
        CacheStatus status = CacheStatus.NONE;
        if (this.audioCacheService != null)
            status = audioCacheService.getStatus(file);
        return status;
    }

    /**
     * Finds the seek bar on first use, so callers can test the return value and then use the field
     * directly.
     */
    private SeekBar getSeekBar() {

        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        return seekBar;

    }

    // Restores the previously saved seek bar position
    private void restoreDownloadProgress(String file) {
        // Only positive saved positions are shown. The max is raised first because SeekBar clamps
        // progress to its max. For example, a max of 0 before the duration is known and a saved
        // value of 90000 give a max of 90000.
        if (this.audioCacheService != null) {
            int progress = audioCacheService.getSavedPosition(file);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    if (seekBar.getMax() < progress) seekBar.setMax(progress);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Makes trackIndex point at the given item and redraws everything for it. An index with no
     * item returns early and leaves trackIndex unchanged.
     */
    private void showTrack(int trackIndex) {
        if (this.playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        this.trackIndex = trackIndex;

        String title = item.title;

        String description = item.description;

        // Build the "published on date" string
        String date = "";
        // A parsable date becomes a relative, abbreviated span such as "2 days ago", computed at
        // minute resolution. An unparsable date is shown as stored.
        if (item.publishedDate != null && item.publishedDate.length() > 0) {
            Date pubDateObj = DateParser.parse(item.publishedDate);
            Date currentDate = new Date();
            if (pubDateObj != null)
                date = DateUtils.getRelativeTimeSpanString(pubDateObj.getTime(), currentDate.getTime(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                date = item.publishedDate;
        }

		TextView tv = (TextView)findViewById(R.id.title_text);
		if (tv != null)
			tv.setText(title);

		tv = (TextView)findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The display is 1-based: index 0 of a 12-item playlist passes 1 and 12 to the x_of_y
            // string.
            String trackText = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
			if (tv != null) {
				tv.setText(trackText);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (tv != null)
				tv.setVisibility(View.GONE);
        }

		tv = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (tv != null) {
				tv.setText(date);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (tv != null)
				tv.setVisibility(View.GONE);
        }

		tv = (TextView)findViewById(R.id.description_text);
		if (tv != null)
			tv.setText(description != null ? description : getString(R.string.no_description));

		tv = (TextView)findViewById(R.id.artist_heading);
		View v = findViewById(R.id.artist_line);
		TextView artistView = (TextView)findViewById(R.id.artist_text);

		String artist = "";
		if (artist.length() > 0) {
			if (tv != null)
				tv.setVisibility(View.VISIBLE);
			if (v != null)
				v.setVisibility(View.VISIBLE);
			if (artistView != null) {
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (tv != null)
				tv.setVisibility(View.GONE);
			if (v != null)
				v.setVisibility(View.GONE);
			if (artistView != null)
				artistView.setVisibility(View.GONE);
		}

        // The status text comes from the cache. The download bar stays visible only while the
        // cache reports DOWNLOADING. Then the saved position is restored.
        updateCacheStatus(item.url);

        CacheStatus status = getCacheStatus(item.url);
        boolean hideProgress = status != CacheStatus.DOWNLOADING;

        if (hideProgress)
            hideDownloadProgress();

        restoreDownloadProgress(item.url);

		// The seek bar max is duration times 1000. For example, a duration of 1800 gives a max of
		// 1800000.
		if (item.duration > 0) {
			if (this.totalTimeText == null)
				this.totalTimeText = (TextView) findViewById(R.id.time_total);
			if (this.totalTimeText != null)
				this.totalTimeText.setText(TimeFormatter.formatDuration(item.duration));

			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

        updateGotoTrackItem();
        refreshMenu();

        // Runs last, so the buttons, blinking and status reflect the service state after all the
        // cache-driven text above.
        syncPlaybackState();

        getActivityTitleForAnalytics();
        // The analytics category includes the podcast title looked up by podcastId, and the action
        // carries the episode title.
        String trackingKey = "Podcast (" + AppUtils.getPodcastTitle(this, podcastId) + ")";
        Analytics.trackEvent(trackingKey, "Show Track", title);
    }

	/**
	 * Prefers the cache's stored status and falls back to the given default only when the cache
	 * says NONE or is unbound.
	 */
	private CacheStatus resolveCacheState(String filename, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(filename);
		}
		if (status != CacheStatus.NONE)
			return status;
		else
			return defaultStatus;
	}


    /**
     * Acts only when the service is on this track. PAUSED is stored in the cache before the pause
     * intent is sent, so the saved status matches even if the activity stops right after.
     */
    private void pausePlayback() {
        if (isPlayingCurrentTrack()) {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);

            startService(new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * True when the playlist's own current index is the shown track. It does not consult the
     * service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * True when the bound service plays this screen's playlist, whatever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistPlaying: the service's last track index must also be the shown one.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.lastTrackIndex == this.trackIndex;
    }

    /**
     * QUEUED and DOWNLOADING count; an unbound cache service gives false.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(file);
        if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
            return true;

        return false;
    }

    /**
     * Blocks a new download while one is queued or running, or when the file is already downloaded
     * or playing. Any other status allows it; an unbound cache service gives false.
     */
    private boolean canDownload(String file) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(file);
        if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING ||
				status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING)
            return false;
        return true;
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED file returns false here.
     */
    private boolean isDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(filename);
        return status == CacheStatus.DOWNLOADING;
    }

    /**
     * Null or empty names never match.
     */
    private boolean isCurrentFile(String mediaFilename) {
        if (mediaFilename != null && mediaFilename.length() > 0) {
            if (mediaFilename.equals(getCurrentFile()))
                return true;
        }
        return false;
    }

    /**
     * The playlist is handed to the service first so TRACK_INDEX refers to the same list. Three
     * paths follow: a cached or local file plays at once; a downloadable file plays from the cache
     * if present, otherwise it is streamed or downloaded according to playMode. An item that is
     * neither local nor downloadable is streamed.
     */
    private void playTrack(PlayerType playMode) {
        // Nothing happens without a playlist or with an index outside it.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

		Intent intent;

		// The playlist is set on the bound service before any PLAY intent, so the TRACK_INDEX
		// extra refers to this list. If the service is not bound yet, only the intent reaches it.
		if (audioService != null)	 {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
			if (audioItem.isLocalAsset() || audioItem.isLocalFile()) {
				// play the file from local storage

				intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

				// start playing from where we left off
                int seekTo = getSeekPosition();
                // Playback starts from the seek bar position, which also becomes the saved
                // position for this URL.
                intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
				if (audioCacheService != null)
					audioCacheService.setProgress(audioItem.url, seekTo);

                updateStatusText(CacheStatus.PLAYING);

				startAudioService(intent);

			}
            else if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
				if (audioCacheService != null) {
					if (audioCacheService.hasCachedFile(audioItem.url)) {
						// play the file from local storage

						intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

						// start playing from where we left off
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
						audioCacheService.setProgress(audioItem.url, seekTo);

                        // When the service is already prepared on this same file, the STREAMING
                        // label is used; otherwise PLAYING is shown.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPrepared())
                            updateStatusText(CacheStatus.STREAMING);
                        else
                            updateStatusText(CacheStatus.PLAYING);

						startAudioService(intent);

					}
					else if (playMode == PlayerType.STREAM) {
						// stream the audio
						intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

						// start playing from where we left off
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
						audioCacheService.setProgress(audioItem.url, seekTo);

                        // Inverse of the cached case: if the service completed this file, PLAYING
                        // is shown; otherwise STREAMING.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isCompleted())
                            updateStatusText(CacheStatus.PLAYING);
                        else
                            updateStatusText(CacheStatus.STREAMING);

						startAudioService(intent);
					}
					else {
						// download the file, cache and play
						if (canDownload(audioItem.url)) {
							String currentFile = audioItem.url;
							if (currentFile != null && currentFile.length() > 0) {
                                if (StorageUtils.isExternalStorageWritable()) {
                                    audioCacheService.setProgress(audioItem.url, getSeekPosition());
									boolean started = audioCacheService.download(currentFile, true);
									if (!started)
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
								else
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
			else {
				// Live streams, and items that are neither local nor downloadable, are streamed
				// without a SEEK_TO extra.
				intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                updateStatusText(CacheStatus.STREAMING);
				startAudioService(intent);
			}
		}
    }

    /**
     * Sets each download-related item from the current cache status. The menu is invalidated only
     * if at least one visibility actually changed.
     */
    private void refreshMenu() {
        boolean invalidateMenu = false;

        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);

            // This local flag shadows the canDownload method; both are used. For example, a
            // downloadable, uncached file whose status is QUEUED gives true here but false from
            // canDownload(currentFile), so the download item is hidden.
            boolean canDownload = audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasCachedFile(currentFile);

            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean visible = canDownload && canDownload(currentFile);
                if (oldVisible != visible) {
                    downloadItem.setVisible(visible);
                    invalidateMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean visible = canDownload && isDownloading(currentFile);
                if (oldVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    invalidateMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean visible = audioItem != null && audioItem.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile());
                if (oldVisible != visible) {
                    deleteItem.setVisible(visible);
                    invalidateMenu = true;
                }
            }
        }
        else {
            // Without the cache service or a playlist, the three items are hidden; only those
            // currently visible count as a change.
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
        }

        if (invalidateMenu)
            supportInvalidateOptionsMenu();
    }

    /**
     * Sets free text, for example buffering or a download count, without going through a
     * CacheStatus.
     */
    private void setStatusMessage(String message) {

        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(message);
    }

    // Used to set the current text message without changing the state.
    private void updateStatusText(CacheStatus status) {
        // STOPPED and READY clear the text; every other status shows its own label.
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            // Do not set message for STOPPED or READY.
            if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
                statusText.setText(status.getLabel(this));
            }
            else
                statusText.setText("");
        }
    }

	/**
	 * startService keeps the service running after this activity unbinds. The bind happens only if
	 * not already bound; otherwise the seek bar is refreshed right away, since no connection
	 * callback will do it.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

    /**
     * Looks the bar up on demand, because it may not have been needed before.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress	= (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    // Updates the status text only
    private void updateCacheStatus(String file) {

        // The text stays unchanged while the cache service is unbound.
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(file);
            updateStatusText(status);
        }
    }

    private void setCurrentTime(String timeString) {

        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(timeString);
    }

    /**
     * The item is visible when the service plays this playlist and the playlist's current track is
     * not the one shown. The menu is invalidated only when that changes.
     */
    private void updateGotoTrackItem() {

        if (gotoCurrentTrackItem != null) {
            boolean oldVisible = gotoCurrentTrackItem.isVisible();
            boolean visible = false;
            if (audioService != null) {
                if (trackIndex != -1) {
                    if (isPlaylistPlaying() && !isCurrentTrack()) {
                        visible = true;
                    }
                }
            }
            if (oldVisible != visible) {
                gotoCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Brings the buttons, blinking, seek bar and status in line with the service without sending
     * it anything. Nothing changes while the service is unbound.
     */
    private void syncPlaybackState() {

        // The service is on another track or playlist, so this screen offers Play.
        if (audioService != null && !isPlayingCurrentTrack()) {
            updatePlayButtons(false);
        }
        else if (audioService != null) {

            boolean playing = audioService.isPlaying();

            updatePlayButtons(playing);

            AudioService.PlaybackState playbackState = audioService.getState();
            // The per-state handling matches AudioServiceReceiver's STATE_CHANGED branch, so a
            // screen opened mid-playback looks the same as one that received the broadcast.
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();

                String fileName = getCurrentFile();
                CacheStatus cacheStatus = resolveCacheState(fileName, CacheStatus.PLAYING);
                updateStatusText(cacheStatus);
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlink();

                updateStatusText(CacheStatus.PAUSED);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();

                String fileName = getCurrentFile();
                CacheStatus cacheStatus = resolveCacheState(fileName, CacheStatus.STOPPED);
                updateStatusText(cacheStatus);
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedFile(item.url))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the seek bar if needed, then sets progress 0 and the text "0:00".
     */
    private void resetProgress() {

        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    // When opening a new track that is the same as the playing track,
    // update the seek bar.
    private void updateSeekBar() {

        // The seek bar is looked up again on every call rather than reusing the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && audioService.lastTrackIndex == this.trackIndex;
            // When the service is active on this track, the bar uses the service's duration and
            // position. While playing, progressUpdater is scheduled 1000 ms later to keep it
            // moving.
            if (audioService.isActive() && isCurrentTrack) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                int currentPos = audioService.getCurrentPosition();
				String currentTimeStr = "0:00";
                if (currentPos > 0) {
                    seekBar.setProgress(currentPos);
					currentTimeStr = TimeFormatter.formatTime(currentPos);
                }
				else
                    seekBar.setProgress(0);
                setCurrentTime(currentTimeStr);

				int totalTime = audioService.getDuration();
				String totalTimeStr = "0:00";

				if (totalTime > 0)
					totalTimeStr = TimeFormatter.formatTime(totalTime);

				if (totalTimeText == null)
					totalTimeText = (TextView)findViewById(R.id.time_total);
				if (totalTimeText != null)
					totalTimeText.setText(totalTimeStr);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                // Show the saved position of the track.
                AudioItem audioItem = playlist != null ? playlist.getItem(this.trackIndex) : null;
                if (audioCacheService != null && audioItem != null) {
                    int progress = audioCacheService.getSavedPosition(audioItem.url);
                    if (progress > 0) {
						if (seekBar.getMax() < progress) seekBar.setMax(progress);
						seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    else {
						seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
				else {
					seekBar.setProgress(0);
                }
            }

            // The listener is replaced on each call. A user drag seeks the service only when it is
            // on this track, but is always saved, so a later playTrack starts there through
            // getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean isFromUser) {
                    if (isFromUser && audioService != null) {
                        if (isPlaylistPlaying() && audioService.lastTrackIndex == trackIndex)
                            audioService.seekTo(progress);

						setCurrentTime(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
            });

            // Playing is reported only when the service plays this very track.
            updatePlayButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service plays. It stops on pause, stop or unbind, and
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (seekBar == null)
                return;

            // A stopped or unbound service ends the loop without rescheduling.
            if (audioService == null || (!audioService.isPlaying() && !audioService.isPaused()))
                return;

            boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.lastTrackIndex == trackIndex;

            // The bar moves only while the service is on the shown track; for other tracks the
            // loop still continues while playing.
            if (isCurrentTrack) {
                int currentPos = audioService.getCurrentPosition();
				String currentTimeStr;
				if (currentPos > 0) {
                    seekBar.setProgress(currentPos);
					currentTimeStr = TimeFormatter.formatTime(currentPos);
				}
				else {
                    seekBar.setProgress(0);
					currentTimeStr = "0:00";
				}
				setCurrentTime(currentTimeStr);
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Uses the preferred play mode read in onStart, either stream or download-and-play.
            playTrack(playMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24402");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Starts the current time text blinking.
     */
    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeText != null) {
                blinkTimer.stop();
                // Makes sure the time text ends up visible whichever blink phase was interrupted.
                currentTimeText.setVisibility(View.VISIBLE);  // set to VISIBLE so it doesn't remain INVISIBLE
            }
        }
    }

	/**
	 * Shows either the play or the pause button and points the shared container's click at the
	 * matching listener, so tapping anywhere on it does the same as the visible button.
	 */
	private void updatePlayButtons(boolean playing) {

		if (this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (this.playButton != null)
			this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns 0 when the seek bar cannot be found.
     */
    private int getSeekPosition() {
        // Position to start playing from
        int seekTo = 0;
        if (getSeekBar() != null)
            seekTo = seekBar.getProgress();
        return seekTo;
    }

    /**
     * The second argument is used as the item id, and an existing item with that id is not added
     * twice. The ids 11 to 19 are the cases handled in onContextItemSelected.
     */
    private static void addMenuItem(ContextMenu menu, int groupId, int titleId) {
        MenuItem item = menu.findItem(groupId);
        if (item == null)
            menu.add(0, groupId, 0, titleId);
    }

    @Override
    protected void setContentView() {
        // The same layout name serves episode screens; the controls are added in onCreate from a
        // stub.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24402_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class handles the window; the views below exist only after it has set the
        // content view.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24402_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps whatever id the inflated layout root already has. An inflate that
            // returns null hides the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the container opens the context menu built in
            // onCreateContextMenu.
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
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Resolved once per instance from the podcast's key name.
        if (podcastId == -1)
            podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24402");

        if (savedInstanceState != null) {
            // The restored index is kept even when the track cannot be shown yet; onStart shows it
            // once a playlist exists.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // An intent TRACK_INDEX is used only when no index was restored.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24402_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor fall back to the theme's toolbar color until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_episode_options_menu, menu);

        // These item references are kept for refreshMenu, updateGotoTrackItem and
        // onPrepareOptionsMenu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (this.showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		// Handle action buttons
		switch (item.getItemId()) {

		// Cancelling needs the bound cache service; when it is unbound, the selection is consumed
		// with no effect.
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFile());
			return true;

		// Downloads without autoplay. When the cache service is unbound, the same request is sent
		// as a DOWNLOAD intent with AUTOPLAY false.
		case R.id.download:
			if (audioCacheService != null)
				audioCacheService.download(getCurrentFile(), false);
			else {
				intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

        case R.id.delete:
			if (audioCacheService != null)
				audioCacheService.deleteCachedFile(getCurrentFile());
			else {
				intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
            return true;

		// Seeks the service to 0 and clears the saved position of the playlist's current item. The
		// seek bar is reset only if the shown track is the one playing.
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setProgress(audioItem.url, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
				}

			}
			return true;

		// STOP is sent only while the service plays this playlist.
		case R.id.stop:
			if (isPlaylistPlaying())
				startService(new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			return true;

		case R.id.goto_current_track:

			int toastMessage;

			if (playlist != null) {
				// Shows the playlist's current track. If it has none (-1), a toast explains why,
				// as it does when there is no playlist.
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					showTrack(index);
					return true;
				}
				toastMessage = R.string.no_current_track;
			}
			else
				toastMessage = R.string.error_no_playlist;

			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();

			return true;

		case R.id.share:

			// The text is built as title, then an optional parenthesised part, then the URL. For
			// example, author "A", no album and a parsable date give "Title (A, <date>) url".
			String message = "";
            String title = getTitle().toString();

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					title = audioItem.title;

					String author = audioItem.artist;
					String album = audioItem.album;
					String pubDate = audioItem.publishedDate;

					boolean includeAuthor = author != null && author.length() > 0;
					boolean includeAlbum = album != null && album.length() > 0;
					boolean includePubDate = pubDate != null && pubDate.length() > 0;
					if (includeAuthor || includeAlbum || includePubDate) {
						title += " (";

						if (includeAuthor) {
							title += author;
							if (includeAlbum)
								title += ", " + album;

							if (includePubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (includeAlbum) {
							title += album;

							if (includePubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (includePubDate) {
							Date date = DateParser.parse(pubDate);
							if (date != null) {
								title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}

						title += ")";
					}

					message = title + " ";
					message += audioItem.url;
				}
				// Always replaces the title when a playlist exists; with no item at trackIndex the
				// message is still empty, so the title becomes empty. Without a playlist, the
				// activity title is used.
				title = message;
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			startActivity(intent);
			return true;

		case R.id.preferences:
			// Launch Preference activity
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		default:
            return super.onOptionsItemSelected(item);
        }

    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistTrackIndex = playlist.getCurrentIndex();
				// The item is offered only when the playlist's current index is set (not -1) and
				// differs from the shown track.
				boolean hasCurrentTrack = !(playlistTrackIndex == -1 || playlistTrackIndex == trackIndex);
				gotoCurrentTrackItem.setVisible(isCurrentPlaylist && hasCurrentTrack);
			}
			else
				gotoCurrentTrackItem.setVisible(false);
		}

		// Same visibility rules as refreshMenu, except that downloadAllowed is also required and
		// the cancel item also covers QUEUED files.
		if (downloadAllowed && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);

			boolean canDownload = audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasCachedFile(currentFile);

			if (this.downloadItem != null) {
				downloadItem.setVisible(canDownload && canDownload(currentFile));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentFile));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile()));
			}
		}
		else {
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

		// Item visibility is set before the base class prepares the menu.
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The base class adds its items before this method checks the menu.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, the menu has only its header.
        if (audioCacheService == null || playlist == null)
            return;

        AudioItem audioItem = playlist.getItem(this.trackIndex);
        // First branch: the item is cached, not downloadable, or missing, so the menu offers play
        // control only. Else branch: it offers download, download-and-play, cancel and stream,
        // plus pause and stop when this track plays.
        if (audioItem == null || !audioItem.isDownloadable() || audioCacheService.hasCachedFile(getCurrentFile())) {
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);

                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else {
            if (downloadAllowed && canDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile()))
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

            String currentFile = getCurrentFile();
			boolean canStream = false;

			if (audioCacheService != null) {
				CacheStatus status = audioCacheService.getStatus(currentFile);
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				canStream = status != CacheStatus.STREAMING &&
							status != CacheStatus.DOWNLOADING &&
							status != CacheStatus.DOWNLOADED &&
							status != CacheStatus.PLAYING &&
							status != CacheStatus.PAUSED;
			}
			else
                canStream = false;

			if (canStream)
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);

            if (isPlayingCurrentTrack() && audioService.isPlaying())
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);

            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);

        }

        // Rewind is offered once the seek bar is past 0, and delete whenever a cached copy exists,
        // in either branch.
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

        if (audioCacheService.hasCachedFile(getCurrentFile()))
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Intent intent;

		switch (item.getItemId()) {
		// Streams regardless of the preferred play mode; 15 uses the preferred mode instead.
		case 14:
			// Start playing from where we left off
			playTrack(PlayerType.STREAM);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast24402");

			return true;

		case 15:
			// Start playing from where we left off
			playTrack(playMode);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast24402");

			return true;

		case 12:
			if (audioCacheService != null)
				audioCacheService.download(getCurrentFile(), false);
			else {
				intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		// Download and play: a pending intent is built with a fresh request code so it stays
		// separate from earlier ones, then handed to the cache service directly or through an
		// AUTOPLAY intent.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {

					int requestCode = RequestCodes.next();
					PendingIntent playIntent = Podcast24402.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					if (audioCacheService != null)
						audioCacheService.downloadFile(getCurrentFile(), false, true, playIntent);
					else {
						intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playIntent);
						startService(intent);
					}

					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast24402");
				}
			}

			return true;

		case 13:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFile());
			return true;

		// Same as the options-menu stop.
		case 17:
			// Stop playback
			if (isPlaylistPlaying())
				startService(new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			return true;

		// Same steps as the options-menu rewind.
		case 18:
			// Rewind current play position to 0
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setProgress(audioItem.url, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
			}
			return true;

		// The pause condition is checked here as well as inside pausePlayback.
		case 16:
			// Pause playback
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;

		// Same as the options-menu delete.
		case 19:
			// Delete file from local storage
			if (audioCacheService != null)
				audioCacheService.deleteCachedFile(getCurrentFile());
			else {
				intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
    public void onDestroy() {
		// Stops the timer before the activity is torn down and shows the time text again.
		stopBlink();
		super.onDestroy();
    }

	@Override
    public void onPause() {
        super.onPause();
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

        // Read back in onCreate under the same "Track" key.
        savedInstanceState.putInt("Track", this.trackIndex);
    }

	@Override
	public void onNewIntent (Intent intent) {

		if (intent != null) {
			// Keeps getIntent in step, so a later onStart sees this intent's TRACK_INDEX.
			setIntent(intent);

			// A null current playlist keeps the one already shown; a missing index keeps the shown
			// track.
			Playlist p = Podcast24402_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Restores playlist and track before binding, so the connection callbacks find the right
        // trackIndex.
        super.onStart();

        if (playlist == null)
            playlist = Podcast24402_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            // If trackIndex is -1, then use the intent trackIndex to show the track.
            int newTrackIndex = this.trackIndex;
            // A kept trackIndex wins over the intent's TRACK_INDEX; the intent is used only while
            // nothing is shown.
            if (newTrackIndex != -1)
                showTrack(newTrackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1)
                        showTrack(newTrackIndex);
                }
            }
        }

        // Read default stream/download & play preference.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here (BIND_AUTO_CREATE), not started. startAudioService
        // starts it when playback begins.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds.
        // When it is already bound, the same two cache files are selected again as in its
        // connection callback.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24402_cache.dat");
        }

        // Each receiver is registered once per onStart and set to null in onStop, so the next
        // onStart registers a fresh one.
        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Brings the seek bar up to date with any bound service and the cache; until the
        // connection callbacks run, it can only show the idle state.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // The cache is saved first, while audioCacheService is still set.
        super.onStop();

        // Save the audio cache.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Resetting both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropped so the next lookup finds the current views.
        statusText = null;
        seekBar = null;
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the ad into the same content ad layout as onCreate.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

}
