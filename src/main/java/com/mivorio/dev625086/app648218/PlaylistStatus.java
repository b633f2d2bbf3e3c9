/*
 * Covers three phases, loading, expanding and saving, each with an in-progress value, a success
 * and an error; only loading and expanding also have a cancelled outcome.
 */
package com.mivorio.dev625086.app648218;

/**
 * What a playlist manager is doing, or how its last request ended. Stored and broadcast by
 * name(), so renaming a value changes what readers get.
 */
public enum PlaylistStatus {
	/** Nothing recorded yet. */
	UNKNOWN,
	LOADING,
	/** Loaded a file younger than the age limit. */
	FRESH,
	/** The file is older than the age limit (or dated in the future); not used. */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
