/*
 * Shows one podcast episode from a playlist held by Podcast24420_PlaylistManager, and drives its
 * playback and download through two bound services, AudioService and AudioCacheService. onStart
 * picks the track and binds both services. onStop unbinds them and unregisters the broadcast
 * receivers, so between those points each service field may be null and every use checks it first.
 * The play and pause buttons, the options menu and the seek bar send commands either as direct
 * calls on a bound service or as startService intents. Player, cache and downloader broadcasts
 * come back through three inner receivers, which update the status text, seek bar, progress bar
 * and menu only for the track that trackIndex names.
 */
package com.mivorio.dev625086.app648218;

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

/**
 * Detail screen for a single episode. trackIndex is the one key into playlist for everything shown
 * here: getCurrentUrl, the menu state and the receivers' URL filters all derive from it. It is -1
 * until showTrack accepts an index.
 */
public class Podcast24420_Episode extends MivorioActivity {
    /**
     * Gates every download entry in the options menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Static, so one checker serves every instance; in this class only isParentReachable uses it.
     */
    private static ParentChecker navigationHelper = new ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24420_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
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
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before anything else needs it: onStart registers all three receivers through
        // this manager, and onStop unregisters them through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast24420_activity_title);
        // The controls area starts as a ViewStub filled with the episode_controls layout.
        // setInflatedId(-1), which is View.NO_ID, lets the inflated view keep the id from its own
        // layout instead of taking a new one.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                // If inflation gives no view, the stub itself is set to 8, View.GONE, so it takes
                // no space.
                viewStub.setVisibility(8);
            }
        }
        // The buttons come from the inflated controls. Each stays null if the layout lacks it, and
        // updatePlayPauseButtons later looks them up again under the same null rule.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
        }
        // analyticsId starts at -1, so this lookup runs once per instance. showTrack later passes
        // the id to AppUtils.getPodcastTitle for the analytics event label.
        if (this.analyticsId == -1) {
            this.analyticsId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24420");
        }
        // Only the track index survives recreation. The playlist itself comes from
        // Podcast24420_PlaylistManager in onStart.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            // The restored index is shown here only if the playlist is already set; otherwise
            // onStart shows it once it has fetched the playlist.
            if (this.playlist != null && this.trackIndex != -1) {
                showTrack(this.trackIndex);
            }
        }
        // Reached when no index was restored. The intent's TRACK_INDEX picks the track, defaulting
        // to -1 when the extra is absent, and showTrack changes nothing when the playlist has no
        // item at that index.
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast24420_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        // onDelayedAdLoad fills the same ad container again.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The hardware volume keys adjust audio stream 3 while this screen is in front.
        setVolumeControlStream(3);
        // -1 makes applyToolbarColor take the icon color from the toolbar theme;
        // onToolbarSwatchReady later calls it with a real heading color.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The four items are kept in fields so onPrepareOptionsMenu, updateMenuItems and
        // updateGotoCurrentTrackVisibility can toggle them without a Menu reference. Each is null
        // until this method runs, and those methods check for that.
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // With shareEnabled set, the share item is pinned to the toolbar with a share icon;
        // otherwise it is removed from the menu entirely.
        if (this.shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A new intent for the running activity may carry a different TRACK_INDEX. The playlist is
        // refreshed from Podcast24420_PlaylistManager first, but the old one is kept when the
        // manager returns null.
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast24420_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // -1, the default for a missing extra, leaves the shown track unchanged.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Cases that fully handle the item return true themselves. Only preferences and share end
        // with break, which leads to the startActivity call after the switch.
        switch (item.getItemId()) {
            case R.id.cancel_download:
                // Each cache action calls the bound AudioCacheService directly when it is
                // available. Delete and download fall back to an intent to the service when it is
                // not bound, but cancel then does nothing.
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    // The target is passed in FROM_URI. getCurrentUrl returns "" when no track is
                    // shown.
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentUrl());
                    // AUTOPLAY is false here, so a menu download only fills the cache;
                    // playWithMode instead passes true to download.
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                String message;
                // Jumps to the playlist's current index, which can differ from trackIndex once the
                // player has moved on. A toast explains why nothing happens when there is no
                // playlist or no current index.
                if (this.playlist != null) {
                    int currentTrackIndex = this.playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        message = getString(R.string.no_current_track);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                // Rewind only acts when this activity's playlist is the one loaded in
                // AudioService; isPlaylistActive also ensures audioService is non-null for the
                // seekTo call.
                if (!isPlaylistActive()) {
                    return true;
                }
                this.audioService.seekTo(0);
                // The cache resets the saved position of the playlist's current item, which is
                // read from the playlist and not from trackIndex.
                if (this.audioCacheService != null && this.playlist != null) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    if (audioItem != null) {
                        this.audioCacheService.setProgress(audioItem.url, 0);
                    }
                }
                // The bar and time text reset only when the service last played the shown track,
                // so rewinding from another episode's page leaves that page's bar as it was.
                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                return true;
            case R.id.share:
                // The message keeps the activity title when there is no playlist. With an item at
                // trackIndex it becomes the item's title, an optional parenthesis, a space and the
                // URL.
                String shareMessage = "";
                shareMessage = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem audioItem2 = this.playlist.getItem(this.trackIndex);
                    if (audioItem2 != null) {
                        shareMessage = audioItem2.title;
                        String author = audioItem2.artist;
                        String duration = audioItem2.album;
                        String pubDate = audioItem2.publishedDate;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasDuration = duration != null && duration.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        // Builds the parenthesis from artist, album and a parsed date, joining
                        // only the parts that are present with ", ". For example, artist "Ann"
                        // with a parsable date gives "Title (Ann, date) url", and a date alone
                        // gives "Title (date) url". A date that DateParser cannot read is left
                        // out.
                        if (hasAuthor || hasDuration || hasPubDate) {
                            shareMessage = shareMessage + " (";
                            int flags;
                            Date date2;
                            if (hasAuthor) {
                                shareMessage = shareMessage + author;
                                if (hasDuration) {
                                    shareMessage = shareMessage + ", " + duration;
                                }
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        // All three branches pass the same flag mask to
                                        // DateUtils.formatDateTime, so the date looks the same
                                        // whatever comes before it.
                                        int flags2 = 524304;
                                        shareMessage = shareMessage + ", " + DateUtils.formatDateTime(this, date.getTime(), flags2);
                                    }
                                }
                            } else if (hasDuration) {
                                shareMessage = shareMessage + duration;
                                if (hasPubDate) {
                                    date2 = DateParser.parse(pubDate);
                                    if (date2 != null) {
                                        flags = 524304;
                                        shareMessage = shareMessage + ", " + DateUtils.formatDateTime(this, date2.getTime(), flags);
                                    }
                                }
                            } else if (hasPubDate) {
                                date2 = DateParser.parse(pubDate);
                                if (date2 != null) {
                                    flags = 524304;
                                    shareMessage = shareMessage + DateUtils.formatDateTime(this, date2.getTime(), flags);
                                }
                            }
                            shareMessage = shareMessage + ")";
                        }
                        // The URL always follows a single space, whether or not a parenthesis was
                        // added.
                        shareMessage = shareMessage + " ";
                        shareMessage = shareMessage + audioItem2.url;
                    } else {
                        // With a playlist but no item at the index, the shared text is empty
                        shareMessage = "";
                    }
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                // The text is wrapped in the listening_to format string and sent as a plain-text
                // SEND intent, which the startActivity call after the switch launches.
                intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[]{shareMessage}));
                break;
            case R.id.stop:
                // Stop is sent as a service intent, not as a direct call, and only when the
                // service holds this playlist. In both cases the item counts as handled.
                if (isPlaylistActive()) {
                    Intent intent2 = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent2);
                    return true;
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto item shows only when this playlist is the service's playlist, has a current
        // index, and that index is not the shown track. It is hidden when there is no playlist or
        // no bound AudioService.
        if (this.gotoCurrentTrackItem != null) {
            if (this.playlist == null || this.audioService == null) {
                this.gotoCurrentTrackItem.setVisible(false);
            } else {
                boolean isCurrentPlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible((!isCurrentPlaylist || currentTrack == -1 || currentTrack == this.trackIndex) ? false : true);
            }
        }
        // All three cache items hide when downloads are off, the cache service is unbound or there
        // is no playlist. Otherwise, for example, an uncached downloadable item with status QUEUED
        // shows cancel but not download, while a cached one shows only delete.
        if (!downloadsEnabled || this.audioCacheService == null || this.playlist == null) {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        } else {
            String currentUrl = getCurrentUrl();
            AudioItem currentItem = this.playlist.getItem(this.trackIndex);
            boolean canDownloadCurrent = currentItem != null && currentItem.isDownloadable() && !this.audioCacheService.hasCachedFile(currentUrl);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(canDownloadCurrent && canDownload(currentUrl));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(canDownloadCurrent && isQueuedOrDownloading(currentUrl));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && this.audioCacheService.hasCachedFile(getCurrentUrl()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "Track", the key onCreate reads back. -1 is stored when no track has been
        // shown.
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playlist is shared through Podcast24420_PlaylistManager. Only TRACK_INDEX travels in
        // the intent.
        if (this.playlist == null) {
            this.playlist = Podcast24420_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            int trackIndex;
            // An index restored from state, or one already shown, wins over the intent's
            // TRACK_INDEX, so coming back to the activity keeps the last shown episode rather than
            // the one it was launched with.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        // Read on each start, so a change in PodcastPreferences takes effect when the user
        // returns. PlayClickListener passes it to playWithMode.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        // audioServiceBinding prevents a second bind while a connection is pending;
        // audioServiceBound becomes true only in onServiceConnected. Flag 1 is
        // Context.BIND_AUTO_CREATE, so the bind creates the service if it is not running.
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(startIntent, this.audioServiceConnection, 1);
        }
        // The cache service is both started and bound, so it keeps running as a started service
        // after onStop unbinds it. When it is already bound, the file switch and merge that its
        // connection callback performs are repeated here.
        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, this.audioCacheServiceConnection, 65);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.switchToFile("audio_cache.dat");
            this.audioCacheService.mergeCacheFile("Podcast24420_cache.dat");
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and clears the field, so a start and stop pair never registers the same
        // receiver twice. All three use LocalBroadcastManager, so only broadcasts sent within this
        // app arrive.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }
        if (this.audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }
        // Does nothing until audioService is set, which is why the audio service connection calls
        // it again once bound.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is asked to save before the binding is dropped, while audioCacheService still
        // refers to the bound service; the field is cleared just after.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        // Unbinding clears both service fields and their flags, so the next onStart binds again
        // and all code until then sees null services.
        if (this.audioServiceBound) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
            this.audioService = null;
        }
        if (this.cacheBound) {
            unbindService(this.audioCacheServiceConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.audioCacheService = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        // The cached views are dropped. statusText and seekBar are found again on next use by
        // their lazy lookups or by updateSeekBar.
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int headingColor) {
        // -1 means no swatch. The backgrounds then keep their current color, and only the icon
        // color is updated.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarSwatchColor);
            }
            LinearLayout headerView = (LinearLayout) findViewById(R.id.episode_header);
            if (headerView != null) {
                headerView.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        // headingColor follows the same -1 rule as in applyToolbarColor, which then falls back to
        // the toolbar theme.
        applyToolbarColor(headingColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Sets iconColor, tints the play and pause icons with it and colors five text views. With -1
     * the color comes from the toolbar theme attribute; if that attribute resolves to 0, iconColor
     * keeps its previous value, starting from the field initializer.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // Derive the color from the toolbar theme attribute
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.iconColor = ThemeUtils.resolveThemeColor(this, toolbarTheme);
            }
        } else {
            this.iconColor = color;
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.iconColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.iconColor);
        }
        TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(this.iconColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.iconColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.iconColor);
        }
    }

    /**
     * True when the URL's cache status allows a new download, meaning any status except QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING, so NONE counts as allowed. Returns false when the cache
     * service is unbound.
     */
    private boolean canDownload(String currentUrl) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheStatus status = this.audioCacheService.getStatus(currentUrl);
        return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING) ? false : true;
    }

    /**
     * Finds the seek bar once and caches it; onStop clears the cache so that a new view gets
     * looked up. Returns null if the layout has no seek bar, and callers check for that before
     * using this.seekBar.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Returns NONE when the cache service is unbound, so showTrack then treats the item as not
     * downloading and hides the progress bar.
     */
    private CacheStatus getCacheState(String audioUrl) {
        if (this.audioCacheService != null) {
            return this.audioCacheService.getStatus(audioUrl);
        }
        return CacheStatus.NONE;
    }

    /**
     * URL of the shown track, not of the playlist's current item, or "" when there is no playlist
     * or no item at trackIndex. The receivers compare incoming FROM_URI and FILE values with this
     * URL after requiring them to be non-empty, so "" never matches.
     */
    private String getCurrentUrl() {
        String url = "";
        if (this.playlist != null) {
            AudioItem currentItem = this.playlist.getItem(this.trackIndex);
            if (currentItem != null) {
                url = currentItem.url;
            }
        }
        return url;
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(8);
        }
    }

    /**
     * True only for a non-empty path equal to the shown track's URL. The length check stops an
     * empty path from matching the "" that getCurrentUrl returns when no track is shown.
     */
    private boolean isCurrentFile(String path) {
        return path != null && path.length() > 0 && path.equals(getCurrentUrl());
    }

    /**
     * Only DOWNLOADING counts here, not QUEUED; updateMenuItems uses this for the cancel item.
     */
    private boolean isDownloading(String currentUrl) {
        if (this.audioCacheService == null) {
            return false;
        }
        return this.audioCacheService.getStatus(currentUrl) == CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index, not the service's lastTrackIndex, with the shown
     * track.
     */
    private boolean isOnCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * Stricter than isPlaylistActive, because the service must also have last played the shown
     * index. The seek bar and saved positions follow the live player only when this holds.
     */
    private boolean isPlayingCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.audioService.lastTrackIndex == this.trackIndex;
    }

    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    private boolean isQueuedOrDownloading(String currentUrl) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheStatus status = this.audioCacheService.getStatus(currentUrl);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Pauses only when the service holds this playlist and last played the shown track, so the
     * pause button on another episode's page does nothing. The cache status is set to PAUSED
     * first, and then the PAUSE action is sent as a service intent.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.audioService.lastTrackIndex == this.trackIndex) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
            }
            startService(new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Starts the shown track in one of several ways. A local file or asset plays at once. A
     * downloadable non-live item with a bound cache plays from the cache if cached, streams when
     * playerType is STREAM, and otherwise is queued for download with autoplay. A downloadable
     * item with no cache service only gets a toast, and any other item, such as a live stream,
     * plays without a seek position.
     */
    private void playWithMode(PlayerType playerType) {
        // Nothing happens unless trackIndex is valid for the playlist. The service is given this
        // playlist before the PLAY intent goes out, so the TRACK_INDEX extra refers to the list it
        // was just handed.
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setAutoAdvance(true);
            }
            AudioItem currentItem = this.playlist.getItem(this.trackIndex);
            if (currentItem != null) {
                Intent intent;
                int seekPosition;
                boolean resume = false;
                if (currentItem.isLocalFile() || currentItem.isLocalAsset()) {
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    // The start position is the seek bar's progress, so a position restored from
                    // the cache or dragged by the user carries into playback. The same value is
                    // also written back as the saved progress.
                    seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(currentItem.url, seekPosition);
                    }
                    updateStatusText(CacheStatus.PLAYING);
                    startAudioService(intent);
                } else if (!(currentItem.isLiveStream() || !currentItem.isDownloadable() || this.audioCacheService == null)) {
                    if (this.audioCacheService.hasCachedFile(currentItem.url)) {
                        intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", this.trackIndex);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                        seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
                        this.audioCacheService.setProgress(currentItem.url, seekPosition);
                        if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().url) && this.audioService.isActive()) {
                            resume = true;
                        }
                        updateStatusText(resume ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                        startAudioService(intent);
                    } else if (playerType == PlayerType.STREAM) {
                        intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", this.trackIndex);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                        seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
                        this.audioCacheService.setProgress(currentItem.url, seekPosition);
                        if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().url) && this.audioService.isPrepared()) {
                            resume = true;
                        }
                        updateStatusText(resume ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                        startAudioService(intent);
                    } else if (canDownload(currentItem.url)) {
                        String url = currentItem.url;
                        if (url != null && url.length() > 0) {
                            // A download needs readable external storage. Missing storage and a
                            // false return from download each show their own toast, and the seek
                            // position is saved before the download is requested.
                            if (StorageUtils.isExternalStorageReadable()) {
                                this.audioCacheService.setProgress(currentItem.url, getSeekPosition());
                                if (!this.audioCacheService.download(url, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else if (!currentItem.isLiveStream() && currentItem.isDownloadable() && this.audioCacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                } else {
                    // This intent carries no SEEK_TO extra, so live streams and non-downloadable
                    // items start without a seek position.
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    updateStatusText(CacheStatus.STREAMING);
                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * Returns 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    /**
     * Unlike updateSeekBar, this only resets the progress and the time text; the max and the
     * listener stay as they were.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Applies the same state handling as the STATE_CHANGED branch of AudioServiceReceiver, but
     * reads the state from the bound service. When the service is on another track, only the
     * buttons switch to play; with no service, nothing changes.
     */
    private void refreshPlaybackState() {
        if (this.audioService != null && !isPlayingCurrentTrack()) {
            updatePlayPauseButtons(false);
        } else if (this.audioService != null) {
            updatePlayPauseButtons(this.audioService.isPlaying());
            PlaybackState playbackState = this.audioService.getState();
            // While playing, the cache status replaces PLAYING whenever it is not NONE, so a
            // cached file can show DOWNLOADED instead, for example.
            if (playbackState == PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                String url = getCurrentUrl();
                updateStatusText(resolveCacheState(url, CacheStatus.PLAYING));
            } else if (playbackState == PlaybackState.Paused) {
                stopBlink();
                updateStatusText(CacheStatus.PAUSED);
            } else if (playbackState == PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                String url = getCurrentUrl();
                updateStatusText(resolveCacheState(url, CacheStatus.STOPPED));
            } else if (playbackState == PlaybackState.Preparing) {
                startBlink();
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                    if (currentItem != null && currentItem.isDownloadable() && (this.audioCacheService == null || !this.audioCacheService.hasCachedFile(currentItem.url))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Returns the cache's status for path unless it is NONE or the cache is unbound; in those
     * cases it returns fallback. Example: a URL whose status is DOWNLOADED returns DOWNLOADED even
     * when the fallback is PLAYING.
     */
    private CacheStatus resolveCacheState(String path, CacheStatus fallback) {
        CacheStatus cacheState = this.audioCacheService != null ? this.audioCacheService.getStatus(path) : CacheStatus.NONE;
        if (cacheState != CacheStatus.NONE) {
            return cacheState;
        }
        return fallback;
    }

    /**
     * Applies a saved position only when it is positive; 0 and -1 leave the bar as it is. The max
     * is raised to the position if needed so setProgress is not clamped: a max of 60000 and a
     * saved 90000 gives a max of 90000 and progress 90000.
     */
    private void restoreCachedProgress(String audioUrl) {
        int cachePosition;
        if (this.audioCacheService != null) {
            cachePosition = this.audioCacheService.getSavedPosition(audioUrl);
            if (cachePosition > 0 && getSeekBar() != null) {
                if (this.seekBar.getMax() < cachePosition) this.seekBar.setMax(cachePosition);
                this.seekBar.setProgress(cachePosition);
                setCurrentTimeText(TimeFormatter.formatTime(cachePosition));
            }
        }
    }

    /**
     * This setter and the two below find their view on first use and cache it; if the layout lacks
     * the view, the call does nothing.
     */
    private void setCurrentTimeText(String timeString) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(timeString);
        }
    }

    /**
     * Writes raw text, unlike updateStatusText, which maps a CacheStatus to its label. Both write
     * through the same statusText field.
     */
    private void setStatusText(String statusText) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(statusText);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(timeString);
        }
    }

    /**
     * Shows the item at the given index and makes it the shown track. An index with no item leaves
     * everything unchanged, including this.trackIndex. After the texts are filled, it refreshes
     * the cache status, progress bar, saved position, total time, menu items and play state, in
     * that order, and then logs a Show Track event.
     */
    private void showTrack(int trackIndex) {
        String text;
        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;
                String desc = audioItem.title;
                String detailText = audioItem.description;
                String pub_date = "";
                String footerText = "";
                // The footer is a time span relative to now, in units no finer than a minute, when
                // DateParser can read the date. Otherwise it is the raw published string, and it
                // is empty when there is no date.
                if (audioItem.publishedDate != null) {
                    if (audioItem.publishedDate.length() > 0) {
                        Date d = DateParser.parse(audioItem.publishedDate);
                        Date nowDate = new Date();
                        if (d != null) {
                            footerText = DateUtils.getRelativeTimeSpanString(d.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, 327680).toString();
                        } else {
                            footerText = audioItem.publishedDate;
                        }
                    }
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(desc);
                }
                TextView trackIndicatorText = (TextView) findViewById(R.id.track_text);
                // The "x of y" label is one-based, so trackIndex 0 in a 12-item playlist passes 1
                // and 12 to the x_of_y string.
                if (this.trackIndex == -1 || this.playlist == null) {
                    if (trackIndicatorText != null) {
                        trackIndicatorText.setVisibility(8);
                    }
                } else if (trackIndicatorText != null) {
                    trackIndicatorText.setText(getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size())}));
                    trackIndicatorText.setVisibility(0);
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (footerText == null || footerText.length() <= 0) {
                    if (dateText != null) {
                        dateText.setVisibility(8);
                    }
                } else if (dateText != null) {
                    dateText.setText(footerText);
                    dateText.setVisibility(0);
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description string, but an empty one is
                    // shown as it is.
                    if (detailText == null) {
                        text = getString(R.string.no_description);
                    } else {
                        text = detailText;
                    }
                    descriptionText.setText(text);
                }
                TextView artistCaptionText = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (pub_date.length() > 0) {
                    if (artistCaptionText != null) {
                        artistCaptionText.setVisibility(0);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(pub_date);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistCaptionText != null) {
                        artistCaptionText.setVisibility(8);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                // The cache steps run before refreshPlaybackState, so when the service is playing
                // this track its state overrides the cache status and the saved position just
                // applied.
                updateCacheStatus(audioItem.url);
                if (getCacheState(audioItem.url) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreCachedProgress(audioItem.url);
                // The item's duration is multiplied by 1000 to give the seek bar max in the same
                // milliseconds as the positions; 1800 gives 1800000. An item without a positive
                // duration keeps the previous max and total time text.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                updateGotoCurrentTrackVisibility();
                updateMenuItems();
                refreshPlaybackState();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, this.analyticsId) + ")", "Show Track", desc);
            }
        }
    }

    /**
     * Sends the intent as a start command, then binds with the same intent if not yet bound. When
     * already bound, it only refreshes the seek bar.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (this.audioServiceBound) {
            updateSeekBar();
            return;
        }
        this.audioServiceBinding = true;
        bindService(intent, this.audioServiceConnection, 1);
    }

    /**
     * Leaves the status text unchanged when the cache service is unbound.
     */
    private void updateCacheStatus(String audioUrl) {
        if (this.audioCacheService != null) {
            updateStatusText(this.audioCacheService.getStatus(audioUrl));
        }
    }

    /**
     * Sets the visibility and invalidates the menu only on a change, so repeated calls with the
     * same state do not rebuild the menu.
     */
    private void updateGotoCurrentTrackVisibility() {
        if (this.gotoCurrentTrackItem != null) {
            boolean oldVisible = this.gotoCurrentTrackItem.isVisible();
            boolean newVisible = this.audioService != null && this.trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack();
            if (oldVisible != newVisible) {
                this.gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps the three cache items in step with the shown track and rebuilds the menu only if some
     * visibility changed. Without a cache service or playlist, each visible item is hidden.
     * Otherwise download and delete follow the same rules as onPrepareOptionsMenu, and cancel
     * follows isDownloading.
     */
    private void updateMenuItems() {
        if (this.audioCacheService == null || this.playlist == null) {
            boolean invalidateMenu = false;
            if (!(this.downloadItem == null || !this.downloadItem.isVisible() || this.downloadItem == null)) {
                this.downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (!(this.cancelDownloadItem == null || !this.cancelDownloadItem.isVisible() || this.cancelDownloadItem == null)) {
                this.cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (this.deleteItem == null || !this.deleteItem.isVisible() || this.deleteItem == null) {
                if (invalidateMenu) {
                    supportInvalidateOptionsMenu();
                    return;
                }
                return;
            }
            this.deleteItem.setVisible(false);
            invalidateMenu = true;
            if (invalidateMenu) {
                supportInvalidateOptionsMenu();
                return;
            }
            return;
        }
        String currentUrl = getCurrentUrl();
        boolean invalidateMenu = false;
        AudioItem currentItem = this.playlist.getItem(this.trackIndex);
        boolean canDownloadCurrent = currentItem != null && currentItem.isDownloadable() && !this.audioCacheService.hasCachedFile(currentUrl);
        if (this.downloadItem != null) {
            boolean oldVisible = this.downloadItem.isVisible();
            boolean newVisible = canDownloadCurrent && canDownload(currentUrl);
            if (oldVisible != newVisible) {
                this.downloadItem.setVisible(newVisible);
                invalidateMenu = true;
            }
        }
        if (this.cancelDownloadItem != null) {
            boolean oldVisible = this.cancelDownloadItem.isVisible();
            boolean newVisible = canDownloadCurrent && isDownloading(currentUrl);
            if (oldVisible != newVisible) {
                this.cancelDownloadItem.setVisible(newVisible);
                invalidateMenu = true;
            }
        }
        if (this.deleteItem != null) {
            boolean oldVisible = this.deleteItem.isVisible();
            boolean newVisible = currentItem != null && currentItem.isDownloadable() && this.audioCacheService.hasCachedFile(getCurrentUrl());
            if (oldVisible != newVisible) {
                this.deleteItem.setVisible(newVisible);
                invalidateMenu = true;
            }
        }
        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Swaps which of play and pause is visible, using visibility 8 and 0, and rebinds the whole
     * button area's click listener to match.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        // The whole button area acts as a pause button while playing, else as a play button
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? 8 : 0);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? 0 : 8);
        }
    }

    /**
     * Syncs the seek bar with the player when the service is active on the shown track, and
     * otherwise with the cache's saved position; then it installs the drag listener and sets the
     * buttons. It always looks up the seek bar again, and it does nothing at all, not even the
     * listener, without a bound audioService.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            AudioItem cacheItem;
            boolean isCurrentPlaylist;
            // isActive is reassigned below so that it ends true only when the service is active
            // and last played the shown track of this playlist.
            boolean isActive = this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
            boolean isCurrentTrack = isActive && this.audioService.lastTrackIndex == this.trackIndex;
            if (!this.audioService.isActive()) {
                isActive = false;
            } else if (isCurrentTrack) {
                isActive = true;
            } else {
                isActive = false;
            }
            int currentPosition;
            String timeString;
            if (isActive) {
                // The service's duration replaces the max that showTrack derived from the
                // item's duration.
                this.seekBar.setMax(this.audioService.getDuration());
                currentPosition = this.audioService.getCurrentPosition();
                if (currentPosition > 0) {
                    this.seekBar.setProgress(currentPosition);
                    timeString = TimeFormatter.formatTime(currentPosition);
                    setCurrentTimeText(timeString);
                } else {
                    this.seekBar.setProgress(0);
                    timeString = "0:00";
                    setCurrentTimeText(timeString);
                }
                int duration = this.audioService.getDuration();
                if (duration > 0) {
                    timeString = TimeFormatter.formatTime(duration);
                    setTotalTimeText(timeString);
                } else {
                    timeString = "0:00";
                    setTotalTimeText(timeString);
                }
                // Only a playing service schedules positionUpdater, which then posts itself again
                // each second for as long as playback continues.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.positionUpdater, 1000);
                }
            } else {
                isCurrentPlaylist = this.playlist != null;
                if (isCurrentPlaylist) {
                    cacheItem = this.playlist.getItem(this.trackIndex);
                } else {
                    cacheItem = null;
                }
                // Without a cache service or an item, the progress goes to 0 but the time text
                // stays as it was.
                if (this.audioCacheService == null || cacheItem == null) {
                    this.seekBar.setProgress(0);
                } else {
                    currentPosition = this.audioCacheService.getSavedPosition(cacheItem.url);
                    if (currentPosition > 0) {
                        // Uses the same max-raising rule as restoreCachedProgress, so a saved
                        // position beyond the current max is not clamped.
                        if (this.seekBar.getMax() < currentPosition) this.seekBar.setMax(currentPosition);
                        this.seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.formatTime(currentPosition);
                        setCurrentTimeText(timeString);
                    } else {
                        this.seekBar.setProgress(0);
                        timeString = "0:00";
                        setCurrentTimeText(timeString);
                    }
                }
            }
            // Each call replaces the listener. A user drag always updates the time text and the
            // cache's saved progress for the shown URL, but seeks the player only when it holds
            // this playlist and is on this track. Progress set by code is ignored because fromUser
            // is false.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar _seekBar, int progress, boolean fromUser) {
                    if (fromUser && Podcast24420_Episode.this.audioService != null) {
                        boolean isUpdatedPlaylist = Podcast24420_Episode.this.playlist != null && Podcast24420_Episode.this.playlist.isSame(Podcast24420_Episode.this.audioService.getPlaylist());
                        if (isUpdatedPlaylist && Podcast24420_Episode.this.audioService.lastTrackIndex == Podcast24420_Episode.this.trackIndex) {
                            Podcast24420_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast24420_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (Podcast24420_Episode.this.audioCacheService != null) {
                            Podcast24420_Episode.this.audioCacheService.setProgress(Podcast24420_Episode.this.getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Shows pause only when the service is playing the shown track; a service playing some
            // other episode leaves the play button here.
            updatePlayPauseButtons(!this.audioService.isPlaying() ? false : isCurrentTrack);
        }
    }

    /**
     * STOPPED and READY clear the text; every other status shows its label from
     * CacheStatus.getLabel.
     */
    private void updateStatusText(CacheStatus state) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(state == CacheStatus.STOPPED || state == CacheStatus.READY ? "" : state.getLabel(this));
        }
    }

    /**
     * Needs the time view, which setCurrentTimeText finds and caches; until then this does
     * nothing. Starting also makes the time text visible.
     */
    private void startBlink() {
        if (this.blinkTimer != null && this.currentTimeText != null) {
            this.blinkTimer.start();
            this.currentTimeText.setVisibility(0);
        }
    }

    /**
     * Called for the Paused state, so the time text stops blinking while paused.
     */
    private void stopBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    }

    /**
     * -1 until onCreate looks it up. Unlike the other instance fields, it is package-private.
     */
    int analyticsId = -1;
    /**
     * Becomes true only in onServiceConnected, and false in onStop or onServiceDisconnected.
     */
    private boolean audioServiceBinding;
    private boolean audioServiceBound;
    /**
     * Tint used until applyToolbarColor sets one, and kept when the theme attribute resolves to 0.
     */
    private int iconColor = -536870913;
    private boolean shareEnabled = true;
    private int toolbarSwatchColor;
    /**
     * Index of the shown episode in playlist, or -1 until showTrack accepts one. It is saved as
     * "Track" across recreation.
     */
    private int trackIndex = -1;
    private View buttonsView;
    private MenuItem cancelDownloadItem;
    /**
     * Same binding and bound pattern as for the audio service, used for the cache service
     * connection.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TextView currentTimeText;
    private LocalBroadcastManager broadcastManager;
    private ProgressBar downloadProgress;
    /**
     * The list being browsed, taken from Podcast24420_PlaylistManager or adopted from
     * AudioService. isSame compares it with the service's list to decide whether controls act on
     * the player.
     */
    private Playlist playlist;
    /**
     * Flipped by each blink tick so the time text alternates between visible and invisible.
     */
    private boolean blinkOn;
    private MenuItem gotoCurrentTrackItem;
    /**
     * Replaced on each onStart by the value from PodcastPreferences.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Both listeners are created once per instance; updatePlayPauseButtons switches the button
     * area between them.
     */
    private View.OnClickListener playClickListener = new PlayClickListener();

    private View.OnClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Playlist audioServicePlaylist;
            // The binder carries a reference to the service. If get() returns null, audioService
            // stays null and nothing else happens.
            Podcast24420_Episode.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (Podcast24420_Episode.this.audioService != null) {
                Podcast24420_Episode.this.audioServiceBound = true;
                Podcast24420_Episode.this.updateSeekBar();
                String currentClassName;
                // With its own playlist, the activity hands it to a service whose playlist is
                // empty or idle, meaning not Preparing, Playing or Paused. It adopts the service's
                // instance when the two are the same list, and leaves a busy service with a
                // different list alone.
                if (Podcast24420_Episode.this.playlist != null) {
                    AudioItem audioItem;
                    audioServicePlaylist = Podcast24420_Episode.this.audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        Podcast24420_Episode.this.audioService.setPlaylist(Podcast24420_Episode.this.playlist);
                        Podcast24420_Episode.this.audioService.playerType = 2;
                    } else if (Podcast24420_Episode.this.playlist.isSame(audioServicePlaylist)) {
                        // Adopting the service's object means later current-index and
                        // playback-state reads here see the object the service uses.
                        Podcast24420_Episode.this.playlist = audioServicePlaylist;
                    } else if (!(audioServicePlaylist.playbackState == PlaybackState.Preparing || audioServicePlaylist.playbackState == PlaybackState.Playing || audioServicePlaylist.playbackState == PlaybackState.Paused)) {
                        // Only replace the service's playlist when it is not in use
                        Podcast24420_Episode.this.audioService.setPlaylist(Podcast24420_Episode.this.playlist);
                        Podcast24420_Episode.this.audioService.playerType = 2;
                    }
                    // The menu is rebuilt so that onPrepareOptionsMenu now sees the bound service.
                    Podcast24420_Episode.this.supportInvalidateOptionsMenu();
                    // If the service is paused on the shown track and the items match, the blink
                    // is stopped, as for a Paused broadcast.
                    if (Podcast24420_Episode.this.audioService != null && Podcast24420_Episode.this.playlist.getCurrentIndex() == Podcast24420_Episode.this.trackIndex && Podcast24420_Episode.this.audioService.state == PlaybackState.Paused) {
                        audioItem = Podcast24420_Episode.this.playlist.getCurrentItem();
                        if (audioItem != null && audioItem.isSameTrack(Podcast24420_Episode.this.audioService.getCurrentItem())) {
                            Podcast24420_Episode.this.stopBlink();
                        }
                    }
                } else {
                    audioServicePlaylist = Podcast24420_Episode.this.audioService.getPlaylist();
                    // Without its own playlist, the activity adopts the service's list only when
                    // it is non-empty, was loaded with player type 2 as this screen uses, and
                    // names this class either exactly or by the activityClassSuffix it contains.
                    // It then shows the playlist's current index.
                    if (!(audioServicePlaylist == null || audioServicePlaylist.size() <= 0 || Podcast24420_Episode.this.audioService.getPlayerType() != 2)) {
                        // Adopt the service's playlist if it belongs to this activity
                        currentClassName = Podcast24420_Episode.this.getClass().getName();
                        if (currentClassName.equals(audioServicePlaylist.activityClassName) || currentClassName.contains(audioServicePlaylist.activityClassSuffix)) {
                            Podcast24420_Episode.this.playlist = audioServicePlaylist;
                            Podcast24420_Episode.this.showTrack(Podcast24420_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Podcast24420_Episode.this.audioServiceBound = false;
            Podcast24420_Episode.this.audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Before the shown item's status and position are read, the cache switches to
            // audio_cache.dat and merges Podcast24420_cache.dat.
            Podcast24420_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast24420_Episode.this.cacheBound = true;
            if (Podcast24420_Episode.this.audioCacheService != null) {
                Podcast24420_Episode.this.audioCacheService.switchToFile("audio_cache.dat");
                Podcast24420_Episode.this.audioCacheService.mergeCacheFile("Podcast24420_cache.dat");
                if (Podcast24420_Episode.this.playlist != null) {
                    AudioItem item = Podcast24420_Episode.this.playlist.getItem(Podcast24420_Episode.this.trackIndex);
                    if (item != null) {
                        Podcast24420_Episode.this.updateCacheStatus(item.url);
                        boolean isPlaylistPlaying = false;
                        // Same test as isPlayingCurrentTrack: when the player is on this track its
                        // live position is kept and the saved one is not applied.
                        if (Podcast24420_Episode.this.audioService != null && Podcast24420_Episode.this.playlist.isSame(Podcast24420_Episode.this.audioService.getPlaylist()) && Podcast24420_Episode.this.audioService.lastTrackIndex == Podcast24420_Episode.this.trackIndex) {
                            isPlaylistPlaying = true;
                        }
                        if (!isPlaylistPlaying) {
                            Podcast24420_Episode.this.restoreCachedProgress(item.url);
                        }
                    }
                    Podcast24420_Episode.this.updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Podcast24420_Episode.this.cacheBound = false;
            Podcast24420_Episode.this.audioCacheService = null;
        }
    };

    /**
     * Each tick sets the time text to 0 or 4, View.VISIBLE or View.INVISIBLE, so it keeps its
     * space in the layout while hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Podcast24420_Episode.this.currentTimeText != null) {
                int i;
                TextView textView = Podcast24420_Episode.this.currentTimeText;
                if (Podcast24420_Episode.this.blinkOn) {
                    i = 0;
                } else {
                    i = 4;
                }
                textView.setVisibility(i);
                Podcast24420_Episode.this.blinkOn = !Podcast24420_Episode.this.blinkOn;
            }
        }
    });
    /**
     * In this class it is used only to delay restoring the status text after a delete broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Runs on the seek bar's queue once a second while the service plays. When paused, it updates
     * once and stops, because it reposts only while isPlaying. The bar moves only for the shown
     * track, but the loop keeps running for whatever track the service plays.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (Podcast24420_Episode.this.seekBar != null && Podcast24420_Episode.this.audioService != null) {
                if (Podcast24420_Episode.this.audioService.isPlaying() || Podcast24420_Episode.this.audioService.isPaused()) {
                    boolean isCurrentPlaylist = Podcast24420_Episode.this.playlist != null && Podcast24420_Episode.this.playlist.isSame(Podcast24420_Episode.this.audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && Podcast24420_Episode.this.audioService.lastTrackIndex == Podcast24420_Episode.this.trackIndex;
                    if (isCurrentTrack) {
                        String timeStr;
                        int position = Podcast24420_Episode.this.audioService.getCurrentPosition();
                        // A position of 0 or less shows as 0:00.
                        if (position > 0) {
                            Podcast24420_Episode.this.seekBar.setProgress(position);
                            timeStr = TimeFormatter.formatTime(position);
                            Podcast24420_Episode.this.setCurrentTimeText(timeStr);
                        } else {
                            Podcast24420_Episode.this.seekBar.setProgress(0);
                            timeStr = "0:00";
                            Podcast24420_Episode.this.setCurrentTimeText(timeStr);
                        }
                    }
                    if (Podcast24420_Episode.this.audioService.isPlaying()) {
                        Podcast24420_Episode.this.seekBar.postDelayed(Podcast24420_Episode.this.positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Plays with the mode read in onStart and records a Play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Podcast24420_Episode.this.playWithMode(Podcast24420_Episode.this.playMode);
            Podcast24420_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24420");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Podcast24420_Episode.this.pausePlayback();
        }
    }

    /**
     * Handles player broadcasts. STATE_CHANGED applies only when the player type is 2, the
     * playlist's current index is the shown track, and the broadcast item is that same track; any
     * other STATE_CHANGED resets this page's bar and buttons and starts the blink.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
                if (playerType == 2 && Podcast24420_Episode.this.playlist != null && currentItem != null && Podcast24420_Episode.this.playlist.getCurrentIndex() == Podcast24420_Episode.this.trackIndex && currentItem.isSameTrack(Podcast24420_Episode.this.playlist.getCurrentItem())) {
                    AudioItem audioItem;
                    // The STATE extra holds an enum name that PlaybackState.valueOf reads.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    Podcast24420_Episode.this.updatePlayPauseButtons(playbackState == PlaybackState.Playing);
                    if (playbackState == PlaybackState.Playing) {
                        Podcast24420_Episode.this.updateSeekBar();
                        Podcast24420_Episode.this.startBlink();
                        String currentUrl = Podcast24420_Episode.this.getCurrentUrl();
                        Podcast24420_Episode.this.updateStatusText(Podcast24420_Episode.this.resolveCacheState(currentUrl, CacheStatus.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        Podcast24420_Episode.this.stopBlink();
                        Podcast24420_Episode.this.updateStatusText(CacheStatus.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        Podcast24420_Episode.this.resetSeekBar();
                        Podcast24420_Episode.this.startBlink();
                        String currentUrl = Podcast24420_Episode.this.getCurrentUrl();
                        Podcast24420_Episode.this.updateStatusText(Podcast24420_Episode.this.resolveCacheState(currentUrl, CacheStatus.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        Podcast24420_Episode.this.startBlink();
                        if (Podcast24420_Episode.this.playlist != null) {
                            audioItem = Podcast24420_Episode.this.playlist.getItem(Podcast24420_Episode.this.trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() && (Podcast24420_Episode.this.audioCacheService == null || !Podcast24420_Episode.this.audioCacheService.hasCachedFile(audioItem.url))) {
                                Podcast24420_Episode.this.setStatusText(Podcast24420_Episode.this.getString(R.string.buffering));
                            }
                        }
                    }
                    // Only the Playing state refreshes the goto item.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        Podcast24420_Episode.this.updateGotoCurrentTrackVisibility();
                    }
                } else {
                    Podcast24420_Episode.this.resetSeekBar();
                    Podcast24420_Episode.this.updatePlayPauseButtons(false);
                    Podcast24420_Episode.this.startBlink();
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                // A position change reaches the bar only for the shown file, and the new position
                // is also saved in the cache.
                String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (Podcast24420_Episode.this.isCurrentFile(file)) {
                    int pos = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    if (Podcast24420_Episode.this.getSeekBar() != null) {
                        Podcast24420_Episode.this.seekBar.setProgress(pos);
                        String timeStr = TimeFormatter.formatTime(pos);
                        Podcast24420_Episode.this.setCurrentTimeText(timeStr);
                    }
                    if (Podcast24420_Episode.this.audioCacheService != null) {
                        Podcast24420_Episode.this.audioCacheService.setProgress(file, pos);
                    }
                }
            } else if (!"com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                int index;
                if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                    index = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
                    // A track change is followed only when this playlist is the service's, so the
                    // page moves to the episode the player advanced to.
                    if (index != Podcast24420_Episode.this.trackIndex && Podcast24420_Episode.this.isPlaylistActive()) {
                        Podcast24420_Episode.this.showTrack(index);
                    }
                } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action) && Podcast24420_Episode.this.audioService != null) {
                    Podcast24420_Episode.this.updateStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts. Each branch except LOADED acts only when its URL equals the shown
     * track's URL, and LOADED acts only for the two cache file names selected in onStart and on
     * connect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24420_cache.dat"))) {
                    Podcast24420_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(Podcast24420_Episode.this.getCurrentUrl())) {
                    Podcast24420_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(Podcast24420_Episode.this.getCurrentUrl())) {
                    Podcast24420_Episode.this.hideDownloadProgress();
                    Podcast24420_Episode.this.updateMenuItems();
                    Podcast24420_Episode.this.updateStatusText(CacheStatus.DOWNLOADED);
                    if (from != null && Podcast24420_Episode.this.audioCacheService != null && Podcast24420_Episode.this.playlist != null) {
                        // -1 marks that the audio service is not on this track. In that case only
                        // the status is stored, and the saved position is left alone.
                        int pos = -1;
                        if (Podcast24420_Episode.this.isPlayingCurrentTrack()) {
                            pos = Podcast24420_Episode.this.audioService.getCurrentPosition();
                        }
                        if (pos != -1) {
                            Podcast24420_Episode.this.audioCacheService.setProgressAndStatus(from, pos, CacheStatus.DOWNLOADED);
                        } else {
                            Podcast24420_Episode.this.audioCacheService.setStatus(from, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(Podcast24420_Episode.this.getCurrentUrl())) {
                    Podcast24420_Episode.this.setStatusText(context.getString(R.string.status_deleted));
                    // After 4500 ms the status returns to the player's state if it is playing or
                    // paused, and otherwise to the cache status. The menu is then refreshed so the
                    // cache items match the deleted file.
                    if (Podcast24420_Episode.this.handler != null) {
                        // Restore the regular status text after the "deleted" message has been shown
                        Podcast24420_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Podcast24420_Episode.this.audioService != null) {
                                    if (Podcast24420_Episode.this.audioService.isPlaying()) {
                                        Podcast24420_Episode.this.updateStatusText(CacheStatus.PLAYING);
                                    } else if (Podcast24420_Episode.this.audioService.isPaused()) {
                                        Podcast24420_Episode.this.updateStatusText(CacheStatus.PAUSED);
                                    } else if (Podcast24420_Episode.this.audioCacheService != null) {
                                        Podcast24420_Episode.this.updateStatusText(Podcast24420_Episode.this.audioCacheService.getStatus(Podcast24420_Episode.this.getCurrentUrl()));
                                    }
                                } else if (Podcast24420_Episode.this.audioCacheService != null) {
                                    Podcast24420_Episode.this.updateStatusText(Podcast24420_Episode.this.audioCacheService.getStatus(Podcast24420_Episode.this.getCurrentUrl()));
                                }
                                Podcast24420_Episode.this.updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast24420_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(Podcast24420_Episode.this.getCurrentUrl())) {
                    Podcast24420_Episode.this.updateStatusText(CacheStatus.CANCELLED);
                    Podcast24420_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(Podcast24420_Episode.this.getCurrentUrl())) {
                    String error = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (error == null || error.length() <= 0) {
                        Podcast24420_Episode.this.updateStatusText(CacheStatus.ERROR);
                    } else {
                        Podcast24420_Episode.this.setStatusText(context.getString(R.string.error_message, new Object[]{error}));
                    }
                    Podcast24420_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE gives the file in FILE instead of FROM_URI, and carries the status
                // as an enum name for CacheStatus.valueOf.
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (from != null && from.length() > 0 && from.equals(Podcast24420_Episode.this.getCurrentUrl())) {
                    String status = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
                    if (status != null) {
                        Podcast24420_Episode.this.updateStatusText(CacheStatus.valueOf(status));
                        Podcast24420_Episode.this.updateMenuItems();
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Handles raw download progress; each branch ignores URLs other than the shown track's.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(Podcast24420_Episode.this.getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
                    // With a known total, the bar shows the kilobyte counts and hides itself at
                    // completion: progress 512 of total 2048 stays visible, while equal values
                    // hide it. A total of 0 or less shows only the byte-count text.
                    if (totalBytes > 0) {
                        Podcast24420_Episode.this.setStatusText(TimeFormatter.formatProgressMessage(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Byte counts are turned into whole kilobytes with TimeFormatter.toKilobytes
                        // because ProgressBar takes int values.
                        int intProgress = TimeFormatter.toKilobytes(progressBytes);
                        int intTotal = TimeFormatter.toKilobytes(totalBytes);
                        if (Podcast24420_Episode.this.downloadProgress == null) {
                            Podcast24420_Episode.this.downloadProgress = (ProgressBar) Podcast24420_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast24420_Episode.this.downloadProgress != null) {
                            Podcast24420_Episode.this.downloadProgress.setMax(intTotal);
                            Podcast24420_Episode.this.downloadProgress.setProgress(intProgress);
                            Podcast24420_Episode.this.downloadProgress.setVisibility(intProgress < intTotal ? 0 : 8);
                        }
                    } else {
                        Podcast24420_Episode.this.setStatusText(TimeFormatter.formatBytesMessage(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Runs on every progress broadcast, but the menu is rebuilt only when a
                    // visibility changes.
                    Podcast24420_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(Podcast24420_Episode.this.getCurrentUrl())) {
                    Podcast24420_Episode.this.updateStatusText(CacheStatus.CANCELLED);
                    Podcast24420_Episode.this.hideDownloadProgress();
                    Podcast24420_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(Podcast24420_Episode.this.getCurrentUrl())) {
                    String error = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (error == null || error.length() <= 0) {
                        Podcast24420_Episode.this.updateStatusText(CacheStatus.ERROR);
                    } else {
                        Podcast24420_Episode.this.setStatusText(context.getString(R.string.error_message, new Object[]{error}));
                    }
                    // Both cancel and error hide the progress bar and refresh the cache items.
                    Podcast24420_Episode.this.hideDownloadProgress();
                    Podcast24420_Episode.this.updateMenuItems();
                }
            }
        }
    }
}
