/*
 * Feeds a list view from a Playlist: the count and items come from the playlist, and getView fills
 * a row with the track's title and description. Only the row at the playlist's current index shows
 * a marker, coloured by the playback state the playlist holds. Since getView reads that state only
 * while drawing, a state change reaches the screen only after setPlaylist or another redraw. A
 * null playlist gives an empty list.
 */
package com.selrinex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * PlaylistAdapter shows the tracks of a Playlist in a list, one row per track, with the row
 * layout it is given (row_title, row_description and row_state). The row of the playlist's
 * current track is marked with the playback state the playlist holds.
 */
public class PlaylistAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayoutResId;
	private Playlist playlist;

	/** The playlist may be null until it is loaded; the list is then empty. */
	public PlaylistAdapter(Context context, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/** Shows another playlist, or the same one after a change, and redraws the list */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public int getCount() {
		// Read on every layout, so the count follows the playlist set most recently.
		return playlist != null ? playlist.size() : 0;
	}

	/** The AudioItem of the row, or null */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	public long getItemId(int position) {
		// Positions serve as ids, so ids are not stable when tracks move.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// A recycled row is reused as it is, so every branch below must set its texts and
			// visibility again.
			row = inflater.inflate(rowLayoutResId, parent, false);
		}
		AudioItem item = (AudioItem) getItem(position);
		TextView title = (TextView) row.findViewById(R.id.row_title);
		TextView description = (TextView) row.findViewById(R.id.row_description);
		TextView marker = (TextView) row.findViewById(R.id.row_state);
		if (item != null) {
			title.setText(item.getTitle());
			String text = item.getDescription();
			description.setText(text);
			// GONE frees the row's space when there is no description; null or "" both hide it.
			description.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
		}

		// Every row except the current one is treated as Stopped, whatever the playlist's state.
		AudioService.PlaybackState state = playlist != null && playlist.isCurrentIndex(position)
				? playlist.getPlayerState() : AudioService.PlaybackState.Stopped;
		if (state == AudioService.PlaybackState.Playing) {
			marker.setText(R.string.row_state_playing);
			marker.setTextColor(row.getResources().getColor(R.color.row_state_playing));
			marker.setVisibility(View.VISIBLE);
		} else if (state == AudioService.PlaybackState.Paused) {
			marker.setText(R.string.row_state_paused);
			marker.setTextColor(row.getResources().getColor(R.color.row_state_paused));
			marker.setVisibility(View.VISIBLE);
		} else if (state == AudioService.PlaybackState.Preparing) {
			marker.setText(R.string.row_state_preparing);
			marker.setTextColor(row.getResources().getColor(R.color.row_state_preparing));
			marker.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not
			// they show a state; Stopped and any other state end here.
			marker.setVisibility(View.INVISIBLE);
		}
		return row;
	}
}
