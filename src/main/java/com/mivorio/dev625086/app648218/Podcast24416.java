/*
 * Lists a podcast's episodes in a RecyclerView and plays and downloads them through two bound
 * services: AudioService plays a Playlist, and AudioCacheService tracks cached files and their
 * status by URL. The playlist is built from resource arrays in onCreate. When the track-type and
 * file arrays exist, the Podcast24416_PlaylistManager service loads or expands it instead, and its
 * local broadcasts install it through PlaylistManagerReceiver. onStart binds both services and
 * registers four receivers; onStop unbinds and unregisters them. Context menus key each action by
 * menu group id and carry the row index as item id.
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
import android.support.v4.view.MenuItemCompat;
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
import com.mivorio.dev625086.app648218.Playlist.PlaylistSource;
import com.mivorio.dev625086.app648218.Playlist.RepeatMode;
import com.mivorio.dev625086.app648218.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the player buttons handled in onClick. The
 * PlaylistAdapter calls back into it for row taps (onEpisodeClick) and for building row context
 * menus (onCreateItemContextMenu).
 */
public class Podcast24416 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnEpisodeClickListener,
        PlaylistAdapter.ContextMenuListener
{
    //
    // Intent Extras
    //

	private static final String PLAY_ACTION = "com.mivorio.dev625086.app648218.audio.action.PLAY";
	
	/**
	 * Keys for extras put on AudioService intents. EXTRA_PLAYER_TYPE carries 2 on each service
	 * intent this class builds. EXTRA_PLAYLIST_LOAD_INTENT carries a PendingIntent made from
	 * Podcast24416_PlaylistManager.createLoadIntent for the saved playlist file.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev625086.app648218.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev625086.app648218.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app648218.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.mivorio.dev625086.app648218.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX";

	//
	// State
	//
	
	private static boolean downloadEnabled = true;
	
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24416_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
	/**
	 * The parent screens are named by a string array resource rather than in code, so changing
	 * navigation parents means editing that array.
	 */
	@Override
	public String [] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);		
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}	

	/**
	 * Local broadcasts stay within the app process and are delivered on the main thread, which
	 * lets the receivers below touch views directly. All four receivers are registered on this
	 * manager in onStart and removed from it in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Stays null until audioConnection.onServiceConnected runs, some time after bindService in
	 * onStart, so its uses check for null first. onDestroy clears it.
	 */
	private AudioService audioService;
	/**
	 * Set by audioCacheConnection and reset to null in onStop right after unbinding. While it is
	 * null, the download, download-and-play and delete actions fall back to sending start intents
	 * to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * -1 means not yet chosen. onCreate fills it from the app theme id, and the share actions pass
	 * it to AppUtils.getAppName for their fallback message.
	 */
	int podcastId = -1;
	/**
	 * Context-menu group (RINGTONE_ID, NOTIFICATION_ID or ALARM_ID) and row index, kept while a
	 * permission dialog or the system settings screen is open. -1 means nothing is waiting, and
	 * onActivityResult resumes the action only when both are set.
	 */
	private int pendingGroup = -1;
	private int pendingItem = -1;
	
	/**
	 * Read from PodcastPreferences on every onStart, so a change made on the preferences screen is
	 * picked up when this screen returns.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int flagsA = -536870913;
	private int flagsB = -536870913;
	/**
	 * audioBound says the connection is live; audioBindRequested says bindService was already
	 * called. onStart binds only when both are false, so a second onStart before the connection
	 * arrives does not bind twice. onStop resets both after unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * Same pairing for the cache service. audioCacheStarted is set when start and bind are sent,
	 * audioCacheBound once connected, and onStop clears both.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	/**
	 * Flipped by the blinker runnable on each tick, so the current time view alternates between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * True when the track-type and track-file arrays exist. That routes the playlist through
	 * Podcast24416_PlaylistManager (load, expand, save) instead of building it in onCreate. The
	 * flag is saved in instance state and gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Feature switches for the row context menu and the share item in the action bar. Each one
	 * adds or removes its entry where the menus are built.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	
	private boolean contextShareEnabled = true;
	private boolean menuShareEnabled = true;
	
	/**
	 * Start-up playback requests: autoPlayTrack holds the AutoPlayTrack extra (-1 for none), and
	 * autoPlayPending asks for track 0. refreshAdapter and the audio connection both clear them
	 * once a playlist and a service exist, so a request is acted on at most once.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private int autoPlayTrack = -1;
	
	private int toolbarColor;
	
	/**
	 * Created without a looper argument, so it posts to the thread that built the activity, the
	 * main thread. The lookup code uses it to change dialogs from there.
	 */
	private final Handler handler = new Handler();

	//
	// Components
	//
	
	protected LinearLayoutManager layoutManager;
	/**
	 * Rows come from PlaylistAdapter, which refreshAdapter creates once and then updates in place.
	 */
	protected RecyclerView recyclerView;
	private TextView currentTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	
	//
	// Track Info Dialog
	//
	
	private final static int DIALOG_TRACK_INFO 	    = 2;	
	/**
	 * Managed dialog ids for showDialog. DIALOG_GETTING_META shows a spinner, and its
	 * onPrepareDialog starts the metadata lookup; showTrackInfo then removes it and shows
	 * DIALOG_TRACK_INFO with the result.
	 */
	private final static int DIALOG_GETTING_META    = 3;
	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog from the
	 * trackInfo fields. onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text. It is reset to 0 for a new result, saved in instance
	 * state and reapplied after the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track info dialog. A null or empty value hides its heading, divider and
	 * text, and all of them are saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata lookup is in progress, or null. It is saved as a parcelable, and when a
	 * recreated activity finds it, onCreate loads the playlist with a zero age limit.
	 */
	AudioItem pendingAudioItem;
	/**
	 * The running lookup task. It is cancelled when the spinner dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A URL compared by isNewBadHtml: a live stream whose URL equals it gets empty stream info
	 * instead of a remote lookup. It is volatile so a write from another thread is visible here,
	 * and it is saved across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is meant to be up. onPrepareDialog fills the dialog only
	 * when it is set, and the OK button or a cancel clears it.
	 */
	boolean showingTrackInfo;
	
	//
	// Cache Associations
	//
	
	private CacheSource cacheSource;
	/**
	 * Holds the most recently started CacheSyncTask; onStop cancels it.
	 */
	private CacheSyncTask trackInfoLoader;

	//
	// Permissions
	//
	
	private final static int REQUEST_CODE_RINGTONE = 1;
	/**
	 * These equal RINGTONE_ID, NOTIFICATION_ID and ALARM_ID (1, 2, 3). setRingtoneWithPermission
	 * passes the group id as the permission request code, and onRequestPermissionsResult picks the
	 * sound type from that code. REQUEST_CODE_CHANGE_SETTINGS returns through onActivityResult
	 * from the system write-settings screen.
	 */
	private final static int REQUEST_CODE_NOTIFICATION = 2;
	private final static int REQUEST_CODE_ALARM = 3;
	private final static int REQUEST_CODE_CHANGE_SETTINGS = 50;
	
	//
	// Context menu groups
	//
	
	private final static int RINGTONE_ID = 1;
	/**
	 * Menu group ids for row context menu entries. Each entry uses its group id for the action and
	 * its item id for the row index, and onContextItemSelected reads both back. Changing a value
	 * here changes which branch there handles the entry.
	 */
	private final static int NOTIFICATION_ID = 2;
	private final static int ALARM_ID = 3;
	private final static int SHARE_ID = 4;
	private final static int CUSTOM_ID = 6;
	private final static int DOWNLOAD_AND_PLAY_ID = 11;
	private final static int DOWNLOAD_ID = 12;
	private final static int CANCEL_DOWNLOAD_ID = 13;
	private final static int STREAM_ID = 14;
	private final static int PLAY_ID = 15;
	private final static int PAUSE_ID = 16;
	private final static int STOP_ID = 17;
	private final static int REWIND_ID = 18;
	private final static int DELETE_ID = 19;
	
	//
	// Progress
	//

	private boolean needRefreshAction;
	/**
	 * Set when the refresh spinner should show but the refresh menu item does not exist yet.
	 * onCreateOptionsMenu replays it, and it is saved in instance state so a rotation during
	 * expansion keeps the spinner.
	 */
	private boolean progressShowing;
	
	/**
	 * Kept from onCreateOptionsMenu only while the refresh action is enabled, so showRefreshButton
	 * and hideRefreshButton can expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	
	//
	// Playlist
	//
	
	private Playlist playlist;
	/**
	 * Last status or error text set through setStatusText. It is saved and reapplied in onCreate,
	 * so a recreated screen shows it again.
	 */
	private String statusText;
	
	//
	// Screen Rotation
	//

	private int displayRotation = -1;
	
	//
	// Save State
	//
	
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. A key changed in one
	 * place must change in the other, or the value comes back as its default.
	 */
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	
	private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	
	private static final String STATUS_TEXT_KEY = "StatusText";
	/**
	 * Stores progressShowing, the flag that makes onCreateOptionsMenu show the refresh spinner
	 * once the menu exists.
	 */
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	
	//
	// Lifecycle Methods
	//

	@Override
	protected void setContentView() {
		// The layout supplies the recycler, title, time and ad views this class looks up by id.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained here, before onStart, so the receivers registered there have a manager to
		// register with.
		broadcastManager = LocalBroadcastManager.getInstance(this);
			
		setToolbarTitle(R.string.Podcast24416_activity_title);
		
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
      
        // The field starts at -1, so a new instance takes the app theme id here.
        if (podcastId == -1) {
        	this.podcastId = AppUtils.getAppThemeId(this);
        }
        
		boolean forceRefresh = false;
		        
        // A non-null bundle means the activity is being recreated. The track info state, status
        // text, spinner flag and expandable flag are taken from the previous instance.
        if (savedInstanceState != null) {
        	
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            // A lookup that was running in the previous instance forces a fresh playlist load
            // below (age limit 0), instead of reusing a saved file up to a day old.
            this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (this.pendingAudioItem != null) {
            	forceRefresh = true;
            }
            
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);           
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            
            // Reapplied at once, so the title view shows the previous status before any service
            // broadcast arrives.
            this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (this.statusText != null) {
            	setStatusText(this.statusText);
            }
            
            this.progressShowing = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        
        final Intent intent = getIntent();
		if (intent != null) {
			// Row index to start playing once both the playlist and the audio service are ready;
			// -1 when the extra is absent.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);			
			intent.getBooleanExtra("fromNotification", false);
		}
		
		this.autoPlayPending = false;
		// When the playlist manager is not already loading or expanding, this instance decides how
		// to get a playlist. Otherwise it waits for the broadcast from the job already running.
		if(!Podcast24416_PlaylistManager.isLoadingOrExpanding(this)) {
		    playlistExpandable = Playlist.hasResources(Podcast24416.this, R.array.Podcast24416_track_types, R.array.Podcast24416_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
	    		// Asks the manager to load the saved playlist file. The age limit is 0 when a
	    		// lookup was pending or the track dialog was up, else 24 * HOUR_IN_MILLIS =
	    		// 86,400,000 ms. A PLAYLIST_NOT_LOADED reply makes the receiver expand the
	    		// playlist instead.
	    		loadPlaylist((forceRefresh || showingTrackInfo) ? 0 : 24 * DateUtils.HOUR_IN_MILLIS);
	    	} else {
	    		// Without manager resources, the playlist is built directly from the four resource
	    		// arrays. At this point playlist and audioService are both still null, so
	    		// getPlayOrder returns SEQUENTIAL.
	    		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
	    		playlistBuilder.name = "Podcast24416/podcast_playlist_26";
	    		Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Podcast24416_track_files,
	    				R.array.Podcast24416_track_titles, R.array.Podcast24416_track_descriptions,
	    				R.array.Podcast24416_track_types);
	    		resourceBuilder.source = PlaylistSource.MANUAL;
	    		resourceBuilder.shuffleMode = getPlayOrder();
	    		resourceBuilder.repeatMode = RepeatMode.OFF;
	    		resourceBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24416_Episode";
	    		playlist = resourceBuilder.build();
	    		// The adapter created here has no cache source yet, because the cache service
	    		// binds in onStart. With no audio service, no autoplay happens in this call.
	    		refreshAdapter();
	    	}
	    } else {
	    	// A manager job is already running. A fresh start computes the expandable flag from
	    	// resources; a recreated activity keeps the saved value.
	    	if (savedInstanceState == null) {
	    	    this.playlistExpandable = Playlist.hasResources(Podcast24416.this, R.array.Podcast24416_track_types, R.array.Podcast24416_track_files);
	    		needRefreshAction = this.playlistExpandable;
	    	}
	    	// The spinner is requested now, but the menu does not exist yet, so showRefreshButton
	    	// only records progressShowing for onCreateOptionsMenu.
	    	if(Podcast24416_PlaylistManager.isExpanding(this)) {
	    		showRefreshButton();
	    	}
	    }
	          
		// Hardware volume keys adjust the music stream while this screen is in front, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load Mobile Ad.
    	AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    					
        // Remember how the display is rotated.
		final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
		
	@Override
	public void onStart() {
		super.onStart();
		      		  
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Binding only starts the connection. audioService stays null until
		// audioConnection.onServiceConnected, which then hands over the playlist and runs any
		// pending autoplay.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			
			final Intent startIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, 
												  this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it. BIND_IMPORTANT raises its priority to match this client's while the screen is in
		// front.
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			
			Intent startIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, 
											getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            
            bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
		    audioCacheService.switchToFile("audio_cache.dat");
		    audioCacheService.mergeCacheFile("Podcast24416_cache.dat");
		}
		
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so each onStart after an onStop registers a fresh one.
		if (audioCacheReceiver == null) {
	        // Actions sent by AudioCacheService about downloads and cache files;
	        // AudioCacheServiceReceiver tells them apart by action string.
	        final IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
	        filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
	        filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioCacheReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheReceiver != null) {
	            broadcastManager.registerReceiver(audioCacheReceiver, filter);
	        } 
		}
		
		if (audioReceiver == null) {
		    // Playback broadcasts from AudioService. AudioServiceReceiver acts on them only while
		    // the service plays this screen's playlist.
		    final IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
		    filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
		    filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
		    filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    audioReceiver = new AudioServiceReceiver();
		    if (audioReceiver != null) {
		        broadcastManager.registerReceiver(audioReceiver, filter);
		    }
		}
		
		if (ringtoneReceiver == null) {
		    // Result broadcasts from SetRingtoneService, which setRingtone starts.
		    final IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null) {
		        broadcastManager.registerReceiver(ringtoneReceiver, filter);
		    }
		}
		
		if (playlistReceiver == null) {
		    // Replies from Podcast24416_PlaylistManager to loadPlaylist, expandPlaylist and
		    // savePlaylist.
		    final IntentFilter filter = 
		            new IntentFilter("com.mivorio.dev625086.app648218.Podcast24416.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.mivorio.dev625086.app648218.Podcast24416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.mivorio.dev625086.app648218.Podcast24416.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.mivorio.dev625086.app648218.Podcast24416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.mivorio.dev625086.app648218.Podcast24416.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
		        broadcastManager.registerReceiver(playlistReceiver, filter);
		    }
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();			   
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stores the first fully visible row, the playback state and the current track in
		// preferences; refreshAdapter later scrolls back to that row.
		saveListPosition();
		
		// Cleared on each pause. onRetainCustomNonConfigurationInstance sets it when the activity
		// is torn down for a configuration change.
		retainingInstance = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is written back to its file unless the manager is already saving,
		// or expanding (expansion is started with SAVE_AFTER_EXPANDING).
		if (this.playlistExpandable && !Podcast24416_PlaylistManager.isSavingOrExpanding(this)) {
		    savePlaylist();
		}
		
		// A cancelled sync task stops its row loop early and does not redraw the list from
		// onPostExecute.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		
		// audioBindRequested is cleared too, so the next onStart binds again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		
        // The adapter drops its cache source before the cache service is unbound below.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource)null);
        }
        
        // Asked to save while the service reference is still set; the reference is nulled a few
        // steps later.
        AudioCacheService.requestSaveCache(this, audioCacheService);
		
		if (audioCacheBound) {
		    unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if (audioReceiver != null) {
		    broadcastManager.unregisterReceiver(audioReceiver);
		    audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
		    broadcastManager.unregisterReceiver(ringtoneReceiver);
		    ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
		    broadcastManager.unregisterReceiver(playlistReceiver);
		    playlistReceiver = null;
		}

		// Release UI components.
		titleView = null;
		seekBar = null;
		
		// Collapses the refresh spinner and clears progressShowing.
		hideRefreshButton();
	}
	
    @Override
	protected void onRestart() {
    	super.onRestart();
    	// Returning to a stopped screen re-reads the manager's saved status. EXPANDED starts a new
    	// expansion, and SAVED reloads the file with the 86,400,000 ms age limit; other statuses
    	// change nothing.
    	if(playlistExpandable) {
    		AdLoader.reload();
    		final PlaylistStatus playlistStatus = Podcast24416_PlaylistManager.readStatus(this);
    		if (playlistStatus == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (playlistStatus == PlaylistStatus.SAVED) {
    		    loadPlaylist(24 * DateUtils.HOUR_IN_MILLIS); 
    		}
    	}
    }
	
	@Override
	public void onDestroy() {
		// The metadata task is cancelled and the pending item dropped when the activity goes away.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingAudioItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Built once per managed dialog. The content is filled in onPrepareDialog each time
			// the dialog is shown, so the builder only sets the title, view and button.
			case DIALOG_TRACK_INFO: {
				this.trackInfoView = 
						LayoutInflater.from(this)
						              .inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder builder =
						new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
						        .setPositiveButton(android.R.string.ok, 
						        		new DialogInterface.OnClickListener() {
											// The OK button and a cancel both clear
											// showingTrackInfo, so onSaveInstanceState stops
											// reporting an open dialog.
											public void onClick(DialogInterface dialog, int which) {
												showingTrackInfo = false;
											}
						        })
						        .setOnCancelListener(new DialogInterface.OnCancelListener() {
										public void onCancel(DialogInterface dialog) {
											showingTrackInfo = false;
										}
	        					});
				dialog = builder.create();
				break;
			}
			case DIALOG_GETTING_META: {	
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner (back key) stops the lookup and removes the managed
				// dialog instead of only dismissing it. When no task is pending, the cancel just
				// dismisses.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingAudioItem = null;
							removeDialog(DIALOG_GETTING_META);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				// Other ids go to the base class.
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Title aside, each of the five sections shows its heading, divider and text when its
		// value is non-empty, and hides all three with GONE otherwise. After setTrackInfo, artist,
		// album and year are empty strings, so those sections are hidden.
		if (id == DIALOG_TRACK_INFO) {
			// Filled only when a result is meant to be shown and the view was inflated; otherwise
			// the dialog keeps whatever it held before.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView)this.trackInfoView
														.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows the track_has_no_title string instead of hiding
					// the row.
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView
														 .findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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
				
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView
														.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}					
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}				
				
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView
														 .findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}					
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView
														 .findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}					
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView
														 .findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView =  (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out. ScrollView
							// clamps scrollTo to its content height, so scrolling before layout
							// could land short of the saved offset.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}					
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_META) {
			// The lookup path depends on the item: live streams query the stream URL, local assets
			// read the file's metadata, and other items are fetched by URL.
			final AudioItem item = this.pendingAudioItem;
			if (item != null) {
				if (item.isLiveStream()) {
					// A live stream whose URL equals lastBadHtml skips the network. It is shown at
					// once with StreamInfo.empty(), which setTrackInfo treats as no stream data.
					if (isNewBadHtml(item.url)) {
						this.pendingAudioItem = item;
						final RemoteTrackInfoTask.Listener callback = new Podcast24416TrackInfoDownloadListener(this, item);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						pendingTask = task;
						task.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					this.pendingAudioItem = item;
					final TrackInfoCallback callback = new Podcast24416TrackInfoLoadedCallback(this, item);
					
					if (item.isLocalAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						this.pendingTask = task;
						try {
							String path = item.url;
							// Assets live under the playlist's asset directory when one is set:
							// url "ep1.mp3" with assetDir "audio" opens "audio/ep1.mp3". A null or
							// empty directory opens the url as is.
							String folder = this.playlist != null ? this.playlist.assetDir : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							task.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							this.pendingTask = null;
							this.pendingAudioItem = null;
							if (handler != null) {
						    	handler.post(new Podcast24416TrackInfoFallbackRunnable(this, item));
						    }
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(callback);
						this.pendingTask = task;
						task.execute(new String[] { item.url });
					}
				}
			} else {
				// No pending item to look up, so close the progress dialog with the error toast.
				if (handler != null) {
			    	handler.post(new Podcast24416ErrorToastRunnable(this));
			    }
			}
		}
    }
	
	/**
	 * Called when a lookup finishes. Pending state is cleared at once, so a save from here on
	 * records no running lookup. The dialog swap is posted to the handler, so it runs on the main
	 * thread even when the caller is a task callback. showingTrackInfo is set before showDialog
	 * because onPrepareDialog fills the dialog only when that flag is true.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		this.pendingTask = null;
		this.pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_META);
					setTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.url);
				}
			});
		}
	}
	
	/**
	 * Builds the dialog texts. With stream data, the title is the item title, two line separators
	 * and the now-playing text: "Ep 5" with "Live set" gives "Ep 5", a blank line, then "Live
	 * set". The stream section lists online state, listeners, peak, max and bitrate on five lines.
	 * Artist, album and year become empty strings.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcast;
		// The empty StreamInfo is recognised by reference, so only the instance returned by
		// StreamInfo.empty() counts as having no stream data.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			this.trackInfoTitle = streamInfo.getNowPlaying().length() > 0
					? item.title + lineSeparator + lineSeparator + streamInfo.getNowPlaying() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(streamInfo.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(streamInfo.bitrate))).toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}
		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Ends the lookup once its result is in, as showTrackInfo does (the task is not cancelled, it
	 * has finished): onSaveInstanceState then saves no lookup, and the helpers fill the dialog.
	 */
	static void cancelTrackInfoTask(Podcast24416 podcast) {
		podcast.pendingTask = null;
		podcast.pendingAudioItem = null;
	}

	/**
	 * The track info dialog opens at its top, as showTrackInfo leaves it.
	 */
	static void prepareTrackInfoDialog(Podcast24416 podcast) {
		podcast.trackInfoScrollY = 0;
	}

	/** Nothing to do: the screen has no track info menu, and onPrepareDialog fills the dialog. */
	static void refreshTrackInfoMenu(Podcast24416 podcast) {
	}
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Pending metadata retrieval
		if (this.pendingAudioItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, this.pendingAudioItem);	
		}
		outState.putString(LAST_BAD7_HTML_KEY, this.lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, this.showingTrackInfo);
		// The scroll offset is read from the live dialog view, so the saved value is where the
		// user left it, not the 0 that showTrackInfo set.
		if (this.showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_KEY, this.trackInfoScrollY);	
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, this.trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, this.trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);	
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, this.trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, progressShowing);		
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
    @Override
	protected void onToolbarSwatchReady(int primaryColor, int contrastColor) {
    	// -1 is treated as no colour and leaves the previous toolbarColor in place.
    	if (primaryColor != -1) {
    		toolbarColor = primaryColor;
    	}
	}

    @Override
	protected void onUserLeaveHint() {
	}
    
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks that the activity is being torn down for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}
	
	private static String getEventName() {
		// Yields "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}
	
	/* ======================================================================================== */
	/* Menu                                                                                     */
	/* ======================================================================================== */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// When sharing is on, the share item is forced into the action bar with the share icon;
		// otherwise it is removed from the inflated menu.
		if (menuShareEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
	    		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				} 
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Refresh action
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressShowing) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Handed on to the base class's three-argument variant, with the inflater already used.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" is visible only when the service plays this same playlist and a
		// current index is set. supportInvalidateOptionsMenu, called after the service connects or
		// a playlist loads, re-runs this check.
		final MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoMenuItem != null) {
			final boolean enableGotoItem;
			if (this.playlist != null && 
				this.audioService != null) {
			    boolean currentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
			    int currentIndex = this.playlist.getCurrentIndex();
			    enableGotoItem = currentPlaylist && currentIndex != -1;
			} else {
			   enableGotoItem = false;
			}
			gotoMenuItem.setVisible(enableGotoItem);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch(item.getItemId()) {
			// Opens the episode screen on the current track, or shows the no_current_track toast.
			// FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already above this one in the task,
			// and the playlist goes to the manager before startActivity.
			case R.id.goto_current_track: {
				if (this.playlist != null &&
					this.audioService != null) {
				    boolean currentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				    int currentIndex = this.playlist.getCurrentIndex();
				    if (currentPlaylist && currentIndex != -1) {
				    	final Intent intent = new Intent(this, Podcast24416_Episode.class);
				        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        intent.putExtra("TRACK_INDEX", currentIndex);
				        Podcast24416_PlaylistManager.setCurrentPlaylist(this.playlist);
				        startActivity(intent);
				    } else {
				    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				    }
				} else {
			    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				consumed = true;
				break;
			}
			case R.id.preferences: {
				final Intent intent = new Intent(this, PodcastPreferences.class);
		    	startActivity(intent);
		    	consumed = true;
		    	break;
			}
			case R.id.refresh: {		
				// The list position is saved before expanding, so refreshAdapter scrolls back to
				// it when the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast24416");
				consumed = true;
				break;
			}
			case R.id.share: {
				// While the service is active, the text is listening_to with its now-playing text
				// (unless empty or the no_track text), then a space and the current item's url.
				// Without an active service, it describes the playlist's current item. An empty
				// result falls back to the app name.
				String shareMessage = "";
				if (audioService != null && audioService.isActive()) {
				    final String nowPlayingText = audioService.getNowPlayingText();
				    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
				        !nowPlayingText.equals(getString(R.string.no_track))) {
				        shareMessage = getString(R.string.listening_to, nowPlayingText);
				    }
				    final AudioItem currentItem = audioService.getCurrentItem();
				    if (currentItem != null) {
				        if (shareMessage.length() > 0) {
				            shareMessage += " ";
				        }
				        shareMessage += currentItem.url;
				    }
				} else if (playlist != null &&
						   playlist.getCurrentIndex() != -1) {
					final AudioItem currentItem = playlist.getCurrentItem();
					shareMessage = describeItem(currentItem);
				}
				
				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
			    share.setType("text/plain");
			    share.putExtra(Intent.EXTRA_TEXT, shareMessage);
			    startActivity(share);
			    consumed = true;
				break;
			}
			case R.id.stop: {
				// Sends the service its own stop action as a start intent; nothing happens while
				// the service is not connected.
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null,
							                             this, audioService.getClass());
					startService(stopIntent);
				}
				consumed = true;
				break;
			}
			// Repeat items are consumed only when a playlist exists; otherwise the item goes to
			// super. setRepeatMode gets no description here, so no toast shows.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					// Repeat all songs.
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					// Repeat current song.
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					// No repeat.
					setRepeatMode(RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				// Shuffle choices from the menu change only the playlist's field; no preference is
				// written and no toast is shown.
				final ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				// The playlist is the service's too while it plays this playlist.
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
					consumed = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				final ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
					consumed = true;
				}
				break;
			}
		}
		
		// If the item is not consumed here, try passing it up the ancestor chain.
		consumed = consumed || super.onOptionsItemSelected(item);

		return consumed;
	}

	/**
	 * Applies a repeat mode to the service (if bound) and to the playlist, then stores its enum
	 * name (for example "ONE_TRACK") under REPEAT_MODE in a private preferences file. commit
	 * writes synchronously. A non-empty description is shown in one reused toast, so quick taps
	 * replace its text instead of queueing new toasts.
	 */
	private void setRepeatMode(RepeatMode newMode, String description) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = newMode;
		}
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (description != null &&
			description.length() > 0) {
			if (description != null && description.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(description);
					toast.show();
				}
			}
		}
	}
	
	
	/* ======================================================================================== */
	/* Context Menu                                                                             */
	/* ======================================================================================== */

	@Override
	public final void onEpisodeClick(int track) {
		// Negative positions, such as -1 for a row no longer in the adapter, are ignored.
		if (track < 0) {
			return;
		}
		final Intent intent = new Intent(this, Podcast24416_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", track);
		// The manager holds the playlist for the episode screen, whose intent carries only the
		// track index. The launch goes through AdLoader.
		Podcast24416_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.launch(this, new IntentLauncher(this, intent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int track) {
		if (playlist != null && playlist.isValidIndex(track)) {
			final AudioItem audioItem = playlist.getItem(track);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(audioCacheService != null) {
				// First branch: a downloadable remote item not yet cached. Its entries depend on
				// its cache status and on whether the service is playing this row.
				if (audioItem != null &&
					audioItem.isDownloadable() &&
					(!audioItem.isLocalFile()) &&
					(!audioCacheService.hasCachedFile(audioItem.url))) {
					
					if (downloadEnabled) {
					    boolean canDownload = isNotQueuedOrDownloadingOrPlaying(audioItem.url);
						if (canDownload) {
							// Download and play is left out while the item is streaming; plain
							// Download stays.
							if (audioCacheService.getStatus(audioItem.url) != CacheStatus.STREAMING) {
								menu.add(DOWNLOAD_AND_PLAY_ID, track, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							menu.add(DOWNLOAD_ID, track, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					boolean cancelDownloadMenuItem = isDownloading(audioItem.url);
					if (cancelDownloadMenuItem) {
						menu.add(CANCEL_DOWNLOAD_ID, track, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}
					
					final boolean canStreamMenuItem = isNotStreamingOrDownloadingOrPlaying(audioItem.url);
					if (canStreamMenuItem) {
						menu.add(STREAM_ID, track, Menu.NONE,
								 R.string.audio_context_menu_stream);
					}
					
					// True when this row is the active index of the playlist the service is
					// playing.
					final boolean servicePlaying = (audioService != null &&
												    playlist.isSamePlaylist(audioService.getPlaylist())) &&
												   playlist.isActiveIndex(track);
					
					if (servicePlaying && audioService.isPlaying()) {
						menu.add(PAUSE_ID, track, Menu.NONE, R.string.audio_context_menu_pause);
					} 
					
					if (servicePlaying && (audioService.isPlaying() || 
							               audioService.isPaused())) {
						menu.add(STOP_ID, track, Menu.NONE, R.string.audio_context_menu_stop);
						if(audioService != null && audioService.getCurrentPosition() > 0) {
						    menu.add(REWIND_ID, track, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else {
						// For rows not being played, Rewind appears when the cache service
						// remembers a position past 0.
						if (audioCacheService.getSavedPosition(audioItem.url) > 0) {
							menu.add(REWIND_ID, track, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					// Second branch: cached, local or non-downloadable items. Its playback entries
					// read the playlist's playbackState rather than asking the service.
					final boolean onThisPlaylist = (audioService != null &&
												    playlist.isSamePlaylist(audioService.getPlaylist())) &&
												  	 playlist.isActiveIndex(track);
					final PlaybackState state = playlist.playbackState;
					// Play is offered unless this row is the one playing now.
					if(!onThisPlaylist || state != PlaybackState.Playing) {
						menu.add(PLAY_ID, track, Menu.NONE, R.string.audio_context_menu_play);
					}
					
					if(onThisPlaylist) {
						if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
						    menu.add(PAUSE_ID, track, Menu.NONE, R.string.audio_context_menu_pause);
						}
						
						// Stop appears for any state other than Stopped, including Paused and
						// Preparing.
						if (state != PlaybackState.Stopped) {
						    menu.add(STOP_ID, track, Menu.NONE, R.string.audio_context_menu_stop);
						}
						
						if(audioService != null && audioService.getCurrentPosition() > 0) {
						    menu.add(REWIND_ID, track, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getSavedPosition(audioItem.url) > 0) {
							menu.add(REWIND_ID, track, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					
					// Delete appears only when a cached file exists for the url.
					if (audioItem != null &&
						audioCacheService.hasCachedFile(audioItem.url)) {
						menu.add(DELETE_ID, track, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}
			
			if (ringtoneEnabled) {
				menu.add(RINGTONE_ID, track, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION_ID, track, Menu.NONE, R.string.audio_context_menu_notification);
			}
			if (alarmEnabled) {
				menu.add(ALARM_ID, track, Menu.NONE, R.string.audio_context_menu_alarm);
			}
			if (contextShareEnabled) {
				menu.add(SHARE_ID, track, Menu.NONE, R.string.audio_context_menu_share);
			}
			menu.add(CUSTOM_ID, track, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}
	
	/**
	 * True when the url's cache status allows starting a download: not QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING. Without a cache service it returns false, which hides the download
	 * entries.
	 */
	private boolean isNotQueuedOrDownloadingOrPlaying(String source) {
		boolean canPlayMenuItem = false;
		if (audioCacheService != null) {
		    final CacheStatus status = audioCacheService.getStatus(source);
		    canPlayMenuItem = status != CacheStatus.QUEUED && 
							  status != CacheStatus.DOWNLOADING && 
							  status != CacheStatus.DOWNLOADED &&
							  status != CacheStatus.PLAYING;
		}
		return canPlayMenuItem;
	}
	
	/**
	 * Same test for streaming: STREAMING, DOWNLOADING, DOWNLOADED and PLAYING rule it out, and it
	 * returns false without a cache service.
	 */
	private boolean isNotStreamingOrDownloadingOrPlaying(String source) {
		boolean canStreamMenuItem = false;
		if (audioCacheService != null) {
		    final CacheStatus status = audioCacheService.getStatus(source);
		    canStreamMenuItem = status != CacheStatus.STREAMING && 
							    status != CacheStatus.DOWNLOADING && 
							    status != CacheStatus.DOWNLOADED &&
							    status != CacheStatus.PLAYING;
		}
		return canStreamMenuItem;
	}
	
	/**
	 * True only for DOWNLOADING, which gates the Cancel download entry.
	 */
	private boolean isDownloading(String source) {
		boolean cancelDownloadMenuItem = false;
		if (audioCacheService != null) {
		    final CacheStatus cacheStatus = audioCacheService.getStatus(source);
		    cancelDownloadMenuItem = cacheStatus == CacheStatus.DOWNLOADING;
		}
		return cancelDownloadMenuItem;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Dispatches on the group id set in onCreateItemContextMenu, with the item id as the row
		// index. An item id of -1 or an unknown group goes to super.
		boolean handled = true;
		
		final int groupId = item.getGroupId();
		final int position = item.getItemId();
		
		if (position != -1) {
			switch (groupId) {
				// Sound actions first need write-settings access on Android 6 and later. Without
				// it the user is sent to the system screen, and the action resumes from
				// onActivityResult. With it, storage permission is checked next.
				case RINGTONE_ID: {
					if (ringtoneEnabled) {
						if (this.canWriteSettings()) {
						    this.setRingtoneWithPermission(RINGTONE_ID, position);
						} else {
							requestWriteSettingsPermission(RINGTONE_ID, position);
						}
					}
					break;
				}
				case NOTIFICATION_ID: {
					if (notificationEnabled) {
						if (this.canWriteSettings()) {
						    this.setRingtoneWithPermission(NOTIFICATION_ID, position);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_ID, position);
						}
					}
					break;
				}
				case ALARM_ID: {
					if (alarmEnabled) {
						if (this.canWriteSettings()) {
						    this.setRingtoneWithPermission(ALARM_ID, position);
						} else {
							requestWriteSettingsPermission(ALARM_ID, position);
						}
					}
					break;
				}
				case SHARE_ID: {
					if (contextShareEnabled) {
						Intent share = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String shareMessage = describeItem(audioItem);
								if (shareMessage.length() == 0) {
									shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
								}
								share = new Intent(Intent.ACTION_SEND);
							    share.setType("text/plain");
							    share.putExtra(Intent.EXTRA_TEXT, shareMessage);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (share != null) {
						    startActivity(share);
						}
					}
					break;
				}
				case DOWNLOAD_ID: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null &&
							audioItem.isDownloadable() &&
							(!audioItem.isLiveStream())) {
							// With the cache service bound, the download starts directly.
							// Otherwise a DOWNLOAD start intent carries the url with AUTOPLAY
							// false.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", 
										           null, getApplicationContext(), AudioCacheService.class);
						        intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
						        intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
		                        startService(intent);
							}
						}
					}
					break;
				}
				case CANCEL_DOWNLOAD_ID: {
					if (playlist != null) {
						if (audioCacheService != null) {
							final AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
						        audioCacheService.cancelDownload(audioItem.url);
							}
						}
					}
					break;
				}
				// Download and play hands the cache service a PendingIntent that plays this row
				// through AudioService, together with the url.
				case DOWNLOAD_AND_PLAY_ID: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
					    if (audioItem != null &&
						    audioItem.isDownloadable() &&
						    (!audioItem.isLiveStream())) {
					    	// Each PendingIntent gets a fresh request code. PendingIntent matching
					    	// ignores extras, so reusing a code with FLAG_IMMUTABLE alone would hand back an
					    	// earlier intent carrying an older track index and title.
					    	final int requestCode = RequestCodes.next();
					    	PendingIntent pi = buildPlayPendingIntent(this, playlist, position, 
					    			                                  audioItem.title, requestCode);
					    	if (pi != null) { 
							    if (audioCacheService != null) {
							        audioCacheService.downloadFile(audioItem.url, false, true, pi);
							    } else {
							    	// When the cache service is not bound, the same PendingIntent
							    	// travels in the AUTOPLAY_INTENT extra of a DOWNLOAD start
							    	// intent.
							    	final Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", 
															 null, getApplicationContext(), AudioCacheService.class);
							        intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
							        intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
							        intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", pi);
							        startService(intent);
							    }
							    getEventName();
							    getActivityTitleForAnalytics();
							    Analytics.trackEvent("Podcast", "Play", "Podcast24416");
					    	} else {
					    		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
					    			 .show();
					    	}
					    }
					}
					break;
				}
				case STREAM_ID:
				// Stream and Play both go through playTrack with the row index and record the same
				// analytics event.
				case PLAY_ID: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast24416");
					break;
				}
				case PAUSE_ID: {												
					// Pause acts only when this row is the active index of the playlist the
					// service plays. Before sending the action it sets playerType to 2 and enables
					// caching.
					if (audioService != null) {
						boolean serviceOnThisPlaylist = false;
						if (playlist != null) {
							serviceOnThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position);
						} 
						if (serviceOnThisPlaylist) {  
						    audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(pauseIntent);
						}
					} 
					break;
				}
				case STOP_ID: {					
					// Stop uses the same row check and preparation as Pause.
					if (audioService != null) {
						boolean serviceOnThisPlaylist = false;
						if (playlist != null) {
							serviceOnThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position);
						} 
						if (serviceOnThisPlaylist) {  
						    audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							final Intent stopIntent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(stopIntent);
						}
					} 
					break;
				}
				case REWIND_ID: {						
					// For the playing row, the service seeks to 0 and the saved position is reset.
					// For any other row, only the saved position is reset. The adapter is redrawn
					// in both cases.
					if (audioService != null &&
						playlist != null) {						    
						    boolean serviceOnThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position);
						    if (serviceOnThisPlaylist) {
						    	audioService.playerType = 2;
								audioService.setCacheEnabled(true);
								audioService.seekTo(0);
								if (audioCacheService != null) {
							        audioCacheService.setProgress(playlist.getUrl(position), 0);
								}
								final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							    if (adapter != null) {
							        adapter.notifyDataSetChanged();
							    } 
							} else if (audioCacheService != null) {
							    audioCacheService.setProgress(playlist.getUrl(position), 0);
							    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							    if (adapter != null) {
							        adapter.notifyDataSetChanged();
							    } 
							}
					}
					break;
				}
				case DELETE_ID: {
					// Delete goes straight to the cache service, or as a DELETE start intent when
					// it is not bound. The DELETED broadcast then shows a toast.
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
							    audioCacheService.deleteCachedFile(audioItem.url);
							} else {
								Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", 
										                   null, getApplicationContext(), AudioCacheService.class);
						        intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
						        startService(intent);
							}
						}
					}
					break;
				}
				
				case CUSTOM_ID: {
					// The item is stored before showDialog because onPrepareDialog for
					// DIALOG_GETTING_META reads pendingAudioItem to start the lookup.
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							pendingAudioItem = audioItem;
							showDialog(DIALOG_GETTING_META);
						}
					}
					break;
				}

				default: {
					handled = false;
				}
			}
		} else {
			handled = false;
		}
		
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}
	
	/**
	 * Builds share text wrapped in listening_to. A titled item gives the title, then artist, album
	 * and date in parentheses with absent parts left out, then the url. For example, "Ep 5" with
	 * artist "Host", album "Show" and no date gives "Ep 5 (Host, Show) " followed by the url. An
	 * untitled item gives only its url, or an empty name when the url is empty too.
	 */
	private String describeItem(AudioItem item) {
	    String name = "";
		if (item != null) {
			name = item.title;
			if (name == null ||
				name.length() == 0) {
				name = item.url;
				if (name != null &&
					name.length() > 0) {
					name = item.url;
				} else {
				    name = "";
				}
			} else {
		        final String artist = item.artist;
		        final String album = item.album;
		        final String yearString = item.publishedDate;
		        final boolean hasArtist = artist != null && artist.length() > 0;
		        final boolean hasAlbum = album != null && album.length() > 0;
		        final boolean hasYear = yearString != null && yearString.length() > 0;
		        if (hasArtist || hasAlbum || hasYear) {
		            name += " (";
		            if (hasArtist) {
		                name += artist;
		                if (hasAlbum) {
		                    name += ", ";
		                    name += album;
		                    if (hasYear) {
		                        
		                        // The date is parsed from publishedDate and formatted as an
		                        // abbreviated date in the device locale.
		                        final Date date = DateParser.parse(yearString);
		    		            final int flags = DateUtils.FORMAT_SHOW_DATE | 
		    	                                  DateUtils.FORMAT_ABBREV_ALL;
		    		            
		    		            final String dateText = DateUtils.formatDateTime(this, date.getTime(), flags);
		    		            name += ", ";
		                        name += dateText;
		                    }
		                } else if (hasYear) {
		                    
		                    final Date date = DateParser.parse(yearString);
		    	            final int flags = DateUtils.FORMAT_SHOW_DATE | 
		    	                              DateUtils.FORMAT_ABBREV_ALL;
		    	            
		    	            final String dateText = DateUtils.formatDateTime(this, date.getTime(), flags);
		                    name += ", ";
		                    name += dateText;
		                }
		            } else if (hasAlbum) {
		                name += album;
		                if (hasYear) {
		                    
		                    final Date date = DateParser.parse(yearString);
		    	            final int flags = DateUtils.FORMAT_SHOW_DATE | 
		    	                              DateUtils.FORMAT_ABBREV_ALL;
		    	            
		    	            final String dateText = DateUtils.formatDateTime(this, date.getTime(), flags);
		                    name += ", ";
		                    name += dateText;
		                }
		            } else if (hasYear) {
		                
		                final Date date = DateParser.parse(yearString);
		    	        final int flags = DateUtils.FORMAT_SHOW_DATE | 
		    	                          DateUtils.FORMAT_ABBREV_ALL;
		    	        
		    	        final String dateText = DateUtils.formatDateTime(this, date.getTime(), flags);
		    	        // With only a date, it follows the opening parenthesis with no comma.
		    	        name += dateText;
		            }
		            name += ")";
		        }
		        if (name.length() > 0) {
		            name += " ";
		        }
		        name += item.url;
			}
		}
    
        return getString(R.string.listening_to, name);
	}
	
	private void setRingtoneWithPermission(int group, int position) {
		this.pendingGroup = group;
		this.pendingItem = position;
		// The pending group and item stay set across the rationale dialog and the permission
		// request. Declining or cancelling resets both to -1.
		// From Android 10 the sound goes into the media store without the permission (and it is no
		// longer granted).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {
			// This block runs before Android 10, when storage permission is missing. If the system
			// wants a rationale, a confirm dialog explains first and OK requests the permission;
			// otherwise it is requested at once. The request code is the group id, so
			// onRequestPermissionsResult knows which sound to set.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Podcast24416.this, 
		                                                          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
	                                                              pendingGroup);
								break;
							}
							default: {
								pendingGroup = -1;
								pendingItem = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
 					
					public void onCancel(DialogInterface dialog) {
						pendingGroup = -1;
						pendingItem = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
				    
			} else {
				ActivityCompat.requestPermissions(Podcast24416.this, 
				                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
				                                  group);
		    }    
		} else {
			// The permission is not needed or already granted, so the sound is set now and the
			// pending pair cleared.
			switch(group) {
				case RINGTONE_ID: { 
				    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
					
				case NOTIFICATION_ID: { 
				    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				
				case ALARM_ID: { 
				    setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			
			this.pendingGroup = -1;
			this.pendingItem = -1;
		}
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * A missing TelephonyManager counts as having a radio, so only a reported PHONE_TYPE_NONE,
	 * such as on a Wi-Fi-only tablet, blocks setting a ringtone.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = 
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager == null) {
            return true;
        }

        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
	
	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save it
	 * afterwards. A bare playlist with this name, source and modes first becomes the manager's
	 * current playlist. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the spinner starts
	 * right away.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24416.PlaylistManager.action.EXPAND", 
				                                    null, getApplicationContext(), Podcast24416_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder =  new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Podcast24416/podcast_playlist_26";
		playlistBuilder.source = PlaylistSource.MANUAL;
		playlistBuilder.shuffleMode = getPlayOrder();
		playlistBuilder.repeatMode = RepeatMode.OFF;
		playlistBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24416_Episode";
		
		Podcast24416_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24416_track_files);
	    intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24416_track_titles);
	    intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24416_track_descriptions);
	    intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24416_track_types);			
		
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24416_playlist.json");
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshButton();
	}
	
	/**
	 * The playlist reaches the manager through setCurrentPlaylist rather than the intent, so it is
	 * set before the SAVE intent starts. The file name matches the one loadPlaylist and
	 * expandPlaylist use.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24416.PlaylistManager.action.SAVE", 
                null, this, Podcast24416_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24416_playlist.json");
		Podcast24416_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * maxAge is in milliseconds. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver expand instead.
	 */
	private void loadPlaylist(long maxAge) {
		final Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24416.PlaylistManager.action.LOAD", 
                                         null, Podcast24416.this, Podcast24416_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24416_playlist.json");
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; back or an
	 * outside tap goes to cancelListener.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
			                       DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
	        .setMessage(msg)
	        .setPositiveButton(android.R.string.ok, listener)
	        .setNegativeButton(android.R.string.cancel, listener)
	        .setOnCancelListener(cancelListener)
	        .create().show();
	}
	
	/**
	 * Records the pending action, then offers the system write-settings screen for this package.
	 * OK opens it with REQUEST_CODE_CHANGE_SETTINGS; Cancel, back or an outside tap clears the
	 * pending pair.
	 */
	private void requestWriteSettingsPermission(int group, int position) {
		this.pendingGroup = group;
		this.pendingItem = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
						startActivityForResult(intent, REQUEST_CODE_CHANGE_SETTINGS);
						break;
					}
					default: {
						pendingGroup = -1;
						pendingItem = -1;
						break;
					}
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				
			public void onCancel(DialogInterface dialog) {
				pendingGroup = -1;
				pendingItem = -1;
			}
		};
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
    private boolean canWriteSettings() {
    	// Below Android 6 the permission is granted at install, so it counts as held.
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) :
    		                                                     true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode) {
    		// Back from the settings screen. With access granted, the stored action is retried
    		// through setRingtoneWithPermission, which may still ask for storage permission.
    		// Without it, the pending pair is dropped.
    		case REQUEST_CODE_CHANGE_SETTINGS: {
    			if (canWriteSettings()) {
    				if (pendingGroup != -1 && pendingItem != -1) {
    					 setRingtoneWithPermission(pendingGroup, pendingItem);
    				}
    			} else {
	    			pendingGroup = -1;
	    			pendingItem = -1;
    			}
    			break;
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// The request code is the context-menu group id passed in setRingtoneWithPermission. An
    	// empty grantResults, as from an interrupted request, sets nothing. The pending pair is
    	// cleared after every result, including codes passed to super.
    	switch(requestCode) {
			case REQUEST_CODE_RINGTONE: {
				if( grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingItem, RingtoneManager.TYPE_RINGTONE);
            	}
				break;
			}
			case REQUEST_CODE_NOTIFICATION: {
				if( grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_ALARM: {
				if( grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		this.pendingGroup = -1;
		this.pendingItem = -1;
	}
	
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		// titleView is dropped in onStop and in playTrack, so it is looked up again here when
		// needed.
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * With the refresh item present, its action view is expanded and no request is kept. Without
	 * it, progressShowing records the request for onCreateOptionsMenu.
	 */
	private void showRefreshButton() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		progressShowing = startWhenReady;
	}

	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressShowing = false;
	}		
		
	/* ======================================================================================== */
	/* Helper Functions 																		*/
	/* ======================================================================================== */
	
	// Feature switches; constant for this activity.
	private static boolean showsPlayerControls() {
		return false;
	}
	
	private static boolean usesAudioCache() {
		return true;
	}
	
	private static boolean showsNowPlayingText() {
		return false;
	}
	
	private static boolean autoPlaysOnLoad() {
		return false;
	}
	
	private static RepeatMode getDefaultRepeatMode() {
		return RepeatMode.OFF;
	}
	
	/**
	 * Delegates to TimeFormatter with the position the service reports.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.formatTime(position);
	}
	
	/**
	 * True when the cache service is given, the name is non-empty, and the file at the service's
	 * path for that name exists on disk.
	 */
	private boolean cachedFileExists(AudioCacheService service, String fileName) {
		return service != null &&
			   fileName != null &&
			   fileName.length() > 0 &&
			   new File(service.getFilePath(fileName)).exists();
	}
	
	/**
	 * Sets the playlist's current index and takes the item from the adapter; with no adapter or no
	 * item, nothing happens. It then hands the playlist to the service and sends the play action
	 * with the index. A saved position of 0 or more goes in SEEK_TO so playback resumes there. If
	 * the service is not bound yet, it is bound with the same intent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
		}
		
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
				final String action = audioService.getPlayAction();
				final Intent playIntent = new Intent(action, null, Podcast24416.this,
						                             audioService.getClass());
				playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				
				if (audioCacheService != null) {
					final int fileSize = audioCacheService.getSavedPosition(audioItem.url);
					if (fileSize >= 0) {
						playIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", fileSize);
					}
				}
				
				startService(playIntent);
				// titleView is dropped, so the next status text looks it up again.
				titleView = null;
				if (!audioBound) {
					audioBindRequested = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			} 
		}
	}
	
	private void saveListPosition() {
		if (this.layoutManager != null) {
			// Returns -1 when no row is fully visible, for example when one row is taller than the
			// list; that case is stored as 0.
			int firstItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstItemPosition == -1) {
				firstItemPosition = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItemPosition);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
					    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					// commit writes synchronously before onPause returns.
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Scrolls to the stored row, or to 0 when none was saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The first call creates the adapter; later calls swap in the current playlist and cache
	 * source. After the list position is restored, a start-up autoplay request starts only when
	 * the service is stopped, or paused on another playlist. Example: with the service paused on
	 * this playlist and autoPlayTrack 3, nothing starts and autoPlayTrack becomes -1.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(Podcast24416.this, Podcast24416.this, Podcast24416.this, 
					                      playlist, audioCacheService, R.layout.podcast_list_row_podcast24416);
	    	recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
				// A null cache service leaves the adapter's existing source in place.
				if (audioCacheService != null) {
				    playlistAdapter.setCacheSource(audioCacheService);
				}
			}
		}
		restoreListPosition();
		
		if (playlist != null && audioService != null) {		
			if (autoPlayTrack >= 0) {
				boolean startPlayback;
				final boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					startPlayback = true;
				} else if (audioService.isPaused()) {
					if (!servicePlaylistMatches) {
						startPlayback = true;
					} else {
						startPlayback = false;
					}
				} else {
					startPlayback = false;
				}
				if (startPlayback) {
					playTrack(autoPlayTrack);	
				}
				autoPlayTrack = -1;
	        } else if (autoPlayPending)	{
	        	boolean startPlayback;
				final boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					startPlayback = true;
				} else if (audioService.isPaused()) {
					if (!servicePlaylistMatches) {
						startPlayback = true;
					} else {
						startPlayback = false;
					}
				} else {
					startPlayback = false;
				}
				if (startPlayback) {
					playTrack(0);
				}
	        }
			autoPlayPending = false;
		}
	}
	
	/**
	 * Prefers the playlist's shuffle mode, then the service's, then SEQUENTIAL when neither
	 * exists.
	 */
	private ShuffleMode getPlayOrder() {
		ShuffleMode playOrder = null;
		if (playOrder == null) {
		    if (playlist != null) {
		    	playOrder = playlist.shuffleMode;
	        } else if (audioService != null)	{
	            final ShuffleMode audioOrder = audioService.getPlayOrder();
	            playOrder = audioOrder;
	        } else {
	        	playOrder = ShuffleMode.SEQUENTIAL;
	        }
		}
		
		return playOrder;
	}
	
	/**
	 * True for a non-null url that differs from lastBadHtml; while lastBadHtml is null, any
	 * non-null url counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}	
	
	/**
	 * Wraps buildPlayIntent as an immutable service PendingIntent under the caller's request code.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
											   int trackIndex, String title, int requestCode) {
		final Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}
	
	/**
	 * The play intent carries the track index, player type 2, the playlist id when known, the
	 * manager's package prefix, and the title when non-empty. It also nests a PendingIntent that
	 * loads the saved playlist file, under its own fresh request code.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist,
										  int trackIndex, String title) {
		Intent intent =  new Intent(PLAY_ACTION, null, context, AudioService.class);
		intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		intent.putExtra(EXTRA_PLAYER_TYPE, 2);
		if (playlist != null) {
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast24416_PlaylistManager.getPackagePrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra(EXTRA_TITLE, title);
		}
		final Intent loadIntent = Podcast24416_PlaylistManager.createLoadIntent(context, "Podcast24416_playlist.json");
		intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, 
				        PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
		return intent;
	}
	
	/* ======================================================================================== */
	/* Event Handlers                                                                           */
	/* ======================================================================================== */
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Load Mobile Ad.
    	AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Requires mounted external storage, a playlist and a valid index before handing the item to
	 * SetRingtoneService. Live streams are refused, and a ringtone (not a notification or alarm
	 * sound) is refused on devices without a cellular radio; each refusal shows a toast.
	 */
	private void setRingtone(int track, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(track)) {
					audioItem = playlist.getItem(track);
				}
				if (audioItem != null) {
                    if (audioItem.isLiveStream()) {
            	    	Toast.makeText(Podcast24416.this, 
            	                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
                                       Toast.LENGTH_LONG)
            	             .show();
                    } else if ((!hasCellularRadio()) &&
                    		       type == RingtoneManager.TYPE_RINGTONE) {
                    	Toast.makeText(Podcast24416.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	
                    } else {	                		
		                final Intent intent = new Intent(Podcast24416.this, SetRingtoneService.class);
		                intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", audioItem);
		                intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetDir);
		                intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", type);
		                startService(intent);
                    }                	
				} else {
					Toast.makeText(Podcast24416.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						 .show();
				}
			} else {
				Toast.makeText(Podcast24416.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					 .show();
			}
		} else {
			Toast.makeText(Podcast24416.this, 
					       getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
					       Toast.LENGTH_LONG)
				 .show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display strings for the error toasts. setRingtone's
	 * callers here pass only those three; any other value throws.
	 */
	private String getRingtoneTypeName(int type) {
		int ringtoneTypeId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM: {
				ringtoneTypeId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				ringtoneTypeId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				ringtoneTypeId = R.string.ringtone;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(ringtoneTypeId);
	}

    /* ======================================================================================== */
	/* Audio Service Proxy                                                                      */
	/* ======================================================================================== */
	
	private boolean isServiceOnThisPlaylist() {
    	// True when the service exists and plays a playlist that isSamePlaylist reports as this
    	// one.
    	return audioService != null &&
			   this.playlist != null &&
			   this.playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
    @Override
	public void onClick(View target) {

    	if (target != null) {

    		final int targetId = target.getId();
    		
    		if (targetId == R.id.play) {
    			if (audioService != null) {
    				audioService.setPlaylist(this.playlist);
    				audioService.playerType = 2;
					final Intent startIntent = new Intent(audioService.getPlayAction(), null,
														  Podcast24416.this, audioService.getClass());
					// Sends the current index, or 0 without a playlist.
					startIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
					startService(startIntent);
					
	                getEventName();
		    		getActivityTitleForAnalytics();
		    		Analytics.trackEvent("Podcast", "Play", "Podcast24416");
				}
    		} else if (targetId == R.id.pause) {
    			if (audioService != null) {
					final Intent startIntent = new Intent(audioService.getPauseAction(), null,
														  Podcast24416.this, audioService.getClass());
					startService(startIntent);
				}
    		} else if (targetId == R.id.stop) {
    			if (audioService != null) {
					final Intent startIntent = new Intent(audioService.getStopAction(), null,
														  Podcast24416.this, audioService.getClass());
					startService(startIntent);
				}
    		} else if (targetId == R.id.prev) {
    			// With the service on this playlist, Previous goes to the service and returns.
    			// Otherwise the playlist moves back locally and the list redraws.
    			if (isServiceOnThisPlaylist()) {
    				final Intent startIntent = new Intent(audioService.getRewindAction(), null,
														  Podcast24416.this, audioService.getClass());
					startService(startIntent);
					return;
    			}
    			if (this.playlist != null) {
    				this.playlist.moveToPrevious(); 
    		    	final RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			} else {
    			    Toast.makeText(Podcast24416.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		} else if (targetId == R.id.next) {
    			if (isServiceOnThisPlaylist()) {
    				final Intent startIntent = new Intent(audioService.getSkipAction(), null,
														  Podcast24416.this, audioService.getClass());
					startService(startIntent);
					return;
    			}
    			if (this.playlist != null) {
    				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
    				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			} else {
    			    Toast.makeText(Podcast24416.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		} else if (targetId == R.id.indicator_shuffle) {
    			// Toggles between SEQUENTIAL and SHUFFLE based on getPlayOrder, sets the new mode
    			// on the playlist and shows it in the reused toast.
    			final ShuffleMode playOrder = getPlayOrder();
    			final ShuffleMode shuffleMode;
    			final String description;
    			if (playOrder == ShuffleMode.SEQUENTIAL) {
					// Shuffle the songs.
					shuffleMode = ShuffleMode.SHUFFLE;
					description = getString(R.string.audio_shuffle_is_on);
				} else {
					// Disable shuffle.
					shuffleMode = ShuffleMode.SEQUENTIAL;
					description = getString(R.string.audio_shuffle_is_off);
				}
				// The playlist is the service's too while it plays this playlist.
				if (this.playlist != null) {
					this.playlist.shuffleMode = shuffleMode;
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(description);
				toast.show();
			} else if(targetId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, reading OFF when there is no
				// playlist. Each step announces itself through setRepeatMode's toast.
				final RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK,
								      getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS,
								      getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, 
								      getString(R.string.repeat_is_off));
						break;
					}
				}
			}
    	}
    }
       
    /**
     * Off the main thread, brings the cache entries for the playlist's urls in line with the files
     * on disk and with current playback. It is started when the cache service connects, when the
     * audio service connects with a playlist, and on a LOADED broadcast. It returns whether
     * anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    	
    	// Taken when the task is created, so the loops keep the same cache service after onStop.
    	private final AudioCacheService audioCacheService = Podcast24416.this.audioCacheService;
    	
    	public CacheSyncTask() {
    	}
   	 
		@Override
		protected void onCancelled() {
			
		}
    	         
		@Override 
		protected Object doInBackground(Object[] params) {
			    
			boolean needUpdate = false;
			
			if (playlist != null && audioCacheService != null) {
				
			    // keepCached follows whether external storage is readable, and downloadOnWifi
			    // whether it is writable. Flags depend on the first, queued downloads on the
			    // second.
			    final boolean keepCached = StorageUtils.isExternalStorageReadable();
			    final boolean downloadOnWifi = StorageUtils.isExternalStorageWritable();
			    if (audioService != null) {
			        final boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
			        // When the service plays another playlist, AudioItem.empty() is compared
			        // instead, so no row is treated as playing.
			        final AudioItem currentItem = servicePlaylistMatches ? audioService.getCurrentItem() : 
			        	                                   AudioItem.empty();
			        final int trackCount = playlist.size();
			        // The loop checks isCancelled on each row, so onStop's cancel ends it early.
			        for (int track = 0; track < trackCount && !isCancelled() ; track++) {
			        	AudioItem audioItem = playlist.getItem(track);
			        	if (audioItem != null) {
			        		final String source = audioItem.url;
			        		final boolean isPlayingItem = audioItem.isSameTrack(currentItem);
			        		if (audioCacheService.isInCache(source)) {
			        		    final CacheItem cacheItem = audioCacheService.getCacheItem(source);
			        		    // A flagged entry loses its flag when storage is unreadable or its
			        		    // file is gone.
			        		    if (cacheItem.flagged) {	
			        		    	if (!(keepCached && cachedFileExists(audioCacheService, cacheItem.fileName))) {
			        		    		audioCacheService.setFileFlag(source, false);
			        		    		needUpdate = true;
			        		    	}
			        		    } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
			        		    	boolean eligibleForFlag = keepCached && cachedFileExists(audioCacheService, cacheItem.fileName);
			        		    	
			        		    	if (eligibleForFlag) { 
			        		    	    audioCacheService.setFileFlag(source, true);
			        		    	} else {
			        		    		audioCacheService.setStatus(source, CacheStatus.NONE);
			        		    	}
			        		    	needUpdate = true;
			        		    }
			        		    
			        		    final CacheStatus cacheStatus = cacheItem.status;
			        		    // Queued entries start downloading when storage is writable and
			        		    // the item is downloadable and not live.
			        		    if (downloadOnWifi && cacheStatus == CacheStatus.QUEUED) {
			        		    	if (audioItem.isDownloadable() && (!audioItem.isLiveStream())) {
			    		                audioCacheService.download(audioItem.url, false);
			    		            }
			        		    } else if ((cacheStatus == CacheStatus.PLAYING ||
			        		    			cacheStatus == CacheStatus.STREAMING) &&
			        		    		   (!servicePlaylistMatches || !isPlayingItem)) {
			    		    		audioCacheService.setStatus(source, CacheStatus.STOPPED);
			    		    		needUpdate = true;
			    		    	}
			        		}
			        		
			        		// The service's current row gets STREAMING or PLAYING while playing
			        		// and PAUSED while paused; in any other state, continue skips it.
			        		if (servicePlaylistMatches && isPlayingItem) {			        		    	
			        		    AudioCacheService service;
			        		    CacheStatus cacheStatus;
			        		    if (audioService.isPlaying()) {
			        		    	if(audioService.isStreaming()) {
			        		    		service = audioCacheService;
			        		    		cacheStatus = CacheStatus.STREAMING;
			        		    	} else {
			        		    		service = audioCacheService;
			        		    		cacheStatus = CacheStatus.PLAYING;
			        		    	}
			        		    	
			        		    } else if (audioService.isPaused()) {
			        		    	service = audioCacheService;
			        		    	cacheStatus = CacheStatus.PAUSED;
			        		    } else {
			        		    	continue;
			        		    }
			        		    service.setStatus(source, cacheStatus);
			        		    needUpdate = true;
			        		}
			        	}
			        }
			    } else {
			    	// Without an audio service, only the flag and file checks run, and playback
			    	// statuses are left as they are.
			    	final int trackCount = playlist.size();
			    	for (int track = 0; track < trackCount && !isCancelled() ; track++) {
			        	AudioItem audioItem = playlist.getItem(track);
			        	if (audioItem != null) {
			        		final String source = audioItem.url;
			        		if (audioCacheService.isInCache(source)) {
				        	    final CacheItem cacheItem = audioCacheService.getCacheItem(source);
			                    if (cacheItem.flagged) {
				        	    	if (!(keepCached && cachedFileExists(audioCacheService, cacheItem.fileName))) {
				        	    		audioCacheService.setFileFlag(source, false);
				        	    		needUpdate = true;
				        	    	}
				        	    } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
				        		    	boolean eligibleForFlag = keepCached && cachedFileExists(audioCacheService, cacheItem.fileName);
				        		    	
				        		    	if (eligibleForFlag) { 
				        		    	    audioCacheService.setFileFlag(source, true);
				        		    	} else {
				        		    		audioCacheService.setStatus(source, CacheStatus.NONE);
				        		    	}
				        		    	needUpdate = true;
				        		    }
			        	    }
			        	}
			    	}
			    } 
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			
			return needUpdate;
		}
		
		@Override
		protected void onPostExecute(Object value) {
			// Runs on the main thread. The list is redrawn only when a change was made, the task
			// was not cancelled and the recycler exists.
			boolean needUpdate = ((Boolean)value).booleanValue();
			if (!isCancelled() &&
					   needUpdate &&
					   recyclerView != null) {
			    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null) {
			        adapter.notifyDataSetChanged();
			    }
			}
		}
	}
    

   public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	};
	
    private ServiceConnection audioConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;
			showsPlayerControls();
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, adopts this screen's playlist. When
				// the service already holds the same playlist, the screen adopts the service's
				// instance and gives it to the adapter. Both sides then share one Playlist object,
				// so a change such as shuffle mode on one is seen by the other.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(usesAudioCache());
				} else {
					if(playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(usesAudioCache());
						usesAudioCache();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				        if (adapter != null) {
				             adapter.setPlaylist(servicePlaylist);
				        }
					}
				}
				
				usesAudioCache();
				startCacheSyncTask();
				
				// A requested track from the launching intent takes priority over the pending
				// autoplay of the first track. Either request is consumed once. As in
				// refreshAdapter, it starts only when the service is stopped, or paused on a
				// different playlist.
				final boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean startPlayback = audioService.isStopped()
						|| (audioService.isPaused() && !servicePlaylistMatches);
				if (autoPlayTrack >= 0)	{
					if (startPlayback) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (startPlayback) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// Re-evaluates the options menu, so the go-to-current-track item reflects the
			// connected service.
			Podcast24416.this.supportInvalidateOptionsMenu();
		}

		// Only audioBound is cleared; audioService keeps its reference until onDestroy.
		public void onServiceDisconnected(ComponentName name) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			audioBound = false;
		}
	};
	
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			// Switches the service to audio_cache.dat and then merges Podcast24416_cache.dat;
			// onStart repeats both calls when it finds the service already bound.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast24416_cache.dat");
			usesAudioCache();
			// Caching is enabled on the audio service only when it is playing this playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setCacheEnabled(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				// The adapter gets the cache source so rows can show cache status; then a sync
				// task reconciles the entries.
				adapter.setCacheSource(audioCacheService);
			}
			startCacheSyncTask();
		}

		public void onServiceDisconnected(ComponentName name) {
			// On an unexpected disconnect, the adapter loses its cache source, while
			// audioCacheService keeps its reference until onStop.
			audioCacheBound = false;
			cacheSource = null;
			usesAudioCache();
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((CacheSource) null);
			}
		}
	};
	
	/**
	 * Each call starts a new task and keeps only the latest in trackInfoLoader, for onStop to
	 * cancel.
	 */
	private void startCacheSyncTask() {
		this.trackInfoLoader = new CacheSyncTask();
		if (trackInfoLoader != null) {
            trackInfoLoader.execute(new Void[0]);
   	    }
	}
	
	/**
	 * Puts newPlaylist into the service. If the service holds a different Playlist object for the
	 * same playlist, its index carries over when it points at the service's current item.
	 * Otherwise that item is searched with indexOfItem, then by url: found at 6, the new
	 * playlist's index becomes 6. A service playing an unrelated playlist is left untouched, and
	 * playback state is copied before setPlaylist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
						!AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOfItem(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
    
    /**
     * Updates the list from cache broadcasts. STATUS_CHANGE redraws the rows, and DELETED for a
     * url in the playlist shows a toast. LOADED for audio_cache.dat or Podcast24416_cache.dat
     * reruns the sync task and redraws, and ERROR shows its message when non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			usesAudioCache();
			final String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null) {
			        adapter.notifyDataSetChanged();
			    }
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String sourceUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0 && playlist != null) {
				    playlist.indexOf(sourceUri);
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {	
				final String sourceUri = intent.getStringExtra(
					                           "com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (sourceUri != null &&
					sourceUri.length() > 0 &&
					playlist != null) {
					final int trackIndex = playlist.indexOf(sourceUri);
					if (trackIndex != -1) {
						Toast.makeText(Podcast24416.this, R.string.downloaded_file_deleted,
								       Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
						
				 if (fileName != null &&
			                 (fileName.equals("audio_cache.dat") ||
			              	  fileName.equals("Podcast24416_cache.dat"))) {
					startCacheSyncTask();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if (adapter != null) {
				        adapter.notifyDataSetChanged();
				    }			
				 }
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
				
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra(
		                 "com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				if (errorMessage != null &&
					errorMessage.length() > 0) {
					Toast.makeText(Podcast24416.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
    };
    
    /**
     * LOADED and EXPANDED replace the screen's playlist with the manager's current one and set
     * repeat to OFF while keeping the shuffle order. They then sync the service and refresh the
     * adapter; LOADED also saves the file again. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		 
    	@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.Podcast24416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old playlist; a service with no playlist counts as matching.
				boolean servicePlaylistMatches = audioService != null && (audioService.getPlaylist() == null || 
				                                                          audioService.getPlaylist().isSamePlaylist(playlist));
									   
			    final RepeatMode playlistRepeat = getDefaultRepeatMode();
				// Also read before the replacement, so the old playlist's shuffle mode carries
				// over to the new one.
				final ShuffleMode playlistShuffle = getPlayOrder();
				final Playlist managedPlaylist = Podcast24416_PlaylistManager.getCurrentPlaylist();
				if (managedPlaylist != null) {
					playlist = managedPlaylist;
					playlist.repeatMode = playlistRepeat;
					playlist.shuffleMode = playlistShuffle;
					
					syncServicePlaylist(playlist);
					refreshAdapter();
					
					savePlaylist();
	    	        
					if (servicePlaylistMatches) { 
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					autoPlaysOnLoad();
					showsPlayerControls();
					usesAudioCache();
					Podcast24416.this.supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev625086.app648218.Podcast24416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev625086.app648218.Podcast24416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean servicePlaylistMatches = audioService != null && (audioService.getPlaylist() == null || 
								                                          audioService.getPlaylist().isSamePlaylist(playlist));				
				
				final RepeatMode playlistRepeat = getDefaultRepeatMode();
				final ShuffleMode playlistShuffle = getPlayOrder();
				final Playlist managedPlaylist = Podcast24416_PlaylistManager.getCurrentPlaylist();
				if (managedPlaylist != null) {
					playlist = managedPlaylist;
					playlist.repeatMode = playlistRepeat;
					playlist.shuffleMode = playlistShuffle;
					
					syncServicePlaylist(playlist);
					refreshAdapter();
					
			        if (servicePlaylistMatches) {
						audioService.setPlaylist(playlist);
				    	audioService.playerType = 2;
					}
					
			        usesAudioCache();
					Podcast24416.this.supportInvalidateOptionsMenu();
				}
				// Expansion has finished, so the spinner is hidden even when the manager returned
				// no playlist.
				hideRefreshButton();
			} else if("com.mivorio.dev625086.app648218.Podcast24416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev625086.app648218.Podcast24416.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				final String statusCode = intent.getStringExtra(
												"com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// valueOf throws IllegalArgumentException for a string that names no
					// PlaylistStatus constant. ERROR_EXPANDING hides the spinner; other errors
					// leave it as is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch(status) {
						case ERROR_EXPANDING:
						    hideRefreshButton();
						    break;
						default:
							break;
					}
				}
			}
		}
	}
    
    /**
     * Acts only while the service plays this screen's playlist. State changes redraw the rows, and
     * position updates move the seek bar and time text when the seek bar exists. Error messages
     * become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (isServiceOnThisPlaylist()) { 
				if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
					final String newStateName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
				    final int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				    
				    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if (adapter != null) {
				        adapter.notifyDataSetChanged();
				    }
				} else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
					    final int position = 
   					    	  intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						showsPlayerControls();
					}
				} else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					showsNowPlayingText();
				} else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
					
				} else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
    };
    
    // Toggles the current time view to make it blink.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		// Skips ticks while the time view has not been looked up.
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private Runnable progressUpdater = new Runnable() {

		// Updates the seek bar and time text once, then reposts itself one second later while the
		// service is playing, so the loop ends on its own when playback stops. A position of -1
		// sets the seek bar to -1 and shows "0:00".
		public void run() {
			if (audioService == null) { 
				return;
			}
			if (seekBar == null) {
				showsPlayerControls();
				return;
			}

			final int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(formatTime(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			
			if (audioService.isPlaying()) {
			    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
			}
		}
	};
}
