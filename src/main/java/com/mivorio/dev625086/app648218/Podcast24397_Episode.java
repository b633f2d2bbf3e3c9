/*
 * Shows one episode of a playlist and lets the user play, pause, seek, stream, download or delete
 * it. onStart binds AudioService and AudioCacheService and registers three local broadcast
 * receivers, and onStop saves the cache and undoes each of these, so the service and receiver
 * fields hold values only between those two calls. The shown track is trackIndex within playlist,
 * and getCurrentFile turns it into the URL that keys every cache lookup and every broadcast match.
 * Playback state arrives two ways: by reading the bound service (syncWithService, updateSeekBar,
 * progressUpdater) and by STATE_CHANGED and POSITION_CHANGED broadcasts. Both routes update the
 * same seek bar, time labels, status text and play/pause buttons.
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

public class Podcast24397_Episode extends MivorioActivity
{
	/**
	 * One checker shared by all instances of this activity; isParentReachable passes it this
	 * activity and the "material" key.
	 */
	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
	/**
	 * Static, so the flag applies to every instance; onCreateContextMenu and onPrepareOptionsMenu
	 * test it before offering download items.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Read in onCreateOptionsMenu to either pin the share item to the toolbar or remove it from
	 * the menu.
	 */
	private boolean shareEnabled = true;
	
	/**
	 * -1 means no track is shown yet. showTrack sets it only after the playlist yields an item for
	 * the index, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Replaced in onStart by the preferred play mode. The play button and the Play context item
	 * use it, while the Stream context item always passes STREAM.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set from the toolbar swatch and painted onto the music controls and episode header
	 * backgrounds.
	 */
	private int toolbarColor;
	/**
	 * Tint for icons and text. It starts as a mostly opaque white and is replaced by the theme's
	 * contrast color or the swatch's text color.
	 */
	private int iconColor = 0xdfffffff;

	private Playlist playlist;	
	/**
	 * -1 until onCreate looks up the podcast id; showTrack uses it to name the podcast in
	 * analytics events.
	 */
	int analyticsId = -1;
	
	/**
	 * serviceBound is true only between onServiceConnected and an unbind or disconnect.
	 * serviceBinding marks a bind already requested, so onStart and startAudioService do not
	 * request a second one.
	 */
	private boolean serviceBound, serviceBinding;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Plays the same role for the cache service as serviceBinding, blocking a second start and
	 * bind while the first connection is still pending.
	 */
	private boolean cacheStarted;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	
	/**
	 * Kept from onCreateOptionsMenu so their visibility can be changed later without a menu
	 * lookup. All stay null until the menu exists, and each user checks for that.
	 */
	private MenuItem goToTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	private TextView statusTextView;
	private ProgressBar downloadProgress;
	private View buttonsView;
	private ImageButton playButton, pauseButton;
	private TextView timeCurrentView, timeTotalView;

	/**
	 * One instance of each listener, so updateControls can swap them on buttonsView without
	 * allocating.
	 */
	private final PlayClickListener playClickListener = new PlayClickListener();
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	    // Obtained first because onStart registers all three receivers through it.
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the custom title for the activity
        setToolbarTitle(R.string.Podcast24397_activity_title);

		// Inflates episode_controls in place of the music_controls stub. Without the stub nothing
		// is inflated, and the later lookups may return null, which each guarded call tolerates.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if(stub != null)
		{
		    stub.setLayoutResource(R.layout.episode_controls);
		    // -1 is View.NO_ID, so the inflated root keeps the ID from its own layout instead of
		    // taking one from the stub.
		    stub.setInflatedId(-1);
		    View inflated = stub.inflate();
		    if(inflated == null)
		    	stub.setVisibility(View.GONE);
		}

	    // Play, pause and the button row are also registered for the context menu, so a long press
	    // opens the per-track menu built in onCreateContextMenu.
	    if(playButton == null)
	        playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
		    playButton.setOnClickListener(playClickListener);
		    registerForContextMenu(playButton);
		}
	    if(pauseButton == null)
	        pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
		    pauseButton.setOnClickListener(pauseClickListener);
		    registerForContextMenu(pauseButton);
		}
	    if(buttonsView == null)
	    	buttonsView = findViewById(R.id.buttons);
	    if(buttonsView != null)
	    	registerForContextMenu(buttonsView);

	    if(analyticsId == -1)
	    	analyticsId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24397");

		// Restores the index stored by onSaveInstanceState; onStart shows a remembered index once
		// it has the playlist.
		if(savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		
		if(playlist != null && trackIndex == -1)
		{
			Playlist currentPlaylist;
			Intent intent = getIntent();
			if(intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				currentPlaylist = Podcast24397_PlaylistManager.getCurrentPlaylist();
				this.playlist = currentPlaylist;
				showTrack(index);
			}
		}
		
	    LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);
				
		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 asks applyIconColor to derive the tint from the toolbar theme instead of a given
		// color.
		this.applyIconColor(-1);
	}
	
	/**
	 * Finds the bar lazily. onStop clears the field, so the next call after a restart looks it up
	 * again.
	 */
	private SeekBar getSeekBar()
	{
	    if(seekBar == null)
	        seekBar = (SeekBar)findViewById(R.id.seekbar);
	    return seekBar;
	}

    @Override
    protected void onToolbarSwatchReady(int mainColor, int textColor)
    {
        // -1 means no main color: the backgrounds keep their layout color, but the text color is
        // still applied below.
        if(mainColor != -1)
        {
	        toolbarColor = mainColor;

            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if(layout != null)
            	layout.setBackgroundColor(this.toolbarColor);

            layout = (LinearLayout) this.findViewById(R.id.episode_header);
            if(layout != null)
            	layout.setBackgroundColor(this.toolbarColor);
        }
        applyIconColor(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Falls back to defaultValue when the cache is not bound or reports NONE. For example, during
     * playback a file the cache reports as DOWNLOADED shows that label, while one reporting NONE
     * shows PLAYING.
     */
    private CacheItem.CacheStatus statusOrDefault(final String fileName, final CacheItem.CacheStatus defaultValue)
    {
    	final CacheItem.CacheStatus result = cacheService != null ? cacheService.getStatus(fileName) : CacheItem.CacheStatus.NONE;
    	return result == CacheItem.CacheStatus.NONE ? defaultValue : result;
    }

    /**
     * With -1, resolves the toolbar_theme attribute to a color and takes its contrast color. If
     * the attribute resolves to 0, iconColor keeps its previous value. The result then tints the
     * play and pause icons and colors the five text views.
     */
    private void applyIconColor(int color)
    {
        if(color == -1)
        {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(resId != 0)
            {
                resId = ThemeUtils.resolveThemeColor(this, resId);
                color = ThemeUtils.toContrastColor(resId);
                iconColor = color;
            }
        }
        else
            iconColor = color;
        
	    ImageView icon = (ImageView)findViewById(R.id.play);
	    if(icon != null)
	    	icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

	    icon = (ImageView)findViewById(R.id.pause);
	    if(icon != null)
	    	icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

	    TextView t = (TextView)findViewById(R.id.time_current);
	    if(t != null)
	    	t.setTextColor(iconColor);

	    t = (TextView)findViewById(R.id.status_text);
	    if(t != null)
	    	t.setTextColor(iconColor);

	    t = (TextView)findViewById(R.id.time_total);
	    if(t != null)
	    	t.setTextColor(iconColor);

	    t = (TextView)findViewById(R.id.track_text);
	    if(t != null)
	    	t.setTextColor(iconColor);

	    t = (TextView)findViewById(R.id.date_text);
	    if(t != null)
	    	t.setTextColor(iconColor);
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
    	return getString(R.string.Podcast24397_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Always calls startService so the service is started for playback, then binds only when not
	 * bound yet. When already bound, no onServiceConnected will follow, so the seek bar is
	 * refreshed here.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
	    if(!serviceBound)
	    {
			serviceBinding = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
	    }
	    else
	    	updateSeekBar();
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate under the same key.
		savedInstanceState.putInt("Track", this.trackIndex);
	}
	
    @Override
    public void onBackPressed()
    {
    	finish();
        super.onBackPressed();
    }

    @Override
	public void onStart()
	{
		super.onStart();
		
		// Takes the playlist from the playlist manager only when none is held. Later starts keep
		// the one already held, which may be the service's instance adopted in onServiceConnected.
		if(this.playlist == null)
			this.playlist = Podcast24397_PlaylistManager.getCurrentPlaylist();
			
		if(this.playlist != null)
		{
			// A remembered index takes precedence over the launching intent's TRACK_INDEX, so
			// returning to the activity keeps the episode last shown.
			if(this.trackIndex != -1)
			{
				showTrack(this.trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if(intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if(index != -1)
					{
						showTrack(index);
					}
				}
			}
		}
		
    	// Read on every start, so a change made in preferences takes effect on return.
    	playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Only binds here, with BIND_AUTO_CREATE creating the service for the binding.
		// startService is called later through startAudioService when the user plays.
		if(!serviceBound && !serviceBinding)
		{
	    	serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, with BIND_IMPORTANT raising its priority
		// while bound.
		if(!cacheBound && !cacheStarted)
		{
			cacheStarted = true;
			final Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else
		{
			// When already bound, selects the shared cache file again and merges this podcast's
			// cache file into it, the same steps cacheConnection takes on connect.
			if(cacheBound && cacheService != null)
			{
				cacheService.switchToFile("audio_cache.dat");
				cacheService.mergeCacheFile("Podcast24397_cache.dat");
		    }
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// clears all three, so each start registers them afresh. LocalBroadcastManager delivers
		// only broadcasts sent within this process.
		if(audioReceiver == null)
		{
	    	final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioReceiver = new AudioServiceReceiver();
	   		if(audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		
		// Download progress, completion, cancellation and error broadcasts, handled by
		// FileDownloaderReceiver.
		if(downloadReceiver == null)
		{
	    	final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
	    	intentFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
	    	intentFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
	    	intentFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	downloadReceiver = new FileDownloaderReceiver();
	   		if(downloadReceiver != null)
				localBroadcastManager.registerReceiver(downloadReceiver, intentFilter);
		}
		// Cache broadcasts for finished downloads, status changes, files already cached,
		// deletions, cancellations and errors.
		if(cacheReceiver == null)
		{
	    	final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
	    	intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
	    	intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
	    	intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
	    	intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	cacheReceiver = new AudioCacheServiceReceiver();
	   		if(cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		// Does nothing until audioService is set; onServiceConnected calls it again once the bind
		// completes.
		updateSeekBar();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		
		super.onStop();
		
	    // Saves the cache while cacheService is still set, before the unbind below clears it.
	    AudioCacheService.requestSaveCache(this, cacheService);

		// Clears both flags so the next onStart binds again.
		if(serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}
		if(audioReceiver != null)
		{
	   		localBroadcastManager.unregisterReceiver(audioReceiver);
	   		audioReceiver = null;
		}
		if(downloadReceiver != null)
		{
	   		localBroadcastManager.unregisterReceiver(downloadReceiver);
	   		downloadReceiver = null;
		}
		if(cacheReceiver != null)
		{
	   		localBroadcastManager.unregisterReceiver(cacheReceiver);
	   		cacheReceiver = null;
		}
		// Cleared so lookups run again after a restart. Clearing seekBar also ends
		// progressUpdater, which stops when it finds the field null.
		statusTextView = null;
		seekBar = null;
	}

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
    	if(intent != null)
    	{
    		// setIntent keeps getIntent current for anything that reads the intent later.
    		setIntent(intent);
			// Keeps the playlist already held when the manager has none.
			Playlist currentPlaylist = Podcast24397_PlaylistManager.getCurrentPlaylist();
			if(currentPlaylist != null)
				this.playlist = currentPlaylist;
    		int index = intent.getIntExtra("TRACK_INDEX", -1);
    		if(index != -1)
    			showTrack(index);
    	}
    }

    /**
     * Builds the long-press menu for the shown track. Nothing beyond the header is added unless
     * the cache service is bound and a playlist is held.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	if(menu == null)
    		return;

    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	if(cacheService != null && playlist != null)
    	{
    		// A downloadable item that is not cached gets the download, cancel, stream, pause and
    		// stop options. A cached or non-downloadable item gets play, pause and stop instead.
    		final AudioItem item = playlist.getItem(this.trackIndex);
    		if(item != null && item.isDownloadable() && !cacheService.hasCachedFile(getCurrentFile()))
    		{
    			if(downloadEnabled && isDownloadable(getCurrentFile()))
    			{
    				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);	
    				addMenuItem(menu, 12, R.string.audio_context_menu_download);	
    			}
    			if(isQueuedOrDownloading(getCurrentFile()))
    				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);	
    			
    			final String fileName = getCurrentFile();
    			// Stream is offered only when the cache status is none of STREAMING, DOWNLOADING,
    			// DOWNLOADED, PLAYING or PAUSED.
    			final boolean streamable = cacheService != null && isStreamable(cacheService.getStatus(fileName));
    			if(streamable)
    				addMenuItem(menu, 14, R.string.audio_context_menu_stream);

    			if(isPlayingThisTrack() && audioService.isPlaying())
        			addMenuItem(menu, 16, R.string.audio_context_menu_pause);

    			if(isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
       				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
    		}
    		else
    		{
    			// With no service, isPlayingThisTrack is false, so the first operand is true and
    			// isPlaying is never reached; only Play is added.
    			if(audioService == null)
    			{
        			if(!isPlayingThisTrack() || !audioService.isPlaying())
        				addMenuItem(menu, 15, R.string.audio_context_menu_play);	
        		}
    			else
    			{
        			if(!isPlayingThisTrack() || !audioService.isPlaying())
    					addMenuItem(menu, 15, R.string.audio_context_menu_play);	

    				if(isPlayingThisTrack() && audioService.isPlaying())
            			addMenuItem(menu, 16, R.string.audio_context_menu_pause);	

    				if(isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
    					addMenuItem(menu, 17, R.string.audio_context_menu_stop);	
    			}
    		}
    		// Rewind appears only when the bar is past its start.
    		if(seekBar != null && seekBar.getProgress() > 0)
    		{
       			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);	
    		}
    		// Delete is offered whenever the file is in the cache, in either branch above.
    		if(cacheService.hasCachedFile(this.getCurrentFile()))
    		{
        		addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    		}
    	}
    }
    
    /**
     * Skips an ID already in the menu, so each option appears at most once.
     */
    private static void addMenuItem(ContextMenu menu, int menuCode, int titleId)
    {
    	if(menu.findItem(menuCode) == null)
    		menu.add(0, menuCode, 0, titleId);	
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	final MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    goToTrackItem = menu.findItem(R.id.goto_current_track);
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);

	    if(shareEnabled)
	    {
	    	final MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
	    }
	    else
	    	menu.removeItem(R.id.share);
	    
	    // Goes through the superclass overload that also takes the inflater.
	    return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Go-to-track shows only when the service holds this same playlist, that playlist has a
    	// current index, and the index is not the shown one. For example, current 3 while showing
    	// 1 shows it, and current 1 hides it.
    	if(goToTrackItem != null)
    	{
	    	if(playlist != null && audioService != null)
	    	{
	    		boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
	    		int currentIndex = playlist.getCurrentIndex();
	    		goToTrackItem.setVisible(active && currentIndex != -1 && currentIndex != trackIndex);
	    	}
	    	else
	    		goToTrackItem.setVisible(false);
    	}
	    if(downloadEnabled && cacheService != null && playlist != null)
	    {
	    	final String fileName = getCurrentFile();
    		final AudioItem item = playlist.getItem(this.trackIndex);
    		// Downloadable means the item allows download and the file is not cached yet. Download
    		// and Cancel also need a matching cache status, while Delete needs the file to be
    		// cached.
    		boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.hasCachedFile(fileName);
    		
    		if(downloadItem != null)
    			downloadItem.setVisible(isDownloadable && isDownloadable(fileName));
    		if(cancelDownloadItem != null)
    			cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileName));
    		if(deleteItem != null)
    			deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasCachedFile(getCurrentFile()));
	    }
	    else
	    {
    		if(downloadItem != null)
    			downloadItem.setVisible(false);
    		if(cancelDownloadItem != null)
    			cancelDownloadItem.setVisible(false);
    		if(deleteItem != null)
    			deleteItem.setVisible(false);
	    }

	    return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Every branch except share returns at once. Share breaks out of the switch so its send intent
     * reaches the startActivity call after it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        case R.id.share: {
            // Builds "title (author, album, date) url" from whichever fields are non-empty. For
            // example, title T, author A, album B and no date give "T (A, B) url", and with no
            // author, album or date the result is just "T url". When the playlist has no item for
            // trackIndex the text is empty, and with no playlist the activity title is used.
            String toShare = "";
            String title = getTitle().toString();
        	if(playlist != null)
        	{
        		AudioItem trackItem = playlist.getItem(trackIndex);
        		if(trackItem != null)
        		{
        			String subject = trackItem.title;
        			String author = trackItem.artist;
        			String album = trackItem.album;
        			String date = trackItem.publishedDate;

        			boolean hasAuthor = author != null && author.length() > 0;
        			boolean hasAlbum = album != null && album.length() > 0;
        			boolean hasDate = date != null && date.length() > 0;
        			if(hasAuthor || hasAlbum || hasDate)
        			{
        				toShare = subject + " (";
        				if(hasAuthor)
        				{
        					toShare += author;
        					if(hasAlbum)
        						toShare += ", " + album;
            				if(hasDate)
            				{
            					// The date is shown only if DateParser accepts it, formatted as an
            					// abbreviated date.
            					Date d = DateParser.parse(date);
                				if(d != null)
                					toShare += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            				}
        				}
        				else if(hasAlbum)
        				{
        					toShare += album;
            				if(hasDate)
            				{
            					Date d = DateParser.parse(date);
                				if(d != null)
                					toShare += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            				}
        				}
        				else if(hasDate)
        				{
        					Date d = DateParser.parse(date);
            				if(d != null)
            					toShare += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        				}
        				toShare += ")";
        			}
        			else
        				toShare = subject;
        			
        			// The URL follows after a space in every case where an item exists.
        			toShare += " "; 
        			toShare += trackItem.url; 
        			title = toShare;
        		}
        		else
        			title = toShare;
        	}

        	intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
	        break;
        }
        case R.id.goto_current_track:
        	if(playlist != null)
        	{
        		int index = playlist.getCurrentIndex();
            	if(index == -1)
            		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
               	else
               		showTrack(index);
        	}
        	else
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	return true;
        case R.id.rewind:
    		// Acts only when the service holds this playlist. It seeks to 0 and zeroes the saved
    		// progress of the playlist's current item, and resets the bar only if the shown track
    		// is the one playing.
    		if(isPlaylistActive())
    		{
    			audioService.seekTo(0);
    	    	if(cacheService != null && playlist != null)
    	    	{
    	    		AudioItem currentItem = playlist.getCurrentItem();
    	    		if(currentItem != null)
    	    			cacheService.setProgress(currentItem.url, 0);
    			}
    			SeekBar seekbar = getSeekBar();
    			if(seekbar != null && isPlayingThisTrack())
    			{
    				seekbar.setProgress(0);
    				setCurrentTime("0:00");
    			}
    		}
        	return true;
        case R.id.stop:
    		if(isPlaylistActive())
    		{
				// Stop is sent as a STOP intent through startService rather than as a call on the
				// bound service.
				startService(new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class));
    		}
        	return true;
        case R.id.download:
        	// Without a bound cache service, the download is requested by starting the service
        	// with a DOWNLOAD intent that carries the URL and AUTOPLAY false.
        	if(cacheService != null)
        	{
        		cacheService.download(getCurrentFile(), false);
        	}
        	else
        	{
        		intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        		intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
        		intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
        		startService(intent);
        	}
        	return true;
        case R.id.cancel_download:
        	if(cacheService != null)
        	{
        		// Cancel needs a bound service; without one the item does nothing.
        		cacheService.cancelDownload(getCurrentFile());
        	}
        	return true;
        case R.id.delete:
        	if(cacheService != null)
        	{
        		// Without a bound service, a DELETE intent carrying the URL asks the cache service
        		// to remove the file.
        		cacheService.deleteCachedFile(getCurrentFile());
        	}
        	else
        	{
        		intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        		intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
        		startService(intent);
        	}
        	return true;
        case R.id.preferences:
        	intent = new Intent(this, PodcastPreferences.class);
    		startActivity(intent);
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	AudioItem audioItem;
        switch (item.getItemId()) {
        // Play uses the preferred mode and Stream forces STREAM. playWithType consults that mode
        // only for a downloadable file not yet in the cache.
        case 15: // Play
            playWithType(this.playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24397");
            return true;
        case 14: // Stream
            playWithType(PlayerType.STREAM);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24397");
            return true;
        case 16: // Pause
			// Pause reaches the service only when the service is on this very track.
			if(isPlayingThisTrack())
			{
				pausePlayback();
				return true;
			}
        	return true;
        case 17: // Stop
    		if(isPlaylistActive())
    		{
				startService(new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class));
    		}
        	return true;
        // Same steps as the Rewind options item.
        case 18: // Rewind
    		if(isPlaylistActive())
    		{
    			audioService.seekTo(0);
    	    	if(cacheService != null && playlist != null)
    	    	{
    	    		AudioItem item2 = playlist.getCurrentItem();
    	    		if(item2 != null)
    	    			cacheService.setProgress(item2.url, 0);
    			}
    			SeekBar seekbar = getSeekBar();
    			if(seekbar != null && isPlayingThisTrack())
    			{
    				seekbar.setProgress(0);
    				setCurrentTime("0:00");
    			}
    		}
        	return true;
        case 12: // Download
        	if(cacheService != null)
        		cacheService.download(getCurrentFile(), false);
        	else
        	{
        		Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        		intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
        		intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
        		startService(intent);
        	}
        	return true;
        // Builds a PendingIntent that plays this track, using a fresh request code from
        // RequestCodes.next(). It goes to the cache service directly when bound, or otherwise as
        // the AUTOPLAY_INTENT extra alongside AUTOPLAY true.
        case 11: // Download and play
        	if(playlist != null)
        	{
        		audioItem = playlist.getItem(this.trackIndex);
        		if(audioItem != null)
        		{
        			final int notificationId = RequestCodes.next();
					final PendingIntent autoplayPendingIntent = Podcast24397.buildPlayPendingIntent(
	        				this, playlist, trackIndex, audioItem.title, notificationId);
            		if(cacheService != null)
            		{
            			cacheService.downloadFile(getCurrentFile(), false, true, autoplayPendingIntent);
            		}
            		else
            		{
                		Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                		intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                		intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                		intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                		startService(intent);
            		}
            		getActivityTitleForAnalytics();
            		Analytics.trackEvent("Podcast Episode", "Play", "Podcast24397");
        		}
        	}
        	return true;
        case 13: // Cancel download
        	if(cacheService != null)
        		cacheService.cancelDownload(getCurrentFile());
        	return true;
        case 19: // Delete
        	if(cacheService != null)
        		cacheService.deleteCachedFile(getCurrentFile());
        	else
        	{
        		final Intent i = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        		i.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
        		startService(i);
        	}
        	return true;
	    default:
	        return super.onContextItemSelected(item);
	    }
    }
 
    /**
     * Starts the shown track in one of three ways, by item kind. Local files and assets play at
     * once. Non-live downloadable items play from the cache, stream, or start a download,
     * depending on cache state and type. Anything else streams. In the first two cases the seek
     * bar position becomes the start position and is also stored as the file's saved progress.
     */
    private void playWithType(PlayerType type)
    {
		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			// The service receives this playlist before the PLAY intent is sent, and TRACK_INDEX
			// is an index into it.
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				// 2 is the player type that the STATE_CHANGED receiver and onServiceConnected
				// check before treating service state as this screen's.
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
			Intent intent;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem != null)
			{
        		if(audioItem.isLocalFile() || audioItem.isLocalAsset())
        		{
        			intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            		intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            		intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            		// The start point is the bar's progress, or 0 when there is no bar.
            		int seekPosition = getSeekPosition();
            		intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);

            		if(cacheService != null)
            			cacheService.setProgress(audioItem.url, seekPosition);
            		
            		setStatusState(CacheItem.CacheStatus.PLAYING);
        			startAudioService(intent);
        		}
        		else if(!audioItem.isLiveStream() && audioItem.isDownloadable())
        		{
        			if(cacheService != null)
        			{
        				if(cacheService.hasCachedFile(audioItem.url))
        				{
        	    			intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        	        		intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
        	        		intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    		int seekPosition = getSeekPosition();
                    		intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);

                    		cacheService.setProgress(audioItem.url, seekPosition);
    	            		
            	    		// Playing from the cache shows STREAMING when the service already
            	    		// holds this file and is prepared, and PLAYING otherwise.
            	    		setStatusState(audioService != null && isCurrentItem(audioService.getCurrentItem().url) && audioService.isPrepared() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
        					startAudioService(intent);
        				}
        				else
        				{
        					// type is consulted only here, for a downloadable file not in the
        					// cache.
        					if(type == PlayerType.STREAM)
        					{
                    			intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        		intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                        		intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                        		int seekPosition = getSeekPosition();
                        		intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);

                        		cacheService.setProgress(audioItem.url, seekPosition);
        	            		
                	    		// Shows STREAMING unless the service already holds this file and
                	    		// has completed it.
                	    		setStatusState(audioService != null && isCurrentItem(audioService.getCurrentItem().url) && audioService.isCompleted() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
            					startAudioService(intent);
        					}
        					else if(isDownloadable(audioItem.url))
        					{
        						final String fileName = audioItem.url;
        	                	if(fileName != null && fileName.length() > 0)
        	                	{
        	                		// Needs readable external storage; without it a toast explains
        	                		// and nothing starts.
        	                		if(StorageUtils.isExternalStorageReadable())
        	                		{
        	                    		cacheService.setProgress(audioItem.url, getSeekPosition());
        	        	            	boolean started = cacheService.download(fileName, true);
        	        	            	// download returns false when it could not start, and a
        	        	            	// toast reports that.
        	        	            	if(!started)
        	        	            		Toast.makeText(Podcast24397_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
        	                		}
        	                		else
        	                			Toast.makeText(Podcast24397_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
        	                	}
        					}
        				}
        			}
        			else
        			{
        				// A downloadable item cannot play at all through this path without the
        				// cache service.
        				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        			}
        		}
        		else
        		{
        			// Live streams and non-downloadable items are streamed with no seek position.
        			intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            		intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            		intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            		setStatusState(CacheItem.CacheStatus.STREAMING);
        			startAudioService(intent);
        		}
			}
		}
    }

    /**
     * Shows the item at index and makes it the current track. An index for which the playlist has
     * no item changes nothing, not even trackIndex.
     */
    private void showTrack(int index)
    {
    	if(playlist != null)
    	{
    		AudioItem item = playlist.getItem(index);
    		if(item != null)
    		{
    			this.trackIndex = index;
    			String title = item.title;
    			String description = item.description;
    			String dateText = "";
    			if(item.publishedDate != null && item.publishedDate.length() > 0)
    			{
    				// A parsed date becomes relative text measured from now at minute resolution;
    				// an unparseable date is shown as given.
    				Date date = DateParser.parse(item.publishedDate);
    				Date now = new Date();
    				if(date != null)
    					dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
    							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    				else
    					dateText = item.publishedDate;
    			}

    			TextView titleView = (TextView)findViewById(R.id.title_text);
    			if(titleView != null)
    				titleView.setText(title);

    			TextView trackView = (TextView)findViewById(R.id.track_text);
    			if(this.trackIndex != -1 && playlist != null)
    			{
    				// The position shown is 1-based: index 0 in a 12-item playlist passes 1 and
    				// 12.
    				String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
    				if(trackView != null)
    				{
    					trackView.setText(trackText);
    					trackView.setVisibility(View.VISIBLE);
    				}
    			}
    			else if(trackView != null)
    				trackView.setVisibility(View.GONE);

    			TextView dateView = (TextView)findViewById(R.id.date_text);
    			if(dateText != null && dateText.length() > 0)
    			{
    				if(dateView != null)
    				{
    					dateView.setText(dateText);
    					dateView.setVisibility(View.VISIBLE);
    				}
    			}
    			else if(dateView != null)
    				dateView.setVisibility(View.GONE);

    			TextView descriptionView = (TextView)findViewById(R.id.description_text);
    			// Falls back to the no_description string when the item has no description.
    			if(descriptionView != null)
    				descriptionView.setText(description == null ? getString(R.string.no_description) : description);

    			TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
    			View artistLine = findViewById(R.id.artist_line);
    			TextView artistView = (TextView)findViewById(R.id.artist_text);
    			final String artist = "";
    			if(artist.length() > 0)
    			{
    				if(artistHeading != null)
    					artistHeading.setVisibility(View.VISIBLE);
    				if(artistLine != null)
    					artistLine.setVisibility(View.VISIBLE);
    				if(artistView != null)
    				{
    					artistView.setText(artist);
    					artistView.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if(artistHeading != null)
    					artistHeading.setVisibility(View.GONE);
    				if(artistLine != null)
    					artistLine.setVisibility(View.GONE);
    				if(artistView != null)
    					artistView.setVisibility(View.GONE);
    			}

    			// Status comes first; then the download bar is hidden unless this file is
    			// downloading, so a bar left from another track does not stay visible.
    			refreshStatus(item.url);
    			if(getCacheStatus(item.url) != CacheItem.CacheStatus.DOWNLOADING)
    				hideDownloadProgress();
    			// The saved position is restored before syncWithService runs; if the service is
    			// playing this track, the live position then replaces it.
    			restoreProgress(item.url);

    			// Only a positive duration sets the total label and bar max. The max is the
    			// duration times 1000, so 90 becomes 90000.
    			if(item.duration > 0)
    			{
    				setTotalTime(TimeFormatter.formatDuration(item.duration));
    				if(getSeekBar() != null)
    					seekBar.setMax(item.duration * 1000);
    			}

    			updateGoToTrackItem();
    			updateMenuItems();
    			syncWithService();

    			getActivityTitleForAnalytics();
    			Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, analyticsId) + ")", "Show Track", title);
    		}
    	}
    }

    /**
     * A positive value from getSavedPosition becomes the bar position and time text. Zero or less
     * leaves both as they are.
     */
    private void restoreProgress(String fileName)
    {
    	if(cacheService != null)
    	{
    		int savedPosition = cacheService.getSavedPosition(fileName);
    		if(savedPosition > 0)
    		{
    	    	SeekBar seekbar = getSeekBar();
    	    	if(seekbar != null)
    	    	{
    	    		// Raises the max when the saved position lies beyond it, e.g. max 60000 and
    	    		// saved 75000, so setProgress is not clamped to the old max.
    	    		if(seekbar.getMax() < savedPosition) seekbar.setMax(savedPosition);
    	    		seekbar.setProgress(savedPosition);
    	    		setCurrentTime(TimeFormatter.formatTime(savedPosition));
    	    	}
    		}
    	}
    }

    private void resetProgress()
    {
    	SeekBar seek = getSeekBar();
    	if(seek != null)
    		seek.setProgress(0);
		setCurrentTime("0:00");
    }

    /**
     * Compares only indexes, not which playlist the service holds.
     */
    private boolean isOnCurrentTrack()
    {
    	return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }
    
    private boolean isPlayingThisTrack()
    {
    	// Needs both the same playlist and the service's last index equal to the shown index; a
    	// matching index in another playlist does not count.
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;
    }

    private void updateGoToTrackItem()
    {
   		if(goToTrackItem != null)
		{
   			// Visible when the service holds this playlist on another index. The menu is
   			// invalidated only when visibility actually flips.
   			boolean visible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack();
			if(goToTrackItem.isVisible() != visible)
			{
				goToTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
    }

    private boolean isPlaylistActive()
    {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

   	/**
   	 * Shows the bar while progress is below max and hides it at max: 512 of 1024 shows it, 1024 of
   	 * 1024 hides it, and 0 of 0 hides it too.
   	 */
   	private void updateDownloadProgress(int progress, int max)
    {
   	    if(downloadProgress == null)
   	        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    	if(downloadProgress != null)
    	{
    		downloadProgress.setMax(max);
    		downloadProgress.setProgress(progress);
    		downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
    	}
    }

   	private boolean isStreamable(CacheItem.CacheStatus status)
   	{
   		// Any status not listed counts, so NONE, QUEUED, CANCELLED and ERROR all allow streaming.
   		return status != CacheItem.CacheStatus.STREAMING
   			&& status != CacheItem.CacheStatus.DOWNLOADING
   			&& status != CacheItem.CacheStatus.DOWNLOADED
   			&& status != CacheItem.CacheStatus.PLAYING
   			&& status != CacheItem.CacheStatus.PAUSED;
   	}

	/**
	 * Reads the state from the bound service and applies it. The buttons follow isPlaying; the
	 * seek bar, blink and status text follow the state.
	 */
	private void syncWithService()
	{
		AudioService service = audioService;
		if(service != null)
		{
			updateControls(service.isPlaying());
			
			final AudioService.PlaybackState state = service.getState();
			if(state == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				stopBlink();
				// The cache's own status takes precedence over PLAYING, so a downloaded file keeps
				// showing as downloaded.
				setStatusState(statusOrDefault(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
			}
			else if(state == AudioService.PlaybackState.Paused)
			{
				// While paused, the current time blinks until a later state stops it.
				startBlink();
				setStatusState(CacheItem.CacheStatus.PAUSED);
			}
			else if(state == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				stopBlink();
				// STOPPED as the default clears the status text in setStatusState.
				setStatusState(statusOrDefault(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
			}
			else if(state == AudioService.PlaybackState.Preparing)
			{
				stopBlink();
				// Buffering is shown only for a downloadable item not found in the cache.
				if(playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null && audioItem.isDownloadable())
					{
						if(cacheService == null || !cacheService.hasCachedFile(audioItem.url))
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}
    
    /**
     * Same steps as syncWithService, driven by a state decoded from a STATE_CHANGED broadcast; the
     * buttons show pause only for Playing.
     */
    private void updatePlaybackUi(final AudioService.PlaybackState playbackState)
    {
    	// Update play/pause buttons
    	updateControls(playbackState == AudioService.PlaybackState.Playing);
    	
    	// Show currently playing state in the status message
		if(playbackState == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			stopBlink();
			setStatusState(statusOrDefault(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
		}
		else if(playbackState == AudioService.PlaybackState.Paused)
		{
			startBlink();
			setStatusState(CacheItem.CacheStatus.PAUSED); 
		}
		else if(playbackState == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			stopBlink();
			setStatusState(statusOrDefault(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
		}
		else if(playbackState == AudioService.PlaybackState.Preparing)
		{
			stopBlink();
			if(playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null && audioItem.isDownloadable())
				{
					if(cacheService == null || !cacheService.hasCachedFile(audioItem.url))
						setStatusMessage(getString(R.string.buffering));
				}
			}
		}
    }
    
    /**
     * The label is found lazily; stopBlink acts only once this lookup has set timeCurrentView.
     */
    private void setCurrentTime(String time)
    {
    	if(timeCurrentView == null)
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
		if(timeCurrentView != null)
			timeCurrentView.setText(time);
    }

    private void setTotalTime(String time)
    {
    	if(timeTotalView == null)
    		timeTotalView = (TextView) findViewById(R.id.time_total);
		if(timeTotalView != null)
			timeTotalView.setText(time);
    }

    /**
     * playWithType starts from this value, so wherever the user left the bar is where playback
     * begins.
     */
    private int getSeekPosition()
    {
    	SeekBar seekbar = getSeekBar();
    	if(seekbar != null)
    		return seekbar.getProgress();
    	return 0;
    }

    /**
     * Looks the bar up on every call, since onStop clears the field. When the service plays this
     * same track, the bar shows its live position and duration. Otherwise it shows the file's
     * saved position from the cache, or 0.
     */
    private void updateSeekBar()
    {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if(seekBar != null && audioService != null) 
    	{
    		// True when the service holds another playlist, or another index of this one.
    		boolean trackHasChanged = (playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) || trackIndex != audioService.lastTrackIndex;

    		if(audioService.isActive() && !trackHasChanged)
    		{
    			seekBar.setMax(audioService.getDuration());
    			int seekPosition = audioService.getCurrentPosition();
    			if(seekPosition > 0)
    			{
    				seekBar.setProgress(seekPosition);
    				setCurrentTime(TimeFormatter.formatTime(seekPosition));
    			}
    			else
    			{
      				seekBar.setProgress(0);
    				setCurrentTime("0:00");
   			    }
    			int duration = audioService.getDuration();
    			setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

     		    // progressUpdater is scheduled only while playing and reposts itself each second
     		    // from there.
     		    if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
    		}
    		else
    		{
    			AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
    			if(cacheService != null && item != null)
    			{
    				int savedPosition = cacheService.getSavedPosition(item.url);
    				if(savedPosition > 0)
    				{
    					if(seekBar.getMax() < savedPosition) seekBar.setMax(savedPosition);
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
	    			seekBar.setProgress(0);
	    	}
	    	// Only user drags act. On the playing track the service seeks. On any other track only
	    	// the label and saved progress move, and playWithType later reads the bar to start
	    	// from there.
	    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    		@Override
	    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    			if(fromUser && audioService != null)
	    			{
	    	    		boolean trackHasChanged = (playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) || trackIndex != audioService.lastTrackIndex;
	    	    		if(!trackHasChanged)
	    	    			audioService.seekTo(progress);
	    				setCurrentTime(TimeFormatter.formatTime(progress));
		    	    	if(cacheService != null)
			    			cacheService.setProgress(getCurrentFile(), progress);
	    			}
	    		}
	    		@Override
	    		public void onStartTrackingTouch(SeekBar seekBar) {}
	    		@Override
	    		public void onStopTrackingTouch(SeekBar seekBar) {}
	    	});
	    	// Shows pause only when the service is playing this track; otherwise play.
	    	updateControls(!audioService.isPlaying() ? false : (trackHasChanged ? false : true));
    	}
    }
    
    /**
     * Runs on the bar's message queue once a second. It stops when onStop has cleared the bar
     * field or the service is gone or idle, and it makes just one pass when paused, since it
     * reposts only while playing.
     */
    private Runnable progressUpdater = new Runnable() {
		
        @Override
        public void run() {
        	SeekBar seekBar_ = null;
        	// Copies the field once, so a clear from onStop during the run cannot null the bar
        	// mid-update.
        	if((seekBar_ = seekBar) != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
        		boolean trackHasChanged = (playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) || trackIndex != audioService.lastTrackIndex;
        		if(!trackHasChanged)
        		{
        			final int currentPosition = audioService.getCurrentPosition();
        			if(currentPosition > 0)
        			{
        				seekBar_.setProgress(currentPosition);
        				setCurrentTime(TimeFormatter.formatTime(currentPosition));
        			}
        			else
        			{
	        			seekBar_.setProgress(0);
        				setCurrentTime("0:00");
        			}
        		}
            	if(audioService.isPlaying())
            		seekBar_.postDelayed(this, 1000L);
            }
		}
	};

    /**
     * Shows one of play and pause and points a tap on the whole button row at the matching
     * listener, so a tap while playing pauses.
     */
    private void updateControls(final boolean playing)
	{
	    if(this.playButton == null)
	        this.playButton = (ImageButton)findViewById(R.id.play);
	    if(this.pauseButton == null)
	        this.pauseButton = (ImageButton)findViewById(R.id.pause);
	    if(this.buttonsView == null)
	    	this.buttonsView = findViewById(R.id.buttons);
	    
	    if(this.buttonsView != null)
	    	this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
	    if(this.playButton != null)
			this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
	    if(this.pauseButton != null)
			this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

    /**
     * Recomputes Download, Cancel and Delete visibility, with Cancel shown only while the file is
     * DOWNLOADING. The menu is invalidated only when a visibility flipped, which keeps the
     * repeated calls from progress broadcasts cheap.
     */
    private void updateMenuItems()
    {
    	boolean changed = false;
    	
    	if(cacheService != null && playlist != null)
    	{
	    	final String fileName = getCurrentFile();
    		final AudioItem item = playlist.getItem(this.trackIndex);
    		boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.hasCachedFile(fileName);

    		if(downloadItem != null)
    		{
    			boolean visible = downloadItem.isVisible();
    			boolean newVisible = isDownloadable && isDownloadable(fileName);
    			if(visible != newVisible)
    			{
    				downloadItem.setVisible(newVisible);
    				changed = true;
    			}
    		}
    		if(cancelDownloadItem != null)
    		{
    			boolean visible = cancelDownloadItem.isVisible();
    			boolean newVisible = isDownloadable && isDownloading(fileName);
    			if(visible != newVisible)
    			{
    				cancelDownloadItem.setVisible(newVisible);
    				changed = true;
    			}
    		}
    		if(deleteItem != null)
    		{
    			boolean visible = deleteItem.isVisible();
    			boolean newVisible = item != null && item.isDownloadable() && cacheService.hasCachedFile(getCurrentFile());
    			if(visible != newVisible)
    			{
    				deleteItem.setVisible(newVisible);
    				changed = true;
    			}
    		}
    	}
    	else
    	{
    		if(downloadItem != null && downloadItem.isVisible())
    		{
    			downloadItem.setVisible(false);
    			changed = true;
    		}
    		if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
    		{
    			cancelDownloadItem.setVisible(false);
    			changed = true;
    		}
    		if(deleteItem != null && deleteItem.isVisible())
    		{
    			deleteItem.setVisible(false);
    			changed = true;
    		}
    	}
    	
    	if(changed)
    		supportInvalidateOptionsMenu();
    }
    
    private void setStatusMessage(String message)
    {
        if(statusTextView == null)
            statusTextView = (TextView)findViewById(R.id.status_text);
        if(statusTextView != null)
            statusTextView.setText(message);
    }
    
    /**
     * STOPPED and READY clear the text; every other status shows its label.
     */
    private void setStatusState(CacheItem.CacheStatus status)
    {
        if(statusTextView == null)
            statusTextView = (TextView)findViewById(R.id.status_text);
        if(statusTextView != null)
        {         
            if(status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
            	statusTextView.setText("");
            else
            	statusTextView.setText(status.getLabel(this));
        }
    }
    
    /**
     * Does nothing while the cache service is not bound, leaving the previous text.
     */
    private void refreshStatus(String fileName)
    {
    	if(cacheService != null)
    	{
    		CacheItem.CacheStatus status = cacheService.getStatus(fileName);
    		setStatusState(status);
    	}
    }
    
    private void hideDownloadProgress()
    {
    	if(downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    	if(downloadProgress != null)
    		downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Returns the URL of the shown item, the key for all cache calls and broadcast matches, or an
     * empty string when there is no playlist or no item.
     */
    private String getCurrentFile()
    {
    	if(playlist != null)
    	{
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
				return item.url;
    	}
    	return "";
    }

    /**
     * Marks the file PAUSED in the cache before sending PAUSE, and does nothing unless the service
     * is on this very track.
     */
    private void pausePlayback()
    {
		if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex)
		{
    		if(cacheService != null)
    			cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			startService(new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
    }

    /**
     * -1 stands for no position. A position is stored together with the status only when the
     * service is on this track; otherwise only the status is stored.
     */
    private void saveCacheProgress(final String fileName, final CacheItem.CacheStatus status)
    {
		if(fileName != null && cacheService != null && playlist != null)
		{
			int position = -1;
			if(isPlayingThisTrack())
				position = audioService.getCurrentPosition();
			if(position != -1)
				cacheService.setProgressAndStatus(fileName, position, status);
			else
				cacheService.setStatus(fileName, status);
		}
    }

    /**
     * Returns false without a cache service. NONE, PAUSED and STREAMING among others still allow a
     * download.
     */
    private boolean isDownloadable(String fileName) {
    	if(cacheService == null)
    		return false;
    	CacheItem.CacheStatus status = cacheService.getStatus(fileName);
    	return status != CacheItem.CacheStatus.QUEUED
    		&& status != CacheItem.CacheStatus.DOWNLOADING
    		&& status != CacheItem.CacheStatus.DOWNLOADED
    		&& status != CacheItem.CacheStatus.PLAYING;
    }
    
    private boolean isDownloading(String fileName) {
    	if(cacheService == null)
    		return false;
    	CacheItem.CacheStatus status = cacheService.getStatus(fileName);
    	return status == CacheItem.CacheStatus.DOWNLOADING;
    }
    
    private boolean isQueuedOrDownloading(String fileName) {
    	if(cacheService == null)
    		return false;
    	CacheItem.CacheStatus status = cacheService.getStatus(fileName);
    	return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }
    
    /**
     * A null or empty name never matches.
     */
    private boolean isCurrentItem(String fileName)
    {
    	return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
    }
    
    /**
     * Reports NONE while the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheStatus(String fileName) 
    {
    	if(cacheService != null)
    		return cacheService.getStatus(fileName);
    	return CacheItem.CacheStatus.NONE;
    }
    
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
		    // The binder carries the service through serviceReference.get(). A null result returns before
		    // any flag is set, leaving the activity unbound.
		    audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
	    	if(audioService == null)
	    		return;
			serviceBound = true;
            // Called at once now that audioService is set, since the earlier calls in onStart
            // found it null.
            updateSeekBar();
			if(playlist != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				// A different, non-empty service playlist that is preparing, playing or paused is
				// left alone. An idle or empty one is replaced by this activity's playlist with
				// player type 2.
				if(currentPlaylist != null && currentPlaylist.size() != 0)
				{
					// When the service holds this same playlist, its instance replaces ours, so
					// both read the same current index and state.
					if(playlist.isSamePlaylist(currentPlaylist))
					{
						playlist = currentPlaylist;
					}
					else if(currentPlaylist.playbackState == AudioService.PlaybackState.Preparing || currentPlaylist.playbackState == AudioService.PlaybackState.Playing || currentPlaylist.playbackState == AudioService.PlaybackState.Paused)
					{
						// Something else is playing
					}
					else
					{
				    	audioService.setPlaylist(playlist);
				    	audioService.playerType = 2;
					}
				}
				else
			    {
			    	audioService.setPlaylist(playlist);
			    	audioService.playerType = 2;
			    }
				supportInvalidateOptionsMenu();
				// Resumes blinking when the service is paused on this same track.
				if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
				{
					final AudioItem item = playlist.getCurrentItem();
					if(item != null && item.isSameTrack(audioService.getCurrentItem()))
						startBlink();
				}
			}
			else
			{
				// Without a playlist of its own, the activity adopts the service's, but only for
				// player type 2 and when that playlist names this activity class, exactly or
				// through its suffix. It then shows the playlist's current track.
				Playlist serviceList = audioService.getPlaylist();
				if(serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2)
				{
		    		if(getClass().getName().equals(serviceList.activityClassName) || getClass().getName().contains(serviceList.activityClassSuffix))
					{
		    			playlist = serviceList;
		    			showTrack(playlist.getCurrentIndex());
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
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
	    	cacheBound = true;
			if(cacheService != null)
			{
				// Switches to the shared cache file and merges this podcast's cache file into it
				// before any status is read.
				cacheService.switchToFile("audio_cache.dat");
				cacheService.mergeCacheFile("Podcast24397_cache.dat");
				if(playlist != null)
				{
			        AudioItem item = playlist.getItem(trackIndex);
					if(item != null)
					{
						refreshStatus(item.url);
				        // Saved progress is restored only when no audio service is bound or it is
				        // on another track; otherwise updateSeekBar already shows the live
				        // position.
				        boolean trackHasChanged = audioService != null && (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.lastTrackIndex != trackIndex);
				        if(audioService == null || trackHasChanged)
				        	restoreProgress(item.url);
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
     * Makes the current time visible again, so stopping between ticks never leaves it hidden.
     */
    private void stopBlink()
    {
    	if(blinkTimer != null && timeCurrentView != null)
    	{
    	    blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
    }

    private void startBlink()
    {
    	if(blinkTimer != null)
    	    blinkTimer.start();
    }
        
    
    /**
     * Flips on every timer tick, so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible;
    private final BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
    		@Override
    	    public void run() {
    	        if(timeCurrentView != null)
    	        {
    	        	timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
    	            blinkVisible = !blinkVisible;
    	        }
    	    }
    	}
	);

	/**
	 * Handles taps on the play button, and on the button row while not playing, using the
	 * preferred mode.
	 */
	final class PlayClickListener 
    implements View.OnClickListener
    {
        @Override
        public void onClick(View arg0)
        {
        	playWithType(playerType);
        	getActivityTitleForAnalytics();
        	Analytics.trackEvent("Podcast Episode", "Play", "Podcast24397");
        }
    }
	
	final class PauseClickListener 
    implements View.OnClickListener
    {
        @Override
        public void onClick(View arg0)
        {
        	pausePlayback();
        }
    }

	public class AudioServiceReceiver extends BroadcastReceiver {
	    
		@Override
	    public void onReceive(Context context, Intent intent) {
	    	final String action = intent.getAction();
	    	if("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action))
	    	{
	    		final String stateName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
	    		final int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
	    		final AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
	    		// State counts as this screen's only for player type 2, when the shown track is
	    		// the playlist's current one and the broadcast item is that same track. Any other
	    		// state change resets the bar, shows play and stops the blink.
	    		// PlaybackState.valueOf throws for a name that is not one of its constants.
	    		if(playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameTrack(playlist.getCurrentItem()))
	    		{
	    			updatePlaybackUi(AudioService.PlaybackState.valueOf(stateName));

	    			if(AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
	    				updateGoToTrackItem();
	    		}
	    		else
	    		{
	    			resetProgress();
	    			updateControls(false);
					stopBlink();
	    		}
	    	}
	    	else if("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action))
	    	{
	    		final String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
	    		// Position updates for other files are ignored; for this file the bar, label and
	    		// saved progress follow.
	    		if(isCurrentItem(fileName))
	    		{
	    			final int seekPosition = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
	    			SeekBar seekbar = getSeekBar();
	    			if(seekbar != null)
	    			{
	    				seekbar.setProgress(seekPosition);
	    				setCurrentTime(TimeFormatter.formatTime(seekPosition));
	    			}
	    			if(cacheService != null)
	    				cacheService.setProgress(fileName, seekPosition);
	    		}
	    	}
	    	else if("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    	{
	        	// Nothing to update
	    	}
	    	else if("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action))
	    	{
	    		final int trackIndex_ = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);

	    		// Follows the service to its new track only when the service holds this playlist.
	    		if(trackIndex_ != trackIndex && isPlaylistActive())
	    			showTrack(trackIndex_);
	    	}
	    	else if("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action))
	    	{
	    		// Errors are shown only while the service is bound.
	    		if(audioService != null)
	    			setStatusState(CacheItem.CacheStatus.ERROR);
	    	}
	    }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
	    public void onReceive(Context context, Intent intent) {
	    	final String action = intent.getAction();
	    	if("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action))
	    	{
	    		final String cacheFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
	    		if(cacheFile != null && (cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast24397_cache.dat")))
	    		{
					updateMenuItems();
	    		}
	    	}
	    	else if("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action))
	    	{
  	    		final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

	        	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
	        	{
					updateMenuItems();
	        	}
	    	}
	    	else if("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
	    		|| "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
	    	{
	    		final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

	        	// Only the shown file reacts: the download bar goes, the menu refreshes and the
	        	// status reads DOWNLOADED.
	        	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
	        	{
	        		hideDownloadProgress();
					updateMenuItems();
					setStatusState(CacheItem.CacheStatus.DOWNLOADED);
					// Marks the file DOWNLOADED and, with the player on this track, stores its
					// current position along with the status.
					saveCacheProgress(fromUri, CacheItem.CacheStatus.DOWNLOADED);
	        	}
	    	}
	    	else if("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action))
	    	{
	    		final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

	        	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
	        	{
					setStatusState(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
	        	}
	    	}
	    	else if("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action))
	    	{
	    		final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

	        	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
	        	{
	        		// A non-empty message from the service is shown; otherwise the generic ERROR
	        		// label.
	        		final String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
	        		if(errorMessage != null && errorMessage.length() > 0)
	        			setStatusMessage(context.getString(R.string.error_message, errorMessage));
	        		else
	        			setStatusState(CacheItem.CacheStatus.ERROR);
					updateMenuItems();
	        	}
	    	}
	    	else if("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action))
	    	{
				final String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
	    		if(fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
    			{
    				final String statusName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
    		        if(statusName != null)
    		        {
    		        	// CacheStatus.valueOf throws for a name that is not one of its constants.
    		        	final CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
    		        	setStatusState(status);
    					updateMenuItems();
    		        }
    			}
	    	}
	    	else if("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action))
	    	{
	    		final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

	        	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
	        	{
	        		// Shows "deleted" first; 4.5 seconds later the status is restored from the
	        		// service when it plays or pauses, else from the cache, and the menu is
	        		// refreshed.
	        		setStatusMessage(context.getString(R.string.status_deleted));
					if(handler != null)
		        	{
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
		        				if(audioService != null)
				        		{
				        			if(audioService.isPlaying())
				        				setStatusState(CacheItem.CacheStatus.PLAYING);
				        			else if(audioService.isPaused())
				        				setStatusState(CacheItem.CacheStatus.PAUSED);
				        			else if(cacheService != null)
				        				setStatusState(cacheService.getStatus(getCurrentFile()));
				        		}
				        		else if(cacheService != null)
			        			{
			        				setStatusState(cacheService.getStatus(getCurrentFile()));
			        			}
			        			updateMenuItems();
							}
						}, 4500L);
	        		}
	    			Toast.makeText(Podcast24397_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	        	}
	    	}
	    }
    }
	
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
	    @Override
	    public void onReceive(final Context context, final Intent intent)
	    {
	        final String action = intent.getAction();
	        if("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action))
	        {
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

	        	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
	        	{
		        	final long send = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0L);
		        	final long total = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0L);
		        	// With a known total, the message shows both counts and the bar advances. With
		        	// a total of 0, only the bytes received are shown and the bar is left as it
		        	// was.
		        	if(total > 0)
		        	{
			        	setStatusMessage(TimeFormatter.formatProgressMessage(context, send, total, 
			        			context.getString(R.string.downloading_x_of_y_bytesize)));
			        	// Both counts go through toKilobytes before reaching ProgressBar,
			        	// whose max and progress are ints.
			        	updateDownloadProgress(TimeFormatter.toKilobytes(send), TimeFormatter.toKilobytes(total));
		        	}
		        	else
		        	{
		            	setStatusMessage(TimeFormatter.formatBytesMessage(context, send,
		            			context.getString(R.string.downloading_x_bytesize)));
		        	}
					// Runs on every progress broadcast; updateMenuItems invalidates the menu only
					// when visibility changes.
					updateMenuItems();
	        	}
	        }
	        else if("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action))
	        {
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

	        	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
	        	{
	        		setStatusState(CacheItem.CacheStatus.CANCELLED);
	        		hideDownloadProgress();
					updateMenuItems();
	        	}
	        }
	        else if("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action))
	        {
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

	        	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
	        	{
	        		final String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
	        		if(errorMessage != null && errorMessage.length() > 0)
	        			setStatusMessage(context.getString(R.string.error_message, errorMessage));
	        		else
	        			setStatusState(CacheItem.CacheStatus.ERROR);
           			// The download bar is hidden on any error for this file, whatever message is
           			// shown.
           			hideDownloadProgress();
					updateMenuItems();
	        	}
	        }
	    }
    }    
}
