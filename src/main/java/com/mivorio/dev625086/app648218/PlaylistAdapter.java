/*
 * Binds a Playlist and an optional CacheSource to RecyclerView rows. getItemCount and getItem read
 * the playlist, onCreateViewHolder inflates the layout given at construction, and onBindViewHolder
 * fills each RowHolder from the item and from the cache's status and saved position. Either source
 * can be swapped later, and each swap rebinds every row. RowHolder reports clicks and context-menu
 * creation by adapter position, so listeners must map that position back to an item, for example
 * through getItem.
 */
package com.mivorio.dev625086.app648218;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast's episode list, one per playlist item, inflated from the podcast's own
 * row layout (R.layout.podcast_list_row_podcastNNNNN). A row shows the episode title, its
 * download or playback status and the position saved for it; the track the playlist is on is
 * shown selected. A tap and a long press go to the screen through the two listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnEpisodeClickListener {
		void onEpisodeClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final OnEpisodeClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutId;
	/**
	 * Not final: setPlaylist and setCacheSource replace these, and either may be null.
	 */
	private Playlist playlist;
	private CacheSource cacheSource;

	public PlaylistAdapter(Context context, OnEpisodeClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, CacheSource cacheSource, int rowLayoutId) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cacheSource = cacheSource;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// notifyDataSetChanged rebinds every row, since no diff is made between the old and the
		// new playlist.
		notifyDataSetChanged();
	}

	/**
	 * Null stops the rows asking a cache for status (the screens pass null once the cache service
	 * is gone).
	 */
	public void setCacheSource(CacheSource cacheSource) {
		this.cacheSource = cacheSource;
		notifyDataSetChanged();
	}

	/**
	 * Null for a position outside the playlist.
	 */
	public AudioItem getItem(int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return null;
		}
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		// A null playlist counts as empty, so the list shows no rows instead of failing.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
		// is still passed so the layout's parameters apply.
		View row = LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
		return new RowHolder(row);
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		if (holder.titleText != null) {
			holder.titleText.setText(item.title);
		}
		// Both labels start blank on every bind, so a recycled row never keeps the previous
		// episode's status or time.
		String status = "";
		String time = "";
		if (cacheSource != null) {
			CacheItem.CacheStatus cacheStatus = cacheSource.getStatus(item.url);
			// NONE, STOPPED and READY need no label, as on the episode screen.
			if (cacheStatus != null && cacheStatus != CacheItem.CacheStatus.NONE
					&& cacheStatus != CacheItem.CacheStatus.STOPPED && cacheStatus != CacheItem.CacheStatus.READY) {
				status = cacheStatus.getLabel(context);
			}
			int savedPosition = cacheSource.getSavedPosition(item.url);
			// Only a positive saved position is formatted; 0 or a negative value leaves the time
			// blank.
			if (savedPosition > 0) {
				time = TimeFormatter.formatTime(savedPosition);
			}
		}
		if (holder.statusText != null) {
			holder.statusText.setText(status);
		}
		if (holder.timeText != null) {
			holder.timeText.setText(time);
		}
		// playlist is non-null here, because getItem returned an item.
		holder.itemView.setSelected(playlist.isActiveIndex(position));
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleText;
		final TextView statusText;
		final TextView timeText;

		RowHolder(View row) {
			super(row);
			// findViewById returns null when the row layout lacks that id, which is why
			// onBindViewHolder checks each view before setting text.
			titleText = (TextView) row.findViewById(R.id.title_text);
			statusText = (TextView) row.findViewById(R.id.status_text);
			timeText = (TextView) row.findViewById(R.id.position_text);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			if (clickListener != null) {
				// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
				// removed or rebound, and the listener receives it unchecked.
				clickListener.onEpisodeClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (menuListener != null) {
				menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
