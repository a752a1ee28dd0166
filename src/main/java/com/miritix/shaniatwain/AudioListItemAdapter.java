package com.miritix.shaniatwain;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of title, description and play or download status, the
 * current track highlighted. A tap plays the row; a long press opens its context menu: the
 * screen's items, then the playback and download items that fit the row's state. Every item
 * carries the row index as its id and its action as its group, as the screens handle them.
 */
public class AudioListItemAdapter extends RecyclerView.Adapter<AudioListItemAdapter.RowHolder> {
	public interface OnTrackClickListener {
		void onTrackClick(int listIndex);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int listIndex);
	}

	/** The cache file every screen makes current in AudioCacheService. */
	static final String CACHE_FILENAME = "audio_cache.dat";

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener menuListener;
	private final int rowLayoutId;
	private Playlist playlist;
	/** Whether the screen handles the items that act on the download cache (groups 11-13, 18, 19). */
	boolean cacheItemsHandled = true;

	public AudioListItemAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int listIndex) {
		return playlist != null ? playlist.getItem(listIndex) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder row, int listIndex) {
		// The playlist is non-null here, because getItemCount is 0 without one.
		AudioItem item = playlist.getItem(listIndex);
		row.title.setText(item.title);
		row.description.setText(item.description);
		row.status.setText(status(listIndex, cacheItem(item)));
		row.itemView.setBackgroundColor(playlist.isCurrentIndex(listIndex)
				? ContextCompat.getColor(context, R.color.current_track) : 0);
	}

	/** The track's entry in the download cache, or an empty one. */
	private static CacheItem cacheItem(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
		// Until a cache is registered, every row shows as not downloaded.
		return cache != null ? cache.getItem(item.url) : CacheItem.empty();
	}

	/** The player's state for the current row; every other row is stopped. */
	private AudioService.PlaybackState playState(int listIndex) {
		return playlist.isCurrentIndex(listIndex) ? playlist.state : AudioService.PlaybackState.Stopped;
	}

	private String status(int listIndex, CacheItem cached) {
		// Playback state outranks download state: a playing row shows as playing even while its
		// download runs.
		switch (playState(listIndex)) {
			case Preparing:
				return context.getString(R.string.status_preparing);
			case Playing:
				return context.getString(R.string.status_playing);
			case Paused:
				return context.getString(R.string.status_paused);
			default:
				break;
		}
		if (cached.status == CacheItem.CacheStatus.QUEUED) {
			return context.getString(R.string.status_queued);
		}
		if (cached.status == CacheItem.CacheStatus.DOWNLOADING) {
			return context.getString(R.string.status_downloading);
		}
		// Empty for a track that is neither playing, queued, downloading nor downloaded.
		return cached.cached ? context.getString(R.string.status_downloaded) : "";
	}

	/**
	 * Adds the playback and download items that fit the row: download (and play) for a remote
	 * file not downloaded, cancel while it downloads, play, resume, pause and stop by the
	 * player's state, rewind when the track is under way or has a resume position, and delete for
	 * a downloaded copy; the download, cancel, rewind and delete items only on a screen that
	 * handles them.
	 */
	private void addRowItems(ContextMenu menu, int listIndex) {
		AudioItem item = playlist.getItem(listIndex);
		CacheItem cached = cacheItem(item);
		// QUEUED counts as downloading: both offer cancel, and neither offers download.
		boolean downloading = cached.status == CacheItem.CacheStatus.QUEUED
				|| cached.status == CacheItem.CacheStatus.DOWNLOADING;
		AudioService.PlaybackState state = playState(listIndex);
		boolean underway = state == AudioService.PlaybackState.Playing
				|| state == AudioService.PlaybackState.Paused;

		// The group is the action the screens dispatch on (11-13, 18 and 19 act on the cache,
		// 14-17 on playback), and the item id is the row index.
		if (cacheItemsHandled && item.isDownloadable() && !cached.cached && !downloading) {
			menu.add(11, listIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
			menu.add(12, listIndex, Menu.NONE, R.string.audio_context_menu_download);
		}
		if (cacheItemsHandled && downloading) {
			menu.add(13, listIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
		}
		if (state == AudioService.PlaybackState.Paused) {
			menu.add(15, listIndex, Menu.NONE, R.string.audio_context_menu_resume);
		} else if (state == AudioService.PlaybackState.Playing) {
			menu.add(16, listIndex, Menu.NONE, R.string.audio_context_menu_pause);
		} else {
			menu.add(14, listIndex, Menu.NONE, R.string.audio_context_menu_play);
		}
		if (underway) {
			menu.add(17, listIndex, Menu.NONE, R.string.audio_context_menu_stop);
		}
		// Rewind is also offered for a stopped track with a kept resume position, so it can start
		// over.
		if (cacheItemsHandled && (underway || cached.position > 0)) {
			menu.add(18, listIndex, Menu.NONE, R.string.audio_context_menu_rewind);
		}
		if (cacheItemsHandled && cached.cached) {
			menu.add(19, listIndex, Menu.NONE, R.string.audio_context_menu_delete_download);
		}
	}

	/**
	 * An inner class, so taps and menus reach this adapter's listeners and playlist.
	 */
	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView status;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			status = (TextView) row.findViewById(R.id.status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is -1 (NO_POSITION) while the row is out of step with the
			// adapter; the listener gets it as is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			// The screen's items are added first, so they head the menu.
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
			addRowItems(menu, getAdapterPosition());
		}
	}
}
