/*
 * An activity that lists one podcast's episodes and controls their playback, downloads and
 * track-info lookups. onStart() binds the audio and cache services and registers three local
 * receivers, and onStop() releases all of them and saves the playlist. The playlist field is
 * replaced whenever the manager reports a loaded or expanded list, and it may become the service's
 * own instance so both share the current index and state. A track-info request moves from a
 * context-menu choice into pendingTrackItem, then into a task started by onPrepareDialog(3), then
 * into the trackInfo* fields that onPrepareDialog(2) renders.
 */
package com.mivorio.dev625086.app648218;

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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Podcast 24408's episode list. The playlist is loaded, expanded from the screen's arrays and saved
 * by Podcast24408_PlaylistManager; episodes play through AudioService and download through
 * AudioCacheService; a row opens Podcast24408_Episode. Track info is fetched by the four
 * Podcast24408* helpers, which fill the trackInfo* fields and swap dialog 3 (progress) for dialog
 * 2 (the info).
 */
public class Podcast24408 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker serves every instance of this screen. isParentReachable() is its only
	 * user here.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * The shared cache file that the cache service is switched to on every connect.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	private static final String CACHE_FILENAME = "Podcast24408_cache.dat";

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Created lazily by showToast() and reused for every later message.
	 */
	private Toast toast = null;

	/**
	 * Each is non-null exactly while registered: onStart() creates and registers it, and onStop()
	 * unregisters it and sets it to null.
	 */
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Receives the cache service's broadcasts on the main thread, because LocalBroadcastManager
	 * delivers them there, so it can touch views and show toasts directly.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)
					|| "com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
				// Status and load changes redraw every row, since any row's cache status may have
				// changed.
				refreshRows();
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				// A deleted URL not in this playlist gives index -1, so no toast.
				if (uri != null && playlist != null && playlist.indexOf(uri) != -1) {
					Toast.makeText(Podcast24408.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				// An empty or missing message shows nothing.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast24408.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts from the service are ignored unless it is playing this playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
				refreshRows();
			} else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
				// The error text replaces the track title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				// The null check covers a layout without this view. The error text then goes
				// unseen.
				TextView trackTitleView = (TextView)findViewById(R.id.track_title);
				if (errorMessage != null && trackTitleView != null) {
					trackTitleView.setText(errorMessage);
				}
			}
		}
	}

	/**
	 * A playlist is read from the manager's static slot, not from the intent. LOADED and EXPANDED
	 * share one path, which differs only in saving and in stopping the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String prefix = Podcast24408_PlaylistManager.getPrefix();
			if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action) || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				// Computed before the field is replaced, because it compares the service's
				// playlist with the old one. A bound service holding no playlist counts as ours.
				boolean serviceUsingOurPlaylist = (audioService != null && audioService.getPlaylist() != null) ? audioService.getPlaylist().isSamePlaylist(playlist) : (audioService != null);
				Playlist newPlaylist = Podcast24408_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					// Shuffle and repeat stay as the user set them.
					if (playlist != null) {
						newPlaylist.shuffleMode = playlist.shuffleMode;
						newPlaylist.repeatMode = playlist.repeatMode;
					}
					// The service's current track and state are carried into the new playlist, so
					// the rows and the saved file show the track that is actually playing.
					if (serviceUsingOurPlaylist && audioService.getPlaylist() != null) {
						// The currently playing item is looked up in the new list. Only a valid
						// index is copied, otherwise the new list keeps its own index.
						int currentIndex = newPlaylist.indexOfItem(audioService.getCurrentItem());
						if (newPlaylist.isValidIndex(currentIndex)) {
							newPlaylist.setCurrentIndex(currentIndex);
						}
						newPlaylist.playbackState = audioService.getState();
					}
					// From here on the old instance is dropped, and the adapter is pointed at the
					// new one.
					playlist = newPlaylist;
					refreshRecyclerAdapter();
					// The expand request saves by itself (SAVE_AFTER_EXPANDING).
					if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)) {
						savePlaylist();
					}
					// Uses the value computed before the swap. The service gets the new instance,
					// so the activity and the service again share one Playlist object.
					if (serviceUsingOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Rebuilding the menu lets onPrepareOptionsMenu() re-evaluate
					// goto_current_track against the new list.
					supportInvalidateOptionsMenu();
				}
				// Runs even when the manager holds no playlist, so the refresh spinner always stops.
				if ((prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
					stopRefreshSpinner();
				}
			} else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// With no saved playlist to load, one is built from the resource arrays instead.
				reloadPlaylistFromResources();
			} else if ((prefix + "broadcast.ERROR").equals(action)) {
				// Only ERROR_EXPANDING stops the spinner; other error states leave it running.
				String statusString = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
				if (PlaylistStatus.ERROR_EXPANDING.name().equals(statusString)) {
					stopRefreshSpinner();
				}
			}
		}
	}

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private Playlist playlist;

	/**
	 * Set in onServiceConnected() and cleared in onDestroy(). Unbinding in onStop() and
	 * disconnection leave the reference in place.
	 */
	private AudioService audioService;

	/**
	 * audioServiceStarted marks a bind that has been requested. audioServiceBound marks a live
	 * connection.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;

	/**
	 * If the service has no playlist, ours is given to it. If it holds a matching playlist, the
	 * activity adopts the service's instance so both share the current index and state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none, so ours replaces it.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// The activity gives up its own instance for the service's, so index and state
					// changes made by the service show up in the rows. If the service holds a
					// different playlist, neither side changes.
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					refreshRecyclerAdapter();
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private AudioCacheService audioCacheService;
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			audioCacheBound = true;
			// The cache service is switched to the app's file and this screen's older file is
			// merged into it.
			audioCacheService.switchToFile(AUDIO_CACHE_FILENAME);
			audioCacheService.mergeCacheFile(CACHE_FILENAME);
			// Caching is enabled on the audio service only while it holds this playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setCacheEnabled(true);
			}
			// recyclerView is assigned in onCreate(), which runs before the bind that onStart()
			// requests.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// The rows stop asking a disconnected service for status.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	/**
	 * The no-argument Handler uses the looper of the thread that creates the activity, the main
	 * thread, so posted runnables may touch dialogs and views.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * The URL of the last stream whose server had no status page (set by
	 * Podcast24408DownloadListener); its info is not fetched again.
	 */
	volatile String lastHtml;

	/**
	 * Inflated in onCreateDialog(2). It is null until dialog 2 is first created, which
	 * refreshTrackInfoView() and onSaveInstanceState() both check.
	 */
	private View trackInfoView;

	/**
	 * Vertical offset of dialog 2's scroll view. It is saved and restored across recreation and
	 * reset to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;

	/**
	 * True from the moment info is ready until dialog 2's OK or cancel. While it is false,
	 * refreshTrackInfoView() does nothing and the scroll offset is not captured on save.
	 */
	boolean showingTrackInfo;

	/**
	 * The trackInfo* strings are the text of dialog 2. Each section other than the title is hidden
	 * when its value is null or empty.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The item chosen for track info. onPrepareDialog(3) reads it to start the lookup, and
	 * resetTrackInfo() clears it when the lookup ends.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Holds the running lookup so that cancelling dialog 3 or destroying the activity can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Null until onCreateOptionsMenu() runs, which is why the spinner methods keep
	 * progressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	private boolean progressWhenReady;

	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds a playlist matching ours by isSamePlaylist(), even while
		// it is paused or stopped.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void refreshRows() {
		// The adapter is absent until the first playlist arrives, and then nothing is redrawn.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing without a valid index and a service reference. The index is set on the playlist
	 * before the playlist is handed to the service, and it is also sent in the intent.
	 */
	private void playTrackAt(int index) {
		if (playlist != null && playlist.isValidIndex(index) && audioService != null) {
			playlist.setCurrentIndex(index);
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			// The action string and target class both come from the service instance, so the
			// intent reaches the bound service.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", index);
			// A saved position resumes the episode there.
			if (audioCacheService != null) {
				// Only a non-negative saved position is sent. Example: -1 sends no SEEK_TO and
				// playback starts from the beginning, while 0 is still sent.
				int pausedAt = audioCacheService.getSavedPosition(playlist.getUrl(index));
				if (pausedAt >= 0) {
					intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", pausedAt);
				}
			}
			startService(intent);
			Analytics.trackEvent("Podcast", "Play", "Podcast24408");
		}
	}

	/**
	 * A null URL never counts as different.
	 */
	private boolean isDifferentHtml(String html) {
		// Example: with lastHtml "a", url "a" gives false and the fetch is skipped, while url "b"
		// gives true.
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * The mode goes to the service and the playlist. One Toast is reused so repeated taps replace
	 * its text instead of queueing several toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// The options menu passes null, so choosing a mode there changes it without a toast.
		if (toast != null) {
			showToast(toast);
		}
	}

	private void showToast(String text) {
		if (this.toast == null) {
			// Made once with empty text, and setText() then swaps the message each time.
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		this.toast.setText(text);
		this.toast.show();
	}

	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		// startService() only queues the request. Nothing here waits for the manager, and the
		// result arrives later as a broadcast.
		Intent serviceIntent = new Intent(Podcast24408_PlaylistManager.getPrefix() + "action.LOAD", null, this, Podcast24408_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24408_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * The lookup is over: a saved state no longer reopens the progress dialog, and cancelling it
	 * has no task left to cancel.
	 */
	static void resetTrackInfo(Podcast24408 podcast) {
		podcast.trackInfoTask = null;
		podcast.pendingTrackItem = null;
	}

	/**
	 * New info is shown from its top.
	 */
	static void updateTrackInfoDisplay(Podcast24408 podcast) {
		podcast.trackInfoScrollY = 0;
	}

	/**
	 * Fills dialog 2's view from the trackInfo* fields while the info is showing. A section
	 * (heading, rule and text) is shown only when its text is non-empty.
	 */
	static void refreshTrackInfoView(Podcast24408 podcast) {
		View view = podcast.trackInfoView;
		// Nothing is done before dialog 2's view has been inflated, or after the info was closed.
		if (!podcast.showingTrackInfo || view == null) {
			return;
		}
		TextView titleText = (TextView)view.findViewById(R.id.title_text);
		String title = podcast.trackInfoTitle;
		// A null or empty title shows a placeholder string instead of hiding the title.
		titleText.setText(title != null && title.length() > 0 ? title : podcast.getString(R.string.track_has_no_title));
		showTrackInfoSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, podcast.trackInfoArtist);
		showTrackInfoSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, podcast.trackInfoAlbum);
		showTrackInfoSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, podcast.trackInfoYear);
		showTrackInfoSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, podcast.trackInfoShoutcast);
		showTrackInfoSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, podcast.trackInfoDescription);
		final View scrollView = view.findViewById(R.id.scrollview);
		// Copied into a local before posting, so the posted runnable applies the offset as it is
		// now.
		final int scrollY = podcast.trackInfoScrollY;
		// Posted because scrollTo() has no effect before the ScrollView has laid out its content.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, scrollY);
			}
		});
	}

	private static void showTrackInfoSection(View view, int headingId, int lineId, int textId, String text) {
		// Heading, rule and text share one visibility. Example: year "" hides all three year
		// views, and the text is still set even when hidden.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		view.findViewById(headingId).setVisibility(visibility);
		view.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView)view.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * A live stream's info: the title with what plays now, and five lines of the server's status
	 * (online, listeners, peak, max, bitrate). Called from the task's listener, so the dialog work
	 * is posted to the main thread. Artist, album and year are blanked, so their rows are hidden.
	 */
	static void showTrackInfo(final Podcast24408 podcast, final AudioItem item, final StreamInfo metadata) {
		// Runs on the caller's thread before the post, so the task and pending item are cleared at
		// once.
		resetTrackInfo(podcast);
		podcast.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				podcast.removeDialog(3);
				String metadataText = "";
				podcast.trackInfoTitle = item.title;
				// Compared by reference: null or the exact StreamInfo.empty() instance gives only
				// the item's title and no status lines.
				if (metadata != null && metadata != StreamInfo.empty()) {
					String lineSeparator = System.getProperty("line.separator");
					if (metadata.getNowPlaying().length() > 0) {
						// Example: title "Live" with now-playing "Song" becomes "Live", a blank
						// line, then "Song".
						podcast.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getNowPlaying();
					}
					// A non-zero online value reads as online. Each count fills a format argument
					// of its string resource, one per line.
					metadataText = podcast.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
							+ podcast.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
							+ podcast.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
							+ podcast.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
							+ podcast.getString(R.string.metadata_bitrate, metadata.bitrate);
				}
				// An empty string here hides the status section.
				podcast.trackInfoShoutcast = metadataText;
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum = "";
				podcast.trackInfoYear = "";
				podcast.trackInfoDescription = item.description;
				// Reset before showDialog(2), because preparing that dialog reads the offset.
				updateTrackInfoDisplay(podcast);
				// Must be true before showDialog(2): onPrepareDialog(2) calls
				// refreshTrackInfoView(), which does nothing while the flag is false.
				podcast.showingTrackInfo = true;
				podcast.showDialog(2);
			}
		});
	}

	/**
	 * The empty playlist built here is set as the manager's loaded playlist before the expand
	 * request is started; the manager fills it from the resource arrays and saves it. The spinner
	 * runs until PLAYLIST_EXPANDED, or until ERROR_EXPANDING arrives on the error broadcast.
	 */
	private void reloadPlaylistFromResources() {
		Intent expandPlaylistIntent = new Intent(Podcast24408_PlaylistManager.getPrefix() + "action.EXPAND", null, getApplicationContext(), Podcast24408_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast24408/podcast_playlist_0";
		builder.source = Playlist.PlaylistSource.MANUAL;
		// The current list's shuffle and repeat modes carry over. With no list yet, the defaults
		// are sequential and off.
		builder.shuffleMode = playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
		builder.repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
		builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24408_Episode";
		Podcast24408_PlaylistManager.setLoadedPlaylist(builder.build());
		expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24408_track_files);
		expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24408_track_titles);
		expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24408_track_descriptions);
		expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24408_track_types);
		expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24408_playlist.json");
		expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		// Started after the request is queued. PlaylistManagerReceiver stops it on EXPANDED or on
		// ERROR_EXPANDING.
		startRefreshSpinner();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24408_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * For prev and next, when the service is not on this playlist only the local index moves and
	 * the list is redrawn; otherwise the rewind or skip action goes to the service.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.play) {
			// Plays the current episode, or the first one when none is current (index -1).
			playTrackAt(playlist != null && playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
		} else if (id == R.id.pause) {
			if (audioService != null) {
				// Pause and stop go to the service as started intents, even while it plays another
				// playlist.
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev || id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(id == R.id.prev ? audioService.getRewindAction() : audioService.getSkipAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				if (id == R.id.prev) {
					playlist.moveToPrevious();
				} else {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
				}
				refreshRows();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The playlist is the service's too while it plays this playlist.
			if (playlist != null) {
				// shuffle holds the new state: true when the list was sequential.
				boolean shuffle = playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
				playlist.shuffleMode = shuffle ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				showToast(getString(shuffle ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Off, then the current track, then all tracks.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * Rows are added by onCreateItemContextMenu() with the action as the group id and the adapter
	 * position as the item id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The item id is the row position. With no playlist, or when getItem() yields null, the
		// choice falls through to super.
		AudioItem audioItem = playlist != null ? playlist.getItem(itemId) : null;
		if (audioItem == null) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 4: // Share
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, audioItem.title + " " + audioItem.url));
			startActivity(sendIntent);
			break;
		case 6: // Track info
			// Stored before showDialog(3), because onPrepareDialog(3) reads it to pick and start
			// the lookup.
			pendingTrackItem = audioItem;
			showDialog(3);
			break;
		case 12: // Download
			// A bound cache service is called directly. Otherwise the same request is sent as an
			// intent, which also starts the service.
			if (audioCacheService != null) {
				audioCacheService.download(audioItem.url, false);
			} else {
				Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case 14: // Stream
		case 15: // Play
			// Stream and Play share one path through playTrackAt(), with the row position as the
			// index.
			playTrackAt(itemId);
			break;
		case 19: // Delete cached file
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(audioItem.url);
			} else {
				Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
				startService(intent);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The playlist is asked of the manager: a saved one younger than a day, else it is expanded
	 * from the arrays. If the manager is already loading or expanding, no new request is sent.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast24408_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restored in onCreate(), ahead of the managed dialogs that come back later: a recreated
		// dialog 3 reads pendingTrackItem, and dialog 2 reads the trackInfo* fields.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		}

		// Of the two running states, only an expand shows the spinner. A plain load runs without
		// it.
		if (Podcast24408_PlaylistManager.isLoadingOrExpanding(this)) {
			if (Podcast24408_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			// 86400000 ms is one day. While track info is up (or being fetched) a saved playlist
			// of any age is taken.
			loadPlaylistWithMaxAge(!showingTrackInfo && pendingTrackItem == null ? 86400000L : 0L);
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog shown while the info is
	 * fetched. Cancelling dialog 3 cancels the running task.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// Inflated on each creation of dialog 2 and kept in trackInfoView for later refreshes
			// and for saving the scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the flag makes later refreshTrackInfoView() calls do nothing, and
					// stops the scroll offset being read on save.
					showingTrackInfo = false;
				}
			};
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, closeListener)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Without a task, cancelling only dismisses the dialog, and removeDialog(3) is
					// not called.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						// Clears the pending item too, so a recreated activity does not restart
						// the lookup.
						resetTrackInfo(Podcast24408.this);
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		MenuItem shareItem = menu.findItem(R.id.share);
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		shareItem.setIcon(R.drawable.ic_share_black_24dp);
		// A spinner requested before the menu existed is started now.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (progressWhenReady) {
			startRefreshSpinner();
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The track info task is cancelled so its listener does not show dialogs on a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		resetTrackInfo(this);
		// The service reference is cleared here, not in onStop() or onServiceDisconnected().
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The cases that open a screen set intent, and one startActivity() at the end serves them
		// all.
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		case R.id.refresh:
			// Refresh always rebuilds from the resource arrays, whatever the age of the saved
			// file.
			reloadPlaylistFromResources();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast24408");
			break;
		case R.id.repeat_mode_off:
			setRepeatMode(Playlist.RepeatMode.OFF, null);
			break;
		case R.id.repeat_mode_single:
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			break;
		case R.id.repeat_mode_all:
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.share:
			// What the service plays, else this playlist's current episode, else the app.
			String shareString;
			AudioItem audioItem = null;
			if (audioService != null && audioService.isActive()) {
				audioItem = audioService.getCurrentItem();
			} else if (playlist != null) {
				audioItem = playlist.getCurrentItem();
			}
			if (audioItem != null && audioItem.url != null) {
				shareString = getString(R.string.listening_to, audioItem.title + " " + audioItem.url);
			} else {
				// The fallback shares the app's name, looked up for the current theme.
				shareString = getString(R.string.listening_to, AppUtils.getAppName(this, AppUtils.getAppThemeId(this)));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareString);
			break;
		// The episode screen receives only the index; the playlist is shared through the manager.
		case R.id.goto_current_track:
			// The same condition decides whether onPrepareOptionsMenu() shows this item.
			if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
				intent = new Intent(this, Podcast24408_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
				Podcast24408_PlaylistManager.setLoadedPlaylist(playlist);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		if (intent != null) {
			startActivity(intent);
		}
		return true;
	}

	/**
	 * Dialog 3 starts a fetch each time it is prepared: a live stream's status page through
	 * Podcast24408DownloadListener (unless its server had none last time), an asset's or an
	 * episode's tags through Podcast24408TrackInfoCallback.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			refreshTrackInfoView(this);
			break;
		case 3:
			AudioItem item = pendingTrackItem;
			if (item == null) {
				// Posted, so the error runnable's removeDialog(3) runs after showDialog(3) has
				// finished rather than during its preparation.
				mainHandler.post(new Podcast24408ErrorToastRunnable(this));
			} else if (item.sourceType.isStream()) {
				// A stream whose URL equals lastHtml skips the network and posts
				// Podcast24408ShowInfoRunnable instead.
				if (isDifferentHtml(item.url)) {
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Podcast24408DownloadListener(this, item));
					// Stored before execute(), so cancelling dialog 3 can reach the task from the
					// start.
					trackInfoTask = task;
					task.execute(item.url);
				} else {
					mainHandler.post(new Podcast24408ShowInfoRunnable(this, item));
				}
			} else if (item.isLocalAsset()) {
				AssetMetadataTask task = new AssetMetadataTask(new Podcast24408TrackInfoCallback(this, item));
				trackInfoTask = task;
				try {
					// Asset paths are relative to the playlist folder when one is set.
					String folder = playlist != null ? playlist.assetDir : null;
					// Example: assetDir "pod" and url "ep1.mp3" open "pod/ep1.mp3". A null or
					// empty folder opens "ep1.mp3".
					task.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url));
				} catch (IOException e) {
					e.printStackTrace();
					// openFd() failed, so no task is running. The state is cleared and the error
					// toast is posted.
					resetTrackInfo(this);
					mainHandler.post(new Podcast24408ErrorToastRunnable(this));
				}
			} else {
				// Everything else, neither a stream nor a local asset, has its tags fetched from
				// its URL.
				RemoteMetadataTask task = new RemoteMetadataTask(new Podcast24408TrackInfoCallback(this, item));
				trackInfoTask = task;
				task.execute(item.url);
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			// The same test as the goto_current_track handler, so the item is visible exactly when
			// it can act.
			gotoCurrentItem.setVisible(isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An expanded, unsaved playlist is expanded again. A saved one is reloaded only if it is older
	 * than one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		AdLoader.reload();
		// Any other status sends no request.
		PlaylistStatus status = Podcast24408_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			reloadPlaylistFromResources();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylistWithMaxAge(86400000L);
		}
	}

	/**
	 * Creates the adapter the first time and then reuses it.
	 */
	private void refreshRecyclerAdapter() {
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter == null) {
			// May be built while audioCacheService is still null. The cache connection supplies it
			// on connect.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24408));
		} else {
			adapter.setPlaylist(playlist);
			// Skipped while unbound, so the adapter keeps whatever source it already has.
			if (audioCacheService != null) {
				adapter.setCacheSource(audioCacheService);
			}
		}
	}

	/**
	 * These keys must match the ones read in onCreate().
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored only while a lookup is pending. A missing key reads back as null in onCreate().
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is read only while the info dialog is up.
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
	}

	/**
	 * The play intent for AudioService that Podcast24408_Episode hands the cache as the
	 * download's autoplay. It carries a second PendingIntent that loads Podcast24408_playlist.json,
	 * so the service finds the playlist even when no screen runs. requestCode must be fresh
	 * (RequestCodes.next()): with FLAG_IMMUTABLE alone, an equal PendingIntent returns the
	 * existing one with its old extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int itemIndex, String title, int requestCode) {
		Intent playIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", itemIndex);
		// Player type 2, the value this screen gives the service everywhere.
		playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX", Podcast24408_PlaylistManager.getPrefix());
		// A null or empty title adds no extra.
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", title);
		}
		Intent loadIntent = Podcast24408_PlaylistManager.createLoadIntent(context, "Podcast24408_playlist.json");
		playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
		return PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * The playlist is handed over through the manager, and the intent carries only the index.
	 */
	@Override
	public final void onEpisodeClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(Podcast24408.this, Podcast24408_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast24408_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.launch(this, new IntentLauncher(this, intent));
	}

	/**
	 * Group ids select the action and item ids carry the position, as onContextItemSelected()
	 * expects. An episode not yet downloaded offers Download (unless queued, downloading or
	 * playing) and Stream (unless streaming, downloading or playing); any other item offers Play,
	 * and Delete when its file is in the cache.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		menu.setHeaderTitle(item.title);
		// Without the cache service, only Share and Track info are offered.
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(item.url);
			if (item.isDownloadable() && !audioCacheService.hasCachedFile(item.url)) {
				// Example: a QUEUED episode gets Stream but not Download, and a STREAMING one gets
				// Download but not Stream.
				boolean busy = status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING;
				if (!busy && status != CacheItem.CacheStatus.QUEUED) {
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (!busy && status != CacheItem.CacheStatus.STREAMING) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}
			} else {
				menu.add(15, position, 0, R.string.audio_context_menu_play);
				// Checked again, because the branch above is also skipped for items that are not
				// downloadable; those get Play without Delete.
				if (audioCacheService.hasCachedFile(item.url)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		menu.add(4, position, 0, R.string.audio_context_menu_share);
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	}

	/**
	 * The manager's loaded playlist is set before the save starts, because the intent carries
	 * only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(Podcast24408_PlaylistManager.getPrefix() + "action.SAVE", null, this, Podcast24408_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24408_playlist.json");
		Podcast24408_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * If the refresh item does not exist yet, progressWhenReady is set so onCreateOptionsMenu()
	 * starts the spinner once the menu is built.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
		}
		progressWhenReady = refreshMenuItem == null;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		// Cleared so a menu built later does not start a spinner that is no longer wanted.
		progressWhenReady = false;
	}

	/**
	 * The started flags cover the gap between bindService() and onServiceConnected(), so a second
	 * onStart() cannot bind twice. onStop() resets them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (!audioServiceBound && !audioServiceStarted) {
			audioServiceStarted = true;
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, AudioService.class);
			// Player type 2 is sent with the bind as well as with every play request.
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started and bound, so the cache keeps running after onStop() unbinds.
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}

		// Each receiver is registered once per start; onStop() unregisters it and sets it to null.
		if (audioCacheReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
			iFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
			iFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
			iFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheReceiver, iFilter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
			iFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
		}

		if (playlistManagerReceiver == null) {
			String prefix = Podcast24408_PlaylistManager.getPrefix();
			IntentFilter iFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
			iFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction(prefix + "broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
		}
	}

	/**
	 * Releases what onStart() acquired. The playlist is saved unless the manager is already saving
	 * or expanding.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, since an expand saves by itself.
		if (playlist != null && !Podcast24408_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			// Both flags are reset so the next onStart() binds again.
			audioServiceStarted = false;
		}

		// The rows drop the cache before it is asked to save and the reference is cleared.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}
		// Called even when the cache service was never bound, in which case it receives null.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			// Cleared here, so code after onStop() falls back to intents for downloads and
			// deletes.
			audioCacheService = null;
		}

		// Unregistered unconditionally. Every onStart() registers all three, because onStop()
		// leaves them null.
		localBroadcastManager.unregisterReceiver(audioCacheReceiver);
		audioCacheReceiver = null;
		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;

		stopRefreshSpinner();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
