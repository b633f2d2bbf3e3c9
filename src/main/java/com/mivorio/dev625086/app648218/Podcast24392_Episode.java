/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * cancel or delete it. In onStart it loads the playlist, shows the track, binds to AudioService
 * and AudioCacheService and registers three local broadcast receivers; onStop saves the cache,
 * unbinds both and unregisters all receivers. The bound services, the playlist and trackIndex are
 * shared state that every handler reads: the service callbacks reconcile the playlist with the
 * player, while broadcasts and a one-second runnable keep the seek bar, status text, play and
 * pause buttons and menu items in step. Each handler acts only when the file or track it concerns
 * is the one on screen, which it checks by comparing urls with getCurrentFile() or the service's
 * lastTrackIndex with trackIndex.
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
 * A detail screen for a single track; what it shows is picked by trackIndex within playlist, and
 * nearly every method tests both before using them.
 */
public class Podcast24392_Episode extends MivorioActivity
{
	/**
	 * Nothing in this class assigns it, so the download items in the options and context menus
	 * depend only on cache state.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by every instance of the activity and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Stays -1 until onCreate looks it up by name; it supplies the podcast title in the analytics
	 * label sent from showTrack.
	 */
	int podcastId = -1;
	
	/** The index of the track being shown. */
	private int trackIndex = -1;
	
	/**
	 * The view fields below are found lazily on first use; onStop clears statusText and seekBar,
	 * so later code finds them again.
	 */
	private TextView statusText;
	private View buttonsView;
	private SeekBar seekBar;
	/**
	 * Always true here, so onCreateOptionsMenu keeps the share item and shows it as an action.
	 */
	private boolean shareVisible = true;
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Flipped by blinkRunnable on each tick to alternate the current time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible;

	private Playlist playlist;
	/**
	 * Replaced in onStart by the default play mode from preferences; the play button and the
	 * preference-based context item pass it to playEpisode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ProgressBar downloadProgress;

	/**
	 * The receivers stay null while unregistered: onStart registers one only when its field is
	 * null, and onStop unregisters it and nulls the field, so a receiver is never registered
	 * twice.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioService audioService;
	
	/**
	 * Receives the bound audio service and reconciles this screen's playlist with the one the
	 * player holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service runs in our own process, so its binder gives direct access to it.
			ServiceBinder binder = (ServiceBinder)service;
			// If the reference holds no service, the method returns here and serviceBound stays
			// false.
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null) return;

			serviceBound = true;

			// Run before the playlist is reconciled, so the seek bar reflects the player only if
			// the service already holds this playlist.
			updateProgress();
			
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no playlist, or an empty one, takes ours along with player type
				// 2.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The service has no playlist, so submit ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					// When both describe the same playlist, the service's instance is adopted, so
					// later reads of the current index and playback state come from the object the
					// service holds.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
					}
					else
					{
						// A different playlist that is preparing, playing or paused is left in the
						// service; only an idle one is replaced by ours.
						if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
							servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
							servicePlaylist.playbackState == AudioService.PlaybackState.Paused)
						{
							// An active playlist is left alone.
						}
						else
						{
							// The service is not active, so replace its playlist with ours.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// Menu visibility depends on audioService, which has only now been set.
				supportInvalidateOptionsMenu();
				
				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
				{
					// If the player is paused on the shown track, the blink timer is stopped.
					if (audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem playingItem = playlist.getCurrentItem();
						if (playingItem != null)
						{
							if (playingItem.isSameTrack(audioService.getCurrentItem()))
							{
								stopBlink();
							}
						}
					}
				}
				// Returning here means the fallback below runs only when the activity has no
				// playlist of its own yet.
				return;
			}
			
			// Without a playlist of our own, show the service's current track if it belongs
			// to this activity. Playback is not started here.

			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() <= 0) return;

			// The service's playlist is adopted only if it is of player type 2 and was registered
			// by this activity class, matched by full name or by the stored suffix.
			if (audioService.getPlayerType() == 2)
			{
				String className = Podcast24392_Episode.this.getClass().getName();
				if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityClassSuffix))
				{
					playlist = servicePlaylist;
					showTrack(playlist.getCurrentIndex());
				}
			}
		}
		// Clearing audioService makes every method that guards on it fall back to cache-only or
		// no-op behaviour.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
			audioService = null;
		}
	};
	
	/**
	 * Replaced by applyThemeColor as soon as onCreate runs.
	 */
	private int accentColor = 0xDfffffff; 
	private int toolbarColor;
	
	/**
	 * Used only to restore the status text after the delayed message shown when a cached file is
	 * deleted.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Finds the seek bar once and caches it; callers still test for null because the layout may
	 * not have one.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * 0xFFFFFFFF asks for a colour derived from the toolbar theme as its contrast colour; if that
	 * theme attribute resolves to 0, accentColor keeps its previous value. The result tints the
	 * play and pause images with SRC_IN and colours the time, status, track and date texts.
	 */
	private void applyThemeColor(final int requestedAccentColor)
	{
		if (requestedAccentColor == 0xFFFFFFFF)
		{
			int toolbarThemeResourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResourceId != 0)
			{
				int color = ThemeUtils.resolveThemeColor(this, toolbarThemeResourceId);
				accentColor = ThemeUtils.toContrastColor(color);
			}
		}
		else
		{
			accentColor = requestedAccentColor;
		}
		
		ImageView imageView;
		
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView;
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(accentColor);

		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) textView.setTextColor(accentColor);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(accentColor);
		
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) textView.setTextColor(accentColor);

		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) textView.setTextColor(accentColor);
	}
	
	/**
	 * Starts the service before binding, then binds only if not yet bound; when already bound,
	 * progress is refreshed here, since onServiceConnected would otherwise do it.
	 */
	private void startAudioIntent(final Intent intent)
	{
		startService(intent);
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateProgress();
		}
	}

	/**
	 * Skips an id already in the menu, so repeated calls cannot add duplicate entries.
	 */
	private static void addMenuItem(final ContextMenu menu, final int menuId, final int strId)
	{
		if (menu.findItem(menuId) != null) return;
		menu.add(0, menuId, 0, strId);
	}
	
	/**
	 * Picks how to play the shown track in this order: local file or asset, live stream, cached
	 * file, stream mode, and otherwise a download. Each playing branch sends a PLAY intent with
	 * the track index and player type 2, sets the status text and binds if needed.
	 */
	private void playEpisode(final PlayerType requestedPlayMode)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
		
		// The service receives this playlist before the intent, so the track index in the PLAY
		// intent refers to it.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;
		
		if (item.isLocalFile() || item.isLocalAsset())
		{
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			
			// The seek bar holds the saved position that restoreProgress applied, so playback
			// resumes there; the same position is also stored in the cache.
			int start = getSeekPosition();
			intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", start);
			
			if (audioCacheService != null)
			{
				audioCacheService.setProgress(item.url, start);
			}
			
			setStatusText(CacheStatus.PLAYING);
			
			startAudioIntent(intent);		 
			return;
		}
		
		if (item.isLiveStream())
		{
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			setStatusText(CacheStatus.STREAMING);
			startAudioIntent(intent);
			return;
		}
		
		// Live streams have already returned above, so in effect only items that cannot be
		// downloaded stop here.
		if (item.isLiveStream() || !item.isDownloadable()) return;
		
		if (audioCacheService == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		
		// If there is a cached file then, regardless of the play type, we must play that file.
		
		if (audioCacheService.hasCachedFile(item.url))
		{
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			
			int start = getSeekPosition();
			intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", start);
			
			audioCacheService.setProgress(item.url, start);
			
			// A cached file is still shown as streaming when the player is streaming this same
			// url.
			if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming())
			{
				setStatusText(CacheStatus.STREAMING);
			}
			else
			{
				setStatusText(CacheStatus.PLAYING);
			}
			
			startAudioIntent(intent);
			return;
		}
		
		PlayerType playMode = requestedPlayMode;
		
		if (playMode == PlayerType.STREAM)
		{
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			
			int start = getSeekPosition();
			intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", start);
			audioCacheService.setProgress(item.url, start);
			
			// The status is STREAMING unless the player's current file is this one and it has
			// completed, in which case PLAYING is shown.
			if (audioService == null || !isCurrentFile(audioService.getCurrentItem().url) || !audioService.isCompleted())
			{
				setStatusText(CacheStatus.STREAMING);
			}
			else
			{
				// The file has finished playing but is not in the cache, so show it as playing
				// rather than streaming.
				//
				setStatusText(CacheStatus.PLAYING);
			}
			
			startAudioIntent(intent);
			return;
		}
		
		// Any other play mode downloads the file first.
		if (!isDownloadable(item.url)) return;
		String url = item.url;
		if (url == null || url.length() <= 0) return;

		// Downloads need writable external storage; the seek position is stored against the url
		// before the download is requested.
		if (StorageUtils.isExternalStorageWritable())
		{
			audioCacheService.setProgress(item.url, getSeekPosition());
			if (!audioCacheService.download(url, true))
			{
				Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns false without a cache service and for the QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING statuses; every other status, NONE included, allows a download.
	 */
	private boolean isDownloadable(final String url)
	{
		if (audioCacheService == null) return false;
		
		CacheStatus status = audioCacheService.getStatus(url);

		if (status == CacheStatus.QUEUED) return false;
		if (status == CacheStatus.DOWNLOADING) return false;
		if (status == CacheStatus.DOWNLOADED) return false;
		if (status == CacheStatus.PLAYING) return false;
		
		return true;
	}
	
	/**
	 * Fills the seek bar and times from the player when the player holds this playlist on this
	 * track and is active; otherwise from the cache's saved position. It also reinstalls the seek
	 * listener and updates the play and pause buttons.
	 */
	private void updateProgress()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService == null) return;

		boolean playListMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		// The player is treated as showing this track only when its lastTrackIndex equals
		// trackIndex inside the same playlist.
		boolean currentMatches = playListMatches && audioService.lastTrackIndex == trackIndex;
		
		if (audioService.isActive() && currentMatches)
		{
			int max = audioService.getDuration();
			seekBar.setMax(max);
			int current = audioService.getCurrentPosition();
			// A position of zero or below is shown as 0:00 with the bar at the start.
			if (current <= 0)
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			else
			{
				seekBar.setProgress(current);
				setCurrentTime(TimeFormatter.formatTime(current));
			}
			
			int duration = audioService.getDuration();
			if (duration <= 0)
			{
				setTotalTime("0:00");
			}
			else
			{
				setTotalTime(TimeFormatter.formatTime(duration));
			}

			// Starts the one-second progressUpdater chain, but only while the player is playing.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
		else
		{
			AudioItem item = null;
			if (playlist != null)
			{
				item = playlist.getItem(trackIndex);
			}
			
			if (audioCacheService != null && item != null)
			{
				int savedPosition = audioCacheService.getSavedPosition(item.url); 
				if (savedPosition > 0)
				{
					// The max is raised when the saved position exceeds it; for example, a saved
					// 90000 against a max of 60000 sets the max to 90000 so the thumb is not
					// clamped.
					if (seekBar.getMax() < savedPosition) seekBar.setMax(savedPosition);
					seekBar.setProgress(savedPosition);
					setCurrentTime(TimeFormatter.formatTime(savedPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
		}
		
		// Each call replaces the previous listener, so repeated calls do not stack listeners.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
			{
				// Only user drags act; progress set from code does not seek the player or rewrite
				// the saved position.
				if (fromUser)
				{
					if (audioService != null)
					{
						boolean playListMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean currentMatches = playListMatches && audioService.lastTrackIndex == trackIndex;
						if (currentMatches)
						{
							// The shown track is the one in the player, so move the playback position too.
							//
							audioService.seekTo(progress);
						}
						
						// Even when the track is not the one in the player, the time text and
						// saved position follow the drag, so a later play starts there.
						setCurrentTime(TimeFormatter.formatTime(progress));
						
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar bar)
			{
			}
			@Override
			public void onStopTrackingTouch(SeekBar bar)
			{
			}
		});
		
		// Pause is shown only when the player is playing this exact track.
		boolean show = false;
		if (audioService != null && audioService.isPlaying() && currentMatches) show = true;
		updatePlayControls(show);

	}
	
	/**
	 * The buttons container gets whichever listener matches the button on display, so tapping
	 * anywhere in it pauses while playing and plays otherwise.
	 */
	private void updatePlayControls(boolean playing)
	{
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Only a positive saved position is applied; zero or less leaves the bar unchanged.
	 */
	private void restoreProgress(final String path)
	{
		if (audioCacheService == null) return; 
		
		int savedPosition = audioCacheService.getSavedPosition(path);
		if (savedPosition > 0)
		{
			if (getSeekBar() != null)
			{
				if (seekBar.getMax() < savedPosition) seekBar.setMax(savedPosition);
				seekBar.setProgress(savedPosition);
				setCurrentTime(TimeFormatter.formatTime(savedPosition));
			}
		}
	}
	
	/**
	 * Returns the url of the shown track, or an empty string when there is no playlist or item, so
	 * comparisons with broadcast paths fail.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.url;
			}
		}
		
		return "";
	}
	
	/**
	 * A null or empty path never matches, even when getCurrentFile() also returns an empty string.
	 */
	private boolean isCurrentFile(final String path)
	{
		if (path != null && path.length() > 0)
		{
			if (path.equals(getCurrentFile()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Shows the item at index and makes it the current track; an index with no item leaves
	 * trackIndex and the screen unchanged. The title, position text, date, description and artist
	 * views are filled first, then status, download progress, saved position, duration, menus and
	 * playback state.
	 */
	private void showTrack(final int index)
	{
		if (playlist == null) return;
		
		AudioItem item = playlist.getItem(index);
		if (item == null) return;
		
		trackIndex = index;
		
		final String title = item.title;
		final String description = item.description;
		final String artist = "";
		String date = "";
		if (item.publishedDate != null && item.publishedDate.length() > 0)
		{
			// A parsed date is shown relative to now at minute resolution with abbreviated units;
			// a date that cannot be parsed is shown as the raw string.
			Date d = DateParser.parse(item.publishedDate);
			Date now = new Date();
			if (d != null)
			{
				date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				date = item.publishedDate;
			}
		}
		
		TextView textView;
		
		textView = (TextView)findViewById(R.id.title_text);
		if (textView != null)
		{
			textView.setText(title);
		}
		
		textView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// The position is one-based, so index 2 in a ten-item playlist is formatted with 3 and
			// 10.
			String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (textView != null)
			{
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
			{
				textView.setVisibility(View.GONE);
			}
		}
		
		textView = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (textView != null)
			{
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
			{
				textView.setVisibility(View.GONE);
			}
		}
		
		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null)
		{
			if (description == null)
			{
				textView.setText(getString(R.string.no_description));
			}
			else
			{
				textView.setText(description);
			}
		}

		TextView headingView = (TextView)findViewById(R.id.artist_heading);
		View line = findViewById(R.id.artist_line);
		textView = (TextView)findViewById(R.id.artist_text);
		if (artist.length() > 0)
		{
			if (headingView != null)
			{
				headingView.setVisibility(View.VISIBLE);
			}
			if (line != null)
			{
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null)
			{
				textView.setText(artist);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (headingView != null)
			{
				headingView.setVisibility(View.GONE);
			}
			if (line != null)
			{
				line.setVisibility(View.GONE);
			}
			if (textView != null)
			{
				textView.setVisibility(View.GONE);
			}
		}
		
		updateStatus(item.url);
		
		// The download progress bar stays only while this url is downloading.
		if (getCacheStatus(item.url) != CacheStatus.DOWNLOADING)
		{
			hideDownloadProgress();
		}

		restoreProgress(item.url);

		// The seek bar range is item.duration times 1000, so a duration of 1800 gives a max of
		// 1,800,000; this runs after restoreProgress and may lower a max it had raised.
		if (item.duration > 0)
		{
			setTotalTime(TimeFormatter.formatDuration(item.duration));
			if (getSeekBar() != null)
			{
				seekBar.setMax(item.duration * 1000);
			}
		}
		
		updateGotoMenuItem();
		updateMenuItems();
		refreshPlaybackState();
		
		getActivityTitleForAnalytics();
    	Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, podcastId) + ")", "Show Track", title);
	}
	
	/**
	 * Shows "go to current track" only when the player holds this playlist, a track is shown and
	 * it is not the playlist's current track; the menu is invalidated only on a change.
	 */
	private void updateGotoMenuItem()
	{
		if (goToTrackItem == null) return;
		
		boolean vis = goToTrackItem.isVisible();
		boolean newVis = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack() ? true : false;
		if (vis != newVis)
		{
			goToTrackItem.setVisible(newVis);
			supportInvalidateOptionsMenu();
		}
	}
	
	private void setCurrentTime(final String text)
	{
		if (timeCurrentText == null)
		{
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		
		if (timeCurrentText != null) timeCurrentText.setText(text);
	}
	
	private void setTotalTime(final String text)
	{
		if (timeTotalText == null)
		{
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}
		
		if (timeTotalText != null) timeTotalText.setText(text);
	}
	
	/**
	 * Moves the bar and time text back to the start without touching the saved position.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Updates the play controls and status from the audio service's current state.
	 */
	private void refreshPlaybackState()
	{
		// Mirrors the state handling in AudioServiceReceiver for the state read directly from a
		// bound service.
		if (audioService == null) return;
		
		updatePlayControls(audioService.isPlaying());
		
		AudioService.PlaybackState state = audioService.getState();
		CacheStatus newStatus = null;
		
		if (state == AudioService.PlaybackState.Playing)
		{
			updateProgress();
			startBlink();
			// While playing, a known cache status such as DOWNLOADED takes priority over PLAYING.
			newStatus = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			stopBlink();
			newStatus = CacheStatus.PAUSED;
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			startBlink();
			newStatus = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			startBlink();
			if (playlist != null)
			{
				AudioItem theItem = playlist.getItem(trackIndex);
				if (theItem != null && theItem.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedFile(theItem.url)))
				{
					setStatusMessage(getString(R.string.buffering));
				}
			}
			return;
		}
		
		if (newStatus != null)
		{
			setStatusText(newStatus);
		}
	}

	/**
	 * Reposts itself every second while the player plays; a pause or stop ends the chain, and so
	 * does onStop, which nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar == null) return;
			if (audioService == null) return;
			
			if (audioService.isPlaying() || audioService.isPaused())
			{
				boolean playListMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean currentMatches = playListMatches && audioService.lastTrackIndex == trackIndex;
				// Position updates apply only when the player is on this track, but the chain
				// continues anyway so it resumes updating if the track returns.
				if (currentMatches)
				{
					int current = audioService.getCurrentPosition();
					if (current > 0)
					{
						seekBar.setProgress(current);
						setCurrentTime(TimeFormatter.formatTime(current));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				if (audioService.isPlaying())
				{
					// Post next update one second hence
					//
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * STOPPED and READY clear the text rather than showing a label.
	 */
	private void setStatusText(final CacheStatus newStatus)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText == null) return;
		
		if (newStatus == CacheStatus.STOPPED || newStatus == CacheStatus.READY)
		{
			statusText.setText("");
		}
		else
		{
			statusText.setText(newStatus.getLabel(this));
		}
	}
	
	private void setStatusMessage(final String msg)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText == null) return;
		
		statusText.setText(msg);
	}
	
	/**
	 * Without a cache service every path reports NONE.
	 */
	private CacheStatus getCacheStatus(final String path)
	{
		if (audioCacheService != null)
		{
			return audioCacheService.getStatus(path);
		}
		
		return CacheStatus.NONE;
	}
	
	/**
	 * Reacts to cache service broadcasts; except for LOADED, each branch acts only when the
	 * broadcast's path equals the shown track's url.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				// Only the two cache files this activity switches to and merges trigger a menu
				// refresh.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24392_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String path = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (path == null || path.length() <= 0) return;
				
				if (path.equals(getCurrentFile()))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String path = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (path == null || path.length() <= 0) return;
				
				if (path.equals(getCurrentFile()))
				{
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheStatus.DOWNLOADED);
				    if (audioCacheService != null)
				    {
				    	if (playlist != null)
				    	{
				    		// -1 means no position is known; the position is stored with the
				    		// DOWNLOADED status only when the player is on this track.
				    		int progress = -1;
				    		if (audioService != null && isPlayingCurrent())
				    		{
				    			progress = audioService.getCurrentPosition();
				    		}
				    		if (progress != -1)
				    		{
						    	audioCacheService.setProgressAndStatus(path, progress, CacheStatus.DOWNLOADED);
				    		}
				    		else
				    		{
				    			audioCacheService.setStatus(path, CacheStatus.DOWNLOADED);
				    		}
				    	}
				    }
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action))
			{
				String path = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (path == null || path.length() <= 0) return;
				
				if (path.equals(getCurrentFile()))
				{
					// The deleted message is shown at once and replaced after 4500 ms by the
					// playing or paused state, or else by the cache status.
					setStatusMessage(context.getString(R.string.status_deleted));
					
					if (uiHandler != null)
					{
						uiHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatusText(CacheStatus.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatusText(CacheStatus.PAUSED);
									}
									else if (audioCacheService != null)
									{
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								}
								else
								{
									if (audioCacheService != null)
									{
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								}

								updateMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast24392_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String path = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (path == null || path.length() <= 0) return;
				
				if (path.equals(getCurrentFile()))
				{
					setStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action))
			{
				String path = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (path == null || path.length() <= 0) return;
				
				if (path.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				if (file == null || file.length() <= 0) return;
				
				if (file.equals(getCurrentFile()))
				{
					String status = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
					if (status != null)
					{
						// The extra carries the name of a CacheStatus constant.
						CacheStatus newStatus = CacheStatus.valueOf(status);
						setStatusText(newStatus);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * True when the player holds the same playlist as this screen, whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		if (audioService == null || playlist == null) return false;
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Compares against the playlist's own current index, not the player's lastTrackIndex.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	/**
	 * True only when the player holds this playlist and its lastTrackIndex is the shown track.
	 */
	private boolean isPlayingCurrent()
	{
		if (audioService == null || playlist == null) return false;
		boolean playListMatches = playlist.isSamePlaylist(audioService.getPlaylist());
		boolean currentMatches = playListMatches && audioService.lastTrackIndex == trackIndex;
		return currentMatches;
	}
	
	private boolean isDownloading(final String path)
	{
		if (audioCacheService == null) return false;
		CacheStatus status = audioCacheService.getStatus(path);
		return status == CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Counts DOWNLOADING as queued, so a cancel option covers both waiting and active downloads.
	 */
	private boolean isQueued(final String path)
	{
		if (audioCacheService == null) return false;
		
		CacheStatus status = audioCacheService.getStatus(path);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Updates the download, cancel and delete items in place and invalidates the menu only when
	 * one of them changes, so frequent progress broadcasts do not rebuild the menu each time.
	 */
	private void updateMenuItems()
	{
		// Without a cache service or playlist, all three items are hidden.
		if (audioCacheService == null || playlist == null)
		{
			boolean invalidate = false;
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}
			if (invalidate) supportInvalidateOptionsMenu();
			return;
		}
		
		String path = getCurrentFile();
		AudioItem item = playlist.getItem(trackIndex);
		// A downloadable item without a cached file; cancel is then offered only while
		// DOWNLOADING, whereas onPrepareOptionsMenu also offers it while QUEUED.
		boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(path);
		boolean invalidate = false;
		
		if (downloadItem != null)
		{
			boolean vis = downloadItem.isVisible();
			boolean newVis = isDownloadable && isDownloadable(path);
			if (vis != newVis)
			{
				downloadItem.setVisible(newVis);
				invalidate = true;
			}
		}
		
		if (cancelDownloadItem != null)
		{
			boolean vis = cancelDownloadItem.isVisible();
			boolean newVis = isDownloadable && isDownloading(path);
			if (vis != newVis)
			{
				cancelDownloadItem.setVisible(newVis);
				invalidate = true;
			}
		}
		
		if (deleteItem != null)
		{
			boolean vis = deleteItem.isVisible();
			boolean newVis = item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile());
			if (vis != newVis)
			{
				deleteItem.setVisible(newVis);
				invalidate = true;
			}
		}
				
		if (invalidate) supportInvalidateOptionsMenu();
	}
	
	/**
	 * Use the cached file status unless an alternate status is passed
	 * in that is not NONE. If the cache is not available, then the
	 * cache status will always be NONE so the supplied status will
	 * always be returned in that case.
	 */
	private CacheStatus resolveCacheStatus(final String filename, final CacheStatus altStatus)
	{
		// For example, while playing a file the cache reports as DOWNLOADED, DOWNLOADED is
		// returned instead of PLAYING.
		CacheStatus status = audioCacheService != null
			? audioCacheService.getStatus(filename)
			: CacheStatus.NONE;
		
		if (status != CacheStatus.NONE) return status;
		
		return altStatus;
	}
	
	/**
	 * Without a cache service the status text is left as it is.
	 */
	private void updateStatus(final String path)
	{
		if (audioCacheService == null) return;
		CacheStatus status = audioCacheService.getStatus(path);
		setStatusText(status);
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		
		return 0;
	}
	
	private void stopBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}
	
	/**
	 * Needs timeCurrentText to have been cached by setCurrentTime; it also makes the text visible
	 * so the timer starts from a shown state.
	 */
	private void startBlink()
	{
		if (blinkTimer != null && timeCurrentText != null)
		{
			blinkTimer.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	private Runnable blinkRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentText == null) return;
			
			timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	};
	
	/**
	 * Field initialisers run in textual order, so blinkRunnable is already assigned when this
	 * timer is built.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);
	
	private class PlayClickListener implements View.OnClickListener
	{
		PlayClickListener() {}
		
		@Override
		public final void onClick(final View view)
		{
			// Plays with the preference-based mode, then records a play event.
			playEpisode(playerType);
			
	    	getActivityTitleForAnalytics();
	    	Analytics.trackEvent("Podcast Episode", "Play", "Podcast24392");
	    	return;
		}
	}
	
	/**
	 * These single listener instances are also swapped onto the buttons container by
	 * updatePlayControls.
	 */
	final private PlayClickListener playClickListener = new PlayClickListener();
	
	private class PauseClickListener implements View.OnClickListener
	{
		PauseClickListener() {}
		
		@Override
		public final void onClick(final View view)
		{
			pausePlayback();
		}
	}
	
	final private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * The bound flags are set in the connection callbacks and the binding flags when bindService
	 * is requested; onStop resets both pairs only for a bound service.
	 */
	private boolean cacheBound, cacheBinding;
	private boolean serviceBound, serviceBinding;
	
	/**
	 * Pauses only when the player is on the shown track of this playlist; the cache is marked
	 * PAUSED first, then a PAUSE intent goes to the service.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
	    	boolean playListMatches = playlist.isSamePlaylist(audioService.getPlaylist());
	    	boolean currentMatches = playListMatches && audioService.lastTrackIndex == trackIndex;
	    	if (currentMatches)
	    	{
			    if (audioCacheService != null)
			    {
			    	audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			    }
	    		
	    		Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
	    		startService(intent);
	    	}
		}
	}
	
	/**
	 * Receives the bound cache service, selects and merges its cache files, then shows the shown
	 * track's status, saved position and menu items.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service runs in our own process, so its binder gives direct access to it.
			ServiceBinder binder = (ServiceBinder)service;
			
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			if (audioCacheService != null)
			{
				// The same switch and merge runs in onStart when the service is already bound, so
				// every start works against the same cache data.
				audioCacheService.switchToFile("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast24392_cache.dat");

				// Update status area upon connection.
				//
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateStatus(item.url);
						
						// Unless this track is the one in the player, show its saved progress.
						//
						boolean playListMatches = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean currentMatches = playListMatches && audioService.lastTrackIndex == trackIndex;
						if (!currentMatches)
						{
							restoreProgress(item.url);
						}
					}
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
	 * Handles downloader broadcasts for the shown track: byte progress, cancellation and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String path = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (path == null || path.length() <= 0) return;
				
				if (path.equals(getCurrentFile()))
				{
							long current = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0L);
							long total = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0L);

							// With a known total, a formatted message is shown and the bar uses
							// kilobyte values cast to int; the bar hides once progress reaches the
							// total. With no total, only the bytes received are shown.
							if (total > 0)
							{
								String status = TimeFormatter.formatProgressMessage(context,
									current, total,
									context.getString(R.string.downloading_x_of_y_bytesize));
								setStatusMessage(status);
									
								// The progress bar takes scaled-down int values.
								current = TimeFormatter.toKilobytes(current);
								total = TimeFormatter.toKilobytes(total);
								int cur = (int)current;
								int tot = (int)total;

								if (downloadProgress == null)
								{
									downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
								}
								if (downloadProgress != null)
								{
									downloadProgress.setMax(tot);
									downloadProgress.setProgress(cur);
									downloadProgress.setVisibility(cur < tot ? View.VISIBLE : View.GONE);
								}
							}
							else
							{
								long bytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0L);
								String status = TimeFormatter.formatBytesMessage(context,
									bytes,
									context.getString(R.string.downloading_x_bytesize));
								setStatusMessage(status);
							}
							updateMenuItems();
				}
			}
			else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String path = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (path == null || path.length() <= 0) return;
				
				if (path.equals(getCurrentFile()))
				{
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action))
			{
				String path = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (path == null || path.length() <= 0) return;
				
				if (path.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Receives audio service broadcasts and updates the play and pause buttons. If the track on screen
	 * is not the one being played, the controls are reset to their default and no status is shown.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
				// Any state for another player type, a missing item or a track other than the
				// shown one resets the controls and returns.
				if (playerType != 2 || playlist == null || item == null || playlist.getCurrentIndex() != trackIndex || !item.isSameTrack(playlist.getCurrentItem()))
				{
					resetSeekBar();
					updatePlayControls(false);
					startBlink();
					return;
				}

				// The STATE extra carries the name of a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);				

				boolean playing = state == AudioService.PlaybackState.Playing;
				updatePlayControls(playing);
    			
    			CacheStatus newStatus = null;
    			
    			if (state == AudioService.PlaybackState.Playing)
    			{
					updateProgress();
    				startBlink();
    				newStatus = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
    			}
    			else if (state == AudioService.PlaybackState.Paused)
    			{
					stopBlink();
					newStatus = CacheStatus.PAUSED;
    			}
    			else if (state == AudioService.PlaybackState.Stopped)
    			{
    				resetSeekBar();
    				startBlink();
    				newStatus = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
    			}
    			else if (state == AudioService.PlaybackState.Preparing)
    			{
    				startBlink();

    				// Without a cached copy, the file must be buffering.
    				//
    				if (playlist != null)
    				{
    					AudioItem theItem = playlist.getItem(trackIndex);
    					if (theItem != null && theItem.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedFile(theItem.url)))
    					{
    						setStatusMessage(getString(R.string.buffering));
    					}
	    				// Returning skips the status update, so the buffering text, or the
	    				// previous one, stays.
	    				return;
    				}
    			}
    			
    			if (newStatus != null)
    			{
    				setStatusText(newStatus);
    			}

    			// A playing state can mean the player moved tracks, so the go-to item is
    			// rechecked.
    			if (state == AudioService.PlaybackState.Playing)
    			{
    				updateGotoMenuItem();
    			}
			}
			else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				// Position broadcasts move the bar and save the position only for the shown file.
				if (isCurrentFile(filename))
				{
					int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(filename, position);
					}
				}
			}
			else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action))
			{
				int newIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
				// When the player holds this playlist and changes track, the screen follows it to
				// the new index.
				if (newIndex != trackIndex && isPlaylistActive())
				{
					showTrack(newIndex);
				}
			}
			else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while a service is bound.
				if (audioService != null)
				{
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast24392_activity_title);
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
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
		// The check is made through the shared static checker with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}
	
	/**
	 * Inflates the controls stub, wires the play and pause buttons and their context menus, finds
	 * the podcast id and applies the theme colour.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast24392_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on either button, or on the container, opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		if (podcastId == -1)
		{
			podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24392");
		}
		
		// Reads the index that onSaveInstanceState stored under "Track"; onStart then shows it
		// once the playlist is loaded.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1)
		{
			Intent i = getIntent();
			if (i != null)
			{
				int index = i.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24392_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 equals 0xFFFFFFFF as an int, so the colour comes from the toolbar theme.
		applyThemeColor(-1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Keep these items, because their visibility changes with the playback and cache state.
		//
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
	
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to item is visible only when the player holds this playlist, its current index is
		// set and it differs from the shown track.
		if (goToTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				
		    	int currentIndex = playlist.getCurrentIndex();
		    	if (matches && currentIndex != -1)
		    	{
		    		goToTrackItem.setVisible(currentIndex != trackIndex);
		    	}
		    	else
		    	{
		    		goToTrackItem.setVisible(false);
		    	}
			}
			else
			{
	    		goToTrackItem.setVisible(false);
			}
		}
		
		// Download, cancel and delete are hidden when downloads are off or there is no cache
		// service or playlist.
		if (!downloadEnabled || audioCacheService == null || playlist == null)
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		else
		{
			String path = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(path);
			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && isDownloadable(path));
			}
			if (cancelDownloadItem != null)
			{
				// Cancel is offered while QUEUED as well as DOWNLOADING.
				cancelDownloadItem.setVisible(isDownloadable && isQueued(path));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile()));
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Share and preferences build an intent started at the end; the other items act directly and
	 * return true, so their service intents never reach startActivity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i = null;
		
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String message = "";
				String name = getTitle().toString();
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.publishedDate;
						boolean includeArtist = artist != null && artist.length() > 0;
						boolean includeAlbum = album != null && album.length() > 0;
						boolean includeDate = date != null && date.length() > 0;
						// Artist, album and a parsed date are joined in parentheses after the
						// title; for example, title "Ep 5" with only album "Show" gives "Ep 5
						// (Show)" followed by a space and the url.
						if (includeArtist || includeAlbum || includeDate)
						{
							Date d;
							title += " (";
							if (includeArtist)
							{
								title += artist;
								if (includeAlbum)
								{
									title += ", " + album;
								}
								if (includeDate)
								{
									d = DateParser.parse(date);
									if (d != null)
									{
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (includeAlbum)
							{
								title += album;
								if (includeDate)
								{
									d = DateParser.parse(date);
									if (d != null)
									{
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (includeDate)
							{
								d = DateParser.parse(date);
								if (d != null)
								{
									title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						message = title + " " + audioItem.url;
					}
				}
				else
				{
					// Without a playlist the activity title is shared; with a playlist but no item
					// the message stays empty.
					message = name;
				}
				
				i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
		        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
				break;
			}

			case R.id.download:
			{
			    // A bound cache service is called directly; otherwise the request goes as a
			    // DOWNLOAD intent, which also starts the service.
			    if (audioCacheService != null)
			    {
			    	audioCacheService.download(getCurrentFile(), false);
			    }
			    else
			    {
			    	i = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
					i.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
					startService(i);
			    }
				return true;
			}
			case R.id.cancel_download:
			{
			    if (audioCacheService != null)
			    {
			    	audioCacheService.cancelDownload(getCurrentFile());
			    }
				return true;
			}
			case R.id.delete:
			{
			    if (audioCacheService != null)
			    {
			    	audioCacheService.deleteCachedFile(getCurrentFile());
			    }
			    else
			    {
			    	i = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
					startService(i);
			    }
				return true;
			}
			case R.id.stop:
			{
		    	if (isPlaylistActive())
		    	{
		    		i = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
		    	}
				return true;
			}
			case R.id.rewind:
			{
		    	if (isPlaylistActive())
		    	{
		    		// Rewind saves position 0 for the playlist's current item and resets the bar
		    		// only when the shown track is the one in the player.
		    		audioService.seekTo(0);
				    if (audioCacheService != null)
				    {
				    	if (playlist != null)
				    	{
				    		AudioItem currentItem = playlist.getCurrentItem();
				    		if (currentItem != null)
				    		{
						    	audioCacheService.setProgress(currentItem.url, 0);
				    		}
				    	}
				    }
			    	
			    	if (getSeekBar() != null)
			    	{
			    		if (isPlayingCurrent())
			    		{
			    	    	seekBar.setProgress(0);
			    	    	setCurrentTime("0:00");
		    			}
			    	}
		    	}
				return true;
			}
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						showTrack(currentIndex);
						return true;
					}
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.preferences:
			{
				i = new Intent(this, PodcastPreferences.class);
				break;
			}
		}
		
		if (i != null)
		{
			startActivity(i);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The ids match the entries that onCreateContextMenu adds with addMenuItem.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		
		switch (index)
		{
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A fresh request code keeps this PendingIntent apart from ones created
						// earlier for the same playlist and track.
						int playPendingIntentCode = RequestCodes.next();
						PendingIntent playAfterDownloadPendingIntent = Podcast24392.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, playPendingIntentCode);

						if (audioCacheService != null)
						{
					    	audioCacheService.downloadFile(getCurrentFile(), false, true, playAfterDownloadPendingIntent);
						}
						else
						{
					    	Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playAfterDownloadPendingIntent);
							startService(intent);
						}
						
				    	getActivityTitleForAnalytics();
				    	Analytics.trackEvent("Podcast Episode", "Play", "Podcast24392");
					}
				}
				return true;
			}
			case 12:
			{
			    if (audioCacheService != null)
			    {
			    	audioCacheService.download(getCurrentFile(), false);
			    }
			    else
			    {
			    	Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
					startService(intent);
			    }
				return true;
			}
			case 13:
			{
			    if (audioCacheService != null)
			    {
			    	audioCacheService.cancelDownload(getCurrentFile());
			    }
				return true;
			}
			case 14:
			{
				// Streams whatever the preferred play mode.
				playEpisode(PlayerType.STREAM);
				
		    	getActivityTitleForAnalytics();
		    	Analytics.trackEvent("Podcast Episode", "Play", "Podcast24392");
		    	return true;
			}
			case 15:
			{
				// Plays with the preference-based mode.
				playEpisode(playerType);
				
		    	getActivityTitleForAnalytics();
		    	Analytics.trackEvent("Podcast Episode", "Play", "Podcast24392");
		    	return true;
			}
			case 16:
			{
		    	if (isPlayingCurrent())
		    	{
		    		pausePlayback();
				}
				return true;
			}
			case 17:
			{
		    	if (isPlaylistActive())
		    	{
		    		Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
		    	}
				return true;
			}
			case 18:
			{
		    	if (isPlaylistActive())
		    	{
		    		audioService.seekTo(0);
				    if (audioCacheService != null)
				    {
				    	if (playlist != null)
				    	{
				    		AudioItem currentItem = playlist.getCurrentItem();
				    		if (currentItem != null)
				    		{
						    	audioCacheService.setProgress(currentItem.url, 0);
				    		}
				    	}
				    }
			    	
			    	if (getSeekBar() != null)
			    	{
			    		if (isPlayingCurrent())
			    		{
			    	    	seekBar.setProgress(0);
			    	    	setCurrentTime("0:00");
		    			}
			    	}
		    	}
				return true;
			}
			case 19:
			{
			    if (audioCacheService != null)
			    {
			    	audioCacheService.deleteCachedFile(getCurrentFile());
			    }
			    else
			    {
			    	Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
					startService(intent);
			    }
				return true;
			}
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Builds the context menu from cache and playback state: download, cancel and stream entries
	 * for a downloadable track without a cached file, otherwise play, pause and stop, then rewind
	 * and delete.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Without a cache service or playlist only the header is shown.
		if (audioCacheService == null || playlist == null)
		{
			return;
		}
		
		AudioItem audioItem = playlist.getItem(trackIndex);
		boolean isDownloadable = audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentFile());

		if (isDownloadable)
		{
			if (downloadEnabled && isDownloadable(getCurrentFile()))
			{
				// Download, then play.
				//
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				
				// Download only.
				//
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			
			if (isQueued(getCurrentFile()))
			{
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			
			boolean canStream = false;
			if (audioCacheService != null)
			{
				CacheStatus status = audioCacheService.getStatus(getCurrentFile());
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING &&
					status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING &&
					status != CacheStatus.PAUSED;
			}
			if (canStream)
			{
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			
			if (isPlayingCurrent() && audioService.isPlaying())
			{
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else
		{
			if (audioService == null)
			{
				// With no service isPlayingCurrent() is false, so Play is added without calling
				// the service.
				if (!isPlayingCurrent() || !audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else
			{
				if (!isPlayingCurrent() || !audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrent() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind is offered only once the bar has moved past zero.
		if (seekBar != null)
		{
			if (seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
		}

		if (audioCacheService.hasCachedFile(getCurrentFile()))
		{
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
    	// The index is read back in onCreate under the same key.
    	outState.putInt("Track", trackIndex);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Loads the playlist, shows the track, reads the play mode, binds both services and registers
	 * the receivers; the binding flags keep a bind in progress from being requested twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The playlist survives a stop, so a screen that has one keeps it.
		if (playlist == null) playlist = Podcast24392_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent i = getIntent();
				if (i != null)
				{
			    	int index = i.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}

		playerType = PodcastPreferences.getDefaultPlayMode(this);

	    if (!serviceBound && !serviceBinding)
	    {
	    	serviceBinding = true;
		    Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
		    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
		    // The audio service is bound but not started here; playEpisode starts it when playback
		    // begins.
		    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    }

		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
		    Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		    startService(intent);
			// The cache service is started before binding, and BIND_IMPORTANT is requested for it.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			if (cacheBound)
			{
				if (audioCacheService != null)
				{
					audioCacheService.switchToFile("audio_cache.dat");
					audioCacheService.mergeCacheFile("Podcast24392_cache.dat");
				}
			}
		}
		
		if (audioReceiver == null)
		{
			final IntentFilter audioFilter = new IntentFilter();
			audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (downloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		if (cacheReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
	    
	    // audioService was cleared in onStop, so this usually returns early; onServiceConnected
	    // calls it again once bound.
	    updateProgress();
	}
	
	/**
	 * Saves the cache, unbinds both services, unregisters the receivers and clears the cached
	 * views; a null seekBar also ends the progressUpdater chain.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Ask the cache service to save its state.
		//
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
	    }
		
	    if (cacheBound)
	    {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
	    }
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}
	
	@Override
	protected void onToolbarSwatchReady(int hexRgb, int hexRgbText)
	{
		// A swatch of 0xFFFFFFFF leaves the backgrounds as they are; otherwise the controls and
		// header take the toolbar colour.
		if (hexRgb != 0xFFFFFFFF)
		{
			toolbarColor = hexRgb;
			
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
			
			LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null)
			{
				episodeHeaderLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		// A text colour of 0xFFFFFFFF makes applyThemeColor derive the accent from the toolbar
		// theme.
		applyThemeColor(hexRgbText);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	/**
	 * Lets an existing instance show another track: the manager's current playlist replaces ours
	 * when it has one, and a valid TRACK_INDEX is shown.
	 */
	@Override
	public void onNewIntent(final Intent intent)
	{
		if (intent == null) return;
		
		setIntent(intent);
		
		Playlist newPlaylist = Podcast24392_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null)
		{
			playlist = newPlaylist;
		}
		
    	int index = intent.getIntExtra("TRACK_INDEX", -1);
		if (index != -1)
		{
			showTrack(index);
		}
	}

	@Override
	public void onBackPressed()
	{
		// finish() runs before the default back handling.
		finish();
		super.onBackPressed();
	}
}
