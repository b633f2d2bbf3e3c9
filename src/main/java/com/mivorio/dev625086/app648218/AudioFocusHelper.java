/*
 * Offers AudioManager's focus calls in two forms: AudioFocusRequest methods for Android O and
 * later, and older ones that register this helper as the focus listener on the music stream. Each
 * result is reduced to whether the system answered AUDIOFOCUS_REQUEST_GRANTED. Focus changes the
 * helper receives are mapped onto AudioFocusListener's two callbacks.
 */
package com.mivorio.dev625086.app648218;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons the audio focus for music playback and passes its changes on to an
 * AudioFocusListener.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioFocusListener listener;

    public AudioFocusHelper(Context context, AudioFocusListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Android O and later. True when the focus was granted.
     */
    public boolean request(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Before Android O: requests the focus on the music stream. True when it was granted.
     */
    public boolean request(int durationHint) {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Pass the same AudioFocusRequest object that was given to request().
     */
    public boolean abandon(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandon() {
        // Releases the focus taken by request(int), which the system matches by this listener.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * A transient loss that allows ducking plays on quietly. Any other loss stops playing.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no listener, focus changes are ignored, but requesting and abandoning still work.
        if (listener == null) {
            return;
        }
        switch (focusChange) {
            // Regaining focus never calls onDuckChanged(false), so the listener must restore full
            // volume in onAudioFocusGained.
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                listener.onAudioFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onDuckChanged(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.onDuckChanged(false);
                break;
            // Other values, such as AUDIOFOCUS_NONE, change nothing.
            default:
                break;
        }
    }
}
