/*
 * Two static checks on Environment's external storage state. A read-only mount counts as readable
 * but not writable; every other state, such as unmounted, fails both checks.
 */
package com.mivorio.dev625086.app648218;

import android.os.Environment;

/**
 * The state of external storage, which holds the downloaded audio files.
 */
final class StorageUtils {

	private StorageUtils() {
	}

	/**
	 * Whether files on external storage can be read: it is mounted, writable or read-only.
	 */
	static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Whether files can be written to external storage, as a download needs.
	 */
	static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
