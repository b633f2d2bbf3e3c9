package com.mivorio.dev625086.app648218;

/**
 * Told by AudioFocusHelper how the audio focus changed.
 */
public interface AudioFocusListener {

    /**
     * The focus was gained, or regained after a loss.
     */
    void onAudioFocusGained();

    /**
     * true: another app plays over us for a while, so play quietly. false: the focus was lost,
     * so stop playing.
     */
    void onDuckChanged(boolean duck);
}
