/*
 * Feeds a RecyclerView from a private copy of a playlist's tracks. setPlaylist replaces the copy
 * and redraws the list. onCreateViewHolder inflates a two-line row and attaches the shared
 * listeners, and onBindViewHolder fills the row and tags it with the track it now shows.
 */
package com.garvovio.asia.fullbass;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a playlist's tracks, title and description, and hands a tapped or long-pressed
 * track's view, tagged with its AudioItem, to the screen's listeners.
 */
final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final View.OnClickListener clickListener;
    private final View.OnLongClickListener longClickListener;

    TrackAdapter(View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    /**
     * Copies the list, so later changes to the playlist's tracks only show after another call.
     */
    void setPlaylist(Playlist playlist) {
        tracks.clear();
        tracks.addAll(playlist.tracks);
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        // Listeners are attached once per created view. The tag set on binding tells them which
        // track a recycled row now holds.
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);
        return new TrackHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem track = tracks.get(position);
        holder.itemView.setTag(track);
        holder.title.setText(track.title);
        holder.description.setText(track.description);
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            // text1 and text2 are the two lines of simple_list_item_2, looked up once here instead
            // of on every bind.
            title = (TextView) view.findViewById(android.R.id.text1);
            description = (TextView) view.findViewById(android.R.id.text2);
        }
    }
}
