/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and caching
 * through two bound services. onStart loads the playlist, picks the track from saved state or the
 * TRACK_INDEX extra, binds the audio and cache services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them. Play and pause buttons, the
 * options menu and the context menu either call the bound services directly or, while unbound,
 * start them with action intents. Broadcasts from the services flow back into the seek bar, status
 * text, play and pause buttons and menu visibility, with trackIndex and getCurrentFileName
 * deciding which events belong to the shown episode.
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

/**
 * Overrides hooks of MivorioActivity for layout, toolbar colours, parent navigation and analytics
 * names; several fields are declared between methods, next to the code that uses them.
 */
public class Podcast24408_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate resolves it from the podcast key; it is used only to label the Show
     * Track analytics event.
     */
    int podcastId = -1;

    /**
     * Static and always true in the shown code; if it were false, onPrepareOptionsMenu would hide
     * download, cancel and delete, and the context menu would drop its two download entries.
     */
    private static boolean downloadEnabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Index into playlist of the episode on screen, -1 while none is shown. It is set through
     * showTrack, which first checks that the item exists, or restored from the saved "Track"
     * value, and it is compared with the service's lastTrackIndex to decide whether playback
     * events belong to this screen.
     */
    private int trackIndex = -1;
    //region Options menu
    private MenuItem goToTrackItem;
    /**
     * These menu item references are kept from menu creation so updateDownloadItems and
     * updateGoToItem can toggle them between menu passes; they stay null until onCreateOptionsMenu
     * runs, and every user checks for that.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Always true here, so the share item is pinned to the toolbar rather than removed.
     */
    private boolean showShareItem = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Keep the items whose visibility depends on playback and cache state, so
        // onPrepareOptionsMenu and the update helpers can change them later.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the item is forced into the toolbar with its own icon; otherwise it is
        // removed so neither the toolbar nor the overflow shows it.
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The result comes from the base class overload that also receives the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track appears only when the service holds this same playlist, the playlist
        // has a current index, and that index differs from the shown one; for example current
        // index 4 while showing 2 shows it, current 2 hides it.
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                goToTrackItem.setVisible(isActive
                        && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }
        // The download-related items need both a bound cache service and a playlist; without them
        // the else branch hides all three.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentFileName = getCurrentFileName();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // isDownloadable means a remote item with no cached file yet; Download then also needs
            // canDownload, and Cancel needs a download that is queued or running.
            boolean isDownloadable = (audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasCachedFile(currentFileName));
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(currentFileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFileName));
            }
            if (deleteItem != null) {
                // Delete is for the cached copy, so it asks only for a remote item (isDownloadable
                // above excludes a cached one, which hid Delete for good).
                deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFileName()));
            }
        } else {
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
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shared playlist for the screen. It comes from Podcast24408_PlaylistManager in onStart and
     * onNewIntent, or is replaced by the service's own instance when the service reports the same
     * playlist, so the current index and playback state are shared with the service.
     */
    private Playlist playlist;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share and preferences cases launch an activity; service actions call
        // startService themselves, and handled stays true for every case except the default one.
        boolean handled = true;
        Intent intent = null;
        boolean newActivity = false;
        switch (item.getItemId()) {
            // Moves the screen to the playlist's current index; a toast explains when there is no
            // current track or no playlist. This case returns at once, skipping the startActivity
            // step at the end.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast toast
                                = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast
                            = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                return true;
            // Builds a plain-text share of the episode; without a playlist the activity title is
            // shared instead.
            case R.id.share: {
                String trackText = "";
                String shareText = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String author = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.publishedDate;

                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        // Adds a parenthesised suffix from whichever of author, album and date are
                        // present, in that order, separated by commas. For example title Ep 1 with
                        // author A and album B but no date becomes Ep 1 (A, B); with only an album
                        // it becomes Ep 1 (B). A date that DateParser cannot parse is left out.
                        if (hasAuthor || hasAlbum || hasDate) {
                            String extra = title + " (";
                            if (hasAuthor) {
                                extra += author;
                                if (hasAlbum) {
                                    extra += ", " + album;
                                }
                                if (hasDate) {
                                    // The date is reformatted through DateUtils with abbreviated
                                    // names and no time of day, in the device's locale.
                                    Date dateDate = DateParser.parse(date);
                                    if (dateDate != null) {
                                        extra += ", " + DateUtils.formatDateTime(this,
                                                dateDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL
                                                        | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                extra += album;
                                if (hasDate) {
                                    Date dateDate = DateParser.parse(date);
                                    if (dateDate != null) {
                                        extra += ", " + DateUtils.formatDateTime(this,
                                                dateDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL
                                                        | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date dateDate = DateParser.parse(date);
                                if (dateDate != null) {
                                    extra += DateUtils.formatDateTime(this,
                                            dateDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                                    | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title = extra + ")";
                        }

                        // The episode URL follows the title, so the shared text points at the
                        // audio itself.
                        trackText = title + " " + audioItem.url;
                    }
                    shareText = trackText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // listening_to is a format string that receives the built text as its argument.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                newActivity = true;
                break;
            }

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                newActivity = true;
                break;
            // With the cache service bound the cached copy is deleted directly; otherwise the
            // cache service is started with a DELETE action carrying the URL, so the request still
            // runs without a binding.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                break;
            // Queues the download without autoplay; the false argument on the bound path and the
            // AUTOPLAY false extra on the unbound path ask for the same thing.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                } else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Cancel has no unbound fallback, so with no cache service the tap does nothing.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                break;
            // Rewinds the service to 0 and clears the saved position of the playlist's current
            // item, which is the one the service plays. The seek bar and clock are reset only when
            // the shown track is that item, so rewinding from another episode's screen leaves this
            // screen's position alone.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            // STOP is delivered to the audio service as a start command, and only when the service
            // holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        // Service intents built above have already been sent with startService; this guard keeps
        // them from also being passed to startActivity.
        if (newActivity && intent != null) {
            startActivity(intent);
        }

        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        PlayerType mode;

        int id = item.getItemId();
        switch (id) {
            // Builds a PendingIntent that will play this track from the playlist once the download
            // finishes, then queues the download with autoplay. A fresh request code from
            // RequestCodes.next() keeps each PendingIntent distinct, since Android treats
            // PendingIntents with the same request code and an equal intent as one.
            case DOWNLOAD_AND_PLAY_WHEN_DOWNLOADED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent
                                = Podcast24408.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFileName(), false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                    } else {
                        // A missing playlist or item breaks out early, so no download is queued
                        // and no Play event is tracked; the method still returns true.
                        break;
                    }
                } else {
                    break;
                }
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast24408");
                break;
            case DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                } else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                break;
            // STREAM forces streaming whatever the saved preference, while PLAY uses playbackMode,
            // which onStart reads from PodcastPreferences.
            case STREAM:
                mode = PlayerType.STREAM;
                playTrack(mode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast24408");
                break;
            case PLAY:
                playTrack(playbackMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast24408");
                break;
            // Pause acts only when the service is on this track, so a context menu left open after
            // a track change does nothing.
            case PAUSE:
                if (isCurrentTrackActive()) {
                    pauseCurrent();
                }
                break;
            case STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                    break;
                } else {
                    break;
                }
            // Same steps as the rewind entry of the options menu.
            case REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                break;
            default:
                // Ids not created by this class go to the base class, which decides the return
                // value.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Adds an item only when its id is not already in the menu, so an id that the base class or an
     * earlier branch added is not listed twice.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int labelResource) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(0, menuItemId, 0, labelResource);
        }
    }

    /**
     * Context menu ids shared by onCreateContextMenu and onContextItemSelected; they must stay
     * distinct from each other for the switch to tell the entries apart.
     */
    private static final int DOWNLOAD_AND_PLAY_WHEN_DOWNLOADED = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int STREAM = 14;
    private static final int PLAY = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int REWIND = 18;
    private static final int DELETE = 19;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Entries are added only when both the cache service and the playlist are available;
        // otherwise the menu shows just its header title.
        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // A remote episode with no cached copy gets download and stream choices; a cached or
            // non-downloadable one falls through to the play branches below.
            if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentFileName())) {
                if (downloadEnabled && canDownload(getCurrentFileName())) {
                    addMenuItem(menu, DOWNLOAD_AND_PLAY_WHEN_DOWNLOADED, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileName())) {
                    addMenuItem(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered only when the cache shows no live state for the file:
                // STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and PAUSED hide it, while states
                // such as NONE or CANCELLED show it.
                CacheItem.CacheStatus cacheStatus = getCacheStatus(getCurrentFileName());
                boolean canStream = (cacheStatus != CacheItem.CacheStatus.STREAMING);
                canStream = canStream && cacheStatus != CacheItem.CacheStatus.DOWNLOADING;
                canStream = canStream && cacheStatus != CacheItem.CacheStatus.DOWNLOADED;
                canStream = canStream && cacheStatus != CacheItem.CacheStatus.PLAYING;
                canStream = canStream && cacheStatus != CacheItem.CacheStatus.PAUSED;
                if (canStream) {
                    addMenuItem(menu, STREAM, R.string.audio_context_menu_stream);
                }
                // Pause and Stop need the service to be on this track; Stop also covers the paused
                // state.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
                }
            } else {
                // Play appears whenever this track is not the one playing; Pause and Stop follow
                // the same rules as in the remote branch.
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered whenever the bar shows a position past 0, including a saved
            // position restored from the cache.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete depends on the cache alone, whichever branch was taken above.
            if (audioCacheService.hasCachedFile(getCurrentFileName())) {
                addMenuItem(menu, DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * True when the bound service holds the same playlist, whichever of its tracks it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistActive: the service's last track index must also equal the shown
     * index.
     */
    private boolean isCurrentTrackActive() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex) {
            return true;
        }
        return false;
    }

    /**
     * Without a cache service nothing can be downloaded. A file already queued, downloading,
     * downloaded or playing cannot be requested again, while NONE, CANCELLED or ERROR allow it.
     */
    private boolean canDownload(String uriString) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uriString);
            return status != CacheItem.CacheStatus.QUEUED
                    && status != CacheItem.CacheStatus.DOWNLOADING
                    && status != CacheItem.CacheStatus.DOWNLOADED
                    && status != CacheItem.CacheStatus.PLAYING;
        }
    }

    /**
     * Queued and downloading both count, so Cancel can be offered before the transfer has started.
     */
    private boolean isQueuedOrDownloading(String uriString) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uriString);
            return status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING;
        }
    }

    /**
     * Only a running transfer counts here, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String uriString) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uriString);
            return status == CacheItem.CacheStatus.DOWNLOADING;
        }
    }

    /**
     * Falls back to NONE while unbound, so callers can compare the result without a null check.
     */
    private CacheItem.CacheStatus getCacheStatus(String fileName) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fileName);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }
    //endregion Options menu

    //region UI Elements

    private TextView timeCurrentView;
    /**
     * Views looked up lazily by their setters; statusTextView is cleared in onStop and found again
     * on next use.
     */
    private TextView timeTotalView;
    private TextView statusTextView;

    /**
     * Only one of these is visible at a time, as chosen by updatePlayButtons; onCreate registers
     * both for the context menu.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cached lookup of R.id.seekbar. onStop nulls it and updatePlayback looks it up again, so code
     * that may run before updatePlayback goes through getSeekBar.
     */
    private SeekBar seekBar;
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Last body colour from the toolbar palette, painted behind the controls and the header.
     */
    private int swatchColor;
    private View buttonsView;

    @Override
    protected void onToolbarSwatchReady(int bodyTextColor, int swatchTextColor) {
        // -1 means no colour was supplied, and the backgrounds keep the colour from the layout.
        if (bodyTextColor != -1) {
            swatchColor = bodyTextColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(swatchColor);
            }
        }
        applyColors(swatchTextColor);
    }

    /**
     * Text and icon colour for the controls; only applyColors changes it.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private void applyColors(int textColor) {
        // With no colour supplied, the toolbar theme's colour is resolved and its contrast colour
        // is used; if the theme attribute resolves to 0, the previous toolbarColor is kept.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int current = ThemeUtils.resolveThemeColor(this, toolbarTheme);
                textColor = ThemeUtils.toContrastColor(current);
                toolbarColor = textColor;
            }
        } else {
            toolbarColor = textColor;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN replaces the icon's colours with toolbarColor while keeping its alpha shape,
            // so play and pause are tinted with one colour.
            playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarColor);
        }

        // Each view is looked up again here rather than through the cached fields, so the colour
        // reaches views that the setters have not touched yet.
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(toolbarColor);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(toolbarColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(toolbarColor);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(toolbarColor);
        }
    }
    //endregion UI Elements

    //region Service communication

    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so at most one of each is registered at a time.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Local broadcasts reach only receivers inside this app's process; set in onCreate before
     * onStart registers the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Non-null only between onServiceConnected and onStop or a disconnect; serviceBinding marks a
     * bind request in flight so onStart does not send a second one.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * Same binding pattern as the audio service, for the cache service.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    /**
     * Default mode until onStart reads the saved preference.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Starting the service as well as binding it keeps playback going after onStop unbinds. When
     * already bound, onServiceConnected will not fire again, so the UI is refreshed here instead.
     */
    private void startAndBindService(Intent serviceStartIntent) {
        startService(serviceStartIntent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(serviceStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayback();
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; if it yields null, the connection is
            // ignored and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // Runs before the playlists are reconciled, so it compares the service against the
            // activity's own playlist instance.
            updatePlayback();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The same playlist in the service is adopted so current index and state are
                // shared. A different one is replaced only when it is not preparing, playing or
                // paused, so another podcast's active playback is not interrupted. An empty or
                // missing service playlist is always replaced.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the value this screen sends in every play intent and
                        // tests in STATE_CHANGED broadcasts and in the branch below.
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Menu items that depend on the service are recomputed now that it is bound.
                supportInvalidateOptionsMenu();
                // If the service is paused on the shown track, the time display starts blinking,
                // just as a Paused broadcast would make it.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentAudioItem = playlist.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isSameTrack(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // Opened without a playlist: the service's playlist is adopted only when it runs
                // with player type 2 and names this activity class, either exactly or by suffix,
                // and then its current track is shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                        && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String className = Podcast24408_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName)
                            || className.contains(servicePlaylist.activityClassSuffix)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only this connection's state is reset; cacheConnection handles its own service.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // The shared cache file is selected first and this podcast's file merged into it
                // afterwards; onStart repeats the same pair when the service is already bound.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24408_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.url);
                        // When the service already plays this track its live position applies, so
                        // the saved position is restored only otherwise.
                        boolean fileBoundToService =
                                audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.lastTrackIndex == trackIndex;
                        if (!fileBoundToService) {
                            restoreProgress(audioItem.url);
                        }
                    }
                    // Menu items are refreshed because they could not be computed while the cache
                    // service was unbound.
                    updateDownloadItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24408_activity_title);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    //region Button listeners

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays in the preferred mode, then records a Play event.
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24408");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pauseCurrent();
        }
    }

    private void playTrack(PlayerType playbackMode) {
        // Nothing happens without a playlist or when trackIndex is outside it, for example -1
        // before any track is shown.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service receives this playlist first, so the TRACK_INDEX sent below points into the
        // same list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
        } else if (audioItem.isLiveStream() || audioItem.isLocalFile() || audioItem.isLocalAsset()) {
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(audioItem.url, seekTo);
            }
            setStatusText(CacheItem.CacheStatus.PLAYING);
            startAndBindService(intent);
        } else if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
            if (audioCacheService != null) {
                // A cached file plays from the cache, starting at the bar's position.
                if (audioCacheService.hasCachedFile(audioItem.url)) {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
                    audioCacheService.setProgress(audioItem.url, seekTo);
                    // If the service is already on this URL and prepared, the status shows
                    // STREAMING, otherwise PLAYING.
                    CacheItem.CacheStatus status =
                            (audioService != null
                                    && isNowPlaying(audioService.getCurrentItem().url)
                                    && audioService.isPrepared())
                                    ? CacheItem.CacheStatus.STREAMING
                                    : CacheItem.CacheStatus.PLAYING;
                    setStatusText(status);
                    startAndBindService(intent);
                } else {
                    // Uncached in stream mode: the file plays over the network from the bar's
                    // position, and the status reads PLAYING only when the service has completed
                    // this same URL, otherwise STREAMING.
                    if (playbackMode == PlayerType.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(audioItem.url, seekTo);
                        CacheItem.CacheStatus status =
                                (audioService != null && isNowPlaying(audioService.getCurrentItem().url) && audioService.isCompleted())
                                        ? CacheItem.CacheStatus.PLAYING
                                        : CacheItem.CacheStatus.STREAMING;
                        setStatusText(status);
                        startAndBindService(intent);
                    } else if (canDownload(audioItem.url)) {
                        String playAudioUri = audioItem.url;
                        if (playAudioUri == null || playAudioUri.length() <= 0) {
                        } else if (!StorageUtils.isExternalStorageWritable()) {
                            Toast.makeText(this,
                                    R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        } else {
                            // The bar's position is stored as the item's progress before the
                            // download is requested.
                            audioCacheService.setProgress(audioItem.url, getSeekPosition());
                            if (!audioCacheService.download(playAudioUri, true)) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void pauseCurrent() {
        // Acts only when the service is on this exact track. The cache entry is marked PAUSED
        // before the PAUSE command goes out, so status reads made before the service's broadcast
        // arrives already see PAUSED.
        if (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.lastTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }
    //endregion Button listeners

    //endregion Service communication

    private int getSeekPosition() {
        // 0 when the seek bar is absent, so playback then starts from the beginning.
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    //region Activity lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast24408_activity_title);

        // Replaces the stub with the episode controls; NO_ID keeps the inflated view's own id
        // instead of overriding it, and a null inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // A tap plays; registering for the context menu makes a long press open the audio choices
        // built in onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved from the podcast key only while still unset.
        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24408");
        }

        // A recreated activity restores the shown index, and onStart shows it once the playlist is
        // loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            final String TRACK_INDEX = "TRACK_INDEX";
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra(TRACK_INDEX, -1);
                playlist = Podcast24408_PlaylistManager.getLoadedPlaylist();
                showTrack(trackIndex);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad goes into contentAdLayout; onDelayedAdLoad loads into the same layout again.
        AdLoader.loadAd(this, contentAdLayout);
        // Hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 selects the theme-derived colour until onToolbarSwatchReady supplies one.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, read the new
            // extras.
            setIntent(intent);

            final String TRACK_INDEX = "TRACK_INDEX";
            // The loaded playlist replaces the current one only when present; a TRACK_INDEX of -1
            // keeps the shown track.
            Playlist newPlaylist = Podcast24408_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int trackIndex = intent.getIntExtra(TRACK_INDEX, -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "Track" and read back in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The shared playlist is loaded once; a set trackIndex wins over the intent's TRACK_INDEX,
        // which is read only when no track is set.
        if (playlist == null) {
            playlist = Podcast24408_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                final String TRACK_INDEX = "TRACK_INDEX";
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra(TRACK_INDEX, -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read again on every start, so a changed preference applies on return from the
        // preferences screen.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here with a START action; it is started as a service
        // only when playback begins through startAndBindService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and then bound, so it keeps running after onStop unbinds;
        // BIND_NOT_FOREGROUND keeps this binding from raising the service's process to foreground
        // scheduling priority.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24408_cache.dat");
        }

        if (audioReceiver == null) {
            // This filter covers the state, text, position, track and error broadcasts of the
            // audio service, matching the branches in AudioServiceReceiver.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Refreshes the seek bar from the bound service; before binding completes this only looks
        // the seek bar up.
        updatePlayback();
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
        // Requested before the cache binding is dropped below, while audioCacheService may still
        // be set.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding also clears the in-flight flag, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        // Receivers are removed so no broadcast updates the UI while stopped, and nulled so
        // onStart registers fresh ones.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached views are dropped and looked up again the next time they are needed.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stopped so the timer no longer toggles the time view once the activity is gone.
        blinkTimer.stop();
        super.onDestroy();
    }
    //endregion Activity lifecycle

    //region Updating UI
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Does nothing without a seek bar or service, or when the service neither plays nor
            // pauses.
            if (seekBar == null || audioService == null) {
            } else if (!audioService.isPlaying() && !audioService.isPaused()) {
            } else {
                // The bar moves only when the service is on this exact track; a position of 0 or
                // less shows 0:00.
                boolean fileBoundToService =
                        playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.lastTrackIndex == trackIndex;
                if (fileBoundToService) {
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Reschedules itself every 1000 ms only while playing, so the loop ends after
                // pause or stop and is restarted from updatePlayback.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void updatePlayback() {
        // Always looks the seek bar up again, since onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean fileBoundToService =
                    playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.lastTrackIndex == trackIndex;

            // For the active track the bar takes the service's duration as max and its position as
            // progress, and the total time label is set; a duration of 0 or less shows 0:00.
            if (audioService.isActive() && fileBoundToService) {
                seekBar.setMax(audioService.getDuration());

                int seekPos = audioService.getCurrentPosition();
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatTime(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int currentTotalTime = audioService.getDuration();
                String currentTotalTimeText = "0:00";
                if (currentTotalTime > 0) {
                    currentTotalTimeText = TimeFormatter.formatTime(currentTotalTime);
                }
                setTotalTime(currentTotalTimeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Otherwise the bar shows the cached saved position, widening its max first if
                // needed, so a saved 90000 on a bar whose max is 60000 gets a max of 90000.
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && audioItem != null) {
                    int savedProgress = audioCacheService.getSavedPosition(audioItem.url);
                    if (savedProgress > 0) {
                        if (seekBar.getMax() < savedProgress) { seekBar.setMax(savedProgress); }
                        seekBar.setProgress(savedProgress);
                        setCurrentTime(TimeFormatter.formatTime(savedProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without the cache service or item the bar is reset, but the current time
                    // label keeps its text.
                    seekBar.setProgress(0);
                }
            }
            // A listener is set on every call, replacing the previous one. User drags seek the
            // service only when it is on this track, but the time label and the cache's saved
            // progress are updated either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean fileBoundToService =
                                playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.lastTrackIndex == trackIndex;
                        if (fileBoundToService) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileName(), progress);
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

            // The pause button shows only while the service is playing this track.
            boolean isPlayable = audioService.isPlaying() && fileBoundToService;
            updatePlayButtons(isPlayable);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                AudioItem currentAudioItem = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
                // A state change counts for this screen only when it comes from player type 2, the
                // playlist's current index is the shown track and the broadcast item is the same
                // track; any other change resets the bar, shows Play and stops blinking.
                boolean isCurrentTrack =
                        playerType == 2
                                && playlist != null
                                && currentAudioItem != null
                                && playlist.getCurrentIndex() == trackIndex
                                && currentAudioItem.isSameTrack(playlist.getCurrentItem());
                if (!isCurrentTrack) {
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlink();
                } else {
                    // stateName must name a PlaybackState constant, since Enum.valueOf throws for
                    // any other name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayButtons(state == AudioService.PlaybackState.Playing);

                    CacheItem.CacheStatus status;
                    // Playing restarts progress updates and shows the cache's own status if it has
                    // one, else PLAYING; Paused starts blinking; Stopped resets the bar.
                    if (state == AudioService.PlaybackState.Playing) {
                        updatePlayback();
                        stopBlink();
                        status = resolveStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        status = CacheItem.CacheStatus.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        status = resolveStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedFile(audioItem.url))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                    setStatusText(status);

                    // The Go to current track item is refreshed after each Playing state.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateGoToItem();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only for the shown track's URL, and also saved as its
                // progress in the cache.
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (isNowPlaying(from)) {
                    int progress = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(from, progress);
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                int currentTrackIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
                // Follows the service to its new track while it plays this playlist.
                if (currentTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(currentTrackIndex);
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    private boolean isNowPlaying(String fileName) {
        // Compares against the shown track's URL; a null or empty name never matches, so
        // broadcasts without a file are ignored even when no track is shown and getCurrentFileName
        // returns "".
        return fileName != null
                && fileName.length() > 0
                && fileName.equals(getCurrentFileName());
    }

    private CacheItem.CacheStatus resolveStatus(String fileName, CacheItem.CacheStatus newStatus) {
        // The cache's own status wins, and newStatus is used only when the cache reports NONE or
        // is unbound; for example a DOWNLOADED file that starts playing still shows DOWNLOADED,
        // while an unknown stream shows PLAYING.
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileName);
        }
        return (status != CacheItem.CacheStatus.NONE
                ? status
                : newStatus);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if (from != null
                        && (from.equals("audio_cache.dat")
                            || from.equals("Podcast24408_cache.dat"))) {
                    updateDownloadItems();
                }
                return;
            }

            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFileName())) {
                    updateDownloadItems();
                }
                return;
            }

            // A finished or already-cached download of the shown file hides the progress bar,
            // refreshes the menu items and marks the file DOWNLOADED.
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (from == null || from.length() <= 0 || !from.equals(getCurrentFileName())) {
                    return;
                }
                hideDownloadProgress();
                updateDownloadItems();

                setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                if (audioCacheService != null && playlist != null) {
                    // isCurrentTrackActive guarantees a bound audio service. If this track is
                    // playing, its position is saved together with the new status in one call; a
                    // position of -1 saves the status alone.
                    if (isCurrentTrackActive()) {
                        int currentPosition = audioService.getCurrentPosition();
                        if (currentPosition != -1) {
                            audioCacheService.setProgressAndStatus(from, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    } else {
                        audioCacheService.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
                return;
            }

            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFileName())) {
                    // Shows a deleted message, then after 4500 ms replaces it with the playback
                    // state or the cache status and refreshes the menu items.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CacheItem.CacheStatus oldStatus;
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        oldStatus = audioCacheService.getStatus(getCurrentFileName());
                                        setStatusText(oldStatus);
                                    }
                                } else if (audioCacheService != null) {
                                    oldStatus = audioCacheService.getStatus(getCurrentFileName());
                                    setStatusText(oldStatus);
                                }
                                updateDownloadItems();
                            }
                        }, 4500L);
                    }
                    String toastMessage = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast24408_Episode.this,
                            toastMessage, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFileName())) {
                    // A cancelled cache download of the shown file updates the label and the menu
                    // items.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadItems();
                }
                return;
            }

            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFileName())) {
                    // A message from the service is shown inside error_message; without one the
                    // generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadItems();
                }
                return;
            }

            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                // Any status change for the shown file is displayed and the menu items are
                // refreshed; the STATUS extra must name a CacheStatus constant for valueOf.
                if (fileName != null && fileName.length() > 0
                        && fileName.equals(getCurrentFileName())) {
                    String newStatusString = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
                    if (newStatusString != null) {
                        CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(newStatusString);
                        setStatusText(newStatus);
                        updateDownloadItems();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFileName())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
                    // With a known total, the message shows progress against the total and the bar
                    // tracks kilobytes, hiding once progress reaches max; 1048576 of 2097152 bytes
                    // puts the bar at about half. Without a total only the bytes received so far
                    // are shown.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgressMessage(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both values go through toKilobytes, which returns the int that
                        // ProgressBar needs for its range.
                        int progress = TimeFormatter.toKilobytes(progressBytes);
                        int max = TimeFormatter.toKilobytes(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytesMessage(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadItems();
                }
                return;
            }

            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFileName())) {
                    // A cancelled or failed transfer also hides the download bar, which PROGRESS
                    // may have left visible.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadItems();
                }
                return;
            }

            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFileName())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadItems();
                }
            }
        }
    }

    private void resetSeekBar() {
        // Resets the time label even when no seek bar is found.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlayButtons(boolean isPlayingNow) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        // Exactly one of Play and Pause is visible, and a tap on the buttons container runs the
        // matching action: pause while playing, play otherwise.
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlayingNow ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlayingNow ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingNow ? View.VISIBLE : View.GONE);
        }
    }

    private String getCurrentFileName() {
        // The shown item's URL is the key for cache lookups and for matching broadcasts; it is ""
        // when there is no playlist or item.
        String trackUri = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                trackUri = audioItem.url;
            }
        }
        return trackUri;
    }

    private void restoreProgress(String fileName) {
        // Leaves the bar alone when nothing was saved, and widens its max when the saved position
        // exceeds it.
        if (audioCacheService != null) {
            int progress = audioCacheService.getSavedPosition(fileName);
            if (progress > 0 && getSeekBar() != null) {
                if (seekBar.getMax() < progress) { seekBar.setMax(progress); }
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    private void updateGoToItem() {
        if (goToTrackItem != null) {
            boolean visibleNow = goToTrackItem.isVisible();
            // Visible while the service holds this playlist and the playlist's current index
            // differs from the shown track; the menu is invalidated only when visibility actually
            // changes.
            boolean visibleNew =
                    audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && !isCurrentTrack();
            if (visibleNow != visibleNew) {
                goToTrackItem.setVisible(visibleNew);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
            setStatusText(cacheStatus);
        }
    }

    private void syncPlaybackState() {
        // Applies the same state-to-UI mapping as the STATE_CHANGED branch, but reads the state
        // directly from the bound service, so a freshly shown track reflects playback without
        // waiting for a broadcast.
        if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getState();
            CacheItem.CacheStatus status;
            if (playbackState == AudioService.PlaybackState.Playing) {
                updatePlayback();
                stopBlink();
                status = resolveStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlink();
                status = CacheItem.CacheStatus.PAUSED;
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                status = resolveStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedFile(audioItem.url))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
                return;
            } else {
                return;
            }
            setStatusText(status);
        }
    }

    private boolean isCurrentTrack() {
        // Looks only at the playlist's current index, not at the service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private void setCurrentTime(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(value);
        }
    }

    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            // STOPPED and READY clear the label; every other status shows its getLabel text.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusTextView.setText("");
            } else {
                String statusText = status.getLabel(this);
                statusTextView.setText(statusText);
            }
        }
    }

    private void showTrack(int trackIndex) {
        // Returns before touching trackIndex when the index has no item, so an invalid index
        // leaves the previous track on screen.
        if (playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        // Stored first, because the helpers below read trackIndex through getCurrentFileName and
        // the active-track checks.
        this.trackIndex = trackIndex;

        String trackTitle = audioItem.title;
        String trackDescription = audioItem.description;
        String date = "";
        // A parsed date is shown relative to now with minute resolution and abbreviated units; an
        // unparseable one is shown as given.
        if (audioItem.publishedDate != null && audioItem.publishedDate.length() > 0) {
            Date dt = DateParser.parse(audioItem.publishedDate);
            Date now = new Date();
            if (dt != null) {
                date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = audioItem.publishedDate;
            }
        }

        TextView headerTextView = (TextView) findViewById(R.id.title_text);
        if (headerTextView != null) {
            headerTextView.setText(trackTitle);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        String stringValue = "";
        if (trackIndex != -1 && playlist != null) {
            // Shown 1-based: index 0 in a 12-item playlist reads as 1 of 12 through the x_of_y
            // format.
            stringValue = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(stringValue);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else if (trackTextView != null) {
            trackTextView.setVisibility(View.GONE);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(date);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else if (dateTextView != null) {
            dateTextView.setVisibility(View.GONE);
        }
        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // A null description shows the no_description string, while an empty one is shown as
            // is.
            if (trackDescription == null) {
                descriptionTextView.setText(getString(R.string.no_description));
            } else {
                descriptionTextView.setText(trackDescription);
            }
        }
        TextView artistsHeading = (TextView) findViewById(R.id.artist_heading);
        View artistsLine = (View) findViewById(R.id.artist_line);
        TextView artistsTextView = (TextView) findViewById(R.id.artist_text);
        String artistString = "";
        if (artistString.length() > 0) {
            if (artistsHeading != null) {
                artistsHeading.setVisibility(View.VISIBLE);
            }
            if (artistsLine != null) {
                artistsLine.setVisibility(View.VISIBLE);
            }
            if (artistsTextView != null) {
                artistsTextView.setText(artistString);
                artistsTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistsHeading != null) {
                artistsHeading.setVisibility(View.GONE);
            }
            if (artistsLine != null) {
                artistsLine.setVisibility(View.GONE);
            }
            if (artistsTextView != null) {
                artistsTextView.setVisibility(View.GONE);
            }
        }

        // The status label is set first, then the download bar is hidden unless the file is still
        // downloading.
        updateCacheStatus(audioItem.url);
        CacheItem.CacheStatus cacheStatus = getCacheStatus(audioItem.url);
        if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Saved progress is restored before the duration sets the bar's max.
        restoreProgress(audioItem.url);

        // A positive duration sets the total label and a bar max of duration times 1000, so 1800
        // gives 1800000.
        if (audioItem.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }
        // Menu items and play state are brought in line with the new track, then a Show Track
        // event is logged under the podcast's title.
        updateGoToItem();
        updateDownloadItems();
        syncPlaybackState();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, podcastId) + ")", "Show Track", trackTitle);
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void updateDownloadItems() {
        // Each item is set only when its visibility changes, and any change leads to one
        // invalidation, which runs onPrepareOptionsMenu again and recomputes the same three items
        // from the cache state.
        boolean itemsChanged = false;
        if (audioCacheService != null && playlist != null) {
            String currentFileName = getCurrentFileName();
            boolean isDownloadable = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable()) {
                if (!audioCacheService.hasCachedFile(currentFileName)) {
                    isDownloadable = true;
                }
            }
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = isDownloadable && canDownload(currentFileName);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    itemsChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = isDownloadable && isDownloading(currentFileName);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    itemsChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = isDownloadable && audioCacheService.hasCachedFile(getCurrentFileName());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    itemsChanged = true;
                }
            }
        } else {
            // Without a cache service or playlist all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                itemsChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                itemsChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                itemsChanged = true;
            }
        }
        if (itemsChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    private ProgressBar downloadProgress;

    /**
     * Bound to the looper of the thread that constructs the activity; used for the delayed status
     * restore after a delete.
     */
    private final Handler handler = new Handler();
    // Toggles the current time display so that it blinks while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Flips on each timer tick; the view is set from this value before the flip.
     */
    private boolean blinkVisible;

    /**
     * Called for a paused state, from both the broadcast and the direct service read.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Stops toggling and leaves the time visible; nothing happens while the time view has not
        // been looked up yet.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    //endregion Updating UI
}
