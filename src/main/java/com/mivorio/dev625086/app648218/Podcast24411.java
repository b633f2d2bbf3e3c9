/*
 * Shows a podcast's episodes in a RecyclerView and drives playback through a bound AudioService
 * and a bound AudioCacheService. onCreate either asks the playlist manager service to load or
 * expand the saved playlist, or builds the playlist from resource arrays. PlaylistManagerReceiver
 * adopts each loaded playlist and hands it to the audio service. onStart binds both services and
 * registers four local broadcast receivers, and onStop undoes all of that after saving the
 * playlist and cache. Row menus and toolbar items become service intents, cache calls, share
 * intents, ringtone requests behind permission checks, or a track-info dialog filled by background
 * tasks, while CacheSyncTask keeps cache entries in line with files on disk and the playing item.
 */
package com.mivorio.dev625086.app648218;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev625086.app648218.CacheItem.CacheStatus;
import com.mivorio.dev625086.app648218.Playlist.PlaylistBuilder;
import com.mivorio.dev625086.app648218.Playlist.PlaylistSource;
import com.mivorio.dev625086.app648218.Playlist.RepeatMode;
import com.mivorio.dev625086.app648218.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The list adapter reports row clicks and context-menu creation back through the two
 * PlaylistAdapter interfaces, and the player buttons report through View.OnClickListener, so all
 * user actions end up in this one class.
 */
public class Podcast24411 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener {

	/*
	 * Whether the download options are offered in the episode context menu.
	 */
	private static boolean showDownloadOptions = true;

	/**
	 * Shared helper that isParentReachable asks with the "material" key.
	 */
	private static ParentChecker navigationHelper = new ParentChecker();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * audioBound turns true only in onServiceConnected. audioBindRequested is set before
	 * bindService so a second onStart does not bind again while a bind is still pending. onStop
	 * resets both after unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Same pair of flags for the cache service. onStart uses them to choose between binding and
	 * re-selecting the cache files on an already bound service.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the most recently started sync. Each new start replaces the reference, and onStop
	 * cancels only the one held here.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The item whose metadata is being fetched. It is non-null from the Track info menu choice
	 * until showTrackInfo, resetTrackInfo, a cancel or an asset read error clears it.
	 * onSaveInstanceState saves it, so a recreated activity can fetch it again.
	 */
	AudioItem trackInfoItem;
	/**
	 * Inflated in onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog is open. The dialog's OK button and its cancel listener
	 * clear it.
	 */
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;

	/**
	 * Resolution order is the activity's playlist, then the play order of the bound service, then
	 * SEQUENTIAL when neither is available.
	 */
	private ShuffleMode currentShuffleMode() {
		ShuffleMode shuffle = null;
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getPlayOrder();
			} else {
				shuffle = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * Reads the row index that saveScrollPosition stored under "listIndex" in this activity's
	 * private preferences. With nothing stored it uses 0, which scrolls to the top. refreshList
	 * calls it after setting the adapter's data, so the position applies to the new rows.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int scrollPos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPos);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row. NO_POSITION, for example from an empty list or
			// when no row fits completely, is stored as 0 so the restore never gets -1.
			int itemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemPos == RecyclerView.NO_POSITION) {
				itemPos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemPos);
					// Playback state and current index are stored only when a playlist exists.
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	/**
	 * Keeps the text in statusText so onSaveInstanceState can persist it. The title view is looked
	 * up lazily because playTrack and onStop set the cached reference to null.
	 */
	private void setStatusText(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	private String statusText;
	/**
	 * The playlist the list shows. It stays null until built or loaded, is replaced by playlist
	 * manager broadcasts, and becomes the service's own instance in onServiceConnected when both
	 * describe the same playlist.
	 */
	private Playlist playlist;
	private CacheSource playbackStatus;
	/**
	 * These four flags decide which extra choices appear in a row menu, and onContextItemSelected
	 * checks ringtone, notification, alarm and share again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped by blinkTimer on each tick, and only while the time label exists.
	 */
	private boolean blinkVisible = false;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Created with the activity on the main thread. Dialog work is posted through it so that it
	 * runs after onPrepareDialog returns, not inside it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Keeps the refresh item in the options menu. It is set when the playlist can be expanded from
	 * resources and is restored from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays declare track types and files. onStop saves the playlist and
	 * onRestart reloads it only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until the options menu is built, or when the refresh item has been removed, so
	 * showRefreshButton must cope with its absence.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed.
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressWhenReady;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * refreshList or onServiceConnected consumes it once, whichever first runs with a bound
	 * service.
	 */
	private int autoPlayTrack = -1;
	private boolean playOnReady;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One reused Toast, so quick successive shuffle or repeat messages replace each other instead
	 * of queuing.
	 */
	private Toast toast = null;

	private int pendingFlags = -536870913;
	private int savedFlags = -536870913;


	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The ringtone flow code (1 ringtone, 2 notification, 3 alarm) and its row index, kept while a
	 * permission dialog or the system settings screen is open because their answers arrive in
	 * later callbacks. Both return to -1 whenever the flow ends, granted or not.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Matched in onActivityResult when the user comes back from the system write-settings screen.
	 */
	private final static int REQUEST_CODE_CHANGE_WRITE_SETTINGS = 50;

	/**
	 * Before API 23 (M) write-settings access has no runtime grant, so it counts as available.
	 * From M on, Settings.System.canWrite gives the answer.
	 */
	private boolean canWriteSettings() {
		boolean settingsOK = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			settingsOK = Settings.System.canWrite(this);
		}
		return settingsOK;
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24411_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/**
	 * requestCode should be new for each call. Without FLAG_UPDATE_CURRENT, an equal intent under the same code
	 * gets back the existing PendingIntent with its old extras (TRACK_INDEX, TITLE), because
	 * extras are not part of intent equality.
	 */
	static PendingIntent createPlayPendingIntent(final Context context,
			final Playlist playlist, final int trackIndex, final String title,
			final int requestCode) {
		// FLAG_IMMUTABLE keeps whoever later sends this PendingIntent from filling in or changing
		// its extras.
		Intent playIntent = createPlayIntent(context, playlist, trackIndex,
				title);
		return PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
	}

	private static Intent createPlayIntent(final Context context,
			final Playlist playlist, final int trackIndex, final String title) {
		// Extras carry the track index, player type 2, the playlist id when there is one, and the
		// manager prefix from Podcast24411_PlaylistManager.getPrefix.
		Intent playIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context,
				AudioService.class);
		playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
		}
		String playlistManagerClassName = Podcast24411_PlaylistManager.getPrefix();
		playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX",
				playlistManagerClassName);

		// A null or empty title adds no TITLE extra at all.
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", title);
		}

		// A nested PendingIntent that starts the manager's load of "Podcast24411_playlist.json"
		// travels inside the play intent. It gets its own fresh request code from
		// RequestCodes.next(), so getService cannot hand back an earlier PendingIntent for the
		// same load intent.
		Intent playlistLoadIntent = Podcast24411_PlaylistManager.createLoadIntent(context,
				"Podcast24411_playlist.json");
		PendingIntent playlistLoadPendingIntent = PendingIntent.getService(
				context, RequestCodes.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE);
		playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT",
				playlistLoadPendingIntent);
		return playIntent;
	}

	/**
	 * Build a text description for a given audio file.
	 *
	 * @param track
	 *            the audio file
	 * @return the default text description
	 */
	private String describeTrack(final AudioItem track) {
		// An untitled track is described by its url alone. A titled track becomes the title, an
		// optional group in parentheses, a space and the url. For example, title "Ep 1", artist
		// "Ann", a date and no album give "Ep 1 (Ann, <abbreviated date>) <url>". Either way the
		// text is inserted into the listening_to string.
		String s = "";
		if (track != null) {
			String title = track.title;
			if (title == null || title.length() <= 0) {
				String filename = track.url;
				if (filename != null && filename.length() > 0) {
					s = track.url;
				}
			} else {
				String album = track.album;
				String artist = track.artist;
				String dateStr = track.publishedDate;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = dateStr != null && dateStr.length() > 0;
				// The parenthesised group appears only when at least one of album, artist or
				// published date is non-empty. The date string goes through DateParser and is
				// shown as an abbreviated date, and commas separate only the parts that exist.
				if (hasAlbum || hasArtist || hasYear) {
					StringBuilder sb = new StringBuilder();
					sb.append(title);
					sb.append(" (");
					if (hasAlbum) {
						sb.append(album);
						if (hasArtist) {
							sb.append(", ");
							sb.append(artist);
						}
						if (hasYear) {
							Date d = DateParser.parse(dateStr);
							sb.append(", ");
							sb.append(DateUtils.formatDateTime(this,
									d.getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL));
						}
					} else if (hasArtist) {
						sb.append(artist);
						if (hasYear) {
							Date d = DateParser.parse(dateStr);
							sb.append(", ");
							sb.append(DateUtils.formatDateTime(this,
									d.getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL));
						}
					} else if (hasYear) {
						Date d = DateParser.parse(dateStr);
						sb.append(DateUtils.formatDateTime(this, d.getTime(),
								DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL));
					}
					sb.append(")");
					title = sb.toString();
				}
				s = title;
				// The space before the url is added only after a non-empty title.
				if (s.length() > 0) {
					s += " ";
				}
				s += track.url;
			}
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * What the track info dialog shows. fillTrackInfo writes these fields, onPrepareDialog reads
	 * them, and onSaveInstanceState and onCreate carry them across recreation. Each section of the
	 * dialog is hidden when its field is null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;

	/**
	 * The value of what is also used as the permission request code, so onRequestPermissionsResult
	 * can switch on the same 1, 2 and 3 and pick the track from pendingPermissionTrack. If storage
	 * access is already granted, the ringtone is set at once and the pending values are cleared.
	 */
	private void setRingtoneWithPermission(final int what, final int param) {
		pendingPermissionRequest = what;
		pendingPermissionTrack = param;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a confirm dialog comes first. OK requests the
			// permission, while Cancel, any other button or backing out clears the pending values
			// so a stale request cannot be replayed.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
									ActivityCompat.requestPermissions(Podcast24411.this,
											new String[] { permission },
											pendingPermissionRequest);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE: {
									pendingPermissionRequest = -1;
									pendingPermissionTrack = -1;
									break;
								}
								default:
									pendingPermissionRequest = -1;
									pendingPermissionTrack = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				// Shows the standard permission request dialog
				ActivityCompat.requestPermissions(this, new String[] { permission }, what);

			}
		} else {
			// Any other value of what sets nothing, but the pending values are still cleared.
			switch (what) {
			case 1:
				setRingtone(param, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(param, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(param, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;

		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist, with maxAge in milliseconds under
	 * MAX_AGE_MILLISECS. onCreate passes one day (24*60*60*1000 = 86,400,000) or 0 while restoring
	 * dialog state. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void refreshPlaylist(final long maxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.action.LOAD",
				null, this, Podcast24411_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME",
				"Podcast24411_playlist.json");
		intent.putExtra(
				"com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * True only when the service is bound and holds a playlist that isSamePlaylist matches. It
	 * gates AudioServiceReceiver and decides whether prev and next go to the service.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Called by the fetch callbacks. The pending fetch state is cleared at once. The dialog work
	 * is posted to the main thread: remove the progress dialog, fill the fields, reset the scroll
	 * to the top, then showDialog, which runs onPrepareDialog to fill the views.
	 */
	void showTrackInfo(final AudioItem item,
			final StreamInfo streamInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentHtml(item.url);
				}
			});
		}
	}

	/**
	 * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
	 * (Podcast24411TrackInfoLoadedCallback, Podcast24411ShowTrackInfoRunnable) then fill every
	 * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * The track info dialog opens at its top, as showTrackInfo leaves it.
	 */
	void updateTrackInfoDisplay() {
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing to do before the dialog is shown: showDialog(DIALOG_TRACK_INFO) runs
	 * onPrepareDialog, which fills the dialog's views from the fields.
	 */
	void refreshTrackInfoState() {
	}

	/**
	 * With real stream info, the title gains the now-playing text after two line separators. The
	 * stream section then gets five lines: online or offline, current and unique listeners, peak,
	 * maximum and bitrate. Without stream info only the item title is used and the stream section
	 * stays empty, so it is hidden.
	 */
	private void fillTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		String desc;
		// This is a reference comparison with StreamInfo.empty(), the value onPrepareDialog passes
		// for a URI equal to lastBadHtml.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");

			String title = item.title;
			if (streamInfo.getNowPlaying().length() > 0) {
				title += newLine + newLine + streamInfo.getNowPlaying();
			}
			trackInfoTitle = title;

			desc = getString(streamInfo.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ newLine;
			desc += getString(R.string.metadata_current_listeners,
					streamInfo.currentListeners, streamInfo.uniqueListeners)
					+ newLine;
			desc += getString(R.string.metadata_peak_listeners,
					streamInfo.peakListeners) + newLine;
			desc += getString(R.string.metadata_max_listeners,
					streamInfo.maxListeners) + newLine;
			desc += getString(R.string.metadata_bitrate,
					streamInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			desc = "";
		}
		trackInfoShoutcast = desc;

		// Artist, album and year are reset to empty on every fill, so those sections are hidden,
		// and the description comes straight from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * OK and Cancel share one click handler that tells them apart by the which argument. The
	 * separate cancel listener covers back and outside taps, which press no button.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener buttonHandler,
			final DialogInterface.OnCancelListener cancelHandler) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok,
						buttonHandler)
				.setNegativeButton(android.R.string.cancel,
						buttonHandler)
				.setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * A URI whose stream metadata is not fetched. It is volatile, and in this class it is only
	 * read from and written to saved state, under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * A null url gives false. When lastBadHtml is null, every non-null url counts as different.
	 */
	private boolean isDifferentHtml(final String html) {
		return html != null
				&& !html.equals(lastBadHtml);
	}

	/**
	 * From M on, write-settings access cannot be granted through a permission dialog, so OK opens
	 * the system screen for this package. onActivityResult then resumes with the stored pending
	 * values under REQUEST_CODE_CHANGE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int what, final int param) {
		pendingPermissionRequest = what;
		pendingPermissionTrack = param;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:"
									+ "com.mivorio.dev625086.app648218"));
							startActivityForResult(intent,
									REQUEST_CODE_CHANGE_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its position. With no service
	 * playlist, it is handed over directly. If the service holds neither the activity's playlist
	 * nor one matching the new one, it returns and the service keeps what it plays.
	 */
	private void setPlaylistFromManager(final Playlist managerPlaylist) {
		if (audioService != null && managerPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.isSamePlaylist(managerPlaylist)) {
						return;
					}

					// Recovers the current index. The service playlist's index is kept if its item
					// there is the service's current item. Otherwise the current item is searched
					// in the new playlist, first by item and then by url. For example, if the
					// service is at index 3 but item 3 differs and the url sits at 5, the new
					// playlist moves to 5. A result of -1 fails isValidIndex and leaves the index
					// unchanged.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.isSameItem(
							servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						currentIndex = -1;
						AudioItem currentAudioItem = audioService
								.getCurrentItem();

						if (currentAudioItem != null) {
							currentIndex = managerPlaylist
									.indexOfItem(currentAudioItem);
							if (currentIndex == -1) {
								currentIndex = managerPlaylist
										.indexOf(currentAudioItem.url);
							}
						}
					}
					if (managerPlaylist.isValidIndex(currentIndex)) {
						managerPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied so the row menus, which read
				// playlist.playbackState, match the player.
				managerPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(managerPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Moves the playlist's current index first, even without a service. Playback starts only when
	 * the adapter yields an item at that row and the service is bound. In that case the service
	 * gets the playlist with caching enabled, plus a play intent carrying the index and a seek
	 * position taken from the cache when one is saved.
	 */
	private void playTrack(final int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = recyclerView
				.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = ((PlaylistAdapter) adapter)
					.getItem(index);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra(
					"com.mivorio.dev625086.app648218.extra.TRACK_INDEX", index);

			if (cacheService != null) {
				int seekTo = cacheService.getSavedPosition(track.url);
				// getSavedPosition values of 0 and above are sent as SEEK_TO. Negative values send
				// no seek, so playback starts from the service's default position.
				if (seekTo >= 0) {
					playIntent.putExtra(
							"com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
				}
			}

			startService(playIntent);
			// Dropping the cached title view makes setStatusText look it up again.
			trackTitleView = null;
			// Binds with the same play intent when no connection exists yet, so the service stays
			// reachable from the activity after it is started.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(playIntent, audioConnection,
						Context.BIND_AUTO_CREATE);
			}

		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony present for the ringtone type. Each failed check shows a toast and
	 * stops. The item, the asset folder and the type then go to SetRingtoneService, whose outcome
	 * arrives as a local broadcast.
	 */
	private void setRingtone(final int index, final int type) {
		if (isStorageMounted()) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item == null) {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (item.sourceType.isStream()) {
				Toast.makeText(
						this,
						getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)),
						Toast.LENGTH_LONG).show();
				return;
			}
			// Devices reporting PHONE_TYPE_NONE refuse only the ringtone type, and notification
			// and alarm sounds still go through.
			if (!hasCallingSupport() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}
			Intent setRingtoneIntent = new Intent(this,
					SetRingtoneService.class);
			setRingtoneIntent.putExtra(
					"com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", item);
			setRingtoneIntent.putExtra(
					"com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
			setRingtoneIntent.putExtra(
					"com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", type);
			startService(setRingtoneIntent);
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used in this class. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		int resId = -1;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	/**
	 * Applies the mode to the service and the playlist, and stores its enum name under REPEAT_MODE
	 * in the shared preferences file named after SoundBoardActivity. Options menu items pass a
	 * null message, so only the repeat indicator button shows a toast.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev625086.app648218.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Set in onCreate from AppUtils.getAppThemeId and passed to AppUtils.getAppName for the
	 * fallback share text.
	 */
	int appStringId = -1;

	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays of files, titles,
	 * descriptions and types, and to save it to the JSON file afterwards. Before the intent goes
	 * out, a template playlist with this name, MANUAL source, the current shuffle mode, repeat OFF
	 * and the episode item class is stored as the manager's last playlist. Refresh progress then
	 * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast24411_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.name = "Podcast24411/podcast_playlist_21";
		builder.source = PlaylistSource.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24411_Episode";
		Podcast24411_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24411_track_files);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24411_track_titles);
		intent.putExtra(
				"com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24411_track_descriptions);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24411_track_types);

		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME",
				"Podcast24411_playlist.json");
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshButton();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. The cache source is
	 * replaced only when one is bound, so a null set by a disconnect is not overwritten here. The
	 * scroll position is restored after the data changes.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {

			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, cacheService,
					R.layout.podcast_list_row_podcast24411));
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
				if (cacheService != null) {
					((PlaylistAdapter) adapter).setCacheSource(cacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist == null) {
			return;
		}
		// Pending autoplay requests are consumed only with a bound service. Otherwise they wait
		// for onServiceConnected. Playback starts only when the service is stopped, or paused on
		// another playlist, so a paused episode of this playlist is not restarted.
		if (audioService != null) {

			// Example: launched with AutoPlayTrack 2 and a stopped service, this plays row 2 and
			// resets autoPlayTrack to -1, so a later refresh does not play it again.
			if (autoPlayTrack >= 0) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!playOnReady) {
					return;
				}
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(0);
				}
			}
			playOnReady = false;

		}
	}

	/**
	 * A missing TelephonyManager counts as calling support, so only a device that reports
	 * PHONE_TYPE_NONE is refused.
	 */
	private boolean hasCallingSupport() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item's action view shows progress. If the menu is not built yet,
	 * progressWhenReady records the request and onCreateOptionsMenu calls this again.
	 */
	private void showRefreshButton() {
		boolean pendingProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pendingProgress = false;
		}
		progressWhenReady = pendingProgress;
	}

	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Publishes the current playlist as the manager's last playlist before starting the save,
	 * because the save intent itself carries only the file name. The later PLAYLIST_SAVED
	 * broadcast triggers nothing here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.action.SAVE",
				null, this, Podcast24411_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME",
				"Podcast24411_playlist.json");
		Podcast24411_PlaylistManager
				.setLastPlaylist(playlist);

		startService(intent);
	}

	@Override
	public void onEpisodeClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this,
				Podcast24411_Episode.class);
		// The episode screen gets the row index, and the playlist reaches it through the manager's
		// static last playlist. CLEAR_TOP brings back an existing episode screen instead of
		// stacking a new one, and the launch goes through AdLoader.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("TRACK_INDEX", position);
		Podcast24411_PlaylistManager
				.setLastPlaylist(playlist);
		AdLoader.launch(this, new IntentLauncher(this, intent));

	}

	/**
	 * Builds the menu for one row. Remote episodes that are not cached get download and stream
	 * choices. Cached or local episodes get play-control choices and Delete. All choices except
	 * ringtone, notification, alarm, Share and Track info need the cache service to be bound.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu,
			final int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (cacheService != null) {
			// A row counts as playing when the service holds the same playlist and that row is the
			// playlist's active index.
			boolean isPlayingItem = audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isActiveIndex(trackIndex);
			if (item != null && item.isDownloadable() && !item.isLocalFile()
					&& !cacheService.hasCachedFile(item.url)) {
				// Remote item that has not been downloaded yet
				if (showDownloadOptions) {
					CacheStatus status = cacheService
							.getStatus(item.url);
					// Example: with status NONE both download choices appear, Download-and-play
					// only when the file is not STREAMING. With QUEUED, DOWNLOADING, DOWNLOADED or
					// PLAYING neither appears.
					boolean canQueue = status != CacheStatus.QUEUED
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING;
					if (canQueue) {
						if (cacheService
								.getStatus(item.url) != CacheStatus.STREAMING) {
							menu.add(
									Menu_DownloadAndPlay,
									trackIndex,
									0,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(Menu_Download, trackIndex, 0,
								R.string.audio_context_menu_download);
					}
				}
				boolean canCancelDownload = cacheService
						.getStatus(item.url) == CacheStatus.DOWNLOADING;
				if (canCancelDownload) {
					menu.add(Menu_Cancel, trackIndex, 0,
							R.string.audio_context_menu_cancel_download);
				}
				CacheStatus streamStatus = cacheService
						.getStatus(item.url);
				// Stream is offered unless the file is already streaming, downloading, downloaded
				// or playing.
				boolean canStream = streamStatus != CacheStatus.STREAMING
						&& streamStatus != CacheStatus.DOWNLOADING
						&& streamStatus != CacheStatus.DOWNLOADED
						&& streamStatus != CacheStatus.PLAYING;
				if (canStream) {
					menu.add(Menu_Stream, trackIndex, 0,
							R.string.audio_context_menu_stream);
				}
				// For the remote playing row, Pause appears only while playing, and Stop appears
				// while playing or paused. Rewind appears when the player position is past 0, or
				// otherwise when the cache holds a saved position above 0.
				if (isPlayingItem) {
					if (audioService.isPlaying()) {
						menu.add(Menu_Pause, trackIndex, 0,
								R.string.audio_context_menu_pause);
					}
					if (audioService.isPlaying()
							|| audioService.isPaused()) {
						menu.add(Menu_Stop, trackIndex, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null
								&& audioService.getCurrentPosition() > 0) {
							menu.add(
									Menu_Rewind,
									trackIndex,
									0,
									R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getSavedPosition(item.url) > 0) {
						menu.add(Menu_Rewind, trackIndex, 0,
								R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getSavedPosition(item.url) > 0) {
					menu.add(Menu_Rewind, trackIndex, 0,
							R.string.audio_context_menu_rewind);
				}
			} else {
				// Play, and maybe Pause, Stop, Rewind or Delete
				AudioService.PlaybackState playerState = playlist.playbackState;
				if (!isPlayingItem
						|| playerState != AudioService.PlaybackState.Playing) {
					menu.add(Menu_Play, trackIndex, 0,
							R.string.audio_context_menu_play);
				}
				if (isPlayingItem) {
					if (playerState == AudioService.PlaybackState.Playing
							|| playerState == AudioService.PlaybackState.Preparing) {
						menu.add(Menu_Pause, trackIndex, 0,
								R.string.audio_context_menu_pause);
					}
					if (playerState != AudioService.PlaybackState.Stopped) {
						menu.add(Menu_Stop, trackIndex, 0,
								R.string.audio_context_menu_stop);
					}
					if (audioService != null
							&& audioService.getCurrentPosition() > 0) {
						menu.add(Menu_Rewind, trackIndex, 0,
								R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getSavedPosition(item.url) > 0) {
					menu.add(Menu_Rewind, trackIndex, 0,
							R.string.audio_context_menu_rewind);
				}
				// Delete appears only when the cache holds a file for this url.
				if (item != null
						&& cacheService.hasCachedFile(item.url)) {
					menu.add(Menu_Delete, trackIndex, 0,
							R.string.audio_context_menu_delete);
				}

			}
		}
		if (ringtoneEnabled) {
			menu.add(Menu_SetRingtone, trackIndex, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(Menu_SetNotificationSound, trackIndex, 0,
					R.string.audio_context_menu_notification);
		}
		if (alarmEnabled) {
			menu.add(Menu_SetAlarm, trackIndex, 0,
					R.string.audio_context_menu_alarm);
		}
		if (shareEnabled) {
			menu.add(Menu_Share, trackIndex, 0,
					R.string.audio_context_menu_share);
		}
		// Track info is added for every valid row, even when the cache service is not bound.
		menu.add(Menu_TrackInfo, trackIndex, 0,
				R.string.audio_context_menu_track_info);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The menu was built with the action constant as group id and the track index as item id,
		// so the item id is the row and the group picks the action. An item id of -1 is handled by
		// the superclass.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case Menu_DownloadAndPlay: {
			if (playlist == null) {
				break;
			}
			final AudioItem it = playlist.getItem(trackIndex);
			if (it == null || !it.isDownloadable() || it.sourceType.isStream()) {
				break;
			}
			// Each download-and-play gets a fresh request code so its extras reach the service.
			int requestCode = RequestCodes.next();
			PendingIntent pendingIntent = createPlayPendingIntent(this,
					playlist, trackIndex, it.title,
					requestCode);
			if (pendingIntent == null) {
				Toast.makeText(
						this,
						R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
				break;
			}
			// With the cache bound, the download is requested directly with the PendingIntent that
			// plays the track afterwards. Otherwise the cache service is started with a DOWNLOAD
			// intent that carries the same PendingIntent under the AUTOPLAY extras.
			if (cacheService != null) {
				cacheService.downloadFile(it.url, false,
						true, pendingIntent);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI",
						it.url);
				downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
				downloadIntent.putExtra(
						"com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT",
						pendingIntent);
				startService(downloadIntent);
			}
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast24411");
			break;
		}
		case Menu_Download: {
			if (playlist == null) {
				break;
			}
			final AudioItem it = playlist.getItem(trackIndex);
			if (it == null || !it.isDownloadable() || it.sourceType.isStream()) {
				break;
			}
			// The bound path returns right after queuing. The intent path starts the cache service
			// with AUTOPLAY set to false.
			if (cacheService != null) {
				cacheService.download(it.url, false);
				break;
			}
			Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
			downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI",
					it.url);
			downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
			startService(downloadIntent);
			break;
		}
		// Stream and Play share playTrack. Whether the audio comes from the network or the cache
		// is left to the service.
		case Menu_Stream:
		case Menu_Play: {
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast24411");
			break;
		}
		case Menu_Rewind: {
			if (audioService != null && playlist != null) {
				boolean progressChanged = false;
				boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isActiveIndex(trackIndex);
				// For the active row, the service seeks to 0 and the saved progress is zeroed. For
				// any other row only the saved progress is zeroed, which needs the cache service.
				// Rows are redrawn only when something changed.
				if (isPlayingItem) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					audioService
							.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(trackIndex), 0);
					}
					progressChanged = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUrl(trackIndex), 0);
					progressChanged = true;
				}
				if (progressChanged) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case Menu_Pause: {
			boolean isPlayingItem = audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isActiveIndex(trackIndex);
			// Pause and Stop act only on the row that is currently playing, and other rows ignore
			// them.
			if (isPlayingItem) {
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}

			break;
		}
		case Menu_Stop: {
			boolean isPlayingItem = audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isActiveIndex(trackIndex);
			if (isPlayingItem) {
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}

			break;
		}
		case Menu_Cancel: {
			if (playlist != null && cacheService != null) {
				AudioItem it = playlist.getItem(trackIndex);
				if (it != null) {
					cacheService.cancelDownload(it.url);
				}
			}
			break;
		}
		case Menu_Delete: {
			if (playlist != null) {
				AudioItem it = playlist.getItem(trackIndex);
				if (it != null) {
					// Deletes through the bound cache when there is one. Otherwise a DELETE intent
					// starts the cache service for the same url.
					if (cacheService != null) {
						cacheService.deleteCachedFile(it.url);
						break;
					}
					Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI",
							it.url);
					startService(intent);
				}
			}
			break;
		}
		case Menu_TrackInfo: {
			if (playlist != null) {
				AudioItem it = playlist.getItem(trackIndex);
				if (it != null) {
					// Only records the item and shows the progress dialog. The fetch itself starts
					// in onPrepareDialog when that dialog is shown.
					trackInfoItem = it;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		}
		case Menu_Share: {
			if (!shareEnabled) {
				break;
			}
			Intent intent = null;
			if (playlist != null) {
				AudioItem it = playlist.getItem(trackIndex);
				if (it != null) {
					String text = describeTrack(it);
					// If the description is empty, the share text falls back to listening_to with
					// the app name.
					if (text.length() == 0) {
						text = getString(R.string.listening_to,
								AppUtils.getAppName(this, appStringId));
					}

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT,
							text);
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			if (intent != null) {
				startActivity(intent);
			}
			break;
		}
		// Write-settings access is checked first, then storage access. The codes 3, 2 and 1 select
		// alarm, notification and ringtone in setRingtoneWithPermission.
		case Menu_SetAlarm:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, trackIndex);
				} else {
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			break;
		case Menu_SetNotificationSound:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, trackIndex);
				} else {
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			break;
		case Menu_SetRingtone:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Request codes 1 to 3 are the ringtone flow codes. An empty grantResults array, as from an
	 * interrupted request, counts as denied. Pending values are cleared in every case, including
	 * codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The fetch item is saved only while a fetch is pending, and the scroll offset only while
		// the dialog is open with its view. The remaining values are always written, so onCreate
		// can read them back.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Ids for the deprecated managed dialogs, used with showDialog and removeDialog.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// A new view is inflated each time the dialog is created, and trackInfoView then
			// points to it so onPrepareDialog fills that view.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					// Cancelling the progress dialog stops the running fetch and removes the
					// dialog, so the next Track info request gets a fresh one. With no task
					// running, the cancel does nothing more.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section is shown only when its text is non-empty, with heading, separator line
			// and text switched together. An empty title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View scHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView scText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (scHeading != null) {
						scHeading.setVisibility(View.VISIBLE);
					}
					if (scLine != null) {
						scLine.setVisibility(View.VISIBLE);
					}
					if (scText != null) {
						scText.setText(trackInfoShoutcast);
						scText.setVisibility(View.VISIBLE);
					}
				} else {
					if (scHeading != null) {
						scHeading.setVisibility(View.GONE);
					}
					if (scLine != null) {
						scLine.setVisibility(View.GONE);
					}
					if (scText != null) {
						scText.setVisibility(View.GONE);
					}
				}

				View descHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);

						// Restore scroll position of text area
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView sV = scrollView;
							// The scroll is posted so it runs after the text has been laid out.
							// The offset is 0 for a new dialog or the value saved before
							// recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									sV.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (descText != null) {
						descText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Live streams fetch stream metadata unless their URI equals lastBadHtml, in which
			// case the dialog opens with empty stream info. Assets are read through a file
			// descriptor; other items are fetched remotely. The callbacks are called on the main
			// thread.
			if (trackInfoItem != null) {
				final AudioItem track = trackInfoItem;
				if (track.sourceType.isStream()) {
					if (isDifferentHtml(track.url)) {
						trackInfoItem = track;
						RemoteTrackInfoTask.Listener callback = new Podcast24411TrackInfoDownloadListener(this, track);
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(track.url);
					} else {
						showTrackInfo(track, StreamInfo.empty());
					}
				} else {
					trackInfoItem = track;
					TrackInfoCallback callback = new Podcast24411TrackInfoLoadedCallback(this, track);
					if (track.isLocalAsset()) {
						trackInfoTask = new AssetMetadataTask(callback);
						try {
							String trackFile = track.url;
							// Example: assetDir "podcast" and url "ep1.mp3" open
							// "podcast/ep1.mp3". A null or empty folder opens the url as given.
							String folder = playlist != null ? playlist.assetDir : null;
							if (folder != null && !"".equals(folder)) {
								trackFile = folder + "/" + trackFile;
							}
							// AssetManager.openFd throws for compressed assets; on that IOException
							// the dialog below shows the item's own title and description.
							AssetFileDescriptor descriptor = getAssets()
									.openFd(trackFile);
							((AssetMetadataTask) trackInfoTask)
									.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Podcast24411ShowTrackInfoRunnable(this, track));
							}
						}
					} else {
						// Items that are neither streams nor local assets are read remotely from
						// their url.
						trackInfoTask = new RemoteMetadataTask(callback);
						((RemoteMetadataTask) trackInfoTask).execute(track.url);
					}

				}

			} else {
				// No pending item, so the progress dialog is removed and the error toast shown
				// through the handler instead of from inside onPrepareDialog.
				if (handler != null) {
					handler.post(new Podcast24411ErrorToastRunnable(this));

				}
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is forced into the toolbar with its icon when shareMenuVisible is set,
		// and removed otherwise.
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only while needRefreshAction is set, and any progress requested
		// earlier is replayed now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
		case R.id.share:
			// While the service is active, the text is listening_to with its now-playing text,
			// skipped when it equals the no_track string, followed by the current item's url.
			// Otherwise the playlist's current item is described, and an empty result falls back
			// to the app name.
			String text = "";
			if (audioService != null && audioService.isActive()) {
				String streamTitle = audioService.getNowPlayingText();
				if (streamTitle != null && streamTitle.length() > 0
						&& !streamTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, streamTitle);
				}
				AudioItem currentAudioItem = audioService.getCurrentItem();
				if (currentAudioItem != null) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentAudioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeTrack(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppUtils.getAppName(this, appStringId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			processed = true;
			break;
		case R.id.stop: {
			if (audioService != null) {
				Intent intent2 = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent2);
			}
			processed = true;
			break;
		}
		case R.id.goto_current_track: {
			boolean opened = false;
			// Opens the episode screen for the current track only when this playlist is the one
			// the service holds. Otherwise a no_current_track toast appears. onPrepareOptionsMenu
			// uses the same test to hide the item.
			if (playlist != null && audioService != null) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isPlayingPlaylist && currentIndex != -1) {
					Intent intent2 = new Intent(this, Podcast24411_Episode.class);
					intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent2.putExtra("TRACK_INDEX", currentIndex);
					Podcast24411_PlaylistManager
							.setLastPlaylist(playlist);
					startActivity(intent2);
					opened = true;
				}
			}
			if (!opened) {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			processed = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			// Shuffle choices change only the playlist object. They are not persisted and count as
			// handled only when a playlist exists.
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
				processed = true;
			}
			break;
		}
		case R.id.shuffle_mode_on: {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
				processed = true;
			}
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(
						RepeatMode.ALL_TRACKS,
						null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(
						RepeatMode.ONE_TRACK,
						null);
				processed = true;
			}
			break;
		case R.id.refresh: {
			// Saves the scroll position first, so refreshList restores it once the expanded
			// playlist arrives.
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast24411");
			processed = true;
			break;
		}
		case R.id.preferences: {
			Intent intent2 = new Intent(this, PodcastPreferences.class);
			startActivity(intent2);
			processed = true;
			break;
		}
		default:
		}
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Visible under the same condition that goto_current_track checks when selected.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isPlayingPlaylist && currentIndex != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The order matters: views and the layout manager must exist before any refreshList call
		// below, and saved dialog state must be read before maxAge is chosen.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(
				this);

		setToolbarTitle(R.string.Podcast24411_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appStringId == -1) {
			appStringId = AppUtils.getAppThemeId(this);
		}
		boolean refreshIfNeeded;
		if (savedInstanceState != null) {
			// refreshIfNeeded is true when the track info dialog was open or a fetch was pending
			// at save time. In that case the playlist is reloaded with maxAge 0.
			refreshIfNeeded = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = refreshIfNeeded;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				refreshIfNeeded = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			refreshIfNeeded = false;
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra(
					"AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		playOnReady = false;


		// If the manager is idle, an expandable playlist is loaded, with a one-day maxAge
		// (86,400,000 ms) normally and 0 when refreshIfNeeded. Otherwise the playlist is built
		// straight from resources and shown. Results of a load arrive through the receiver
		// registered in onStart.
		if (!Podcast24411_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasResources(
					this, R.array.Podcast24411_track_types,
					R.array.Podcast24411_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 24L * 60L * 60L * 1000L; // 1 day
				if (showingTrackInfo || refreshIfNeeded) {
					maxAge = 0L;
				}
				refreshPlaylist(maxAge);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.name = "Podcast24411/podcast_playlist_21";
				builder = builder.withResources(this,
						R.array.Podcast24411_track_files,
						R.array.Podcast24411_track_titles,
						R.array.Podcast24411_track_descriptions,
						R.array.Podcast24411_track_types);
				builder.source = PlaylistSource.MANUAL;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24411_Episode";
				playlist = builder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// While the manager is busy, expandability is worked out afresh only on a first
				// start. After recreation the restored flags stay as they were.
				needRefreshAction = playlistExpandable = Playlist.hasResources(
						this, R.array.Podcast24411_track_types,
						R.array.Podcast24411_track_files);
			}
			if (Podcast24411_PlaylistManager
					.isExpanding(this)) {
				showRefreshButton();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Receives the outcome of setting an audio file as ringtone.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's last playlist with repeat reset to OFF and the
	 * current shuffle mode kept. They hand it to the service and redraw. LOADED also saves it back
	 * to the file, and EXPANDED also hides refresh progress. NOT_LOADED starts an expansion, and
	 * an ERROR_EXPANDING status hides progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist managerPlaylist = null;
				// Worked out before playlist is replaced. It is true when the service holds no
				// playlist or holds one matching the previous playlist, and only then is the new
				// playlist pushed to the service.
				boolean shouldStartPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				RepeatMode currentRepeatMode = RepeatMode.OFF;
				ShuffleMode currentShuffleMode = currentShuffleMode();
				managerPlaylist = Podcast24411_PlaylistManager.getLastPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					setPlaylistFromManager(playlist);
					refreshList();

					savePlaylist();

					if (shouldStartPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				Playlist managerPlaylist = null;
				boolean shouldStartPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				RepeatMode currentRepeatMode = RepeatMode.OFF;
				ShuffleMode currentShuffleMode = currentShuffleMode();
				managerPlaylist = Podcast24411_PlaylistManager.getLastPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					setPlaylistFromManager(playlist);
					refreshList();

					if (shouldStartPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshButton();
			} else if ("com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				final String stateText = intent
						.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
				if (stateText != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus
							.valueOf(stateText);
					switch (status) {
					case ERROR_EXPANDING: {
						hideRefreshButton();
						break;
					}
					default:
						break;
					}
				}
			}
		}

	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			// The binder exposes the service through a reference whose get() returns the
			// AudioService instance.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService
						.getPlaylist();
				// When the service already holds a non-empty copy of this playlist, the activity
				// adopts the service's object so both share one instance. With an empty or missing
				// service playlist, the activity's playlist is given to the service.
				if (servicePlaylist != null
						&& servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						final RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter) adapter)
									.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);

				}
				// Synchronize the cache
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// A track asked for through the launch intent takes precedence over playOnReady;
				// both are consumed here. As in refreshList, playback starts only when the service
				// is stopped, or paused on a different playlist.
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				boolean mayStart = audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingPlaylist);
				if (autoPlayTrack >= 0) {
					if (mayStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playOnReady = false;
				} else if (playOnReady) {
					if (mayStart) {
						playTrack(0);
					}
					playOnReady = false;
				}
			}

			supportInvalidateOptionsMenu();

		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			audioBound = false;
		}

	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// Selects the shared cache file and then merges this podcast's own file into it.
			// onStart repeats this on an already bound service.
			cacheService.switchToFile("audio_cache.dat");
			cacheService
					.mergeCacheFile("Podcast24411_cache.dat");
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					// Caching is switched on in the audio service only when that service plays
					// this playlist.
					audioService.setCacheEnabled(true);
				}
			}
			// Update adapter with cache access
			final RecyclerView.Adapter adapter = recyclerView
					.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setCacheSource(cacheService);
			}
			// Synchronize the cache
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			// On disconnect the adapter loses its cache source, so rows stop showing cache state.
			playbackStatus = null;
			// Update adapter
			final RecyclerView.Adapter adapter = recyclerView
					.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setCacheSource((CacheSource) null);
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound without being started here. playTrack starts it when a track
		// plays.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent audioServiceIntent = new Intent(
					"com.mivorio.dev625086.app648218.audio.action.START", null, this,
					AudioService.class);
			audioServiceIntent
					.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE",
							2);
			this.bindService(audioServiceIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent(
					"com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(),
					AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running once onStop
			// unbinds it. BIND_IMPORTANT raises its priority while bound.
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService
					.switchToFile("audio_cache.dat");
			cacheService
					.mergeCacheFile("Podcast24411_cache.dat");
		}
		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so repeated onStart calls never register twice.
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter();
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver,
						cacheFilter);
			}
		}
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter();
			audioFilter
					.addAction("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
			audioFilter
					.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver,
						audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter();
			ringtoneFilter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager
						.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter();
			playlistFilter
					.addAction("com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
					.addAction("com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter
					.addAction("com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
					.addAction("com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter
					.addAction("com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistReceiver, playlistFilter);
			}
		}

	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs only for expandable playlists. An EXPANDED status triggers a new expansion, and
		// SAVED triggers a load with a one-day maxAge (86,400,000 ms). Other statuses do nothing.
		if (playlistExpandable) {
			AdLoader.reload();
			PlaylistStatus status = Podcast24411_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(24L * 3600L * 1000L); // 1 day
			}
		}

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

	}

	@Override
	protected void onToolbarSwatchReady(final int argb,
			final int bodyTextColor) {
		// A white swatch is ignored, so toolbarColor keeps its previous value.
		if (argb != android.graphics.Color.WHITE) {
			toolbarColor = argb;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position each time the screen leaves the foreground, so
		// restoreScrollPosition finds it later.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Podcast24411_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		// Update adapter
		final RecyclerView.Adapter adapter = recyclerView
				.getAdapter();
		if (adapter != null) {
			((PlaylistAdapter) adapter).setCacheSource((CacheSource) null);
		}
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		// Receivers are unregistered here so no broadcast reaches a stopped activity. View
		// references are dropped and refresh progress collapses.
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();

	}

	@Override
	public void onDestroy() {
		// Cancels a pending metadata fetch so its callback does not act on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	private int toolbarColor;

	@Override
	public void onActivityResult(
			int requestCode,
			int resultCode, Intent returnedIntent) {
		switch (requestCode) {
		case REQUEST_CODE_CHANGE_WRITE_SETTINGS:
			// Only the current write-settings state matters here, not the result code. Both
			// pending values must still be set before the ringtone flow resumes, which then moves
			// on to the storage permission step.
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1)
						&& (pendingPermissionTrack != -1)) {
					setRingtoneWithPermission(pendingPermissionRequest,
							pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, returnedIntent);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.play: {
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist.
				playIntent
						.putExtra(
								"com.mivorio.dev625086.app648218.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE",
						2);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast24411");
			}
			break;
		}
		case R.id.pause: {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		}
		case R.id.prev: {
			// When the service plays this playlist, prev and next go to the service as rewind and
			// skip actions. Otherwise only the playlist's current position moves and the rows are
			// redrawn.
			if (isPlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getRewindAction(),
						null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
		case R.id.next: {
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getSkipAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
		case R.id.indicator_shuffle: {
			ShuffleMode shuffleMode;
			String message;
			// Toggles between SEQUENTIAL and SHUFFLE starting from currentShuffleMode, and always
			// shows the matching message.
			if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
				shuffleMode = ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			// The playlist is the service's too while it plays this playlist.
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
			}
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
			break;
		}
		case R.id.indicator_repeat: {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A null playlist counts as
			// OFF, so a tap then sets ONE_TRACK on the service alone.
			switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Used as context menu group ids, with the track index as item id. Menu_SetRingtone,
	 * Menu_SetNotificationSound and Menu_SetAlarm share the values 1 to 3 with the ringtone flow
	 * codes.
	 */
	final static int Menu_DownloadAndPlay = 11;
	final static int Menu_Download = 12;
	final static int Menu_Cancel = 13;
	final static int Menu_Stream = 14;
	final static int Menu_Play = 15;
	final static int Menu_Pause = 16;
	final static int Menu_Stop = 17;
	final static int Menu_Rewind = 18;
	final static int Menu_Delete = 19;
	final static int Menu_TrackInfo = 6;

	final static int Menu_Share = 4;
	final static int Menu_SetAlarm = 3;
	final static int Menu_SetNotificationSound = 2;
	final static int Menu_SetRingtone = 1;

	/**
	 * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED redraws the
	 * rows. POSITION_CHANGED moves the seek bar and time label when the seek bar exists. ERROR
	 * shows the message in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			boolean isPlayingPlaylist = isPlayingPlaylist();
			if (!isPlayingPlaylist) {
				return;
			}
			if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
				intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED"
					.equals(action)) {

				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.formatTime(position));
					}
				}
			} else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
			} else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * On each tick the time label switches between visible and invisible. The flag flips only
	 * while the label exists.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility((blinkVisible ? View.VISIBLE
								: View.INVISIBLE));
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Polls the service for its position. A value of -1 sets the progress to -1 and shows "0:00".
	 * The updater reposts itself every 1000 ms only while playing, so it stops on its own after a
	 * pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.formatTime(position));
					}
				} else {
					position = -1;
					seekBar.setProgress(position);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * STATUS_CHANGE redraws the rows. DELETED shows a toast only for a url in this playlist.
	 * LOADED for either cache file starts a new sync and redraws. A non-empty ERROR message is
	 * shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String remoteUri = intent
						.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				// Runs only for a non-empty url when a playlist exists.
				if (remoteUri != null && remoteUri.length() > 0
						&& playlist != null) {
					playlist.indexOf(remoteUri);
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED"
					.equals(action)) {
				String remoteUri = intent
						.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if (remoteUri != null && remoteUri.length() > 0
						&& playlist != null
						&& playlist.indexOf(remoteUri) != -1) {
					Toast.makeText(Podcast24411.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED"
					.equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				if (filename != null
						&& (filename
								.equals("audio_cache.dat") || filename
								.equals("Podcast24411_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					// Update adapter
					final RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
			} else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR"
					.equals(action)) {
				String message = intent
						.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(
							Podcast24411.this, message,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reconciles the cache with the playlist on a background thread and reports whether anything
	 * changed. onPostExecute then redraws the rows unless the task was cancelled.
	 */
	final class CacheSyncTask extends
			AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		/*
		 * Runs on a background thread and brings the cache state in line with
		 * the playlist and the player.
		 */
		@Override
		protected Boolean doInBackground(final Void... nothings) {
			// The service is read once into a local, so onStop setting the field to null does not
			// affect a loop already running.
			final AudioCacheService cacheService = Podcast24411.this.cacheService;
			boolean cacheModified = false;
			if (playlist == null || cacheService == null) {
				if (playlist != null) {
					AudioCacheService tmpService = cacheService;
				}
				return cacheModified;
			}

			// Readable storage is needed for the file existence checks. Writable storage is needed
			// before a QUEUED item is downloaded again.
			boolean storageMounted = StorageUtils.isExternalStorageReadable();
			boolean autoDownloadEnabled = StorageUtils.isExternalStorageWritable();

			if (audioService != null) {
				boolean isPlayingItem = playlist.isSamePlaylist(audioService
						.getPlaylist());
				// When the service plays another playlist, items are compared with
				// AudioItem.empty(), so no row is treated as the current one.
				AudioItem currentAudioItem = isPlayingItem ? audioService
						.getCurrentItem() : AudioItem.empty();
				AudioItem audioItem;
				int length = playlist.size();
				CacheItem cacheItem;
				for (int i = 0; i < length; i++) {
					if (isCancelled()) {
						break;
					}
					audioItem = playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					String remoteUri = audioItem.url;
					boolean audioItemsMatch = audioItem.isSameTrack(currentAudioItem);
					if (cacheService.isInCache(remoteUri)) {
						boolean cacheFileExists;
						cacheItem = cacheService.getCacheItem(remoteUri);
						// A flagged entry whose file is missing loses its flag. An unflagged
						// DOWNLOADED entry gains the flag when its file exists and drops to NONE
						// when it does not.
						if (cacheItem.flagged) {
							cacheFileExists = false;
							if (storageMounted && cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
								cacheFileExists = true;
							}
							if (!cacheFileExists) {
								// The cache file is gone
								cacheService.setFileFlag(remoteUri,
										false);
								cacheModified = true;
							}
						} else if (cacheItem.status == CacheStatus.DOWNLOADED) {
							cacheFileExists = false;
							if (storageMounted && cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
								cacheFileExists = true;
							}
							if (cacheFileExists) {
								// If the cache file exists, mark the cache item
								// as available
								cacheService.setFileFlag(remoteUri, true);
							} else {
								// If not, mark as no longer cached
								cacheService
										.setStatus(remoteUri,
												CacheStatus.NONE);
							}
							cacheModified = true;
						}
						CacheStatus cacheItemStatus = cacheItem.status;

						if (autoDownloadEnabled
								&& cacheItemStatus == CacheStatus.QUEUED) {
							if (audioItem.isDownloadable()
									&& !audioItem.sourceType.isStream()) {
								cacheService.download(
										audioItem.url, false);
							}
						} else if ((cacheItemStatus == CacheStatus.PLAYING || cacheItemStatus == CacheStatus.STREAMING)) {
							if (!isPlayingItem
									|| !audioItemsMatch) {
								// Not the item that is playing right now
								cacheService
										.setStatus(remoteUri,
												CacheStatus.STOPPED);
								cacheModified = true;
							}
						}
					}
					// The current item's entry follows the player: STREAMING or PLAYING while
					// playing, PAUSED while paused, and unchanged when stopped.
					if (isPlayingItem && audioItemsMatch) {
						boolean cacheItemStatusChanged = false;
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
								cacheService.setStatus(remoteUri,
										CacheStatus.STREAMING);
							} else {
								cacheService
										.setStatus(remoteUri,
												CacheStatus.PLAYING);
							}
							cacheItemStatusChanged = true;
						} else if (audioService.isPaused()) {
							cacheService.setStatus(remoteUri,
									CacheStatus.PAUSED);
							cacheItemStatusChanged = true;
						}
						if (cacheItemStatusChanged) {
							cacheModified = true;
						}
					}
				}
			} else {
				// Without a bound audio service only the file checks run. Entries that are flagged
				// with their file present, or unflagged and not DOWNLOADED, are skipped, and each
				// entry that gets to the end counts as a change.
				AudioItem audioItem;
				int length = playlist.size();
				CacheItem cacheItem;
				for (int i = 0; i < length; i++) {
					if (isCancelled()) {
						break;
					}
					audioItem = playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					String remoteUri = audioItem.url;
					if (cacheService.isInCache(remoteUri)) {
						boolean cacheFileExists;
						cacheItem = cacheService.getCacheItem(remoteUri);
						if (cacheItem.flagged) {
							cacheFileExists = false;
							if (storageMounted && cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
								cacheFileExists = true;
							}
							if (cacheFileExists) {
								continue;
							}
							// The cache file is gone
							cacheService.setFileFlag(remoteUri,
									false);
						} else {
							if (cacheItem.status != CacheStatus.DOWNLOADED) {
								continue;
							}
							cacheFileExists = false;
							if (storageMounted && cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
								cacheFileExists = true;
							}
							if (cacheFileExists) {
								// If the cache file exists, mark the cache item
								// as available
								cacheService.setFileFlag(remoteUri, true);
							} else {
								// If not, mark as no longer cached
								cacheService
										.setStatus(remoteUri,
												CacheStatus.NONE);
							}
						}
						cacheModified = true;
					}
				}
			}

			return cacheModified;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean cacheUpdated) {
			// A cancelled task never redraws, even if it finished its loop.
			if (isCancelled()) {
				return;
			}
			if (cacheUpdated && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}


}
