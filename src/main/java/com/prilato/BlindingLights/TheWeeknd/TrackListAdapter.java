/*
 * Binds a list of AudioItems to plain padded TextViews, one row per track, and forwards each row's
 * tap with its item.
 */
package com.prilato.BlindingLights.TheWeeknd;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Shows the player screens' track titles; a tap hands the track to the listener. */
final class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Holder> {
	interface OnTrackClickListener {
		void onTrackClick(AudioItem item);
	}

	static final class Holder extends RecyclerView.ViewHolder {
		final TextView title;

		Holder(TextView title) {
			super(title);
			this.title = title;
		}
	}

	private final OnTrackClickListener listener;
	/**
	 * Starts empty so the count is zero before setTracks; after that it holds the caller's list
	 * itself, not a copy.
	 */
	private List<AudioItem> tracks = new ArrayList<AudioItem>();

	TrackListAdapter(OnTrackClickListener listener) {
		this.listener = listener;
	}

	void setTracks(List<AudioItem> tracks) {
		this.tracks = tracks;
		// Rebinds every row, since no finer change notice is given.
		notifyDataSetChanged();
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView title = new TextView(parent.getContext());
		title.setPadding(24, 24, 24, 24);
		return new Holder(title);
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		final AudioItem item = tracks.get(position);
		holder.title.setText(item.title);
		// Holders are recycled, so the click listener is reset on each bind to carry the item now
		// shown.
		holder.title.setOnClickListener(view -> listener.onTrackClick(item));
	}

	@Override
	public int getItemCount() {
		return tracks.size();
	}
}
