/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * stop, stream, download, cancel or delete it through on-screen buttons, the options menu and a
 * long-press context menu. On start it binds to the audio playback service and the audio cache
 * service, and registers three local broadcast receivers whose playback, position, track, download
 * and cache events update the seek bar, status text, play/pause buttons and menu items. The
 * playlist and trackIndex fields choose the displayed episode, and most checks compare them with
 * the service's playlist and lastTrackIndex to decide whether the service is working on this very
 * episode. Playback positions are written to the cache service so a later visit can restore them.
 * onStop saves the cache, unbinds both services, unregisters the receivers and drops cached views,
 * so onStart must rebuild all of that before events arrive again.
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

import java.util.Date;

/**
 * Detail screen for one episode. Its state lives in instance fields that the service connections,
 * broadcast receivers, menu handlers and click listeners all read and write on the main thread.
 */
public class Podcast24407_Episode extends MivorioActivity {
	/* data */
	private Playlist playlist;
	/**
	 * -1 means the id has not been looked up yet; onCreate resolves it once from the podcast class
	 * name, and showTrack uses it for the analytics label.
	 */
	int podcastId = -1;
	/**
	 * Index of the shown episode in playlist, or -1 before any track is shown. It is saved under
	 * "Track" in onSaveInstanceState and read back in onCreate. Every "is the service on this
	 * episode" check compares it with the service's lastTrackIndex.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item; when true, share is pinned to the
	 * toolbar with its own icon.
	 */
	private boolean shareEnabled = true;
	/**
	 * Default action for the play button and context item 15. onStart replaces it with the stored
	 * preference, so this initial value only holds before the first onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Static, so one value is shared by every instance; when false, onPrepareOptionsMenu hides all
	 * three download items and the context menu leaves out both download entries.
	 */
	private static boolean downloadEnabled = true;
	
	
	
	/* behavior */
	private static MivorioActivity.ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * Main-thread handler, used only to post the delayed status refresh after the current file is
	 * deleted from the cache.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	/**
	 * serviceBound is true only between a successful onServiceConnected and onServiceDisconnected
	 * or onStop. serviceBinding marks a bind request in flight so onStart does not issue a second
	 * one.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private AudioCacheService audioCache;
	/**
	 * Same pair of flags for the cache service. cacheBound is set even when the binder's reference
	 * turns out empty, so onStop still unbinds.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
	 * onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Local broadcast manager; the receivers registered with it only see broadcasts sent inside
	 * this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/* UI */
	private SeekBar seekBar;
	/**
	 * timeCurrentView is assigned only in setCurrentTime, so startBlinking has nothing to blink
	 * until some time text has been shown.
	 */
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusView;
	/**
	 * Looked up lazily by the download handlers and hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;
	/**
	 * Visibility that the next blink tick applies to the current-time view.
	 */
	private boolean blinkState;

	/**
	 * At most one of the two buttons is visible at a time; updateControls swaps them.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private int tintColor = 0xdfffffff;
	/**
	 * Swatch color from onToolbarSwatchReady, also painted behind the controls and the episode
	 * header.
	 */
	private int toolbarColor;	
	/* menu items */
	private MenuItem gotoTrackItem;
	/**
	 * Menu item references are set in onCreateOptionsMenu and stay null until the menu exists, so
	 * every place that toggles them checks for null first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/* event handling */
	private Podcast24407_Episode.PlayClickListener playClickListener = new Podcast24407_Episode.PlayClickListener();
	/**
	 * Both listeners are created once and reused; updateControls reattaches one of them to
	 * buttonsView whenever the playing state changes.
	 */
	private Podcast24407_Episode.PauseClickListener pauseClickListener = new Podcast24407_Episode.PauseClickListener();
	
	/**
	 * Reconciles this screen's playlist with the one loaded in the audio service as soon as the
	 * bind completes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName name, IBinder service) {
    		// The binder only holds a reference to the service; if that reference is already
    		// empty, the method returns without marking the service bound.
    		ServiceBinder binder = (ServiceBinder)service;
    		audioService = (AudioService)binder.serviceReference.get();
    		if(audioService == null) return;
    		
    		serviceBound = true;
			// show current state
    		updateSeekBar();
			
    		if(playlist != null) {
    			// compare with the Playlist loaded in the AudioService
    			Playlist servicePlaylist = audioService.getPlaylist();
    			// Four cases: an empty service receives our playlist; the same playlist makes us
    			// adopt the service's copy so both share one object and one current index; a
    			// different playlist that is preparing, playing or paused is left alone; any other
    			// different playlist is replaced by ours. playerType 2 tags the service for this
    			// kind of screen, which STATE_CHANGED and the else branch below test.
    			if( (servicePlaylist == null) || (servicePlaylist.size() == 0) ) {
    				// AudioService has an empty playlist
    				audioService.setPlaylist(playlist);
	    			audioService.playerType = 2;
    			} else if(playlist.isSamePlaylist(servicePlaylist)) {
    				// use the service's copy of this playlist
    				playlist = servicePlaylist;
    			} else if(    (servicePlaylist.playbackState == PlaybackState.Preparing)
    					|| (servicePlaylist.playbackState == PlaybackState.Playing)
    					|| (servicePlaylist.playbackState == PlaybackState.Paused)) {
    				// leave the playlist the service is busy with
    			} else {
    				// switch AudioService to the current Podcast playlist
    				audioService.setPlaylist(playlist);
	    			audioService.playerType = 2;
    			}
    			// The goto-track item depends on this playlist comparison, so the menu is rebuilt.
    			supportInvalidateOptionsMenu();
				
				// If the service is paused on the same track as the one shown, blinking is stopped
				// so the paused time stays steadily visible.
				if( (audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
					if(audioService.state == PlaybackState.Paused) {
						AudioItem curItem = playlist.getCurrentItem();
						if( (curItem != null) && (curItem.isSameTrack(audioService.getCurrentItem())) ) {
							// the paused playlist matches the current playlist
			        		Podcast24407_Episode.this.stopBlinking();
						}
					}
				}
    		} else {
    			// get the playlist and state from the AudioService
    			Playlist servicePlaylist = audioService.getPlaylist();
    			// With no playlist of our own yet, the service's playlist is adopted only if
    			// player type 2 loaded it and this activity owns it, either by exact class name or
    			// by the class name containing the stored suffix; its current track is then shown.
    			if( (servicePlaylist != null) && (servicePlaylist.size() > 0)
    				&& (audioService.getPlayerType() == 2) ) {
	    			String activityClassName = getClass().getName();

	    			if(activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.activityClassSuffix)) {
		    			playlist = servicePlaylist;
		    			Podcast24407_Episode.this.showTrack(playlist.getCurrentIndex());
	    			}
    			}
    		}
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName name) {
    		// The connection dropped without an unbind, so the flag and reference are cleared;
    		// serviceBinding is left as is.
    		Podcast24407_Episode.this.serviceBound = false;
    		Podcast24407_Episode.this.audioService = null;
    	}
    };

    /**
     * When the cache binds, switches it to the shared cache file, merges this podcast's own cache
     * file into it, then shows the cache status and saved position for the track on screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName name, IBinder service) {
    		ServiceBinder binder = (ServiceBinder)service;
    		audioCache = (AudioCacheService)binder.serviceReference.get();
    		
    		// Set before the null check so onStop still unbinds this connection even if the
    		// service reference was gone.
    		cacheBound = true;
    		if (audioCache == null) return;
    		// The same switch-then-merge pair runs in onStart when the cache is already bound,
    		// since this callback does not fire again in that case.
    		audioCache.switchToFile("audio_cache.dat");
    		audioCache.mergeCacheFile("Podcast24407_cache.dat");
    		
    		if (playlist == null)
				return; // nothing more to do
    		
    		// An invalid trackIndex, including -1, yields no item, and the status and position
    		// steps are skipped.
    		AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				Podcast24407_Episode.this.updateStatus(item.url);
				// The saved position is restored only when the service is not already on this
				// track; otherwise updateSeekBar and progressUpdater drive the bar from the live
				// position.
				boolean audioServiceIsPlaying
					=   (audioService != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& (audioService.lastTrackIndex == trackIndex);
	    		if(!audioServiceIsPlaying) {
					restoreProgress(item.url);
	        	}
			}
			// The download, cancel and delete items depend on the cache, which has just become
			// available.
			updateMenuItems();
	    }

    	@Override
    	public void onServiceDisconnected(ComponentName name) {
    		Podcast24407_Episode.this.cacheBound = false;
    		Podcast24407_Episode.this.audioCache = null;
    	}
	};
    	
    /* blink timer */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick alternates the current-time view between visible and invisible, giving a
			// blinking time while playback is not paused.
			if(Podcast24407_Episode.this.timeCurrentView != null) {
				Podcast24407_Episode.this.timeCurrentView.setVisibility(Podcast24407_Episode.this.blinkState ? View.VISIBLE : View.INVISIBLE);
				Podcast24407_Episode.this.blinkState = !Podcast24407_Episode.this.blinkState;
			}
		}});
	/**
	 * Polls the service position once a second while it plays. It moves the bar and time only when
	 * the service is on this playlist and track, and reposts itself only while isPlaying, so a
	 * pause or stop ends the loop until updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// onStop sets seekBar to null, so a run posted before the stop ends here.
			if(Podcast24407_Episode.this.seekBar == null)
				return;
			if(Podcast24407_Episode.this.audioService == null)
				return;
			
			// A stopped or idle service ends the loop without changing the display.
			if(!Podcast24407_Episode.this.audioService.isPlaying() && !Podcast24407_Episode.this.audioService.isPaused())
				return;

			boolean playlistMatches
				= (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& (audioService.lastTrackIndex == trackIndex);
			
			if(playlistMatches) {
				int pos = Podcast24407_Episode.this.audioService.getCurrentPosition();
				// A position of zero or less is shown as 0:00 with the bar at its start.
				if(pos > 0) {
					Podcast24407_Episode.this.seekBar.setProgress(pos);
					Podcast24407_Episode.this.setCurrentTime(TimeFormatter.formatTime(pos));
				} else {
					Podcast24407_Episode.this.seekBar.setProgress(0);
					Podcast24407_Episode.this.setCurrentTime("0:00");
				}
			}

			if(Podcast24407_Episode.this.audioService.isPlaying()) {
				// Posted through the seek bar's handler for one second later; the loop continues
				// only while the service plays.
				Podcast24407_Episode.this.seekBar.postDelayed(Podcast24407_Episode.this.progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Lazy lookup; onStop clears seekBar, so the first call after a restart finds the view again.
	 */
	private SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Returns the cache's status for the file, unless the cache is unbound or reports NONE, in
	 * which case the given fallback is returned. Example: cache says DOWNLOADED with fallback
	 * PLAYING gives DOWNLOADED; cache says NONE gives PLAYING.
	 */
	private CacheItem.CacheStatus resolveState(String audioFile, CacheItem.CacheStatus status) {
		CacheItem.CacheStatus caStatus;
		if (audioCache != null)
			caStatus = audioCache.getStatus(audioFile);
		else
			caStatus = CacheItem.CacheStatus.NONE;
		if (caStatus != CacheItem.CacheStatus.NONE) status = caStatus;
		
		return status;
	}
	
    @Override
	protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
    @Override
	protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
    	// -1 means no swatch was found; the backgrounds then keep their layout colors, and the
    	// content color still goes to applyTint, where -1 picks the theme color.
    	if (swatchColor != -1) {
    		toolbarColor = swatchColor;
        	
        	LinearLayout view;
        	LinearLayout hdr_view;
        	
        	view = (LinearLayout)findViewById(R.id.music_controls);
        	if (view != null) view.setBackgroundColor(toolbarColor);
        	
        	hdr_view = (LinearLayout)findViewById(R.id.episode_header);
        	if (hdr_view != null) hdr_view.setBackgroundColor(toolbarColor);
    	}
    	
    	applyTint(contentColor);
	}
	/**
	 * Chooses the tint and applies it to the play and pause icons and to the five text views in
	 * the controls and header. A color of -1 asks for the toolbar theme's color.
	 */
	private void applyTint(int color) {
		if (color == -1) {
			final int THEME_ID = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			// When the theme attribute does not resolve (0), tintColor keeps its previous value.
			if (THEME_ID != 0) {
		    	final Context themeContext = this;
		    	color = ThemeUtils.resolveThemeColor(themeContext, THEME_ID);
		    	tintColor = color;
			}
		} else
			tintColor = color;
		
		ImageView iview = (ImageView)this.findViewById(R.id.play);
        if (iview != null)
        	iview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        iview = (ImageView)this.findViewById(R.id.pause);
    	if (iview != null)
    		iview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    	
    	TextView tview = (TextView)this.findViewById(R.id.time_current);
    	if (tview != null)
    		tview.setTextColor(tintColor);
    	tview = (TextView)this.findViewById(R.id.status_text);
    	if (tview != null)
    		tview.setTextColor(tintColor);
    	tview = (TextView)this.findViewById(R.id.time_total);
    	if (tview != null)
    		tview.setTextColor(tintColor);
    	
		tview = (TextView)this.findViewById(R.id.track_text);
    	if (tview != null)
    		tview.setTextColor(tintColor);
    	tview = (TextView)this.findViewById(R.id.date_text);
    	if (tview != null)
    		tview.setTextColor(tintColor);
	}
	
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast24407_activity_title);
        
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
        	// The controls layout is inflated into the stub; if inflation yields no view, the stub
        	// is hidden instead.
        	controlsStub.setLayoutResource(R.layout.episode_controls);
        	controlsStub.setInflatedId(0xffffffff);
        	View controls = controlsStub.inflate();
        	if(controls == null)
        		controlsStub.setVisibility(View.GONE);
        }

        // set up play button
        if(playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(playButton != null) {
        	playButton.setOnClickListener(playClickListener);
        	// Registering the buttons lets a long press open the menu built in
        	// onCreateContextMenu.
        	this.registerForContextMenu(playButton);
        }
        
        // set up pause button
        if(pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
        	pauseButton.setOnClickListener(pauseClickListener);
        	this.registerForContextMenu(pauseButton);
        }

        // register buttons view to support context menu
        if(buttonsView == null) {
        	buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
        	this.registerForContextMenu(buttonsView);
        }

        if(podcastId == -1) {
			Context ctx = this;
        	String className = "com.mivorio.dev625086.app648218.Podcast24407";
        	// The podcast id is found by the podcast activity's class name and kept for later
        	// analytics labels.
        	podcastId = AppUtils.getPodcastId(ctx, className);
        }

        if(savedInstanceState != null) {
        	// Restores the index saved by onSaveInstanceState; onStart shows it once the playlist
        	// is loaded.
        	trackIndex = savedInstanceState.getInt("Track");
    		if((playlist != null) && (trackIndex != -1)) {
    			// refresh UI to show correct track
    			showTrack(trackIndex);
    		}
        }

        if(playlist != null) {
        	if(trackIndex == -1) {
        		Intent intent = this.getIntent();
        		if(intent != null) {
		       		// A track index passed by the launching intent, with -1 when the extra is
		       		// absent.
		       		int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		       		// get Playlist from the manager
					playlist = Podcast24407_PlaylistManager.getCurrentPlaylist();
					// update UI
		       		showTrack(intentTrackIndex);
        		}
        	}
        }
        
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // -1 selects the theme's toolbar color until a swatch provides a content color.
        applyTint(-1);
	}

  @Override
	public void onSaveInstanceState(Bundle outState) {
  	super.onSaveInstanceState(outState);
  	// Only the index is saved; the playlist itself comes back from the playlist manager in
  	// onStart.
  	outState.putInt("Track", trackIndex);
	}
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onStart() {
		super.onStart();

		// The playlist is taken from the shared manager once; later starts keep the one already
		// held, which may be the service's copy.
		if(playlist == null) {
			playlist = Podcast24407_PlaylistManager.getCurrentPlaylist();
		}

		// A restored trackIndex wins over the intent; an intent index of -1 shows nothing, leaving
		// the screen blank until a track is chosen.
		if(playlist != null) {
			// update UI
			if(trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
	       		Intent intent = this.getIntent();
	       		if(intent != null) {
	       			int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	       			if(intentTrackIndex != -1) {
	       				showTrack(intentTrackIndex);
	       			}
	       		}
			}
		}

		/* get the default play mode preference */
		playMode = PodcastPreferences.getDefaultPlayMode(this);

			// The audio service is bound but not started here; BIND_AUTO_CREATE creates it if
			// needed, and the player type travels in the bind intent.
			if(!serviceBound && !serviceBinding) {
				serviceBinding = true;
		    	Intent audioIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
		    	audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. If it is already bound, the cache files are reselected directly because
			// onServiceConnected will not run again.
			if(!cacheBound && !cacheBinding) {
				cacheBinding = true;
		    	Intent cacheIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				startService(cacheIntent);
				this.bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			} else if (cacheBound && (audioCache != null)) {
	    		audioCache.switchToFile("audio_cache.dat");
				audioCache.mergeCacheFile("Podcast24407_cache.dat");
			}
			
			// Each receiver is registered only when onStop has cleared it, so a repeated onStart
			// does not register the same receiver twice.
			if(audioReceiver == null) {
				IntentFilter audioFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
				audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
				audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
				audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
				audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
		        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
		        
		        audioReceiver = new AudioServiceReceiver();
		        if(audioReceiver != null) {
		        	broadcastManager.registerReceiver(audioReceiver, audioFilter);
		        }
			}
			
			if(downloadReceiver == null) {
				IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
				downloadFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
				downloadFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
				downloadFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
				downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
				
				downloadReceiver = new FileDownloaderReceiver();
				if(downloadReceiver != null) {
					broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
				}
			}
			
			if(cacheReceiver == null) {
				IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
				cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
				cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
				cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
				cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
				cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
				cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
				
				cacheReceiver = new AudioCacheServiceReceiver();
				if(cacheReceiver != null) {
					broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
				}
			}
			
		// Returns early until the audio service is bound; the connection callback calls it again
		// once the bind completes.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// Saving is requested before audioCache is cleared below, while the reference may still be
		// valid.
		AudioCacheService.requestSaveCache(this, audioCache);
		
		// close the connections with the service
		if(serviceBound) {
			// Both flags are reset so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			this.audioService = null;
		}
		if(cacheBound) {

			// Runs whenever cacheBound is set, even when the service reference was empty, matching
			// the early flag in cacheConnection.
			unbindService(cacheConnection);
			
			cacheBound = false;
			cacheBinding = false;
			audioCache = null;
		}
		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if(cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// clear UI references
		statusView = null;
		// Dropped views are found again by the lazy lookups; a null seekBar also ends any pending
		// progressUpdater run.
		seekBar = null;
	}

	
	/**
	 * Handles playback broadcasts from the audio service: state changes, position updates, track
	 * changes and errors for this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
				// The state applies to this screen only when player type 2 sent it, a playlist is
				// loaded, the playlist's current index equals the shown track and the broadcast
				// item is that same track.
				if(playerType == 2
					&& playlist != null
					&& audioItem != null
					&& playlist.getCurrentIndex() == trackIndex
					&& audioItem.isSameTrack(playlist.getCurrentItem())) {
					// valueOf needs the exact name of a PlaybackState constant; a missing or
					// unknown state string throws.
					final PlaybackState newState = PlaybackState.valueOf(state);
					updateControls(newState == PlaybackState.Playing);

					if(newState == PlaybackState.Playing) {
						updateSeekBar();
		        		Podcast24407_Episode.this.startBlinking();
		        		// While playing, a known cache status such as DOWNLOADED is shown in place
		        		// of the plain playing label.
		        		showStatus(resolveState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
					} else if(newState == PlaybackState.Paused) {
		        		Podcast24407_Episode.this.stopBlinking();
		        		showStatus(CacheItem.CacheStatus.PAUSED);
					}
					else if(newState == PlaybackState.Stopped) {
						// A stop moves the bar back to the start and keeps the time blinking.
						Podcast24407_Episode.this.resetSeekBar();
		        		Podcast24407_Episode.this.startBlinking();
		        		showStatus(resolveState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
					}
					else if(newState == PlaybackState.Preparing) {
		        		Podcast24407_Episode.this.startBlinking();

						if(playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							// "Buffering" is shown only for downloadable items that are not in the
							// cache, since those stream from the network.
							if( (item != null)
								&& item.isDownloadable()
								&& ( (audioCache == null) || !audioCache.hasCachedFile(item.url) ) ) {
								// This is streaming
								Podcast24407_Episode.this.setStatusText(Podcast24407_Episode.this.getString(R.string.buffering));
							}
						}
					}
					// update menu if needed
					if(PlaybackState.valueOf(state) == PlaybackState.Playing) {
						// Playing may make the goto-track item visible or hidden.
						updateGotoTrackItem();
					}
				} else {
					// the playlist does not match this episode
					Podcast24407_Episode.this.resetSeekBar();
					Podcast24407_Episode.this.updateControls(false);
					Podcast24407_Episode.this.startBlinking();
				}
				
				return;
			}
			else if("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				// Position updates for other files are ignored; for this file the bar and time
				// move, and the position is stored in the cache so it can be restored later.
				if(Podcast24407_Episode.this.isCurrentFile(file)) {
					int pos = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					if(Podcast24407_Episode.this.getSeekBar() != null) {
						Podcast24407_Episode.this.seekBar.setProgress(pos);
						Podcast24407_Episode.this.setCurrentTime(TimeFormatter.formatTime(pos));
					}
					if(Podcast24407_Episode.this.audioCache != null) {
						audioCache.setProgress(file, pos);
					}
				}
				return;
			}
			else if("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown on this screen.
				return;
			}
			else if("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
				int newIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when the service is playing this
				// screen's playlist.
				if(newIndex != trackIndex && Podcast24407_Episode.this.isPlaylistActive()) {
					Podcast24407_Episode.this.showTrack(newIndex);
				}
				return;
			} else if("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
				// show the error
				if(Podcast24407_Episode.this.audioService != null) {
					// The error status is shown only while the audio service is bound.
					Podcast24407_Episode.this.showStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}

	}
	
	/**
	 * Shows pause while playing and play otherwise, and points a click on the whole buttons area
	 * at the opposite action.
	 */
	private void updateControls(boolean playing) {
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if(this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}
		if(this.buttonsView != null) {
			if(playing)
				this.buttonsView.setOnClickListener(this.pauseClickListener);
			else
				this.buttonsView.setOnClickListener(this.playClickListener);
		}
		if(this.playButton != null) {
			this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if(this.pauseButton != null) {
			this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Reports progress, cancellation and errors of file downloads for the shown episode, matched
	 * by the FROM_URI extra.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context ctx, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				// Only downloads whose source equals the current file update this screen; an empty
				// or missing source never matches.
				if( (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()) ) {
					long bytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
					// With a known total, the message shows bytes of total and a progress bar
					// appears; with no total (0), only the downloaded amount is shown.
					if(total > 0) {
						Podcast24407_Episode.this.setStatusText(TimeFormatter.formatProgressMessage(ctx, bytes, total, ctx.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Both values go through TimeFormatter.toKilobytes so the bar's range and
						// position share one unit.
						int mbytes = TimeFormatter.toKilobytes(bytes);
						int mtotal = TimeFormatter.toKilobytes(total);
						
						// show the download progress bar
						if(downloadProgress == null) {
							downloadProgress = (ProgressBar)Podcast24407_Episode.this.findViewById(R.id.download_progress);
						}
						if(downloadProgress != null) {	
							downloadProgress.setMax(mtotal);
							downloadProgress.setProgress(mbytes);
							// The bar stays visible while the converted bytes are below the
							// converted total and hides once they reach it.
							if(mbytes < mtotal) {
								downloadProgress.setVisibility(View.VISIBLE);								
							} else {
								downloadProgress.setVisibility(View.GONE);
							}
						}
					} else {
						// show the total bytes downloaded
						Podcast24407_Episode.this.setStatusText(TimeFormatter.formatBytesMessage(ctx, bytes, ctx.getString(R.string.downloading_x_bytesize)));
					}
					// Download progress can change which download, cancel or delete items apply.
					updateMenuItems();
					return;
				}
				return;
			}
			else if("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if( (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()) ) {
					Podcast24407_Episode.this.showStatus(CacheItem.CacheStatus.CANCELLED);
					// A cancelled download removes the progress bar and refreshes the menu.
					Podcast24407_Episode.this.hideDownloadProgress();
					updateMenuItems();
				}
				return;
			} else if("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if( (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()) ) {
					// A non-empty error message is shown inside the error text; otherwise the
					// generic error status label is used.
					String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
					if( (message != null) && (message.length() > 0) ) {
						Podcast24407_Episode.this.setStatusText(ctx.getString(R.string.error_message, message));
					} else {
						Podcast24407_Episode.this.showStatus(CacheItem.CacheStatus.ERROR);
					}
					Podcast24407_Episode.this.hideDownloadProgress();
					updateMenuItems();
				}
				return;
			}
		}
	}
	
	/**
	 * Hides the download progress bar if the layout has one.
	 */
	private void hideDownloadProgress() {
		if(downloadProgress == null) {
			downloadProgress = (ProgressBar)Podcast24407_Episode.this.findViewById(R.id.download_progress);
		}
		if(downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);								
		}
	}

	/**
	 * Reacts to cache service broadcasts about the shown episode: load, download, deletion,
	 * cancellation, errors and status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context ctx, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				// A load of either the shared cache file or this podcast's cache file can change
				// the menu.
				if((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast24407_cache.dat"))) {
					updateMenuItems();
				}
				return;
			}
			else if("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if( (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()) ) {
					updateMenuItems();
				}
				return;
			}
			else if("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
				    || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if( (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()) ) {
					// A finished or already cached download hides the progress bar and shows the
					// downloaded status.
					Podcast24407_Episode.this.hideDownloadProgress();
					updateMenuItems();
					Podcast24407_Episode.this.showStatus(CacheItem.CacheStatus.DOWNLOADED);
					
					if( (fromUri != null) && (Podcast24407_Episode.this.audioCache != null) && (playlist != null)) {
						int position = -1;
						// If the service is playing this track, its live position is saved
						// together with the new status; otherwise only the status changes and the
						// saved position stays.
						if(isPlayingCurrent()) {
							position = audioService.getCurrentPosition();
						} 
						
						if(position != -1) {
							audioCache.setProgressAndStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
						} else {
							audioCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
				return;
			}
			else if("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if( (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()) ) {
					// The "deleted" text is temporary; 4500 ms later it is replaced by the live
					// state: playing, paused, or else the cache status of the current file.
					Podcast24407_Episode.this.setStatusText(ctx.getString(R.string.status_deleted));
					// wait a few seconds then show the correct status
					if(Podcast24407_Episode.this.handler != null) {
						Podcast24407_Episode.this.handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if(Podcast24407_Episode.this.audioService != null) {
									if(Podcast24407_Episode.this.audioService.isPlaying()) {
										Podcast24407_Episode.this.showStatus(CacheItem.CacheStatus.PLAYING);
									} else if(Podcast24407_Episode.this.audioService.isPaused()) {
										Podcast24407_Episode.this.showStatus(CacheItem.CacheStatus.PAUSED);
									} else if(Podcast24407_Episode.this.audioCache != null) {
										Podcast24407_Episode.this.showStatus(Podcast24407_Episode.this.audioCache.getStatus(getCurrentFile()));
									}
								} else {
									if(Podcast24407_Episode.this.audioCache != null) {
										Podcast24407_Episode.this.showStatus(Podcast24407_Episode.this.audioCache.getStatus(getCurrentFile()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// show a toast with the result
					Toast.makeText(Podcast24407_Episode.this, ctx.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
				return;
			}
			else if("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if( (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()) ) {
					// A cancelled cache download shows the cancelled label and refreshes the menu.
					Podcast24407_Episode.this.showStatus(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
				return;
			} else if("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if( (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()) ) {
					String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
					if( (message != null) && (message.length() > 0) ) {
						Podcast24407_Episode.this.setStatusText(ctx.getString(R.string.error_message, message));
					} else {
						Podcast24407_Episode.this.showStatus(CacheItem.CacheStatus.ERROR);						
					}
					updateMenuItems();
				}
				return;
			} else if("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
				if( (filename != null) && (filename.length() > 0) && filename.equals(getCurrentFile()) ) {
					String sStatus = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
					if(sStatus != null) {
						// valueOf needs the exact name of a CacheStatus constant; an unknown name
						// throws.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(sStatus); 
						Podcast24407_Episode.this.showStatus(status);
						updateMenuItems();
					}
				}
				return;
			}
		}
		
	}
	
	/**
	 * Sets the status line text directly, looking the view up on first use.
	 */
	private void setStatusText(String status) {
		if(statusView == null) {
			statusView = (TextView)this.findViewById(R.id.status_text);
		}
		if(statusView != null) {
			statusView.setText(status);
		}
	}
	
	/**
	 * Shows a cache status label in the status line.
	 */
	private void showStatus(CacheItem.CacheStatus status) {
		if(statusView == null) {
			statusView = (TextView)this.findViewById(R.id.status_text);
		}
		if(statusView != null) {
			// STOPPED and READY show an empty status line rather than a label.
			if( (status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY) ) {
				statusView.setText("");
			} else {
				statusView.setText(status.getLabel(this));				
			}
		}
	}

	/**
	 * Works out download, cancel and delete visibility for the shown episode and rebuilds the
	 * options menu only when some visibility actually changed.
	 */
	private void updateMenuItems() {
		boolean showDownload = false;
		boolean showCancelDownload = false;
		boolean showDelete = false;
		boolean needsUpdate = false;
		
		if( (audioCache != null) && (playlist != null) ) {
			final String currentFile = getCurrentFile();
			boolean itemCanDownload = false;
	
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				if(item.isDownloadable()) {
					// An item can be downloaded only if it is downloadable and its file is not yet
					// cached.
					if(!audioCache.hasCachedFile(currentFile)) {
						itemCanDownload = true;
					}
				}
			}
		
			if(downloadItem != null) {
				// The download item also needs canDownload, so it stays hidden while the file is
				// queued, downloading, downloaded or playing.
				showDownload = itemCanDownload && canDownload(currentFile);
				boolean isVisible = downloadItem.isVisible();
				if(isVisible != showDownload) {
					this.downloadItem.setVisible(showDownload);
					needsUpdate = true;
				}
			}
			if(cancelDownloadItem != null) {
				// Here cancel appears only while DOWNLOADING; onPrepareOptionsMenu also shows it
				// for QUEUED.
				showCancelDownload = itemCanDownload && isDownloading(currentFile);
				boolean isVisible = cancelDownloadItem.isVisible();
				if(isVisible != showCancelDownload) {
					this.cancelDownloadItem.setVisible(showCancelDownload);
					needsUpdate = true;
				}
			}
			if(deleteItem != null) {
				// Delete appears only for a downloadable item whose file is in the cache.
				showDelete = item != null && item.isDownloadable() && audioCache.hasCachedFile(getCurrentFile());
				boolean isVisible = deleteItem.isVisible();
				if(isVisible != showDelete) {
					this.deleteItem.setVisible(showDelete);
					needsUpdate = true;
				}
			}
		} else {
			// Without a cache or playlist, any visible download, cancel or delete item is hidden.
			if( (downloadItem != null) && downloadItem.isVisible() ) {
				downloadItem.setVisible(showDownload);
				needsUpdate = true;
			}
			if( (cancelDownloadItem != null) && cancelDownloadItem.isVisible() ) {
				cancelDownloadItem.setVisible(showCancelDownload);
				needsUpdate = true;
			}
			if( (deleteItem != null) && deleteItem.isVisible() ) {
				deleteItem.setVisible(showDelete);
				needsUpdate = true;
			}
		}
		
		// if the visibility of a menu item changed we need to preform an
		// invalidate
		if(needsUpdate) {
			// Needed for the changed visibilities to reach the displayed menu.
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Returns the URL of the shown episode, or an empty string when there is no playlist or no
	 * item at trackIndex.
	 */
	private String getCurrentFile() {
		String fromUri = "";
		if(playlist != null) {
			AudioItem item = playlist.getItem(this.trackIndex);
			if(item != null) {
				fromUri = item.url;
			}
		}
		return fromUri;
	}

	/**
	 * False without a cache or when the file is queued, downloading, downloaded or playing; any
	 * other status allows a download.
	 */
	private boolean canDownload(String audioFile) {
		if(this.audioCache == null) {
			return false;
		}
		
		CacheItem.CacheStatus status = this.audioCache.getStatus(audioFile);
		if( (status == CacheItem.CacheStatus.QUEUED)
			|| (status == CacheItem.CacheStatus.DOWNLOADING)
			|| (status == CacheItem.CacheStatus.DOWNLOADED)
			|| (status == CacheItem.CacheStatus.PLAYING) ) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Falls back to NONE when the cache service is unbound.
	 */
	private CacheItem.CacheStatus getCacheState(String file) {
		if(audioCache != null) {
			return audioCache.getStatus(file);
		}
		else {
			return CacheItem.CacheStatus.NONE;
		}
	}
	
	/**
	 * An empty or null file never matches, so when getCurrentFile returns an empty string no
	 * broadcast matches either.
	 */
	private boolean isCurrentFile(String file) {
		return ((file != null) 
			    && (file.length() > 0)
			    && file.equals(this.getCurrentFile()));
	}

	/**
	 * Displays the episode at index and makes it the shown track; an index with no item, or a
	 * missing playlist, leaves the screen and trackIndex untouched.
	 */
	private void showTrack(int index) {

		if(playlist == null)
			return;
		AudioItem item = playlist.getItem(index);
		if(item == null)
			return;
		
		// trackIndex changes only after the item is known to exist.
		trackIndex = index;
		String title = item.title;
		String description = item.description;
		String artist = "";
		String dateText = "";
		
		// A parsable date is shown relative to now at minute resolution; an unparsable one is
		// shown as the raw published string.
		if((item.publishedDate != null) && (item.publishedDate.length() > 0)) {
			Date date = DateParser.parse(item.publishedDate);
			Date now = new Date();
			if(date != null) {
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateText = item.publishedDate;
			}
		}

        TextView view = (TextView)this.findViewById(R.id.title_text);
 		if(view != null) {
			view.setText(title);
		}

        view = (TextView)this.findViewById(R.id.track_text);
		if(trackIndex != -1 && playlist != null) {
			// Track text is one-based: trackIndex 0 in a 12-item playlist fills the string with 1
			// and 12.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if(view != null) {
				view.setText(trackText);
				view.setVisibility(View.VISIBLE);
			}
		} else if(view != null) {
			view.setVisibility(View.GONE);
		}

        view = (TextView)this.findViewById(R.id.date_text);
 		if(view != null) {
			if(dateText != null && dateText.length() > 0) {
				view.setText(dateText);
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}

		view = (TextView)this.findViewById(R.id.description_text);
 		if(view != null) {
			// A missing description is replaced by the "no description" string.
			if(description == null) {
				description = getString(R.string.no_description);
			}
			view.setText(description);
		}

		view = (TextView)this.findViewById(R.id.artist_heading);
		View lineView = this.findViewById(R.id.artist_line);
		TextView artistText = (TextView)this.findViewById(R.id.artist_text);
		// artist stays empty in this method, so the else branch runs and hides the artist heading,
		// line and text.
		if(artist.length() > 0) {
			if(view != null) view.setVisibility(View.VISIBLE);
			if(lineView != null) lineView.setVisibility(View.VISIBLE);
			if(artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
	 	} else {
			if(view != null) view.setVisibility(View.GONE);
			if(lineView != null) lineView.setVisibility(View.GONE);
			if(artistText != null) artistText.setVisibility(View.GONE);
	 	}

 		// update UI for the new track
		updateStatus(item.url);
		
 		// The download progress bar stays only while the new track's file is downloading.
 		if(getCacheState(item.url) != CacheItem.CacheStatus.DOWNLOADING) {
 			hideDownloadProgress();
 		}

		// Restores the saved position first; refreshPlaybackState below replaces it with the live
		// one when the service is on this track.
		restoreProgress(this.getCurrentFile());
		// The duration is multiplied by 1000 so the bar's range matches the millisecond positions
		// stored in the cache; a duration of 90 gives a maximum of 90000.
		if(item.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(item.duration));
			if(getSeekBar() != null)
				seekBar.setMax(1000 * item.duration);
		}
		updateGotoTrackItem();
		updateMenuItems();
		// Buttons, blinking and status then reflect whether the service is working on this track.
		refreshPlaybackState();
		
		// log the action
		getActivityTitleForAnalytics();
		// The event's category carries the podcast title looked up from podcastId, and its label
		// is the episode title.
		Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, podcastId) + ")", "Show Track", title);
	}
	
	/**
	 * Shows the file's cache status; does nothing while the cache service is unbound.
	 */
	private void updateStatus(String file) {
		if(audioCache != null) {
			showStatus(audioCache.getStatus(file));
		}
	}

	/**
	 * The value from getSavedPosition is used as a saved position in milliseconds. A value of 0 or less
	 * leaves the seek bar as it is.
	 */
	private void restoreProgress(String audioFile) {
		if(audioCache != null) {
			int progress = audioCache.getSavedPosition(audioFile);
			if((progress > 0) && (getSeekBar() != null)) {
				// The maximum grows when the saved position is past it, so the bar can show the
				// position; a saved 90000 on a bar with maximum 100 raises the maximum to 90000.
				if(seekBar.getMax() < progress) seekBar.setMax(progress);
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}
	}
	
	/**
	 * Toggles the goto-track item so it is visible only when the service is bound, a track is
	 * shown, this playlist is in the service and the shown track is not the playlist's current
	 * one. The menu is rebuilt only when the visibility flips.
	 */
	private void updateGotoTrackItem() {
		if(gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean needsUpdate = false;
			if(isVisible) {
				if(	(audioService == null)
					|| (trackIndex == -1)
					|| !isPlaylistActive()
					|| isCurrentTrack()) {
					gotoTrackItem.setVisible(false);
					needsUpdate = true;						
				}
			} else {
				// not visible
				if(	(audioService != null)
					&& (trackIndex != -1)
					&& isPlaylistActive()
					&& !isCurrentTrack()) {
					gotoTrackItem.setVisible(true);
					needsUpdate = true;
				}
			}
			if(needsUpdate) {
				this.supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * The only place that assigns timeCurrentView, so blinking starts working after the first call
	 * here.
	 */
	private void setCurrentTime(String text) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	private void setTotalTime(String text) {
		if(timeTotalView == null) {
			timeTotalView = (TextView)this.findViewById(R.id.time_total);
		}
		if(timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	// show the controls and status for the current state of the AudioService
	private void refreshPlaybackState() {
		if(audioService == null)
			return;

		// Another track or playlist in the service leaves this screen with the play button and no
		// state-specific status.
		if(!isPlayingCurrent()) {
			updateControls(false);
			return;
		}

		// Mirrors the STATE_CHANGED handling for a service already on this track, used when a
		// track is first shown.
		updateControls(audioService.isPlaying());
		PlaybackState state = audioService.getState();
		if(state == PlaybackState.Playing) {
			updateSeekBar();
			startBlinking();
			showStatus(resolveState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
		} else if(state == PlaybackState.Paused) {
			stopBlinking();
			showStatus(CacheItem.CacheStatus.PAUSED);
		} else if(state == PlaybackState.Stopped) {
			resetSeekBar();
			startBlinking();
			showStatus(resolveState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
		} else if(state == PlaybackState.Preparing) {
			startBlinking();
			if(playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if( (item != null)
					&& item.isDownloadable()
					&& ( (audioCache == null) || !audioCache.hasCachedFile(item.url) ) ) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Brings the seek bar, times and buttons in line with the service, attaches the user-seek
	 * listener, and starts progressUpdater while the service plays this track.
	 */
	private void updateSeekBar() {
		// Looked up again on every call, so the field is valid after onStop cleared it.
		seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(seekBar == null)
			return; // UI is missing!
		if(audioService == null)
			return;

		boolean audioServiceIsPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
			&& (audioService.lastTrackIndex == trackIndex);

		// The live position is shown only when the service is active and on this playlist and
		// track.
		boolean isActive = audioService.isActive() && audioServiceIsPlaying;
		
		if(isActive) {
			// In this branch the bar's range is the service's reported duration.
			seekBar.setMax(audioService.getDuration());
			int pos = audioService.getCurrentPosition();
			String sPos;
			if(pos > 0) {
				seekBar.setProgress(pos);
				sPos = TimeFormatter.formatTime(pos);
			} else {
				seekBar.setProgress(0);
				sPos = "0:00";
			}
			Podcast24407_Episode.this.setCurrentTime(sPos);
			
			int duration = audioService.getDuration();
			String sDuration = "0:00";
			if(duration > 0) {
				sDuration = TimeFormatter.formatTime(duration);
			}
			Podcast24407_Episode.this.setTotalTime(sDuration);
			
			// keep the position updated while playing
			if(audioService.isPlaying()) {
				// Starts the once-a-second polling loop.
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			// show the saved position of the current track (if known)
			AudioItem item = null;
			if(playlist != null) {
				item = playlist.getItem(trackIndex);
			}
			if( (audioCache != null) && (item != null) ) {
				// For any other state the stored position of the shown track is displayed, with
				// 0:00 when none is saved.
				int position = audioCache.getSavedPosition(item.url);
				String sPos;
				if(position > 0) {
					if(seekBar.getMax() < position) seekBar.setMax(position);
					seekBar.setProgress(position);
					sPos = TimeFormatter.formatTime(position);
				} else {
					seekBar.setProgress(0);
					sPos = "0:00";
				}
				Podcast24407_Episode.this.setCurrentTime(sPos);
			} else {
				seekBar.setProgress(0);
			}
		}

		// The listener is replaced on every call, so only one listener is attached at a time.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user act; programmatic setProgress calls from this class do
				// not trigger a seek.
				if(fromUser && (audioService != null)) {
					boolean seekServiceIsPlaying = (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& (audioService.lastTrackIndex == trackIndex);
					if(seekServiceIsPlaying) {
						// The service seeks only when it is on this track; the time text and the
						// cached position always update, so a later play starts from the dragged
						// point.
						audioService.seekTo(progress);
					}
					Podcast24407_Episode.this.setCurrentTime(TimeFormatter.formatTime(progress));
					if(audioCache != null) {
						audioCache.setProgress(getCurrentFile(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// No op
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// do nothing
			}});
		// The buttons show pause only when the service plays this exact track.
		boolean isPlaying = audioService.isPlaying() && audioServiceIsPlaying;

		updateControls(isPlaying);
	}

	
	/**
	 * Puts the bar and time back at the start.
	 */
	private void resetSeekBar() {
		if(getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		Podcast24407_Episode.this.setCurrentTime("0:00");
	}
	
	private void stopBlinking() {
		if(blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Does nothing until setCurrentTime has found the time view; once started, the view is made
	 * visible first.
	 */
	private void startBlinking() {
		if(this.blinkTimer != null && this.timeCurrentView != null) {
			blinkTimer.start();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Plays using the mode from preferences, then logs a play event.
			playItem(Podcast24407_Episode.this.playMode);
			Podcast24407_Episode.this.getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast24407");
		}
	}

	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Podcast24407_Episode.this.pausePlayback();
		}
	}

	/**
	 * Marks the file PAUSED in the cache, then sends a PAUSE intent to the service; nothing
	 * happens when the service is on another track or playlist.
	 */
	private void pausePlayback() {
			boolean audioServiceIsPlaying = (audioService != null)
				&& (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& (audioService.lastTrackIndex == trackIndex);
			if(audioServiceIsPlaying) {
				// pause audio
				if(audioCache != null) {
					audioCache.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
				}

				Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				this.startService(intent);
			}
	}

	/**
	 * True when the service holds this screen's playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null
			   && playlist != null
			   && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares only the playlist's own current index with trackIndex; the service is not
	 * consulted.
	 */
	private boolean isCurrentTrack() {
		return playlist != null
			&& playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service holds this playlist and its last track is the shown one.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null
				&& playlist != null
			   && playlist.isSamePlaylist(audioService.getPlaylist())
			   && audioService.lastTrackIndex == trackIndex;
	}

	/**
	 * The service is given this playlist before the PLAY intent, so the intent's TRACK_INDEX
	 * refers to the right list. Local items always play. A remote item that is not cache-excluded
	 * plays from the cache if it is stored there, streams in STREAM mode, or else is queued for
	 * download. A live-stream or non-downloadable item is streamed.
	 */
	private void playItem(PlayerType playModeParam) {
		// No playlist or an out-of-range trackIndex means there is nothing to play.
		if(playlist == null)
			return;

		if(!playlist.isValidIndex(trackIndex))
			return;

		// switch the audio service to the current playlist
		if(audioService != null) {
			// The service gets this playlist before any PLAY intent, and cache use is turned on
			// for it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if(item == null)
			return; // abort if no audio to play
		
		if( item.isLocalAsset()
			|| item.isLocalFile() ) {
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			// Playback starts from the seek bar's position, which is also stored in the cache so a
			// later visit restores it.
			int progress = this.getSeekPosition();
			intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", progress);
			if(audioCache != null) {
				audioCache.setProgress(item.url, progress);
			}

			this.showStatus(CacheItem.CacheStatus.PLAYING);
			this.startAndBindService(intent);
		}
		else if(!item.isLiveStream() && item.isDownloadable()) {	
			// only show download UI if the audio file isn't in the cache
			if(audioCache == null) {
				// Without a bound cache service, a downloadable item can neither be checked nor
				// played from the cache, so only an error toast appears.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
			else if(audioCache.hasCachedFile(item.url)) {
				Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
				int progress = this.getSeekPosition();
				intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", progress);
				audioCache.setProgress(item.url, progress);

				// The status reads STREAMING only when the service is already prepared on this
				// same file, and PLAYING otherwise.
				boolean audioServiceIsPlaying
					=   (audioService != null)
					&& isCurrentFile(audioService.getCurrentItem().url)
					&& audioService.isPrepared();
				
				this.showStatus(audioServiceIsPlaying ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
				this.startAndBindService(intent);
			}
			else {
				// stream or download
				if(playModeParam == PlayerType.STREAM) {
					Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
					int progress = this.getSeekPosition();
					intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", progress);
					// audioCache is known to be non-null here because the null case was handled
					// first.
					audioCache.setProgress(item.url, progress);

					// Here the choice is reversed: PLAYING when the service has completed this
					// same file, otherwise STREAMING.
					boolean audioServiceIsPlaying = (audioService != null)
							&& isCurrentFile(audioService.getCurrentItem().url)
							&& audioService.isCompleted();

					this.showStatus(audioServiceIsPlaying ? CacheItem.CacheStatus.PLAYING
							: CacheItem.CacheStatus.STREAMING);
					this.startAndBindService(intent);
				}
				else {
					// download
					if(canDownload(item.url)) {
						String fromUri = item.url;
						if( (fromUri != null) && (fromUri.length() > 0) ) {
							if(StorageUtils.isExternalStorageWritable()) {
								audioCache.setProgress(item.url, getSeekPosition());
								if(!audioCache.download(fromUri, true)) {
									// A refused download start is reported with a toast.
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
		else {
			// Live streams and non-downloadable remote items always stream, with no seek position
			// passed.
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			this.showStatus(CacheItem.CacheStatus.STREAMING);
			this.startAndBindService(intent);
		}
	}
	
	/**
	 * Returns 0 when the seek bar view is missing.
	 */
	private int getSeekPosition() {
		if(getSeekBar() != null)
			return seekBar.getProgress();
		else
			return 0;
	}
	
	/**
	 * Starts the service with the intent, then binds if not bound yet; when already bound, the
	 * seek bar is refreshed at once because the connection callback will not run again.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if(!serviceBound) {
    		serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	 @Override
	 public void onNewIntent(Intent intent) {
	     if (intent != null) {
	         this.setIntent(intent);
         	Playlist playlist = Podcast24407_PlaylistManager.getCurrentPlaylist();
			if(playlist != null)
				this.playlist = playlist;
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if(index != -1)
				this.showTrack(index);
	     }
	 }
	
	@Override
	public void onBackPressed() {
		// Finishes the screen before the default back handling.
		finish();
		super.onBackPressed();
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

	  	if(!shareEnabled) {
	  		menu.removeItem(R.id.share);
	  	} else {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if(shareItem != null) {
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			shareItem.setIcon(R.drawable.ic_share_black_24dp);
    		}
        }

        // Delegates to a parent helper with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	if(gotoTrackItem != null) {
    		if(playlist != null && audioService != null) {
    			// Goto-track appears only when the service holds this playlist, its current index
    			// is set and it differs from the shown track.
    			boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
    			int currentTrack = playlist.getCurrentIndex();
    			gotoTrackItem.setVisible(playlistIsCurrent
    					 && (currentTrack != -1)
    					 && (currentTrack != trackIndex));
    		} else {
    			gotoTrackItem.setVisible(false);
    		}
    	}
    	
    	// Download items need the static switch, a bound cache and a playlist; otherwise all three
    	// are hidden.
    	if (downloadEnabled && (audioCache != null) && (playlist != null)) {
			String currentFile = getCurrentFile();
			boolean itemCanDownload = false;
	
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				if(item.isDownloadable()) {
					if(!audioCache.hasCachedFile(currentFile)) {
						itemCanDownload = true;
					}
				}
			}
			
	    	if(downloadItem != null) {
	    		downloadItem.setVisible(itemCanDownload && canDownload(currentFile));
	    	}
	    	if(cancelDownloadItem != null) {
	    		// Unlike updateMenuItems, cancel here also covers queued files.
	    		cancelDownloadItem.setVisible(itemCanDownload && isQueuedOrDownloading(currentFile));
	    	}		
	    	if(deleteItem != null) {
	    		deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.hasCachedFile(getCurrentFile()));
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

    /**
     * True for queued or downloading files; false without a cache.
     */
    private boolean isQueuedOrDownloading(String url) {
		if( (audioCache == null) ) {
			return false;
		}
		
		CacheItem.CacheStatus status = audioCache.getStatus(url);
		return (status == CacheItem.CacheStatus.QUEUED)
			|| (status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * True only for files being downloaded right now; false without a cache.
	 */
	private boolean isDownloading(String url) {
		if( (audioCache == null) ) {
			return false;
		}
		
		return audioCache.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
	}

	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent;
    	switch(item.getItemId()) {
    		case R.id.cancel_download:
    			if(this.audioCache != null) {
    				audioCache.cancelDownload(getCurrentFile());
    			}
    			return true;
    		case R.id.delete:
    			// A bound cache is called directly; otherwise the same request goes to the cache
    			// service as a started intent.
    			if(this.audioCache != null) {
    				audioCache.deleteCachedFile(getCurrentFile());
    			}
    			else {
    				intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    		       	intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
    				startService(intent);
    			}
    			return true;
    			
    		case R.id.download:
    			if(this.audioCache != null) {
    				// A menu download never autoplays, both through the bound cache and through
    				// the intent fallback.
    				audioCache.download(getCurrentFile(), false);
    			}
    			else {
    				intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    		       	intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
    		       	intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
    				startService(intent);
    			}
    			return true;
    		case R.id.goto_current_track:
    			if(playlist != null) {
    				int index = playlist.getCurrentIndex();
        			// Shows the playlist's current track, or a toast when it has none.
        			if(index != -1) {
        				Podcast24407_Episode.this.showTrack(index);
        			} else {
        				Toast.makeText(Podcast24407_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        			}
    			} else {
    				Toast.makeText(Podcast24407_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    			return true;
    		case R.id.preferences:
    			intent = new Intent(this, PodcastPreferences.class);
    			break;
    		case R.id.rewind:
    			// Rewind seeks the service to 0 and clears the saved position of the playlist's
    			// current item; the bar resets only when the service is on the shown track.
    			if(isPlaylistActive()) {
	    			this.audioService.seekTo(0);
					if(this.audioCache != null) {
						if(playlist != null) {
							AudioItem curItem = playlist.getCurrentItem();
							if(curItem != null) {
								this.audioCache.setProgress(curItem.url, 0);
							}
						}
					}
					if((getSeekBar() != null) && isPlayingCurrent()) {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
    			}
    			return true;
    		case R.id.share:
    			// Builds the share text from the shown episode, such as "Title (Artist, Album,
    			// date) URL", with missing parts left out.
    			String currentTrackArtist = "";
    			String currentTrackAlbum = "";
    			String currentTrackDate = "";
    			String currentTrackTitle = "";
    			String currentTrackUri = "";

    			String text = "";
    			String podcastTitle = this.getTitle().toString();
       			if(playlist != null) {
    				AudioItem currentTrack = playlist.getItem(trackIndex);
					if(currentTrack != null) {
	      				currentTrackTitle = currentTrack.title;
	      				currentTrackArtist = currentTrack.artist;
	      				currentTrackAlbum = currentTrack.album;
	      				currentTrackDate = currentTrack.publishedDate;
	      				boolean hasArtist = currentTrackArtist != null && currentTrackArtist.length() > 0;
	      				boolean hasAlbum = currentTrackAlbum != null && currentTrackAlbum.length() > 0;
	      				boolean hasDate = currentTrackDate != null && currentTrackDate.length() > 0;
	      				// The parentheses are added only when at least one of artist, album or
	      				// date exists; a date that fails to parse is left out.
	      				if(hasArtist || hasAlbum || hasDate) {
	      					currentTrackTitle += " (";
	      					if(hasArtist) {
	      						currentTrackTitle += currentTrackArtist;
	      						if(hasAlbum)
	      							currentTrackTitle += ", " + currentTrackAlbum;
	      						if(hasDate) {
	      							Date date = DateParser.parse(currentTrackDate);
	      							if(date != null) {
	      								currentTrackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	      							}
	      						}
	      					}
	      					else if(hasAlbum) {
	      						currentTrackTitle += currentTrackAlbum;
	      						if(hasDate) {
	      							Date date = DateParser.parse(currentTrackDate);
	      							if(date != null) {
	      								currentTrackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	      							}
	      						}
	      					}
	      					else if(hasDate) {
	      						Date date = DateParser.parse(currentTrackDate);
	      						if(date != null) {
	      							currentTrackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	      						}
	      					}
	      					currentTrackTitle += ")";
	      				}
	      				currentTrackUri = " " + currentTrack.url;
    					text = currentTrackTitle + currentTrackUri;
    				}
					// With a playlist loaded, the share text replaces the screen title; when no
					// item exists at trackIndex, text is still empty and becomes the shared
					// string.
					podcastTitle = text;
    			}
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The plain text is wrapped in the "listening to" message.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, this.getString(R.string.listening_to, podcastTitle));
                break;
    		case R.id.stop:
    			// STOP is sent only when the service holds this playlist.
    			if(this.isPlaylistActive()) {
    				intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
    				startService(intent);
    			}
        		return true;
    		default:
    			return super.onOptionsItemSelected(item);
		}
    	// Reached only from preferences and share, both of which set intent.
    	startActivity(intent);
        return true;
    }

    @Override
	public void onDestroy() {
        // Stops the blink timer so it does not keep toggling the view after the screen is gone.
        stopBlinking();
        super.onDestroy();
    }
    
    @Override
	protected String getActivityTitleForAnalytics() {
    	return this.getString(R.string.Podcast24407_activity_title);
    }
    
    @Override
	protected String getActivityTypeForAnalytics() {
    	return "Podcast Episode";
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
	public String[] getParentClassNamesArray() {
		// Possible parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    
	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker whether the parent screen can be reached.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected void setContentView() {
		// Sets the episode layout whose views the rest of this class looks up.
		this.setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onDelayedAdLoad() {
	  	super.onDelayedAdLoad();
    	
    	// show the ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Adds an item only when the menu does not already contain that id, so rebuilding the menu
	 * never duplicates entries.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resId) {
		MenuItem item = menu.findItem(id);
		if(item == null) {
			menu.add(Menu.NONE, id, Menu.NONE, resId);
		}
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu == null) return;
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without a cache service or a playlist, only the header title is shown.
        if( (audioCache == null) || (playlist == null) ) {
        	return;
        }
        
        AudioItem item = playlist.getItem(trackIndex);
		// An uncached downloadable item offers download choices and streaming; cached or
		// non-downloadable items fall through to the plain play, pause and stop choices.
		if( (item != null)
			&& (item.isDownloadable())
			&& !audioCache.hasCachedFile(getCurrentFile()) ) {
        // appropriate menu items depend on the current status
		        if(downloadEnabled && canDownload(getCurrentFile())) {
		        	addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
		        	
		        	addMenuItem(menu, 12, R.string.audio_context_menu_download);
		        }
		        if(isQueuedOrDownloading(getCurrentFile())) {
		        	addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
		        }
		        CacheItem.CacheStatus audioCacheState = audioCache.getStatus(getCurrentFile());
		        // Streaming is offered unless the file is already streaming, downloading,
		        // downloaded, playing or paused.
		        boolean streamingAvailable = !( (audioCacheState == CacheItem.CacheStatus.STREAMING)
		        	 || (audioCacheState == CacheItem.CacheStatus.DOWNLOADING)
		        	 || (audioCacheState == CacheItem.CacheStatus.DOWNLOADED)
		        	 || (audioCacheState == CacheItem.CacheStatus.PLAYING)
		        	 || (audioCacheState == CacheItem.CacheStatus.PAUSED));
		        if(streamingAvailable) {
		            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
		        }
		        if(isPlayingCurrent() && audioService.isPlaying()) {
		        	addMenuItem(menu, 16, R.string.audio_context_menu_pause);
		        }
		        if(isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
		        	addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		        }
		} else if(audioService == null) {
	        // With no service, isPlayingCurrent is false, so the play item is always added and the
	        // service is never dereferenced.
	        if( !isPlayingCurrent() || !audioService.isPlaying()) {
	   			addMenuItem(menu, 15, R.string.audio_context_menu_play);
	        }
		} else {
	        if( !isPlayingCurrent() || !audioService.isPlaying()) {
	   			addMenuItem(menu, 15, R.string.audio_context_menu_play);
	        }
	        if(isPlayingCurrent() && audioService.isPlaying()) {
	        	addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	        }
	        if(isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
	        	addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	        }
		}
        // Rewind appears only when the bar is past the start.
        if((seekBar != null) && (seekBar.getProgress() > 0)) {
        	addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete appears whenever the file is cached, whichever branch ran above.
        if(audioCache.hasCachedFile(getCurrentFile())) {
        	addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case 11:
				if(playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if(trackItem != null) {
						// A fresh request code keeps this autoplay pending intent separate from
						// earlier ones.
						int notificationId = RequestCodes.next();
						PendingIntent pendingAutoplayIntent
							= Podcast24407.buildPlayPendingIntent(this, playlist, trackIndex, trackItem.title, notificationId);
						if(this.audioCache != null) {
							// Download-and-play passes the pending intent so the cache can start
							// playback when the file arrives; without a bound cache the same
							// request goes by intent.
							audioCache.downloadFile(getCurrentFile(), false, true, pendingAutoplayIntent);
						} else {
							Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					       	intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
					       	intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
					     	intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
					     	this.startService(intent);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast24407");
					}
				}
				break;

			case 12:
				if(this.audioCache != null) {
					audioCache.download(getCurrentFile(), false);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			       	intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
			       	intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;

			case 13:
				if(this.audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}
				break;

			case 14:
				// Forces streaming whatever the default play mode is.
				playItem(PlayerType.STREAM);
				getActivityTitleForAnalytics();
		    	Analytics.trackEvent("Podcast Episode", "Play", "Podcast24407");
				break;

			case 15:
				// Uses the default play mode, as the play button does.
				playItem(playMode);
				getActivityTitleForAnalytics();
		    	Analytics.trackEvent("Podcast Episode", "Play", "Podcast24407");
				break;

			case 16:
				// Pauses only when the service is on the shown track.
				if(isPlayingCurrent()) {
					Podcast24407_Episode.this.pausePlayback();
				}
				break;

			case 17:
				if(isPlaylistActive()) {
	    				Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    				startService(intent);
				}
				break;

			case 18:
	    			if(isPlaylistActive()) {
		    			// Same rewind steps as the options menu's rewind item.
		    			this.audioService.seekTo(0);
						if(this.audioCache != null) {
							if(playlist != null) {
								AudioItem curItem = playlist.getCurrentItem();
								if(curItem != null) {
									this.audioCache.setProgress(curItem.url, 0);
								}
							}
						}
						if((getSeekBar() != null) && isPlayingCurrent()) {
							this.seekBar.setProgress(0);
							this.setCurrentTime("0:00");
						}
	    			}
	    			break;
	    			
	    		case 19:
	    			if(this.audioCache != null) {
	    				audioCache.deleteCachedFile(getCurrentFile());
	    			}
	    			else {
	    				Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    		       	intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
	    				startService(intent);
	    			}
	    			break;
	    			
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled id reports the selection as consumed.
		return true;
	}
}
