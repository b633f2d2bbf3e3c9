/*
 * Shows one podcast episode from the shared playlist and lets the user play, stream, download,
 * cancel, delete, pause, stop, rewind and share it. In onStart the activity binds to AudioService
 * for playback and to AudioCacheService for downloads and saved positions, and registers three
 * local broadcast receivers that pass service events back into the UI helpers; onStop undoes all
 * of this. trackIndex selects the shown episode, and getCurrentFile maps it to that item's url,
 * which the receivers compare against incoming URI extras so that events for other episodes are
 * dropped. Playback counts as this episode's only when the service holds the same playlist and its
 * lastTrackIndex equals trackIndex. Seek bar values are playback positions in milliseconds.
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

public class Podcast24393_Episode extends MivorioActivity {
	/**
	 * Shared by every instance of the activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means the id has not been looked up yet; onCreate fills it in, and showTrack uses it to
     * build the analytics category.
     */
    int podcastId = -1;
	
	/**
	 * Created while the activity is constructed, so it posts to that thread's looper; used only to
	 * delay the status refresh after a DELETED broadcast.
	 */
	private final Handler  handler = new Handler();
	/**
	 * Set in onServiceConnected and cleared on disconnect and in onStop, so every use must allow
	 * for null.
	 */
	private AudioService audioService;
	/**
	 * True from the moment bindService is issued, so onStart does not issue a second bind while
	 * the first is still pending.
	 */
	private boolean serviceBinding;
	/**
	 * True only once a connection has produced a non-null service; a null service reference leaves
	 * it false.
	 */
	private boolean serviceBound;
	/**
	 * Gates the download, cancel and delete menu items and the download context items; nothing in
	 * this class changes it.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * May be swapped for the service's own Playlist instance when both describe the same list, so
	 * the current index and playback state are then shared with the service.
	 */
	private Playlist playlist;
	/**
	 * Tint for the control icons and header texts, replaced by applyToolbarColor once a theme or
	 * swatch colour is known.
	 */
	private int textColor = 0xDFFFFFFF;
	private int toolbarColor;
	
	/**
	 * The three receivers are non-null only while registered, between onStart and onStop; the null
	 * checks in onStart rely on onStop clearing them.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheService audioCache;
	private boolean cacheBinding;
	private boolean cacheConnected;
	private LocalBroadcastManager localBroadcast;
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * -1 means no episode shown yet; it is saved under "Track" and read back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * Refreshed from preferences in onStart; STREAM streams uncached episodes, and any other value
	 * makes playWithMode download them instead.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * The four menu items are captured in onCreateOptionsMenu and stay null until the menu exists,
	 * which is why every menu update checks them.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Next visibility the blink runnable applies to the elapsed-time text; it flips on each run.
	 */
	private boolean blinkVisible;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	private TextView timeTotal;
	private TextView timeCurrent;
	private View buttonsView;
	private boolean showShare = true;
	/**
	 * Both listeners are kept as fields so updatePlayPauseButtons can point the whole buttons view
	 * at whichever action fits the current state.
	 */
	private PlayClickListener playClick = new PlayClickListener();
	private PauseClickListener pauseClick = new PauseClickListener();

	// Toggles the elapsed time display so that it blinks
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each run flips timeCurrent between VISIBLE and INVISIBLE; it does nothing until the
		// elapsed-time view has been looked up.
		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Handles AudioService broadcasts for state, position, track changes and errors, and applies
	 * only those that concern this episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
	        final String action = intent.getAction();
	        if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");

                // Ignore changes to the playlist if this isn't the current playlist
                if (playerType != 2 ||
                        playlist == null ||
                        currentItem == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        !currentItem.isSameTrack(playlist.getCurrentItem())) {
                    // Just reset progress if not playing current item
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                    return;
                }
                // Enum.valueOf throws if the STATE extra is null or not one of the PlaybackState
                // names, so the service must send the exact constant name.
                AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(state);
                updatePlayPauseButtons(pbState == AudioService.PlaybackState.Playing);

                if (pbState == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    startBlink();
                    // The cache status wins over PLAYING when it has one; an episode whose cache
                    // status is DOWNLOADED keeps showing DOWNLOADED while it plays.
                    updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                }
                else if (pbState == AudioService.PlaybackState.Paused) {
                    stopBlink();
                    updateStatusText(CacheItem.CacheStatus.PAUSED);
                }
                else if (pbState == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    startBlink();
                    updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                }
                else if (pbState == AudioService.PlaybackState.Preparing) {
                    // Preparing keeps the elapsed time steady, and shows "buffering" only for a
                    // downloadable episode that has no cached copy; local and cached files start
                    // without that label.
                    startBlink();

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable()) {
                            if (audioCache == null || !audioCache.hasCachedFile(item.url))
                                setStatusText(getString(R.string.buffering));
                        }
                    }
                }
	            // The goto menu is refreshed only on Playing, when the playlist's current index
	            // may just have moved.
	            if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
		            updateGotoMenu();
            }
	        else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
	        	// Positions are dropped unless the FILE extra names the shown episode; matching
	        	// ones move the seek bar and are saved to the cache so the episode resumes there
	        	// later.
	        	String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
	        	if (!isCurrentFile(file))
	        		return;
	        	
		        int playbackPosition = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
	        	if (getSeekBar() != null) {
		        	seekBar.setProgress(playbackPosition);
		            setTimeCurrent(TimeFormatter.formatTime(playbackPosition));
	        	}
	        	if (audioCache != null)
		        	audioCache.setProgress(file, playbackPosition);

	        }
	        else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
 	        	// Not used
	        }
	        else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
	        	// Follows the service to its new track only when the service is playing this
	        	// activity's playlist and the index really changed.
	        	int newTrackIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
	        	if (newTrackIndex != trackIndex && isPlaylistPlaying())
	        		showTrack(newTrackIndex);
	        }
	        else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
	            // Errors are shown only while bound; a broadcast arriving after onStop cleared
	            // audioService is ignored.
	            if (audioService != null) {
	            	updateStatusText(CacheItem.CacheStatus.ERROR);
	            }
	        }
		}
	}
	
	/**
	 * Reports FileDownloader progress, cancellation and errors for the shown episode; each branch
	 * first drops empty URIs and URIs of other episodes.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
	        final String action = intent.getAction();
		    if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
		        String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
	        	if (fromUri == null || fromUri.length() == 0)
	        		return;

	        	if (!fromUri.equals(getCurrentFile()))
	        		return;

	        	long progress = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
	      		long total = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
	      		// With a known total the text reads "x of y" and the progress bar is driven by
	      		// toKilobytes of both counts, which yields the int values updateDownloadProgress
	      		// takes; with an unknown total of 0 only the bytes received so far are shown.
	      		if (total > 0) {
	      			String s = TimeFormatter.formatProgressMessage(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
	        		setStatusText(s);
	      			updateDownloadProgress(TimeFormatter.toKilobytes(progress), TimeFormatter.toKilobytes(total));
	      		}
	      		else {
	      			String s = TimeFormatter.formatBytesMessage(context, progress, context.getString(R.string.downloading_x_bytesize));
	        		setStatusText(s);
	      		}
	      		updateMenuVisibility();
		    }
		    else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
		        String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
	        	if (fromUri == null || fromUri.length() == 0)
	        		return;

	        	if (!fromUri.equals(getCurrentFile()))
	        		return;

		        CacheItem.CacheStatus status = CacheItem.CacheStatus.CANCELLED;
		        updateStatusText(status);
			    
		      	hideDownloadProgress();
		      	updateMenuVisibility();
		    }
		    else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
		        String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
	        	if (fromUri == null || fromUri.length() == 0)
	        		return;

	        	if (!fromUri.equals(getCurrentFile()))
	        		return;

	        	String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
	      		// An empty or missing message falls back to the generic ERROR label; otherwise the
	      		// service's text is wrapped in the error_message format.
	      		if (errorMessage == null || errorMessage.length() == 0)
	      			updateStatusText(CacheItem.CacheStatus.ERROR);
	      		else {
	        		setStatusText(context.getString(R.string.error_message, errorMessage));
	      		}
		      	hideDownloadProgress();
		      	updateMenuVisibility();
 	      }
 		}
	}

	/**
	 * Reacts to AudioCacheService events: downloads finishing, being deleted, cancelled or
	 * failing, and status changes of the shown episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
	        final String action = intent.getAction();
	        if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
	        	// The audio cache file has loaded, reinitialize things dependent on file contents
	        	String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
	        	// Only the two cache files this activity switches to and merges are of interest; a
	        	// reload of either can change which menu items apply.
	        	if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24393_cache.dat"))) {
						updateMenuVisibility();
					}
					return;
				}
		        else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
					String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
		        	if (fromUri == null || fromUri.length() == 0)
		        		return;
					
		        	if (!fromUri.equals(getCurrentFile()))
		        		return;
						
		        	updateMenuVisibility();
		        	return;
				}
		        else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
					String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
		        	if (fromUri == null || fromUri.length() == 0)
		        		return;
					
		        	if (!fromUri.equals(getCurrentFile()))
		        		return;
						
		      		hideDownloadProgress();
					updateMenuVisibility();
	        		updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
					// When the download finishes while this episode is playing, the live position
					// is stored together with the DOWNLOADED status so the resume point is not
					// lost; otherwise only the status is written.
					if (audioCache != null && playlist != null) {
						int playbackPosition = -1;
						if (isCurrentPlaying()) {
							playbackPosition = audioService.getCurrentPosition();
						}

						if (playbackPosition != -1)
							audioCache.setProgressAndStatus(fromUri, playbackPosition, CacheItem.CacheStatus.DOWNLOADED);
						else
							audioCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
					return;
				}
		        else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
	        		String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
	        		if (fromUri == null || fromUri.length() == 0)
	        			return;

	        		if (!fromUri.equals(getCurrentFile())) {
	        			return;
	        		}

	        		// The "deleted" text is shown at once; the runnable below replaces it after
	        		// the delay with the playback state, or failing that with the cache status.
	        		setStatusText(context.getString(R.string.status_deleted));

					if (handler != null) {
						Runnable r = new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										updateStatusText(CacheItem.CacheStatus.PLAYING);
									else if (audioService.isPaused())
										updateStatusText(CacheItem.CacheStatus.PAUSED);
									else if (audioCache != null) {
										updateStatusText(audioCache.getStatus(getCurrentFile()));
									}
								}
								else if (audioCache != null) {
									updateStatusText(audioCache.getStatus(getCurrentFile()));
								}
								updateMenuVisibility();
							}
						};
						// 4500 ms is long enough for the deleted text and the long toast to be
						// read before the status line changes back.
						handler.postDelayed(r, 4500);
					}

		      		Toast.makeText(Podcast24393_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	        	}
		        else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
		        	String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
		        	if (fromUri == null || fromUri.length() == 0)
		        		return;

		        	if (!fromUri.equals(getCurrentFile()))
		        		return;

			        updateStatusText(CacheItem.CacheStatus.CANCELLED);
		        	updateMenuVisibility();
		        }
		        else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
		        	String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
		        	if (fromUri == null || fromUri.length() == 0)
		        		return;

		        	if (!fromUri.equals(getCurrentFile()))
		        		return;

		        	String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
		      		if (errorMessage == null || errorMessage.length() == 0)
		      			updateStatusText(CacheItem.CacheStatus.ERROR);
		      		else {
		        		setStatusText(context.getString(R.string.error_message, errorMessage));
		      		}
		      		updateMenuVisibility();
		        }
		        else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
		        	String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
		        	if (file == null || file.length() == 0)
		        		return;

		        	if (!file.equals(getCurrentFile()))
		        		return;

		        	String status = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
		        	if (status != null) {
		        		// Enum.valueOf throws on a name that is not a CacheStatus constant, so the
		        		// STATUS extra must be an exact constant name.
		        		CacheItem.CacheStatus statusEnum = CacheItem.CacheStatus.valueOf(status);
		                updateStatusText(statusEnum);
						updateMenuVisibility();
		        	}
				}
			}
	}

	/**
	 * Binding to AudioService reconciles the activity's playlist with whatever the service already
	 * holds, then syncs the seek bar and buttons.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,  IBinder iBinder) {
            // The binder hands over a reference whose get() may yield null; in that case the
            // connection is ignored and serviceBound stays false.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null)
            	return;
            serviceBound = true;
            
            updateSeekBar();
        	
        	// Reconciliation: an empty service gets this playlist; an identical list is adopted
        	// from the service so both share state; a different list is replaced only when the
        	// service is idle (not Preparing, Playing or Paused), so another list that is in use
        	// keeps playing.
        	if (playlist != null) {
	    		Playlist serviceList = audioService.getPlaylist();
	    		if (serviceList == null || serviceList.size() == 0) {
		            audioService.setPlaylist(playlist);
	                // 2 is the player type the broadcast receiver checks for, so later
	                // STATE_CHANGED events count as this activity's.
	                audioService.playerType = 2;
	    		}
	    		else if (playlist.isSamePlaylist(serviceList)) {
	    			playlist = serviceList;
	    		}
	    		else if (serviceList.playbackState != AudioService.PlaybackState.Preparing &&
	    				serviceList.playbackState != AudioService.PlaybackState.Playing &&
	    				serviceList.playbackState != AudioService.PlaybackState.Paused) {
			        audioService.setPlaylist(playlist);
		            audioService.playerType = 2;
	    		}
	    		// Rebuilds the options menu so the goto item reflects the reconciled playlist.
	    		supportInvalidateOptionsMenu();
    			if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					// If the service sits paused on this very track, the paused elapsed-time
					// display is applied (stopBlink starts the blink timer).
					if (audioService.state == AudioService.PlaybackState.Paused) {
			    		AudioItem item = playlist.getCurrentItem();
			    		if (item != null && item.isSameTrack(audioService.getCurrentItem()))
			    			stopBlink();
	        		}
	        	}
        	}
            else {
            	// Check if current service list is what we wanted
	    		Playlist serviceList = audioService.getPlaylist();
	    		// With no playlist of its own, the activity adopts the service's list if it is a
	    		// type-2 list owned by this activity class, either by exact class name or by the
	    		// stored suffix, and shows its current track.
	    		if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
            		String className2 = getClass().getName();
            		if (className2.equals(serviceList.activityClassName) || className2.contains(serviceList.activityClassSuffix)) {
            			playlist = serviceList;
            			showTrack(playlist.getCurrentIndex());
            		}
            	}
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
        	// Clearing audioService makes every helper fall back to the cache-only paths until the
        	// service is bound again.
        	serviceBound = false;
        	audioService = null;
        }
    };

	/**
	 * Binding to AudioCacheService loads the cache files and then refreshes status, saved position
	 * and menu items for the shown episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,  IBinder iBinder) {
            ServiceBinder binder2 = (ServiceBinder)iBinder;
            audioCache = (AudioCacheService) binder2.serviceReference.get();
            cacheConnected = true;

			if (audioCache != null) {
				// Switches to the shared cache file first and then merges this podcast's own file
				// into it; onStart repeats the same pair when the service is already connected.
				audioCache.switchToFile("audio_cache.dat");
           		audioCache.mergeCacheFile("Podcast24393_cache.dat");

           		// If audio service is playing this track, make sure we aren't resetting progress info
           		if (playlist != null) {
           			AudioItem item = playlist.getItem(trackIndex);
           			if (item != null) {
						updateStatus(item.url);
           				// The saved position is restored only when the service is not on this
           				// track, because the service's live position is newer than the saved one.
           				boolean isCurrentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
           						audioService.lastTrackIndex == trackIndex;
           				if (!isCurrentItem)
           					restoreProgress(item.url);
           			}
           			updateMenuVisibility();
           		}

           	}
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
        	cacheConnected = false;
        	audioCache = null;
        }
    };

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
	
	/**
	 * The playback controls are not in this layout; onCreate inflates them into its music_controls
	 * stub.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Receivers are registered with this local broadcast manager in onStart and removed in
		// onStop.
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast24393_activity_title);
		// Replaces the stub with the episode controls; an inflated id of -1 (View.NO_ID) keeps the
		// id given in the controls layout instead of overriding it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
	    if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
	    }

		// Grab control buttons and set up the listeners for them
	    if (playButton == null)
	    	playButton = (ImageButton) findViewById(R.id.play);
	    if (playButton != null) {
			playButton.setOnClickListener(playClick);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClick);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

        // Looked up only once; the value is used in showTrack's analytics category.
        if (podcastId == -1)
            podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24393");

        // If we are restoring from memory, do necessary initialization
		if (savedInstanceState != null) {
			// Restores the index saved in onSaveInstanceState; the track is shown here only if a
			// playlist is already present, otherwise onStart shows it.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		// Show the track passed in the launching intent
		if (playlist != null && trackIndex == -1) {
    		Intent intent = getIntent();
	        if (intent != null) {
	        	int item = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24393_PlaylistManager.getCurrentPlaylist();
	        	showTrack(item);
	        }
		}

		// Load ad into the content layout
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyToolbarColor derive the text colour from the theme until
		// onToolbarSwatchReady supplies a real one.
		applyToolbarColor(-1);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

    @Override
    public void onDelayedAdLoad()
    {
        // Load ad into the content layout
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public void onPause()
	{
		super.onPause();
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {    
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	    // Always call the superclass so it can save the view hierarchy state
	    super.onSaveInstanceState(outState);

		// Stored under the same "Track" key that onCreate reads back.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// finish() runs before the default back handling, so the activity closes even when the
		// superclass would do something else.
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int windowBackgroundColor, int foregroundColor) {
		// -1 means no background colour was found; the headers then keep their layout colour, but
		// the foreground colour is still applied.
		if (windowBackgroundColor != -1) {
			toolbarColor = windowBackgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}

		}
		applyToolbarColor(foregroundColor);
    }

	/**
	 * A colour of -1 is resolved from the toolbar_theme attribute: its colour is turned into a
	 * contrasting one and stored in textColor. If that attribute resolves to 0, textColor keeps
	 * its previous value. The result tints the play and pause icons (SRC_IN recolours the whole
	 * icon shape) and colours the five header and time texts.
	 */
	private void applyToolbarColor(int color) {
    	if (color == -1) {
    		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    		if (themeId != 0) {
		    	color = ThemeUtils.toContrastColor(ThemeUtils.resolveThemeColor(this, themeId));
		    	textColor = color;
    		}
    	}
    	else {
    		textColor = color;
    	}
    	ImageView playView = (ImageView) findViewById(R.id.play);
    	if (playView != null)
    		playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    	ImageView pauseView = (ImageView) findViewById(R.id.pause);
    	if (pauseView != null)
    		pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    	TextView timeText = (TextView) findViewById(R.id.time_current);
    	if (timeText != null)
    		timeText.setTextColor(textColor);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(textColor);
        TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null)
            timeTotalText.setTextColor(textColor);
    	TextView trackText = (TextView) findViewById(R.id.track_text);
    	if (trackText != null)
    		trackText.setTextColor(textColor);
    	TextView dateText = (TextView) findViewById(R.id.date_text);
    	if (dateText != null)
    		dateText.setTextColor(textColor);
    }

	/**
	 * Plays in the mode chosen in preferences and records a play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v)
		{
			playWithMode(playMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24393");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Starts this episode according to its kind. Local files and assets play straight away. Remote
	 * downloadable episodes need the cache service: a cached copy plays, and an uncached one
	 * streams in STREAM mode or is downloaded in any other mode. Live streams play without a seek
	 * position.
	 */
	private void playWithMode(PlayerType playerType) {
		// Does nothing without a playlist or with an index outside it, for example a trackIndex of
		// -1.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		if (audioService != null) {
		    // The service gets this playlist before PLAY is sent, so the TRACK_INDEX extra points
		    // into the right list.
		    audioService.setPlaylist(playlist);
	        audioService.playerType = 2;
	        audioService.setCacheEnabled(true);
	    }
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		
		if (item.isLocalFile() || item.isLocalAsset()) {
			// Play audio service
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(),
					AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			// Playback starts where the seek bar stands, and the same position is saved so a later
			// visit resumes there.
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
			if (audioCache != null)
				audioCache.setProgress(item.url, seekTo);
			updateStatusText(CacheItem.CacheStatus.PLAYING);
			startAudioService(intent);
		}
		else if (!item.isLiveStream() && item.isDownloadable()) {
			if (audioCache != null) {
				if (audioCache.hasCachedFile(item.url)) {
					// Play audio service
					Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(),
							AudioService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
					audioCache.setProgress(item.url, seekTo);
					// Shows STREAMING only when the service already has this file prepared,
					// otherwise PLAYING.
					updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPrepared() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
					startAudioService(intent);
				}
				else {
					if (playerType == PlayerType.STREAM) {
						// Play audio service
						Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(),
								AudioService.class);
						intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
						audioCache.setProgress(item.url, seekTo);
						// Uncached streaming shows PLAYING only when the service holds this file
						// and has completed it, otherwise STREAMING.
						updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isCompleted() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
						startAudioService(intent);
					}
					else {
						// Download file to phone
						if (canDownload(item.url)) {
							String fromUri = item.url;
							if (fromUri != null && fromUri.length() > 0) {
								if (StorageUtils.isExternalStorageWritable()) {
									audioCache.setProgress(item.url, getSeekPosition());
									if (!audioCache.download(fromUri, true))
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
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
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
		else if (item.isLiveStream()) {
			// Live streams have no resume position, so no SEEK_TO extra is sent and no progress is
			// saved.
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(),
					AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			updateStatusText(CacheItem.CacheStatus.STREAMING);
			startAudioService(intent);
		}
    }

	/**
	 * startService keeps the service alive apart from the binding; a fresh bind is issued only
	 * when not bound, otherwise the seek bar is refreshed at once.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}
	
	private void pausePlayback() {
		// Pauses only when the service is on this episode's track, so pause on another episode's
		// screen cannot stop unrelated playback.
		if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.lastTrackIndex != trackIndex)
			return;

		// PAUSED is written to the cache before the PAUSE command goes out.
		if (audioCache != null)
			audioCache.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
		Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(intent);
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex; incoming URIs are all checked
     * for emptiness first, so an empty result never matches an event.
     */
    private String getCurrentFile() {
    	if (playlist == null)
    		return "";

    	AudioItem item = playlist.getItem(trackIndex);
    	if (item == null)
    		return "";
    	
    	return item.url;
    }

    private boolean isCurrentFile(String file) {
    	// A null or empty name is never treated as the current file, even though getCurrentFile
    	// itself can return "".
    	return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }
    
    @Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24393_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Picks the playlist and track, reads the play mode, binds both services, registers the
	 * receivers and syncs the seek bar; onStop undoes the bindings and registrations.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Grab the current podcast list if we don't have one
		if (playlist == null)
			playlist = Podcast24393_PlaylistManager.getCurrentPlaylist();
	
		if (playlist != null) {
			int item = -1;
			// A track already shown (for example restored from saved state) wins over the
			// launching intent's TRACK_INDEX.
			if (trackIndex != -1) {
				item = trackIndex;
				showTrack(item);
			}
    		else {
    			// Otherwise take the track index from the launching intent
    			Intent intent = getIntent();
    	        if (intent != null) {
    	        	item = intent.getIntExtra("TRACK_INDEX", -1);
    	            if (item != -1)
    	            	showTrack(item);
    	        }
    		}
    	}

        playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Grab audio service and bind it to this activity
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(),
					AudioService.class);
	        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Set up connection to audio cache service
		if (!cacheConnected && !cacheBinding) {
			// The cache service is started as well as bound, so it keeps running across this
			// activity's onStop.
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
    		bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheConnected) {
			if (audioCache != null) {
				audioCache.switchToFile("audio_cache.dat");
				audioCache.mergeCacheFile("Podcast24393_cache.dat");
			}
		}
		
		// Register receivers to pick up audio and download events
		if (audioReceiver == null) {
			// Each receiver is registered only when its field is null; onStop clears the fields so
			// the next onStart registers them again.
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				localBroadcast.registerReceiver(downloadReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcast.registerReceiver(cacheReceiver, filter);
			}
		}

       	// Initialize the seek bar values in case activity is restarted
    	updateSeekBar();
	}

	/**
	 * Without the cache service nothing can be downloaded. Otherwise any status except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING allows a download, so NONE, CANCELLED and ERROR all give
	 * true.
	 */
	private boolean canDownload(String fromUri)
	{
		if (audioCache == null)
			return false;

		CacheItem.CacheStatus status = audioCache.getStatus(fromUri);
		return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
	}

    @Override
	public void onStop() {
		super.onStop();
		
		// Saving happens before the unbind below, while audioCache still points at the service.
		AudioCacheService.requestSaveCache(this, audioCache);

		// Both flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
	        serviceBound = false;
	        serviceBinding = false;
	        audioService = null;
		}
		
		if (cacheConnected) {
			unbindService(cacheConnection);
			cacheConnected = false;
			cacheBinding = false;
			audioCache = null;
		}
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			localBroadcast.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Clearing these forces the next lookups to find the views again; the other cached view
		// fields stay as they are.
		statusText = null;
  		seekBar = null;
	}
	
 	/**
 	 * Keeps references to the four items the other menu code updates, and either pins share to the
 	 * toolbar or removes it.
 	 */
 	@Override
 	public boolean onCreateOptionsMenu(Menu menu) {
 		MenuInflater inflater = getMenuInflater();
 		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
 		
 		gotoTrackItem = menu.findItem(R.id.goto_current_track);
 		downloadItem = menu.findItem(R.id.download);
 		cancelDownloadItem = menu.findItem(R.id.cancel_download);
 		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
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
 	public boolean onPrepareOptionsMenu(Menu menu) {
 		// Goto is shown only when the service plays this activity's list and its current index is
 		// a real track other than the shown one.
 		if (gotoTrackItem != null) {
	 		if (playlist == null || audioService == null)
	 			gotoTrackItem.setVisible(false);
	 		else {
	 		    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
	 		    int currentTrack = playlist.getCurrentIndex();
	 		    gotoTrackItem.setVisible(isCurrentList && currentTrack != -1 && currentTrack != trackIndex);
	 		}
 		}
 		// Download needs a downloadable, uncached episode whose status allows it; cancel needs
 		// such an episode that is queued or downloading; delete needs a downloadable episode with
 		// a cached file. Without cache, playlist or downloads, all three are hidden.
 		if (downloadsEnabled && audioCache != null && playlist != null) {
 		    String currentFile = getCurrentFile();
 		    AudioItem item = playlist.getItem(trackIndex);
 		    boolean canDownload = item != null && item.isDownloadable() && !audioCache.hasCachedFile(currentFile);
 		    if (downloadItem != null)
 			    downloadItem.setVisible(canDownload && canDownload(currentFile));
 		    if (cancelDownloadItem != null)
 			    cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentFile));
 		    if (deleteItem != null)
 			    deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.hasCachedFile(getCurrentFile()));
 		}
 		else {
 		    if (downloadItem != null)
 			    downloadItem.setVisible(false);
 		    if (cancelDownloadItem != null)
 			    cancelDownloadItem.setVisible(false);
 		    if (deleteItem != null)
 			    deleteItem.setVisible(false);
 		}

 		return super.onPrepareOptionsMenu(menu);
 	}
 	
 	/**
 	 * Sets goto's visibility directly and rebuilds the menu only when it actually changes. It
 	 * expects goto when bound, a track is shown, the service plays this list, and the list's
 	 * current index differs from trackIndex.
 	 */
 	private void updateGotoMenu() {
 		if (gotoTrackItem != null) {
	 		boolean current = gotoTrackItem.isVisible();
	 		boolean changed = false;
	 		boolean expected = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
	 		if (current != expected) {
	 			changed = true;
	 			gotoTrackItem.setVisible(expected);
	 		}
	 		if (changed)
	 			supportInvalidateOptionsMenu();
 		}
 	}
 	
 	/**
 	 * Applies the same download and delete rules as onPrepareOptionsMenu but compares each item
 	 * first and rebuilds the menu only if something changed, which avoids a rebuild on every
 	 * progress broadcast. Here cancel is expected only while the status is DOWNLOADING.
 	 */
 	private void updateMenuVisibility() {
 		boolean changed = false;
 		if (audioCache == null || playlist == null) {
 	 		if (downloadItem != null && downloadItem.isVisible()) {
 	 			downloadItem.setVisible(false);
 	 			changed = true;
 	 		}
 	 		if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
 	 			cancelDownloadItem.setVisible(false);
 	 			changed = true;
 	 		}
 	 		if (deleteItem != null && deleteItem.isVisible()) {
 	 			deleteItem.setVisible(false);
 	 			changed = true;
 	 		}
 		}
 		else {
 		    String currentFile = getCurrentFile();
		    AudioItem item = playlist.getItem(trackIndex);
		    // Download and cancel require a remote episode that has no cached file yet; delete a
		    // downloadable one that has.
		    boolean canDownload = item != null && item.isDownloadable() && !audioCache.hasCachedFile(currentFile);
 		    if (downloadItem != null) {
	 			boolean current = downloadItem.isVisible();
	 			boolean expected = canDownload && canDownload(currentFile);
	 			if (current != expected) {
	 				changed = true;
	 				downloadItem.setVisible(expected);
	 			}
 		    }
 		    if (cancelDownloadItem != null) {
 				boolean current = cancelDownloadItem.isVisible();
 				boolean expected = canDownload && isDownloading(currentFile);
 				if (current != expected) {
 					changed = true;
 					cancelDownloadItem.setVisible(expected);
 				}
		    }
		    if (deleteItem != null) {
 				boolean current = deleteItem.isVisible();
 				boolean expected = item != null && item.isDownloadable() && audioCache.hasCachedFile(getCurrentFile());
 				if (current != expected) {
 					changed = true;
 					deleteItem.setVisible(expected);
 				}
			}
 		}

 		if (changed)
 			supportInvalidateOptionsMenu();
 	}
 	
 	/**
 	 * Without the cache service the answer is false; with it, QUEUED or DOWNLOADING counts.
 	 */
 	private boolean isQueuedOrDownloading(String file) {
 	    if (audioCache == null)
 	        return false;

 	    CacheItem.CacheStatus status = audioCache.getStatus(file);
 	    return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * DOWNLOADING only; a QUEUED episode gives false here.
	 */
	private boolean isDownloading(String file) {
	    if (audioCache == null)
	        return false;

	    return audioCache.getStatus(file) == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * True when the service holds this list and was last on the shown track, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
		audioService.lastTrackIndex == trackIndex;
	}

	/**
	 * Uses only the playlist's own current index, without asking the service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service holds this list, whatever track it is on.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
 		// Handle item selection
 		switch (item.getItemId()) {
 	    case R.id.preferences:
 	        // Display preferences
 	        intent = new Intent(this, PodcastPreferences.class);
 	        startActivity(intent);
 	        return true;
	 	case R.id.goto_current_track:
 	   		// Shows the playlist's current track; with no playlist, or with a current index of -1,
 	   		// a toast explains why nothing happened.
 	   		int playingTrack = -1;
 	   		if (playlist != null) {
 	   			playingTrack = playlist.getCurrentIndex();
 	   			if (playingTrack != -1) {
 	   				showTrack(playingTrack);
 	   				return true;
 	   			}
 	   		}
   			int messageId = playlist == null ? R.string.error_no_playlist : R.string.no_current_track;
   			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
 	 		return true;
 	 	case R.id.download:
 	 		// Without a bound cache service the request goes as a DOWNLOAD intent, which starts
 	 		// the service to handle it.
 	 		if (audioCache != null)
 	            audioCache.download(getCurrentFile(), false);
 	 		else {
 	 	 		intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
 	 	 				AudioCacheService.class);
 				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
 				intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
 				startService(intent);
 	 		}
 	 		return true;
 	 	case R.id.cancel_download:
 	 		if (audioCache != null)
 	 			audioCache.cancelDownload(getCurrentFile());
 	 		return true;
 	 	case R.id.delete:
	 		if (audioCache != null)
	 			audioCache.deleteCachedFile(getCurrentFile());
	 		else {
		 		intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(),
		 				AudioCacheService.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
				startService(intent);
	 		}

 	 		return true;
 	    case R.id.stop:
 	    	// STOP is sent only when the service is playing this list, so other playback is left
 	    	// alone.
 	    	if (isPlaylistPlaying()) {
 		  	    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
 		  	    startService(intent);
 	    	}
 	    	return true;
 	    case R.id.rewind:
 	    	if (isPlaylistPlaying()) {
 	    		// Rewinding resets the service and the saved progress of the playlist's current
 	    		// item; the seek bar is reset only when that item is the shown track.
 	    		audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem item2 = playlist.getCurrentItem();
					if (item2 != null)
						audioCache.setProgress(item2.url, 0);
				}
				if (getSeekBar() != null && isCurrentPlaying()) {
 	    			seekBar.setProgress(0);
 	    			setTimeCurrent("0:00");
 	    		}
 	    	}

 	    	return true;
		case R.id.share:
			// Builds "title (album, artist, date) url", leaving out empty parts; an episode with
			// album and a parseable date but no artist gives "title (album, <short date>) url".
			// With a playlist but no item at trackIndex, the shared text is empty.
			String url = "";
			String shareText = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String title = audioItem.title;
					String podcastAuthor = audioItem.album;
					String podcastArtist = audioItem.artist;
					String podcastDate = audioItem.publishedDate;

					boolean hasAuthor = podcastAuthor != null && podcastAuthor.length() > 0;
					boolean hasArtist = podcastArtist != null && podcastArtist.length() > 0;
					boolean hasDate = podcastDate != null && podcastDate.length() > 0;
					if (hasAuthor || hasArtist || hasDate) {
						String credits = title + " (";
						if (hasAuthor) {
							credits += podcastAuthor;
							if (hasArtist) {
								credits += ", " + podcastArtist;
							}
							if (hasDate) {
								// An unparseable date is left out of the credits rather than shown
								// raw.
								Date pubDate = DateParser.parse(podcastDate);
								if (pubDate != null) {
									credits += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasArtist) {
							credits += podcastArtist;
							if (hasDate) {
								Date pubDate = DateParser.parse(podcastDate);
								if (pubDate != null) {
									credits += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasDate) {
							Date pubDate = DateParser.parse(podcastDate);
							if (pubDate != null) {
								credits += DateUtils.formatDateTime(this, pubDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						credits += ")";
						title = credits;
					}
					url = title + " " + audioItem.url;
				}
				shareText = url;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The built text is wrapped in the listening_to format before it is handed to the
			// share chooser.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(intent);
			return true;
 	    }
 	    return super.onOptionsItemSelected(item);
 	}

    /**
     * Adds an entry only when its id is not already present, so an entry the superclass already
     * put in is not duplicated.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, titleRes);
    }

    /**
     * Builds the context menu only when the cache service and a playlist are present; ids 11 to 19
     * match the cases in onContextItemSelected. An uncached downloadable episode gets download,
     * cancel, stream, pause and stop entries; any other episode gets play, pause and stop. Rewind
     * appears once the seek bar is past 0, and delete when a cached file exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
        	return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
	    if (audioCache != null && playlist != null) {
	    	AudioItem item = playlist.getItem(trackIndex);
	    	if (item != null && item.isDownloadable() && !audioCache.hasCachedFile(getCurrentFile())) {
			    if (downloadsEnabled && canDownload(getCurrentFile())) {
	 				addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
	 				addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
			    }
 				if (isQueuedOrDownloading(getCurrentFile()))
 					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
			 	String file = getCurrentFile();
			    boolean streamingEnabled = getCanStream(file);
			    if (streamingEnabled)
			 		addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
			    if (isCurrentPlaying() && audioService.isPlaying())
	 				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
			    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
	 				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
	    	}
	    	else {
	    		// Add play command
		    	if (audioService == null) {
		    		// isCurrentPlaying returns false whenever audioService is null, so the second
		    		// test is never reached and play is always added here.
		    		if (!isCurrentPlaying() || !audioService.isPlaying())
	 					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
		    	}
	    		else {
	    			if (!isCurrentPlaying() || !audioService.isPlaying())
	 					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				    if (isCurrentPlaying() && audioService.isPlaying())
		 				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
		 				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
	    	// Add rewind command
		    if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			// audioCache is non-null inside this block, so the cache check is done directly.
			if (audioCache.hasCachedFile(getCurrentFile()))
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
	    }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
 		Intent intent;
        switch (item.getItemId()) {
        case 11:
        	if (playlist == null)
        		return true;
        	final AudioItem trackItem = playlist.getItem(trackIndex);
        	if (trackItem == null)
        		return true;

			// The fresh request code also serves as the notification id of the pending intent that
			// replays this track after its download.
			int notificationId = RequestCodes.next();

			PendingIntent autoResumeIntent = Podcast24393.createPlayPendingIntent(this, playlist, trackIndex,  trackItem.title, notificationId);

        	// The bound service receives the pending intent directly; otherwise it is passed in
        	// the DOWNLOAD intent with AUTOPLAY set.
        	if (audioCache != null) {
        		audioCache.downloadFile(getCurrentFile(), false, true, autoResumeIntent);
        	}
        	else {
        		// Pass the auto-play intent along with the download request
				intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
						AudioCacheService.class);
    			intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", autoResumeIntent);
				startService(intent);
        	}

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24393");
            return true;
        case 12:
	 		if (audioCache != null) {
	            audioCache.download(getCurrentFile(), false);
	 		}
	 		else {
	 	 		intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
	 	 				AudioCacheService.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
				startService(intent);
	 		}

            return true;
        case 13: {
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}
            	return true;
			}
        // Streams this one time whatever the default play mode is.
        case 14: {
				playWithMode(PlayerType.STREAM);

	            getActivityTitleForAnalytics();
	            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24393");
	            return true;
	        }
	    case 15: {
				playWithMode(playMode);

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast24393");
				return true;
			}
        case 16:
        	// pausePlayback repeats this check; here it keeps pause from doing anything for
        	// another track.
        	if (isCurrentPlaying())
   				pausePlayback();
        	return true;
        case 17:
        	if (isPlaylistPlaying()) {
	 	  	    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	 	  	    startService(intent);
        	}
        	return true;
        case 18: {
				// Same rewind as the options menu: service, saved progress of the current item,
				// and the seek bar only when on this track.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null)
							audioCache.setProgress(item2.url, 0);
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				return true;
			}
        case 19:
		 		if (audioCache != null)
		 			audioCache.deleteCachedFile(getCurrentFile());
		 		else {
			 		intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(),
			 				AudioCacheService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
					startService(intent);
		 		}

	 		return true;
       	default:
            return super.onContextItemSelected(item);
        }

    }

    /**
     * Loads the episode at the given index into the header and controls. An index without an item
     * is ignored before trackIndex changes, so the previous episode stays shown. Status, download
     * bar, saved position and duration come from the cache and the item, then the menus and
     * buttons are synced with the service.
     */
    private void showTrack(int item) {
    	if (playlist != null) {
    		AudioItem audioItem = playlist.getItem(item);
    		if (audioItem == null)
    			return;
			trackIndex = item;
      		String title = audioItem.title;
      		String description = audioItem.description;
      		String pubDate = "";
			String podcastArtist = "";
    		if (audioItem.publishedDate != null && audioItem.publishedDate.length() > 0) {
   				Date d = DateParser.parse(audioItem.publishedDate);
   				Date currentDate = new Date();
				if (d != null) {
					// A parseable date becomes an abbreviated relative span measured in minutes,
					// such as "3 days ago"; an unparseable one is shown as it was given.
					pubDate = DateUtils.getRelativeTimeSpanString(d.getTime(), currentDate.getTime(),
							DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				}
				else {
					pubDate = audioItem.publishedDate;
				}
    		}
    		
			TextView titleText = (TextView) findViewById(R.id.title_text);
			if (titleText != null)
				titleText.setText(title);

			TextView trackText = (TextView) findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null) {
				// The label is 1-based: index 0 in a 12-item list passes 1 and 12 to the x_of_y
				// format.
				String label = getString(R.string.x_of_y, trackIndex + 1,
						playlist.size());
				if (trackText != null) {
					trackText.setText(label);
					trackText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (trackText != null)
					trackText.setVisibility(View.GONE);
			}

			TextView pubDateText = (TextView) findViewById(R.id.date_text);
			if (pubDate != null && pubDate.length() > 0) {
				if (pubDateText != null) {
					pubDateText.setText(pubDate);
					pubDateText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (pubDateText != null)
					pubDateText.setVisibility(View.GONE);
			}

			TextView descriptionText = (TextView) findViewById(R.id.description_text);
			if (descriptionText != null)
				descriptionText.setText(description == null ? getString(R.string.no_description) : description);

			TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);
			TextView artistText = (TextView) findViewById(R.id.artist_text);

			if (podcastArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(podcastArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}

			updateStatus(audioItem.url);
			CacheItem.CacheStatus downloadStatus = getDownloadStatus(audioItem.url);
			// The download bar stays only while the episode is downloading; every other status
			// hides it.
			if (downloadStatus != CacheItem.CacheStatus.DOWNLOADING)
				hideDownloadProgress();
			// The saved position is restored before the duration is known; restoreProgress widens
			// the seek bar's range if needed.
			restoreProgress(audioItem.url);

			// The duration is given in seconds, the seek bar works in milliseconds
			if (audioItem.duration > 0) {
		        setTimeTotal(TimeFormatter.formatDuration(audioItem.duration));
				// An 1800-second episode gives a maximum of 1,800,000.
				if (getSeekBar() != null)
					seekBar.setMax(audioItem.duration * 1000);
	    	}

			// Update the 'goto' menu option
			updateGotoMenu();
			updateMenuVisibility();
			// Afterwards the buttons and status are matched to the service's live state, which can
			// override the cache status shown above.
			syncWithService();

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, podcastId) + ")", "Show Track", title);
    	}
    }

	private void updateStatus(String fromUri) {
		if (audioCache != null) {
			CacheItem.CacheStatus status = audioCache.getStatus(fromUri);
			updateStatusText(status);
		}
	}

	/**
	 * Falls back to the default when the cache service is not bound or reports NONE; any other
	 * cache status wins.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fromUri, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCache != null) {
			status = audioCache.getStatus(fromUri);
		}
		if (status != CacheItem.CacheStatus.NONE)
			return status;

		return defaultStatus;
	}

	private void setStatusText(String text) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
		    statusText.setText(text);
		}
	}

    private void setTimeTotal(String s) {
        if (timeTotal == null)
            timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null)
            timeTotal.setText(s);
    }

	private void setTimeCurrent(String s) {
		if (timeCurrent == null)
			timeCurrent = (TextView) findViewById(R.id.time_current);

		if (timeCurrent != null)
			timeCurrent.setText(s);
	}

	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

    /**
     * NONE when the cache service is not bound.
     */
    private CacheItem.CacheStatus getDownloadStatus(String fromUri)
    {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCache != null)
            status = audioCache.getStatus(fromUri);

        return status;
    }

    private void updateStatusText(CacheItem.CacheStatus status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			// STOPPED and READY clear the status line instead of showing a label.
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Exactly one of play and pause is visible, and tapping the buttons strip runs the opposite of
	 * the current state.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
	    if (playButton == null)
	        playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClick : playClick);

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void updateDownloadProgress(int progress, int max) {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// The bar hides itself once progress reaches the maximum, for example 1000 of 1000.
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

    private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Looks up the seek bar once and caches it; onStop clears the cache.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
	}

	private void restoreProgress(String fromUri) {
		if (audioCache != null) {
	        // The value returned by getSavedPosition is used as a playback position in milliseconds.
	        // Zero or less leaves the seek bar untouched.
	        int savedPosition = audioCache.getSavedPosition(fromUri);
	        if (savedPosition > 0 && getSeekBar() != null) {
		        // The maximum can still be smaller than the saved position, for instance before
		        // the duration is set, so it is widened first to keep setProgress from clamping
		        // the value.
		        if (seekBar.getMax() < savedPosition) seekBar.setMax(savedPosition);
		        seekBar.setProgress(savedPosition);
		        setTimeCurrent(TimeFormatter.formatTime(savedPosition));
		    }
		}
	}

	/**
	 * Mirrors the live service state onto the buttons, the elapsed-time display and the status
	 * text; it does nothing while unbound.
	 */
	private void syncWithService() {
		if (audioService != null) {
    		updatePlayPauseButtons(audioService.isPlaying());
    		
    		// Set up the initial display based on audioService
    		AudioService.PlaybackState state = audioService.getState();
    		
    		if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlink();
				updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
			}
    		else if (state == AudioService.PlaybackState.Paused) {
    			stopBlink();
				updateStatusText(CacheItem.CacheStatus.PAUSED);
			}
    		else if (state == AudioService.PlaybackState.Stopped)  {
    			resetProgress();
				startBlink();
				updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
			}
    		else if (state == AudioService.PlaybackState.Preparing) {
    			// While preparing, "buffering" appears only for a downloadable episode with no
    			// cached copy.
    			startBlink();
	            if (playlist == null)
	            	return;
	            AudioItem item = playlist.getItem(trackIndex);
				if (item == null || !item.isDownloadable())
	            	return;
				if (audioCache == null || !audioCache.hasCachedFile(item.url))
					setStatusText(getString(R.string.buffering));
    		}
    	}
	}

	private void updateSeekBar()
	{
		// Looks the seek bar up again on every call, unlike getSeekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;
    	
    	// Live values are used only when the service is active on this very track; otherwise the
    	// saved position from the cache is shown.
    	boolean playingPlaylistNow = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
    	    audioService.lastTrackIndex == trackIndex;
    	if (audioService.isActive() && playingPlaylistNow) {
	        seekBar.setMax(audioService.getDuration());
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition > 0) {
                seekBar.setProgress(seekPosition);
                String elapsed = TimeFormatter.formatTime(seekPosition);
                setTimeCurrent(elapsed);
            } else {
                seekBar.setProgress(0);
                String elapsed = "0:00";
                setTimeCurrent(elapsed);
            }
            int duration = audioService.getDuration();
            setTimeTotal(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
            if (audioService.isPlaying()) {
	            // Starts the once-a-second position updates, but only while audio is playing.
	            seekBar.postDelayed(progressUpdater, 1000);
	        }
	    }
	    else {
	        // Check cache status and restore the saved position if applicable
	        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
	        // Without the cache service or an item the bar resets to 0 and the time text is left
	        // as it was.
	        if (audioCache != null && item != null) {
	        	int savedPosition = audioCache.getSavedPosition(item.url);
				if (savedPosition > 0) {
					if (seekBar.getMax() < savedPosition) seekBar.setMax(savedPosition);
					seekBar.setProgress(savedPosition);
					setTimeCurrent(TimeFormatter.formatTime(savedPosition));
				}
				else {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
	        }
	        else
	        	seekBar.setProgress(0);
	    }
	    // A new listener is installed on every refresh, replacing the previous one.
	    seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
	    
	    boolean activePlaylist = playingPlaylistNow;
	    updatePlayPauseButtons(audioService.isPlaying() && activePlaylist);
	}
	
	/**
	 * Polls the service position once a second while it is playing. A pause still gets one last
	 * update, after which the chain stops because the runnable reposts itself only while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
	    @Override
	    public void run() {
	    	if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused()))
	    		return;
			boolean activePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.lastTrackIndex == trackIndex);

			if (activePlaylist) {
				int playbackPosition = audioService.getCurrentPosition();
                if (playbackPosition > 0) {
					seekBar.setProgress(playbackPosition);
					String elapsed = TimeFormatter.formatTime(playbackPosition);
					setTimeCurrent(elapsed);
				} else {
					seekBar.setProgress(0);
					String elapsed = "0:00";
					setTimeCurrent(elapsed);
				}
	    	}

	    	if (audioService.isPlaying())
	    		seekBar.postDelayed(progressUpdater, 1000);
	    }
	};
	
	/**
	 * Switches to the episode passed in a new launching intent; setIntent makes later getIntent
	 * calls see it.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null) {
			setIntent(intent);
			Playlist intentPlaylist = Podcast24393_PlaylistManager.getCurrentPlaylist();
			// A null playlist from the manager keeps the current one.
			if (intentPlaylist != null)
				playlist = intentPlaylist;

			int item = intent.getIntExtra("TRACK_INDEX", -1);
			if (item != -1) {
				showTrack(item);
			}
		}
	}
	
	/**
	 * Streaming is offered only when the episode is not already streaming, downloading,
	 * downloaded, playing or paused; false without the cache service.
	 */
	private boolean getCanStream(String fromUri) {
	    if (audioCache == null)
	        return false;

	    CacheItem.CacheStatus status = audioCache.getStatus(fromUri);
	    return status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
	            status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING &&
	            status != CacheItem.CacheStatus.PAUSED;
	}

	/**
	 * Sends user drags to the service and the cache; changes made in code are ignored.
	 */
	private final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
		}

		@Override
		public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
			if (!fromUser || audioService == null)
				return;
			
    		boolean playingPlaylistNow = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
    		    audioService.lastTrackIndex == trackIndex;
    		
			// Seeks the service only when it is on this track; dragging on another episode just
			// moves its saved resume point.
			if (playingPlaylistNow) {
			    audioService.seekTo(position);
			}
			String elapsed = TimeFormatter.formatTime(position);
			setTimeCurrent(elapsed);
			if (audioCache != null)
				audioCache.setProgress(getCurrentFile(), position);
		}
	}

	/**
	 * Puts the seek bar and the elapsed-time text back to 0 and "0:00".
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeCurrent("0:00");
	}

	/**
	 * Starts the blink timer, so the elapsed time keeps toggling its visibility; used for the
	 * paused state.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	/**
	 * Stops the blink timer and forces the elapsed time visible; it does nothing before the time
	 * view has been looked up.
	 */
	private void startBlink()
	{
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
}
