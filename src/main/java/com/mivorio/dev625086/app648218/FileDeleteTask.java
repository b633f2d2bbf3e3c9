/*
 * Runs File.delete() on each path in doInBackground and passes the combined result to the listener
 * in onPostExecute.
 */
package com.mivorio.dev625086.app648218;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports to its listener, on the main thread, whether
 * every one of them was deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCompleteListener {
		void onDeleteComplete(boolean success);
	}

	private final DeleteCompleteListener listener;

	FileDeleteTask(DeleteCompleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// A failed delete, including one for a path that does not exist, makes the result
			// false, but the remaining paths are still tried. No paths at all gives true.
			if (!new File(path).delete()) success = false;
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) listener.onDeleteComplete(success);
	}
}
