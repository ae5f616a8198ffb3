/*
 * RecyclerView adapter over a Playlist that binds each row's texts and shows a play or pause mark
 * on the list's current track, read from the list's playbackState. Clicks and long-press context
 * menus go back to the two listeners with the row's adapter position. The mark is read only when a
 * row is bound, so a change of playback state shows once the rows are redrawn.
 */
package com.ixlerel.dev5820.app759719;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist: the track's name and description, and on the list's current
 * track a mark that follows the list's playback state. The row layout must hold the ids
 * track_name, track_description and track_indicator.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null; the adapter then reports no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Shows another list (or none, with null).
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the old and new lists are not compared.
        notifyDataSetChanged();
    }

    /**
     * @return the track at the position, or null when the position is not in the list
     */
    public AudioItem get(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 for a null list.
        AudioItem item = playlist.get(position);

        holder.name.setText(item.name);
        holder.description.setText(item.description);

        int mark = 0;

        // Preparing counts as playing, so the play mark shows as soon as a track is chosen;
        // Stopped shows no mark.
        if (position == playlist.currentIndex()) {
            switch (playlist.playbackState) {
                case Preparing:
                case Playing:
                    mark = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    mark = android.R.drawable.ic_media_pause;
                    break;
                default:
                    break;
            }
        }

        if (mark != 0) {
            holder.indicator.setImageResource(mark);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            // Rows are recycled, so the previous mark is cleared explicitly; INVISIBLE keeps the
            // indicator's space so the row's text does not shift.
            holder.indicator.setImageDrawable(null);
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView name;
        final TextView description;
        final ImageView indicator;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.track_name);
            description = (TextView) itemView.findViewById(R.id.track_description);
            indicator = (ImageView) itemView.findViewById(R.id.track_indicator);

            itemView.setOnClickListener(this);
            // also makes the row long-clickable: a long press opens the context menu
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or the data reloaded; the listener receives that value as it is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
