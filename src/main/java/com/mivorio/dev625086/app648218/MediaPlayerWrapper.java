/*
 * Wraps a MediaPlayer and keeps status and pendingCommand alongside it. Each command method
 * records the command, calls the player, then sets the resulting status. The player's callbacks
 * come to this object first, update status, ready and cancelled, then pass the event on to the
 * public listener fields. The owner must set a source, call prepare() and wait for
 * preparedListener before start(). After release() only END remains, and canExecute() refuses
 * every command.
 */
package com.mivorio.dev625086.app648218;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A MediaPlayer that tracks its own state, so its owner can ask which commands are allowed now
 * instead of catching IllegalStateException. The states and the commands allowed in each follow
 * MediaPlayer's state diagram. The owner's listeners are called after the state is updated.
 */
public class MediaPlayerWrapper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener {

    /**
     * status changes only in this class's methods and callbacks; calls made directly on the public
     * mediaPlayer are not tracked.
     */
    public enum PlayerStatus {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        ERROR,
        END,
    }

    /**
     * The commands canExecute() checks and the values pendingCommand can hold.
     */
    public enum PlayerCommand {
        SET_WAKE_MODE,
        SET_DATA_SOURCE,
        PREPARE_ASYNC,
        START,
        PAUSE,
        STOP,
        SEEK_TO,
        RESET,
        GET_DURATION,
        GET_CURRENT_POSITION,
        SET_VOLUME,
        SET_LOOPING,
    }

    /**
     * The wrapper as the owner of its MediaPlayer.
     */
    public static final class Owner {
        public final MediaPlayerWrapper owner;

        Owner(MediaPlayerWrapper owner) {
            this.owner = owner;
        }
    }

    public final MediaPlayer mediaPlayer;
    public PlayerStatus status = PlayerStatus.IDLE;
    /**
     * The command running now. PREPARE_ASYNC stays set until the player is prepared or fails, so
     * an error can be told apart from one during playback.
     */
    public PlayerCommand pendingCommand;

    public MediaPlayer.OnCompletionListener completionListener;
    public MediaPlayer.OnErrorListener errorListener;
    public MediaPlayer.OnPreparedListener preparedListener;
    public MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    public MediaPlayer.OnInfoListener infoListener;

    /**
     * One Owner is created per wrapper, so getOwner() hands out the same object every time.
     */
    private final Owner ownerRef = new Owner(this);
    /**
     * Set by cancel(): the answer of the running preparation is not passed on.
     */
    private boolean cancelled;
    /**
     * True once all of the source is at hand: at once for a file, after full buffering for a URL.
     */
    private boolean ready;
    /**
     * Set by onSourceSet(); isRemote() reports it and onBufferingUpdate() reads it.
     */
    private boolean remote;
    private String sourceUrl;
    private String cacheDirectory;

    public MediaPlayerWrapper() {
        // Registered here so that every player callback passes through this class before reaching
        // the owner's listeners.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
    }

    public final Owner getOwner() {
        return ownerRef;
    }

    public final void setCommand(PlayerCommand command) {
        pendingCommand = command;
    }

    /**
     * Looks only at status, not at pendingCommand; e.g. in PAUSED, START, SEEK_TO, PAUSE, STOP and
     * GET_DURATION are allowed, but PREPARE_ASYNC and SET_DATA_SOURCE are not.
     */
    public final boolean canExecute(PlayerCommand command) {
        switch (command) {
            case SET_WAKE_MODE:
            case RESET:
                // Allowed in every state except END, after release().
                return status != PlayerStatus.END;
            case SET_DATA_SOURCE:
                return status == PlayerStatus.IDLE;
            case PREPARE_ASYNC:
                return status == PlayerStatus.INITIALIZED || status == PlayerStatus.STOPPED;
            case START:
            case SEEK_TO:
                return status == PlayerStatus.PREPARED || status == PlayerStatus.STARTED
                        || status == PlayerStatus.PAUSED || status == PlayerStatus.PLAYBACK_COMPLETED;
            case PAUSE:
                return status == PlayerStatus.STARTED || status == PlayerStatus.PAUSED;
            case STOP:
            case GET_DURATION:
                return status == PlayerStatus.PREPARED || status == PlayerStatus.STARTED
                        || status == PlayerStatus.PAUSED || status == PlayerStatus.STOPPED
                        || status == PlayerStatus.PLAYBACK_COMPLETED;
            case GET_CURRENT_POSITION:
            case SET_VOLUME:
            case SET_LOOPING:
                // Refused while preparing, after an error and after release; allowed in every
                // other state.
                return status != PlayerStatus.PREPARING && status != PlayerStatus.ERROR
                        && status != PlayerStatus.END;
            default:
                return false;
        }
    }

    public final void setAudioAttributes(AudioAttributes attributes) {
        mediaPlayer.setAudioAttributes(attributes);
    }

    /**
     * Before Lollipop: plays on the music stream.
     */
    @SuppressWarnings("deprecation")
    public final void setStreamTypeLegacy() {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public final void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        // The command is recorded before the player call, so if setDataSource throws,
        // pendingCommand still names it and status is unchanged.
        setCommand(PlayerCommand.SET_DATA_SOURCE);
        mediaPlayer.setDataSource(fd, offset, length);
        sourceUrl = null;
        onSourceSet(false);
    }

    /**
     * A path of a local file, or a URL to stream.
     */
    public final void setUrl(String url) throws IOException {
        setCommand(PlayerCommand.SET_DATA_SOURCE);
        mediaPlayer.setDataSource(url);
        sourceUrl = url;
        onSourceSet(url.contains("://") && !url.startsWith("file:"));
    }

    private void onSourceSet(boolean isRemote) {
        pendingCommand = null;
        status = PlayerStatus.INITIALIZED;
        remote = isRemote;
        ready = !isRemote;
    }

    /**
     * Prepares asynchronously. preparedListener or errorListener tells the outcome.
     */
    public final void prepare() {
        setCommand(PlayerCommand.PREPARE_ASYNC);
        // Cleared so that a cancel of an earlier preparation does not swallow this one's result.
        cancelled = false;
        mediaPlayer.prepareAsync();
        // prepareAsync() returns before the work is done; onPrepared() or onError() later moves
        // status on from PREPARING.
        status = PlayerStatus.PREPARING;
    }

    /**
     * Drops the running command: a preparation still running is not reported when it ends.
     */
    public final void cancel() {
        pendingCommand = null;
        // The player is not touched: the preparation runs on and onPrepared() still moves status
        // to PREPARED, but the listeners are not told.
        cancelled = true;
    }

    public final void start() {
        setCommand(PlayerCommand.START);
        mediaPlayer.start();
        status = PlayerStatus.STARTED;
        pendingCommand = null;
    }

    public final void pause() {
        setCommand(PlayerCommand.PAUSE);
        mediaPlayer.pause();
        status = PlayerStatus.PAUSED;
        pendingCommand = null;
    }

    public final void stop() {
        setCommand(PlayerCommand.STOP);
        mediaPlayer.stop();
        status = PlayerStatus.STOPPED;
        pendingCommand = null;
    }

    public final void seekTo(int milliseconds) {
        setCommand(PlayerCommand.SEEK_TO);
        // status is not changed by a seek; its end comes through onSeekComplete().
        mediaPlayer.seekTo(milliseconds);
        pendingCommand = null;
    }

    public final void resetPlayer() {
        setCommand(PlayerCommand.RESET);
        mediaPlayer.reset();
        status = PlayerStatus.IDLE;
        pendingCommand = null;
        // A reset also clears a pending cancel, so the next preparation is reported.
        cancelled = false;
        ready = false;
        remote = false;
        sourceUrl = null;
    }

    public final void release() {
        mediaPlayer.release();
        // END is final: canExecute() refuses every command after it.
        status = PlayerStatus.END;
        pendingCommand = null;
    }

    public final void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    public final void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    /**
     * 0 when the position cannot be read in this state.
     */
    public final int getCurrentPosition() {
        // e.g. while PREPARING this returns 0 instead of asking the player.
        if (!canExecute(PlayerCommand.GET_CURRENT_POSITION)) {
            return 0;
        }
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * The path or URL given to setUrl; null for a file descriptor or before a source is set.
     */
    public final String getUrl() {
        return sourceUrl;
    }

    /**
     * The source is streamed over the network.
     */
    public final boolean isRemote() {
        return remote;
    }

    /**
     * The directory the owner caches this player's streams in.
     */
    public final void setCacheDirectory(String directory) {
        cacheDirectory = directory;
    }

    public final boolean isPlaying() {
        // Both must agree: status STARTED alone is not enough if the player itself has stopped
        // playing.
        return status == PlayerStatus.STARTED && mediaPlayer.isPlaying();
    }

    public final boolean isPreparing() {
        return status == PlayerStatus.PREPARING;
    }

    public final boolean isPrepared() {
        return status == PlayerStatus.PREPARED || status == PlayerStatus.STARTED
                || status == PlayerStatus.PAUSED || status == PlayerStatus.PLAYBACK_COMPLETED;
    }

    public final boolean isCompleted() {
        return status == PlayerStatus.PLAYBACK_COMPLETED;
    }

    /**
     * Prepared with all of its source at hand: a file, or a stream buffered to the end.
     */
    public final boolean isReady() {
        return isPrepared() && ready;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // status moves on only from PREPARING, and it does so even for a cancelled preparation, so
        // the player can still be used afterwards.
        if (status == PlayerStatus.PREPARING) {
            status = PlayerStatus.PREPARED;
        }
        if (cancelled) {
            cancelled = false;
            return;
        }
        // Cleared before the listener runs, so the listener can issue the next command at once.
        pendingCommand = null;
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A looping player keeps playing, so status stays STARTED; ERROR is kept because
        // MediaPlayer calls onCompletion after an error that onError did not handle.
        if (status != PlayerStatus.ERROR && !mediaPlayer.isLooping()) {
            status = PlayerStatus.PLAYBACK_COMPLETED;
        }
        if (completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    /**
     * pendingCommand is still set while the error listener runs.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        status = PlayerStatus.ERROR;
        if (cancelled) {
            cancelled = false;
            pendingCommand = null;
            // Returning true marks the error handled, so MediaPlayer does not follow it with
            // onCompletion.
            return true;
        }
        // false when no listener is set, so onCompletion follows and status stays ERROR.
        boolean handled = errorListener != null && errorListener.onError(mp, what, extra);
        pendingCommand = null;
        return handled;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete(mp);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return infoListener != null && infoListener.onInfo(mp, what, extra);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Only streams wait for this; a local source is marked ready as soon as it is set.
        if (remote && percent >= 100) {
            ready = true;
        }
    }
}
