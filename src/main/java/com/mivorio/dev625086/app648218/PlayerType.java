/*
 * The two ways an uncached episode is played; the enum names are what settings store.
 */
package com.mivorio.dev625086.app648218;

/**
 * How an episode that has no cached copy is played: streamed from the network, or downloaded
 * into the cache first and played when the download ends. The settings screen stores the name of
 * the default one under DEFAULT_PLAY_MODE.
 */
public enum PlayerType
{
	STREAM,
	DOWNLOAD
}
