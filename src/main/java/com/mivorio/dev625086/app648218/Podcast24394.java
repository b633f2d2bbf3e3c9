/*
 * An Android activity that lists a podcast playlist in a RecyclerView, plays it through a bound
 * AudioService and downloads episodes through a bound AudioCacheService. onCreate either builds
 * the playlist straight from resource arrays or asks Podcast24394_PlaylistManager to load or
 * expand it, and the manager's broadcasts then hand back the finished Playlist. onStart binds both
 * services and registers four local broadcast receivers; onStop saves state, unbinds and
 * unregisters them, so the two methods must stay paired. The playlist field is shared with the
 * service: when both refer to the same playlist, the activity adopts the service's object, so
 * changes made here reach playback. Commands go to the service as intents sent with startService,
 * while CacheSyncTask reconciles cache statuses with the files on disk and redraws the list.
 */
package com.mivorio.dev625086.app648218;

import android.Manifest;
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev625086.app648218.AudioService.PlaybackState;
import com.mivorio.dev625086.app648218.CacheItem.CacheStatus;
import com.mivorio.dev625086.app648218.Playlist.RepeatMode;
import com.mivorio.dev625086.app648218.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and as both episode-click and context-menu
 * listener for PlaylistAdapter; refreshAdapter passes this activity to the adapter in all three
 * roles.
 */
public class Podcast24394 
		  extends MivorioActivity
		  implements View.OnClickListener,
			  PlaylistAdapter.OnEpisodeClickListener, 
			  PlaylistAdapter.ContextMenuListener
{
	/**
	 * These constants are passed to Analytics.trackEvent from the play, stream, download-and-play
	 * and refresh handlers.
	 */
	private static final String ANALYTICS_ACTIVITY_TYPE = "Podcast";
	private static final String ANALYTICS_ACTIVITY_NAME = "Podcast24394";
	private static final String ANALYTICS_ACTION_REFRESH = "Refresh";
	private static final String ANALYTICS_ACTION_PLAY = "Play";
	
	/**
	 * The playlist manager loads from and saves to this file name, and createPlayIntent puts it in
	 * the load PendingIntent it hands to the audio service.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast24394_playlist.json";
	/**
	 * refreshPlaylist builds the playlist name as this folder plus "/podcast_playlist_4"; onCreate
	 * writes the same name as one literal, so the two must be kept equal.
	 */
	private static final String PLAYLIST_FOLDER = "Podcast24394";
	/**
	 * Given as itemClass to the builder in refreshPlaylist; onCreate repeats the same string
	 * inline.
	 */
	private static final String PLAYLIST_CLASS = "com.mivorio.dev625086.app648218.Podcast24394_Episode";
	
	/**
	 * Merged into the cache service after it switches to "audio_cache.dat"; a LOADED broadcast
	 * naming either file starts a new CacheSyncTask.
	 */
	private static final String AUDIO_CACHE_FILENAME = "Podcast24394_cache.dat";
	
	/**
	 * Context menu group ids. onCreateItemContextMenu adds every entry with one of these groups
	 * and the row position as item id, and onContextItemSelected dispatches on the group.
	 */
	private static final int TRACK_ITEM_CLASS_GROUP = 6;
	
	/**
	 * Groups 1 to 3 are also used as request codes for WRITE_EXTERNAL_STORAGE and for
	 * pendingRequestCode, so onRequestPermissionsResult can map a result back to the ringtone type
	 * that asked for it.
	 */
	private static final int RINGTONE_CLASS_GROUP = 1;
	private static final int NOTIFICATION_SOUND_CLASS_GROUP = 2;
	private static final int ALARM_SOUND_CLASS_GROUP = 3;
	private static final int SHARE_SOUND_CLASS_GROUP = 4;
	
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_GROUP = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int CONTEXT_MENU_STREAM_GROUP = 14;
	private static final int CONTEXT_MENU_PLAY_GROUP = 15;
	private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
	private static final int CONTEXT_MENU_STOP_GROUP = 17;
	private static final int CONTEXT_MENU_REWIND_GROUP = 18;
	private static final int CONTEXT_MENU_DELETE_GROUP = 19;
	
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending ringtone action.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	
	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Track index that refreshAdapter and the audio connection auto-play when pendingAutoPlay is
	 * set and the start intent named no track.
	 */
	private static final int INITIAL_SCROLL_TRACK = 0;
	
	/**
	 * Static, so every instance of this activity shares it; it decides whether download entries
	 * appear in the context menu.
	 */
	private static boolean downloadMenuEnabled = true;
	
	/**
	 * Keys in this activity's own preferences. saveScrollPosition writes all three;
	 * restoreScrollPosition reads back only LIST_INDEX.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	
	/**
	 * Static and shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Builds the PLAY intent for AudioService with the track index, player type 2, the manager
	 * prefix and a PendingIntent around Podcast24394_PlaylistManager.createLoadIntent for
	 * PLAYLIST_FILENAME.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String nowPlayingText)
	{
		Intent playIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);
		
		playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

		// A null playlist yields an intent with no playlist id extra at all, rather than a
		// placeholder id.
		if (playlist != null)
			playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
		playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast24394_PlaylistManager.getPrefix());
		// An empty title is left out, so the extra is either absent or non-empty.
		if (nowPlayingText != null && !nowPlayingText.isEmpty())
			playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", nowPlayingText);

		// A fresh request code keeps this load PendingIntent apart from earlier ones. With no flag
		// but FLAG_IMMUTABLE (which Android 12 and later demand), an equal intent under a reused
		// code would return the earlier PendingIntent with its old extras.
		Intent loadIntent = Podcast24394_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
		
		return playIntent;
	}
	
	/**
	 * The caller supplies the request code. With no flag but FLAG_IMMUTABLE (which Android 12 and
	 * later demand), the same code on an equal intent returns
	 * the PendingIntent created first, extras unchanged. Callers therefore pass a fresh id from
	 * RequestCodes.next().
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String nowPlayingText, int requestCode)
	{
		Intent playIntent = createPlayIntent(context, playlist, trackIndex, nowPlayingText);
		// The download-and-play path hands this PendingIntent to the cache service, either
		// directly in downloadFile or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent.
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
		
		return pendingIntent;
	}
	
	/**
	 * Remember which ringtone group and which row asked for permission while the write-settings
	 * screen or the storage-permission dialog is open; -1 in either means nothing pending, and
	 * every outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * The playlist shown in the list. onServiceConnected may swap it for the service's own
	 * Playlist object when isSamePlaylist matches, after which shuffle and repeat changes here act
	 * on the service's playlist too.
	 */
	private Playlist playlist;
	/**
	 * Filled from the binder in onServiceConnected and nulled in onDestroy; every use checks it
	 * for null because commands can arrive before binding finishes.
	 */
	private AudioService audioService;
	/**
	 * serviceStartRequested stops onStart and c from issuing a second bindService while one is
	 * still pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private ServiceConnection audioConnection;
	private boolean serviceStartRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Set from the binder in cacheConnection and nulled in onStop; while it is null, download and
	 * delete fall back to intents sent with startService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Like serviceStartRequested, this keeps onStart from binding the cache service twice before
	 * the connection arrives.
	 */
	private boolean cacheBindRequested;
	private ServiceConnection cacheConnection;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private CacheSource cacheSource;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Each flag gates both the context menu entry and the handling in onContextItemSelected.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	
	/**
	 * shareEnabled gates the share entry of the context menu; shareMenuVisible keeps or removes
	 * the toolbar share action in onCreateOptionsMenu.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	
	/**
	 * Updated by onToolbarSwatchReady only when the primary colour is not -1.
	 */
	private int toolbarSwatch;
	private int toolbarColor = -536870913;
	private int toolbarTextColor = -536870913;
	/**
	 * Last text shown in the track title view; saved in the bundle and shown again by onCreate.
	 */
	private String statusText;	
	/**
	 * Toggled on each blinkTimer tick, so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the main thread, so runnables posted here run on the UI thread even when posted
	 * from task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * One Toast is kept and its text replaced, so rapid shuffle or repeat taps update a single
	 * toast instead of queueing many.
	 */
	private Toast toast = null;
	
	/**
	 * These views are looked up lazily; onStop nulls trackTitleView and progressBar so they are
	 * found again after the activity restarts.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * -1 marks it unset; onCreate fills it from AppUtils.getAppThemeId and the share fallback
	 * passes it to AppUtils.getAppName.
	 */
	int accentColor = -1;
	
	/**
	 * trackInfoView is the inflated track info layout, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Cleared in onCreate; when set, refreshAdapter or the audio connection plays track 0 once and
	 * clears it again.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Null while the menu is not built or refresh is removed; startRefreshAnimation then defers
	 * through startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * needRefreshAction keeps the refresh item in the options menu; playlistExpandable is true
	 * when the resource arrays describe a playlist the manager must load or expand. Both are saved
	 * in the bundle.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	
	/**
	 * True while the track info dialog is up; saved in the bundle and used by onCreate to choose
	 * the load age.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int initialRotation = -1;
	/**
	 * Track index taken from the start intent's "AutoPlayTrack" extra on a fresh start; -1 means
	 * none, and it is reset to -1 after one auto-play attempt.
	 */
	private int autoPlayTrack = -1;
	
	// Values shown in the track info dialog
	String trackTitle;
	/**
	 * Filled by fillTrackInfo or the track info callbacks, saved in the bundle, and read by
	 * onPrepareDialog; an empty or null value hides that section.
	 */
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	
	/**
	 * The item whose info is being fetched; saved as a Parcelable so a recreated activity shows
	 * the progress dialog and fetches again.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because it is read and written across threads; compared against a stream uri by
	 * isNewBadHtml and saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Each tick flips the current time view: starting with blinkVisible false, the first tick
	 * hides it and sets the flag, the second shows it, and so on.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Reads the service position once a second; -1 means no position, so the bar gets -1 and the
	 * time reads "0:00". It reposts itself only while the service is playing, so it stops by
	 * itself once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else {
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						progressBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text from the item: a title with artist, album or date gets them in
	 * parentheses, separated by commas, followed by a space and the url. For example title "Ep 5",
	 * artist "Ann" and a date give "Ep 5 (Ann, <formatted date>) <url>". A blank title yields the
	 * url alone, and a null item yields an empty string; either result is wrapped in the
	 * listening_to resource.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null) {
			String nowPlayingTitle = item.title;
			if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
				String composer = item.artist;
				String conductor = item.album;
				String yearRecorded = item.publishedDate;
				boolean hasComposer = composer != null && composer.length() > 0;
				boolean hasConductor = conductor != null && conductor.length() > 0;
				boolean hasYear = yearRecorded != null && yearRecorded.length() > 0;
				if (hasComposer || hasConductor || hasYear) {
					String label = nowPlayingTitle + " (";
					if (hasComposer) {
						label += composer;
						if (hasConductor)
							label += ", " + conductor;
						if (hasYear)
							label += ", " + DateUtils.formatDateTime(this,
								DateParser.parse(yearRecorded).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasConductor) {
						label += conductor;
						if (hasYear)
							label += ", " + DateUtils.formatDateTime(this,
								DateParser.parse(yearRecorded).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasYear) {
						label += DateUtils.formatDateTime(this,
							DateParser.parse(yearRecorded).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					nowPlayingTitle = label + ")";
				}
				nowPlaying = (nowPlayingTitle.length() > 0 ? nowPlayingTitle + " " : nowPlayingTitle) + item.url;
			}
			else if (item.url != null && item.url.length() > 0)
				nowPlaying = item.url;
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Produces "podcast_event" from the activity type.
	 */
	private static String getAnalyticsEventName()
	{
		return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
	}
	
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored. The playlist is published
	 * through Podcast24394_PlaylistManager.setCurrentPlaylist before Podcast24394_Episode is
	 * launched through AdLoader with the row index in TRACK_INDEX.
	 */
	@Override
	public final void onEpisodeClick(int position)
	{
		if (position < 0)
			return;
		Intent intent = new Intent(this, Podcast24394_Episode.class);
		// CLEAR_TOP brings back an Episode activity already in the task and closes anything above
		// it, rather than stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast24394_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.launch(this, new IntentLauncher(this, intent));
	}

	/**
	 * Builds the long-press menu for one row. Downloadable remote items that are not yet cached
	 * get cache-oriented entries; all other items get play, pause, stop, rewind and delete
	 * according to playback state. Ringtone, notification, alarm and share entries follow when
	 * enabled, and track info is added every time.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null)
			menu.setHeaderTitle(item.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null) {
			// The row counts as current only when the service plays this same playlist and the row
			// is its active index.
			boolean isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position));

			if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasCachedFile(item.url)) {
				if (downloadMenuEnabled) {
					CacheStatus status = audioCacheService.getStatus(item.url);
					// Download entries are offered only while the item is not queued, downloading,
					// downloaded or playing; download-and-play is also withheld while the item
					// streams.
					if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING &&
							status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
						if (audioCacheService.getStatus(item.url) != CacheStatus.STREAMING)
							menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(CONTEXT_MENU_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
					}
				}
				if (audioCacheService.getStatus(item.url) == CacheStatus.DOWNLOADING)
					menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
				// A queued item still offers streaming, because QUEUED is not among the excluded
				// statuses.
				CacheStatus streamStatus = audioCacheService.getStatus(item.url);
				if (streamStatus != CacheStatus.STREAMING && streamStatus != CacheStatus.DOWNLOADING &&
						streamStatus != CacheStatus.DOWNLOADED && streamStatus != CacheStatus.PLAYING)
					menu.add(CONTEXT_MENU_STREAM_GROUP, position, 0, R.string.audio_context_menu_stream);
				if (isCurrent && audioService.isPlaying())
					menu.add(CONTEXT_MENU_PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
				// A paused or playing current item gets stop, plus rewind once its position is
				// past 0; a non-current item gets rewind when the cache holds a saved position
				// above 0.
				if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(CONTEXT_MENU_STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getCurrentPosition() > 0)
						menu.add(CONTEXT_MENU_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
				}
				else if (audioCacheService.getSavedPosition(item.url) > 0)
					menu.add(CONTEXT_MENU_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
			}
			else {
				// This branch reads the playlist's own playbackState rather than asking the
				// service, so it relies on the state copied in by cachePlaylistAndSync.
				PlaybackState state = playlist.playbackState;
				if (!isCurrent || state != PlaybackState.Playing)
					menu.add(CONTEXT_MENU_PLAY_GROUP, position, 0, R.string.audio_context_menu_play);
				if (isCurrent) {
					if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
						menu.add(CONTEXT_MENU_PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
					if (state != PlaybackState.Stopped)
						menu.add(CONTEXT_MENU_STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getCurrentPosition() > 0)
						menu.add(CONTEXT_MENU_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
				}
				else if (audioCacheService.getSavedPosition(item.url) > 0)
					menu.add(CONTEXT_MENU_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
				
				// Delete is offered only when the cache reports a file for the url.
				if (item != null && audioCacheService.hasCachedFile(item.url))
					menu.add(CONTEXT_MENU_DELETE_GROUP, position, 0, R.string.audio_context_menu_delete);
			}
		}
		
		if (canSetRingtone) {
			menu.add(RINGTONE_CLASS_GROUP, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (canSetNotificationSound) {
			menu.add(NOTIFICATION_SOUND_CLASS_GROUP, position, 0, R.string.audio_context_menu_notification);
		}
		if (canSetAlarmSound) {
			menu.add(ALARM_SOUND_CLASS_GROUP, position, 0, R.string.audio_context_menu_alarm);
		}
		if (shareEnabled) {
			menu.add(SHARE_SOUND_CLASS_GROUP, position, 0, R.string.audio_context_menu_share);
		}
		menu.add(TRACK_ITEM_CLASS_GROUP, position, 0, R.string.audio_context_menu_track_info);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast24394_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ANALYTICS_ACTIVITY_TYPE;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity classes come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static ParentChecker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Called when the user returns from the system write-settings screen. If the permission was
	 * granted there, the pending ringtone action moves on to the storage permission step;
	 * otherwise the pending group and row are dropped. Every result still reaches the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSystemSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Handles the player buttons. Play, pause and stop do nothing until the audio service is
	 * bound; prev and next act on the service when it plays this playlist and otherwise only move
	 * the playlist's own cursor.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The playlist is handed over before the intent so the service plays this list;
				// without a playlist the intent asks for track 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
				startService(intent);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE,
					ANALYTICS_ACTION_PLAY, ANALYTICS_ACTIVITY_NAME);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// While the service plays this playlist, prev is the service's rewind action;
			// otherwise moveToPrevious shifts the local cursor and the whole list is redrawn to
			// move the highlight.
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				// Advancing with MANUAL as the reason lets the playlist apply its shuffle and
				// repeat rules for a user skip.
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE starting from getShuffleMode; with no
			// playlist only the toast changes.
			ShuffleMode shuffleMode;
			String message;
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				shuffleMode = ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			// The playlist is the service's too while it plays this playlist.
			if (playlist != null)
				playlist.shuffleMode = shuffleMode;
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(message);
			toast.show();
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the cycle
			// starts from OFF, so the first tap always selects ONE_TRACK. This local statusText
			// only feeds the toast and does not touch the field.
			String statusText = null;
			switch (playlist != null ? playlist.repeatMode : getRepeatModeOff()) {
				case OFF:
					statusText = getString(R.string.repeating_current_song);
					setRepeatMode(RepeatMode.ONE_TRACK, statusText);
					break;
				case ONE_TRACK:
					statusText = getString(R.string.repeating_all_songs);
					setRepeatMode(RepeatMode.ALL_TRACKS, statusText);
					break;
				case ALL_TRACKS:
					statusText = getString(R.string.repeat_is_off);
					setRepeatMode(RepeatMode.OFF, statusText);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The item id is the row position set in onCreateItemContextMenu and the group picks the
	 * action. An id of -1 and unknown groups go to the superclass; every handled group returns
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		if (groupId == TRACK_ITEM_CLASS_GROUP) {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null) {
					// The item is stored before showDialog, because onPrepareDialog for the
					// progress dialog starts the fetch from pendingTrackItem.
					pendingTrackItem = trackItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
		}
		else {
			switch (groupId) {
				case RINGTONE_CLASS_GROUP:
					if (canSetRingtone) {
						// Two permissions are needed in order: write-settings is checked here,
						// then setRingtoneWithPermission checks storage; without the first, the
						// user is sent to the settings screen and onActivityResult resumes.
						if (canWriteSystemSettings())
							setRingtoneWithPermission(RINGTONE_CLASS_GROUP, itemId);
						else
							requestWriteSettingsPermission(RINGTONE_CLASS_GROUP, itemId);
					}
					break;
				case NOTIFICATION_SOUND_CLASS_GROUP:
					if (canSetNotificationSound) {
						if (canWriteSystemSettings())
							setRingtoneWithPermission(NOTIFICATION_SOUND_CLASS_GROUP, itemId);
						else
							requestWriteSettingsPermission(NOTIFICATION_SOUND_CLASS_GROUP, itemId);
					}
					break;
				case ALARM_SOUND_CLASS_GROUP:
					if (canSetAlarmSound) {
						if (canWriteSystemSettings())
							setRingtoneWithPermission(ALARM_SOUND_CLASS_GROUP, itemId);
						else
							requestWriteSettingsPermission(ALARM_SOUND_CLASS_GROUP, itemId);
					}
					break;
				// Shares the row's label as plain text; a missing playlist or item shows an error
				// toast and sends nothing.
				case SHARE_SOUND_CLASS_GROUP:
					if (shareEnabled) {
						String nowPlaying;
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem nowPlayingItem = playlist.getItem(itemId);
							if (nowPlayingItem != null) {
								nowPlaying = buildTrackLabel(nowPlayingItem);
								if (nowPlaying.length() == 0)
									nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								nowPlaying = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, nowPlaying, Toast.LENGTH_LONG).show();
							}
						}
						else {
							nowPlaying = getString(R.string.error_no_playlist);
							Toast.makeText(this, nowPlaying, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP:
				case CONTEXT_MENU_DOWNLOAD_GROUP:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						// Streams are excluded even when marked downloadable, so only finite files
						// are queued.
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.sourceType.isStream()) {
							if (groupId == CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP) {
								// A new request code per request keeps each track's play intent
								// distinct, as the javadoc on createPlayPendingIntent requires.
								int requestCode = RequestCodes.next();
								PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, itemId, trackItem.title, requestCode);
								if (pendingIntent != null) {
									if (audioCacheService != null)
										audioCacheService.downloadFile(trackItem.url, false, true, pendingIntent);
									else {
										Intent downloadIntent = new Intent(
												"com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(),
												AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", trackItem.url);
										downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT",
											pendingIntent);
										startService(downloadIntent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
									Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE,
										ANALYTICS_ACTION_PLAY, ANALYTICS_ACTIVITY_NAME);
								}
								else {
									String errorMessage = getString(R.string.error_unable_to_start_audio_service);
									Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
								}
							}
							else {
								if (audioCacheService != null)
									audioCacheService.download(trackItem.url, false);
								else {
									Intent downloadIntent = new Intent(
											"com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", trackItem.url);
									downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				// Cancel needs a bound cache service; it has no intent fallback.
				case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP:
					if (playlist != null && audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null)
							audioCacheService.cancelDownload(trackItem.url);
					}
					break;
				// Stream and play both go through c, which starts playback from the cached saved
				// position.
				case CONTEXT_MENU_STREAM_GROUP:
				case CONTEXT_MENU_PLAY_GROUP:
					c(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE,
						ANALYTICS_ACTION_PLAY, ANALYTICS_ACTIVITY_NAME);
					break;
				case CONTEXT_MENU_PAUSE_GROUP:
					// isCurrent is checked again because playback may have moved on between
					// building the menu and choosing the entry.
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isActiveIndex(itemId);
						if (isCurrent) {
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case CONTEXT_MENU_STOP_GROUP:
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isActiveIndex(itemId);
						if (isCurrent) {
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				// For the current track this seeks the player to 0 and clears the saved progress;
				// for any other track only the saved progress is cleared. The list is redrawn in
				// either case so progress shown in the row resets.
				case CONTEXT_MENU_REWIND_GROUP:
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isActiveIndex(itemId);
						boolean updateAdapter = false;
						if (isCurrent) {
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUrl(itemId), 0);
							updateAdapter = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(itemId), 0);
							updateAdapter = true;
						}

						if (updateAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Like download, delete falls back to a DELETE intent when the cache service is
				// not bound.
				case CONTEXT_MENU_DELETE_GROUP:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null) {
							if (audioCacheService != null)
								audioCacheService.deleteCachedFile(trackItem.url);
							else {
								Intent deleteIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", trackItem.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				
				default:
					return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Makes pos the current index, then starts the service's PLAY action for that track when both
	 * the adapter item and the service exist. A saved cache position of 0 or more is sent as
	 * SEEK_TO. If the service is not bound yet, the same intent is also used to bind it.
	 */
	private void c(final int pos)
	{
		if (playlist != null)
			playlist.setCurrentIndex(pos);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem)adapter.getItem(pos);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", pos);
			if (audioCacheService != null) {
				int seekPosition = audioCacheService.getSavedPosition(item.url);
				if (seekPosition >= 0)
					intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
			}
			startService(intent);
			// Nulling the title view makes the next setStatusText look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Sets up the list and both service connections before onStart binds them, restores saved
	 * state, reads the auto-play extra only on a fresh start, then chooses where the playlist
	 * comes from.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		this.setToolbarTitle(R.string.Podcast24394_activity_title);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (accentColor == -1)
			accentColor = AppUtils.getAppThemeId(this);
		
		// On connect the activity and service settle on one playlist object: if the service holds
		// a non-empty playlist for the same list, the activity adopts it; if the service holds
		// none or an empty one, it gets the activity's. A different non-empty playlist in the
		// service is left alone.
		audioConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder)service;
				audioService = (AudioService)binder.serviceReference.get();
				serviceBound = true;
				
				if (playlist != null && audioService != null) {
					Playlist apl = audioService.getPlaylist();
					if (apl != null && apl.size() != 0) {
						if (playlist.isSamePlaylist(apl)) {
							playlist = apl;
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(apl);
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}
					
					// Each connection starts a new sync so row statuses reflect the now-known
					// player state.
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute();
					// An explicit track from the start intent wins over a pending auto-play of the
					// first track. Both are cleared so auto-play happens once. As in
					// refreshAdapter, it starts only if the service is stopped, or paused on a
					// different playlist.
					boolean was = playlist.isSamePlaylist(audioService.getPlaylist());
					// Auto-play starts only when the service is stopped, or paused on another
					// playlist, so reconnecting never interrupts or restarts the current session.
					// For example autoPlayTrack 3 plays track 3; otherwise pendingAutoPlay plays
					// track 0.
					boolean mayStart = audioService.isStopped() ||
							(audioService.isPaused() && !was);
					if (autoPlayTrack >= 0) {
						if (mayStart)
							c(autoPlayTrack);
						autoPlayTrack = -1;
						pendingAutoPlay = false;
					}
					else if (pendingAutoPlay) {
						if (mayStart)
							c(INITIAL_SCROLL_TRACK);
						pendingAutoPlay = false;
					}
				}
				
				// Rebuilds the options menu so goto_current_track can appear now that the service
				// is known.
				supportInvalidateOptionsMenu();
			}
			
			@Override
			public void onServiceDisconnected(ComponentName arg0)
			{
				serviceBound = false;
			}
		};
		
		// The service first switches to the shared "audio_cache.dat" and then merges this
		// activity's own cache file into it; onStart repeats the same two calls when already
		// bound.
		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
				cacheBound = true;
				audioCacheService.switchToFile("audio_cache.dat");
				audioCacheService.mergeCacheFile(AUDIO_CACHE_FILENAME);
				// Caching is enabled in the player only when the player plays this playlist.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
						audioService.setCacheEnabled(true);
				}
				
				// Take over the current cache
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setCacheSource(audioCacheService);
				
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute();
			}
			
			// The adapter drops its cache source so rows stop reading from a disconnected service.
			@Override
			public void onServiceDisconnected(ComponentName arg0)
			{
				cacheBound = false;
				cacheSource = null;
				
				// Remove usage of old cache
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setCacheSource((CacheSource)null);
			}
		};
		
		// restoringTrackInfo is true when the dialog was showing or a fetch was in progress; the
		// playlist is then loaded with a maximum age of 0 instead of 24 hours.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Extras are read only on a fresh start, so rotating the screen never triggers the
		// auto-play again.
		Intent startIntent = getIntent();
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// When the manager is already loading or expanding, no second request is sent; its
		// broadcast will deliver the playlist. The flags are computed only on a fresh start, since
		// a restore already brought them back.
		if (Podcast24394_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasResources(this,
					R.array.Podcast24394_track_types,
					R.array.Podcast24394_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast24394_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		else {
			playlistExpandable = Playlist.hasResources(this,
				R.array.Podcast24394_track_types,
				R.array.Podcast24394_track_files);
			// An expandable playlist is loaded from PLAYLIST_FILENAME with a maximum age of 24 ×
			// 60 × 60 × 1000 = 86,400,000 ms; the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
			// continues from there.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24L * 60 * 60 * 1000 : 0L);
			}
			else {
				// Without the expansion resources, the playlist is built synchronously from the
				// title, file, description and type arrays and shown at once.
				Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
				b.name = "Podcast24394/podcast_playlist_4";
				b = b.withResources(this,
					R.array.Podcast24394_track_files,
					R.array.Podcast24394_track_titles,
					R.array.Podcast24394_track_descriptions,
					R.array.Podcast24394_track_types);
				b.source = Playlist.PlaylistSource.MANUAL;
				b.shuffleMode = getShuffleMode();
				b.repeatMode = RepeatMode.OFF;
				b.itemClass = "com.mivorio.dev625086.app648218.Podcast24394_Episode";
				playlist = b.build();

				refreshAdapter();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			initialRotation = display.getRotation();
	}

	/**
	 * The track info dialog is inflated each time it is created, and trackInfoView keeps the
	 * layout for onPrepareDialog and onSaveInstanceState. OK and cancel both clear
	 * showingTrackInfo, so a saved state no longer reopens the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView =	factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
				
			// Cancelling the progress dialog cancels the running fetch and removes the managed
			// dialog, so the next request creates it from scratch.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progress;
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share action is pinned to the toolbar or removed. The refresh item is kept only when
	 * needRefreshAction is set; if a refresh started before the menu existed, its animation begins
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Hands the inflater and menu to the MivorioActivity overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running track info fetch so its callback does not touch a destroyed activity.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent i;
		String statusText = null;
		
		int itemId = item.getItemId();
		switch (itemId) {
			// Opens the episode screen only when the service plays this playlist and a current
			// index exists; otherwise a toast explains. The item counts as handled either way.
			case R.id.goto_current_track:
				boolean nowPlayingOK = false;
				if (playlist != null && audioService != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (isCurrent && currentTrack != -1) {
						nowPlayingOK = true;
						i = new Intent(this, Podcast24394_Episode.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("TRACK_INDEX", currentTrack);
						Podcast24394_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(i);
						handled = true;
					}
				}
				if (!nowPlayingOK) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true; 
				}
				break;
						
			// Prefers the service's now-playing text, unless it equals the no_track string,
			// followed by the current item's url. Without an active service the label comes from
			// the playlist's current item, and an empty result falls back to the app name.
			case R.id.share:
				statusText = "";
				if (audioService != null && audioService.isActive()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track)))
						statusText = getString(R.string.listening_to, nowPlayingText);
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null) {
						if (statusText.length() > 0)
							statusText += " ";
						statusText += nowPlayingItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					statusText = buildTrackLabel(playlist.getCurrentItem());
				}
				if (statusText.length() == 0)
					statusText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, statusText);
				startActivity(i);
				handled = true;
				break;
				
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
				
			// The shuffle menu items change only the playlist; while the service shares this
			// playlist object, playback follows.
			case R.id.shuffle_mode_on:
				if (playlist != null) {
					playlist.shuffleMode = ShuffleMode.SHUFFLE;
					handled = true;
				}
				break;
				
			case R.id.shuffle_mode_off:
				if (playlist != null) {
					playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
					handled = true;
				}
				break;
				
			// statusText is still null here, so setRepeatMode changes the mode without a toast.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, statusText);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, statusText);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, statusText);
					handled = true;
				}
				break;
			
			case R.id.refresh:
				// Saving the scroll first lets refreshAdapter return to the same row once the
				// expanded playlist arrives.
				saveScrollPosition();
				refreshPlaylist();
				handled = true;

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE,
					ANALYTICS_ACTION_REFRESH, ANALYTICS_ACTIVITY_NAME);
				break;

			case R.id.preferences:
				i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				handled = true;
				break;
				
			default:
				break;
		}
		
		if (handled)
			return true;

		return super.onOptionsItemSelected(item);
	}

	/**
	 * configurationRetained goes back to false; onRetainCustomNonConfigurationInstance sets it
	 * again only when the activity is kept across a configuration change.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
		configurationRetained = false;
	}
	
	/**
	 * Fills the managed dialogs each time they are shown. The track info dialog gets one section
	 * per field, with heading, divider and text hidden when the value is null or empty. The
	 * progress dialog starts the background fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView tv;
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// A missing title shows the track_has_no_title resource rather than an
						// empty line.
						String title = trackTitle != null && trackTitle.length() > 0 ?
							trackTitle : getString(R.string.track_has_no_title);
						tv.setText(title);
					}
					
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because the ScrollView has no layout yet,
								// and scrolling before layout would have no effect; this restores
								// the offset saved before rotation.
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
				break;
				
			case DIALOG_GETTING_TRACK_INFO:
				if (pendingTrackItem != null) {
					AudioItem item = pendingTrackItem;
					// Streams fetch status-page info, local assets read metadata from the asset
					// file, and any other item is fetched remotely; each task reports to a
					// callback holding this activity and the item.
					if (item.sourceType.isStream()) {
						// Only a uri that differs from the last one whose status page failed is
						// fetched again. Repeating the same failing uri shows the dialog at
						// once with empty stream info.
						if (isNewBadHtml(item.url)) {
							pendingTrackItem = item;
							RemoteTrackInfoTask.Listener callback = new Podcast24394StreamInfoListener(this, item);
							trackInfoTask = new RemoteTrackInfoTask(callback);
							((RemoteTrackInfoTask)trackInfoTask).execute(item.url);
						}
						else
							showTrackInfo(item, StreamInfo.empty());
					}
					else {
						pendingTrackItem = item;
						TrackInfoCallback callback = new Podcast24394TrackInfoResultCallback(this, item);
						if (item.isLocalAsset()) {
							trackInfoTask = new AssetMetadataTask(callback);
							try {
								String fileName = item.url;
								// A non-empty asset folder is prefixed: folder "podcast" and url
								// "ep1.mp3" open "podcast/ep1.mp3".
								if (playlist != null && playlist.assetDir != null && !"".equals(playlist.assetDir))
									fileName = playlist.assetDir + "/" + fileName;
								((AssetMetadataTask)trackInfoTask).execute(getAssets().openFd(fileName));
							}
							catch (IOException e) {
								// When the asset cannot be opened, the fetch state is cleared and
								// the dialog is shown from the item alone through
								// Podcast24394ShowTrackInfoRunnable.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Podcast24394ShowTrackInfoRunnable(this, item));
								}
							}
						}
						else {
							trackInfoTask = new RemoteMetadataTask(callback);
							((RemoteMetadataTask)trackInfoTask).execute(item.url);
						}
					}
				}
				else {
					// With no pending item, an error runnable is posted instead of starting a
					// fetch.
					if (handler != null) {
						handler.post(new Podcast24394TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * goto_current_track is visible only when the service plays this playlist and it has a current
	 * index, the same test onOptionsItemSelected applies.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean isCurrent = false;
			if (playlist != null && audioService != null) {
				isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				isCurrent = isCurrent && currentTrack != -1;
			}
			item.setVisible(isCurrent);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes are the ringtone groups, so a grant calls setAsRingtone with the matching
	 * RingtoneManager type for the remembered row. Pending values are cleared afterwards whatever
	 * the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean handled = false;
		switch (requestCode) {
			case RINGTONE_CLASS_GROUP:
				handled = true;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case NOTIFICATION_SOUND_CLASS_GROUP:
				handled = true;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			
			case ALARM_SOUND_CLASS_GROUP:
				handled = true;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		
		if (!handled)
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * On return to an expandable playlist, an EXPANDED status triggers a new expansion and a SAVED
	 * status reloads the saved file if it is under 24 hours old; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable) {
			AdLoader.reload();
			PlaylistStatus status = Podcast24394_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				refreshPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24L * 60 * 60 * 1000);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
	}
	
	private boolean configurationRetained;
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The track info scroll offset is read from the live dialog only while it shows; otherwise no
	 * offset is written and onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		
	}

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	
	/**
	 * Binds the audio service with a START intent and BIND_AUTO_CREATE, and both starts and binds
	 * the cache service so it keeps running after onStop unbinds. An already bound cache service
	 * just re-selects and merges its files. Receivers are registered only when null, matching
	 * onStop, which unregisters and nulls them.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, AudioService.class);
			// Player type 2 is the same value createPlayIntent and c send.
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			// BIND_IMPORTANT asks the system to treat the cache service as important as this
			// foreground activity.
			bindService(cacheIntent, cacheConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else {
			if (cacheBound && audioCacheService != null) {
				audioCacheService.switchToFile("audio_cache.dat");
				audioCacheService.mergeCacheFile(AUDIO_CACHE_FILENAME);
			}
		}
		// Local broadcasts from the cache service for download, status, delete, load, cancel and
		// error events.
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
	    	intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24394.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.Podcast24394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.Podcast24394.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.Podcast24394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev625086.app648218.Podcast24394.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync, unbinds the audio service, detaches the cache from the adapter and asks for the cache
	 * to be saved while the service reference is still held, then unbinds the cache and
	 * unregisters every receiver.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Podcast24394_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistState();
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		// Remove usage of cache
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheSource((CacheSource)null);
		
		// This runs before audioCacheService is nulled below, so requestSaveCache still receives
		// the bound service.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		progressBar = null;
		
		stopRefreshAnimation();

	}

	/**
	 * Reacts only while the service plays this playlist. A state change redraws every row, a
	 * position change moves the progress bar when one is attached, and an error message goes to
	 * the status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver()
		{
			
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlaylistActive())
				return;
			
			if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
				intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					progressBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				}
			}
			else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Do nothing
			}
			else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			}
			else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}
		
	}
	
	/**
	 * Keeps rows in step with the cache: status changes redraw, a deletion toasts only for urls in
	 * this playlist, a load of either cache file re-runs the sync, and non-empty errors are
	 * toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver()
		{
			
		}

	    @Override
    	public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();

	    	if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	    		RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (playlist != null)
						playlist.indexOf(filename);
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (playlist != null && playlist.indexOf(filename) != -1) {
						String message = getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast24394.this, message, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				if (filename != null &&
					(filename.equals("audio_cache.dat") ||
					 filename.equals(AUDIO_CACHE_FILENAME))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute();
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null)
						a.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Do nothing
			}
			else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(Podcast24394.this, errorMessage, Toast.LENGTH_LONG).show();
			}
	    }
		
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!"com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist replaces the field,
	 * gets repeat OFF and the current shuffle mode, carries the service's track over, refreshes
	 * the list and is passed to the service. A missing saved playlist starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev625086.app648218.Podcast24394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playlistActive = false;
				// The service counts as active for this list when it holds no playlist or the same
				// one; this is decided before the field is replaced. With no service it stays
				// false, so the later audioService calls are skipped.
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					playlistActive = p == null || p.isSamePlaylist(playlist);
				}
				RepeatMode repeatMode = getRepeatModeOff();
				// Read before the field is replaced, so the user's shuffle choice survives a
				// reload.
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast24394_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					cachePlaylistAndSync(playlist);
					refreshAdapter();
					// Only a loaded playlist is saved here; refreshPlaylist asks the manager to
					// save after expanding.
					savePlaylistState();
					if (playlistActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev625086.app648218.Podcast24394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			}
			else if ("com.mivorio.dev625086.app648218.Podcast24394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistActive = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					playlistActive = p == null || p.isSamePlaylist(playlist);
				}
				RepeatMode repeatMode = getRepeatModeOff();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast24394_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					cachePlaylistAndSync(playlist);
					refreshAdapter();
					if (playlistActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev625086.app648218.Podcast24394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			}
			else if ("com.mivorio.dev625086.app648218.Podcast24394.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a string that
					// names no constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int color2)
	{
		if (colorPrimary != -1)
			toolbarSwatch = colorPrimary;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Publishes an empty playlist carrying the name, source, modes and item class through
	 * setCurrentPlaylist, then sends EXPAND with the four resource array ids and the file name,
	 * asking for a save afterwards. The PLAYLIST_EXPANDED broadcast stops the refresh animation.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24394.PlaylistManager.action.EXPAND", null,
			getApplicationContext(),
			Podcast24394_PlaylistManager.class);
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
		b.name = PLAYLIST_FOLDER + "/" + "podcast_playlist_4";
		b.source = Playlist.PlaylistSource.MANUAL;
		b.shuffleMode = getShuffleMode();
		b.repeatMode = RepeatMode.OFF;
		b.itemClass = PLAYLIST_CLASS;
		Podcast24394_PlaylistManager.setCurrentPlaylist(b.build());
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24394_track_files);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24394_track_titles);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24394_track_descriptions);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24394_track_types);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use, with this activity as its three listeners, or swaps the
	 * playlist and cache source into the existing one, then restores the saved scroll row. A
	 * pending auto-play runs under the same stopped-or-paused-elsewhere rule as the audio
	 * connection and is cleared either way.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24394));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCacheSource(audioCacheService);
			}
		}
		restoreScrollPosition();
		
		if (playlist != null && audioService != null) {
			if (pendingAutoPlay || autoPlayTrack >= 0) {
				boolean was = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !was)) {
					// A negative autoPlayTrack means the request came from pendingAutoPlay, so
					// track 0 plays.
					int autoPlayAtTrack = autoPlayTrack < 0 ? INITIAL_SCROLL_TRACK : autoPlayTrack;
					c(autoPlayAtTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
		}
	}
	
	/**
	 * maxAge is in milliseconds and goes to the manager in the MAX_AGE_MILLISECS extra.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24394.PlaylistManager.action.LOAD", null,
			this,
			Podcast24394_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Runs off the main thread to bring cache entries in line with the files on disk and the
	 * player state. Flagged entries whose file is gone lose the flag; unflagged DOWNLOADED entries
	 * gain it when the file exists or drop to NONE. It returns whether anything changed.
	 */
	final class CacheSyncTask
		extends AsyncTask<Void, Void, Boolean>
	{
		
		public CacheSyncTask()
		{
		}
		
		@Override
		protected Boolean doInBackground(Void... ignored)
		{
			// A local copy keeps one service reference through the loop even if onStop nulls the
			// field on the main thread.
			final AudioCacheService audioCacheService = Podcast24394.this.audioCacheService;
			boolean changes = false;
			if (playlist != null && audioCacheService != null) {
				// Readable external storage is taken as a sign that cached files can be checked;
				// writable storage allows queued downloads to restart.
				boolean haveCacheFile = StorageUtils.isExternalStorageReadable();
				boolean autoDownload = StorageUtils.isExternalStorageWritable();
				if (audioService != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// comparison item for every row.
					AudioItem currentItem = isCurrent ?
						audioService.getCurrentItem() : AudioItem.empty();
					for (int n = 0, count = playlist.size(); n < count && !isCancelled(); n++) {
						AudioItem item = playlist.getItem(n);
						if (item != null) {
							String uri = item.url;
							boolean current = item.isSameTrack(currentItem);
							if (audioCacheService.isInCache(uri)) {
								CacheItem cacheItem =
									audioCacheService.getCacheItem(uri);
								// Synchronize status with loaded cache file(s)
								if (cacheItem.flagged) {
									if (!(haveCacheFile && isCachedFilePresent(cacheItem.fileName))) {
										audioCacheService.setFileFlag(uri, false);
										changes = true;
									}
								}
								else if (cacheItem.status == CacheStatus.DOWNLOADED) {
									if (haveCacheFile && isCachedFilePresent(cacheItem.fileName))
										audioCacheService.setFileFlag(uri, true);
									else
										audioCacheService.setStatus(uri, CacheStatus.NONE);
									changes = true;
								}

								CacheStatus status = cacheItem.status;
								if (autoDownload && status == CacheStatus.QUEUED) {
									// Restart a queued download
									if (item.isDownloadable() && !item.sourceType.isStream())
										audioCacheService.download(item.url, false);
								}
								else if ((status == CacheStatus.PLAYING ||
											status == CacheStatus.STREAMING) &&
										(!isCurrent || !current)) {
									audioCacheService.setStatus(uri, CacheStatus.STOPPED);
									changes = true;
								}
							}

							// Reflect the player state on the current item of the current playlist
							if (isCurrent && current) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										audioCacheService.setStatus(uri, CacheStatus.STREAMING);
									else
										audioCacheService.setStatus(uri, CacheStatus.PLAYING);
									changes = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheStatus.PAUSED);
									changes = true;
								}
							}
						}
					}
				}
				else
					for (int n = 0, count = playlist.size(); n < count && !isCancelled(); n++) {
						AudioItem item = playlist.getItem(n);
						if (item != null) {
							String uri = item.url;
							if (audioCacheService.isInCache(uri)) {
								CacheItem cacheItem =
									audioCacheService.getCacheItem(uri);
								// Synchronize status with loaded cache file(s)
								if (cacheItem.flagged) {
									if (!(haveCacheFile && isCachedFilePresent(cacheItem.fileName))) {
										audioCacheService.setFileFlag(uri, false);
										changes = true;
									}
								}
								else if (cacheItem.status == CacheStatus.DOWNLOADED) {
									if (haveCacheFile && isCachedFilePresent(cacheItem.fileName))
										audioCacheService.setFileFlag(uri, true);
									else
										audioCacheService.setStatus(uri, CacheStatus.NONE);
									changes = true;
								}
							}
						}
					}
			}
			return Boolean.valueOf(changes);
		}
		
		@Override
		protected void onPostExecute(Boolean changes)
		{
			// The list is redrawn only when the task was not cancelled and changed at least one
			// entry.
			if (!isCancelled() && changes) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}

	}

	/**
	 * Null or empty file names count as absent; otherwise the path comes from the cache service
	 * and is checked with File.exists.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		final AudioCacheService audioCacheService = this.audioCacheService;
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playback state and current index. commit writes synchronously, so the values are stored
	 * before onPause returns.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null) {
			int anchorTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (anchorTrack == -1)
				anchorTrack = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);	// Prefs for this activity only
			if (prefs != null) {
				SharedPreferences.Editor newPrefs = prefs.edit();
				if (newPrefs != null) {
					newPrefs.putInt(LIST_INDEX, anchorTrack);
					if (playlist != null) {
						newPrefs.putString(PLAYER_STATE, playlist.playbackState.name());
						newPrefs.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					newPrefs.commit();
				}
			}
		}
	}

	/**
	 * With nothing saved, the list scrolls to row 0.
	 */
	private void restoreScrollPosition()
	{
		int anchorTrack = -1;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);	// Prefs for this activity only
		if (prefs != null) {
			anchorTrack = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(anchorTrack);
		}
	}

	/**
	 * Returns false for null, and for the uri whose status page last failed.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * With stream info, the title becomes the item title, two line separators and the now-playing
	 * text, and the status block lists online state, current and unique listeners, peak, maximum
	 * and bitrate on separate lines. Without it only the title and description are set. Artist,
	 * album and year are blanked, which hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		String status;
		// The empty instance is compared by reference, so only the exact object from
		// StreamInfo.empty() counts as no info.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String lineSep = System.getProperty("line.separator");
			trackTitle = streamInfo.getNowPlaying().length() > 0 ?
				item.title + lineSep + lineSep + streamInfo.getNowPlaying() : item.title;
			status = getString(streamInfo.online != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline) +
				lineSep +
				getString(R.string.metadata_current_listeners,
					Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) +
				lineSep +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) +
				lineSep +
				getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) +
				lineSep +
				getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
		}
		else {
			trackTitle = item.title;
			status = "";
		}
		trackShoutcast = status;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, so onSaveInstanceState stops saving a finished fetch, and
	 * posts the dialog work to the main thread because callers may run on a background callback.
	 * The progress dialog is removed before the info dialog opens, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
	 * (Podcast24394TrackInfoResultCallback, Podcast24394ShowTrackInfoRunnable) then fill every
	 * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * The track info dialog opens at its top, as showTrackInfo leaves it.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing to do before the dialog is shown: showDialog(DIALOG_TRACK_INFO) runs
	 * onPrepareDialog, which fills the dialog's views from the fields.
	 */
	void refreshTrackInfoViews()
	{
	}

	/**
	 * The view is looked up on first use and kept; onStop does not clear this one.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Keeps the ringtone group and row, then explains the request. OK opens the system
	 * write-settings screen for this package and the answer arrives in onActivityResult with code
	 * 50; cancel or dismissal drops the pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
				        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
				        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
				        break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream and, for ringtones only, the device has telephony. Only then does
	 * it start SetRingtoneService with the item, the asset folder and the ringtone type. Each
	 * failed check shows its own toast.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType)
	{
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemIndex))
					audioItem = playlist.getItem(itemIndex);
				
				if (audioItem != null) {
					if (audioItem.sourceType.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
						intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else {
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Throws IllegalArgumentException for any type other than alarm, notification or ringtone;
	 * every caller here passes one of those three.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		
		return getString(resId);
	}

	/**
	 * Second permission step: without WRITE_EXTERNAL_STORAGE it requests it, with a rationale
	 * first when the system asks for one, using the group as request code so
	 * onRequestPermissionsResult finishes the job. With the permission granted, the group maps
	 * straight to a RingtoneManager type and the pending values are cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		
		boolean permissionCheck =
			ContextCompat.checkSelfPermission(this,
	            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!permissionCheck) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String request = getString(R.string.file_save_permission_request);
				showPermissionRationale(request, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
					            // The button handler runs later, so it reads pendingRequestCode
					            // instead of the requestCode argument.
					            ActivityCompat.requestPermissions(Podcast24394.this,
					                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else {
			    // No explanation needed, we can request the permission.
			    ActivityCompat.requestPermissions(this,
			        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			switch (requestCode) {
				case RINGTONE_CLASS_GROUP:
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case NOTIFICATION_SOUND_CLASS_GROUP:
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case ALARM_SOUND_CLASS_GROUP:
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Passes a new playlist to the service, carrying the service's current track over first. If
	 * the service plays a different playlist, it returns without touching the service. The index
	 * is kept when it still matches the service's current item; otherwise the item is searched by
	 * identity, then by url. The playback state is copied before handing over.
	 */
	private void cachePlaylistAndSync(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When isSame reports that the service already holds the field's playlist, the
				// index search is skipped and only the state is copied.
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// Carry the service's current track over to the new playlist
					int pos = servicePlaylist.getCurrentIndex();
					if (pos == -1 ||
							!AudioItem.isSameItem(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
						AudioItem srcItem = audioService.getCurrentItem();
						if (srcItem != null) {
							pos = newPlaylist.indexOfItem(srcItem);
							if (pos == -1)
								pos = newPlaylist.indexOf(srcItem.url);
						}
						else
							pos = -1;
					}
					// A track not found in the new playlist, pos -1, leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(pos))
						newPlaylist.setCurrentIndex(pos);
				}
				
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot, so it is set before
	 * the SAVE intent is sent.
	 */
	private void savePlaylistState()
	{
		Intent saveIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24394.PlaylistManager.action.SAVE", null,
			this,
			Podcast24394_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast24394_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Before API 23 the write-settings permission did not exist, so writing is assumed allowed.
	 */
	private boolean canWriteSystemSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on
	 * Wi-Fi-only devices, blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		boolean telephony = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			telephony = false;
		return telephony;
	}

	/**
	 * The text is stored even when the view is missing, so onSaveInstanceState keeps it.
	 */
	private void setStatusText(String statusText)
	{
		this.statusText = statusText;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}

	/**
	 * Falls back from the playlist's mode to the service's play order, then to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffle = null;
		if (shuffle == null) {
			if (playlist != null)
				shuffle = playlist.shuffleMode;
			else if (audioService != null)
				shuffle = audioService.getPlayOrder();
			else
				shuffle = ShuffleMode.SEQUENTIAL;
		}
		
		return shuffle;
	}

	private static RepeatMode getRepeatModeOff()
	{
		return RepeatMode.OFF;
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in
	 * the shared "SoundBoardActivity" preferences; the toast appears only for non-empty text.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String statusText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (statusText != null && statusText.length() > 0) {
			if (statusText != null && statusText.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(statusText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise
	 * startProgressWhenReady is set so onCreateOptionsMenu starts it later. The flag is saved in
	 * the bundle, so a pending start survives rotation.
	 */
	private void startRefreshAnimation()
	{
		boolean startLater;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		}
		else
			startLater = true;
		
		startProgressWhenReady = startLater;
	}

	/**
	 * Clears the deferred-start flag too, so a later menu rebuild does not restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing by
	 * back or outside touch goes to cancelListener.
	 */
	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener buttonClickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonClickListener)
			.setNegativeButton(android.R.string.cancel, buttonClickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
}
