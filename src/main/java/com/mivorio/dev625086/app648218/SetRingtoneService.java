/*
 * Runs as an IntentService, so requests are handled one at a time on its worker thread.
 * onHandleIntent reads the item, playlist folder and sound type from the intent, and
 * addToMediaStore makes a new media store entry from the stream that openAudio picks. The entry's
 * uri then becomes the default sound for the type. Every IOException or RuntimeException on that
 * path is turned into the ERROR broadcast.
 */
package com.mivorio.dev625086.app648218;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an episode's audio the phone's ringtone, notification or alarm sound. The audio (an
 * asset of the app, a local file, or the file the audio cache downloaded) is copied into the
 * media store as a sound of that kind and set through RingtoneManager. The screens are told by a
 * local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE";
	static final String ACTION_RINGTONE_SET = "com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.mivorio.dev625086.app648218.SetRingtoneService.ERROR";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE";

	/** The audio cache file every podcast screen selects. */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type means the phone ringtone; the type used is echoed back in RINGTONE_SET,
		// so a screen can tell which sound changed.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			// A missing item is thrown as a FileNotFoundException so it takes the same error path
			// as an unreadable file.
			if (item == null) {
				throw new FileNotFoundException(getString(R.string.not_a_valid_audio_item));
			}
			Uri sound = addToMediaStore(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result = new Intent(ACTION_RINGTONE_SET);
			result.putExtra(EXTRA_RINGTONE_TYPE, type);
		} catch (IOException | RuntimeException e) {
			result = new Intent(ACTION_ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		// Because the result carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
		// category to match it.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * An asset path is relative to the playlist folder when there is one, as on the screens.
	 */
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		// Sources are tried in order: asset, local file, then the audio cache. The caller owns the
		// returned stream and must close it.
		if (item.isLocalAsset()) {
			String assetPath = item.url;
			// Example: url "a.mp3" with folder "show" opens the asset "show/a.mp3"; a null or
			// empty folder opens "a.mp3" as is.
			if (folder != null && folder.length() > 0) {
				assetPath = folder + "/" + assetPath;
			}
			return getAssets().open(assetPath);
		}
		if (item.isLocalFile()) {
			Uri uri = Uri.parse(item.url);
			// A file: URI is opened by its decoded path; any other url is used as a plain path
			// exactly as written.
			return new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : item.url);
		}
		// A remote item is never downloaded here. Only a cached file that still exists is used;
		// otherwise the request ends with the ringtone_needs_download text.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
		String path = cacheMap != null ? cacheMap.getFilePath(item.url) : null;
		if (path == null || path.length() == 0 || !new File(path).isFile()) {
			throw new FileNotFoundException(getString(R.string.ringtone_needs_download));
		}
		return new FileInputStream(path);
	}

	private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
		// getLastPathSegment decodes the segment, and File.getName drops any directory part still
		// in it, so the copy lands directly in the chosen folder. Example: ".../show%20one.mp3"
		// gives "show one.mp3".
		String fileName = Uri.parse(item.url).getLastPathSegment();
		if (fileName != null) {
			fileName = new File(fileName).getName();
		}
		// An empty or dot-only name falls back to the title plus ".mp3", so the title "Episode 1"
		// gives "Episode 1.mp3".
		if (fileName == null || fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
			fileName = new File(item.title + ".mp3").getName();
		}
		String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
		String mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
		// An unknown or missing extension leaves mimeType null, so such files are stored as
		// audio/mpeg.
		if (mimeType == null) {
			mimeType = "audio/mpeg";
		}
		// Alarm and notification sounds get their own public folders. Every other type value,
		// TYPE_RINGTONE included, goes to the ringtones folder.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		// For the three known types exactly one of these flags is true, so the entry is listed
		// only as that kind of sound.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		// The source is opened before any entry or file is written, so a missing source fails with
		// nothing created. The finally closes it on every path.
		InputStream in = openAudio(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store owns the file: it is written through the new entry.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// RELATIVE_PATH files the entry under the type's folder, for example Alarms for
				// TYPE_ALARM.
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException(getString(R.string.ringtone_media_store_error));
				}
				OutputStream out = resolver.openOutputStream(uri);
				if (out == null) {
					throw new IOException(getString(R.string.ringtone_media_store_error));
				}
				// copy closes out, which finishes the write before the uri is returned and made
				// the default.
				copy(in, out);
				return uri;
			}
			// Before Q the file is written to the public folder and the entry points at it.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// The result of mkdirs is not checked; if the folder is missing, the FileOutputStream
			// below throws, and that becomes an ERROR broadcast.
			dir.mkdirs();
			File file = new File(dir, fileName);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// Any earlier entry for the same path is deleted first, so the insert does not leave
			// two rows for one file.
			resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
			Uri uri = resolver.insert(contentUri, values);
			if (uri == null) {
				throw new IOException(getString(R.string.ringtone_media_store_error));
			}
			return uri;
		} finally {
			in.close();
		}
	}

	/**
	 * Copies until end of stream in chunks of 8192 bytes. It closes out even when a read or write
	 * fails, and leaves in open for the caller to close.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
