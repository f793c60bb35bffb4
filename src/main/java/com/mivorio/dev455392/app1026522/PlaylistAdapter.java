/*
 * Binds a Playlist to a RecyclerView. getItemCount and get read the playlist, onCreateViewHolder
 * inflates the row layout given at construction, and onBindViewHolder fills each row's title and
 * state icon. Each RowHolder registers itself for taps and for context-menu creation, and passes
 * both on to the two listeners with its adapter position. setPlaylist swaps the data and redraws
 * every row, and a null playlist shows an empty list.
 */
package com.mivorio.dev455392.app1026522;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a Playlist's items, one row each (R.id.row_title, R.id.row_state): the title and, on the current item, the
 * playing or paused mark. A tap and a long-press (the context menu) reach the page's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called while a row's context menu is being built, so the page can add the items for that
     * position.
     */
    public interface ItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Layout inflated for every row; it must contain R.id.row_title and R.id.row_state, or
     * RowHolder's views are null when a row is bound.
     */
    private final int rowLayout;
    /**
     * May be null; getItemCount then returns 0, so RecyclerView binds no row while it is null and
     * onBindViewHolder needs no check of its own.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, since the new list may differ in length and order from the old one.
        notifyDataSetChanged();
    }

    /** The item shown at position, or null. */
    public Object get(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.get(position);
        // An item whose title is null or empty shows its url instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        // Only the current index gets a state; every other row gets null and so falls to the GONE
        // branch.
        AudioService.PlayerState state = playlist.isCurrentIndex(position) ? playlist.playerState : null;
        // Any other player state hides the mark, the same as a row that is not current.
        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Paused) {
            holder.state.setImageResource(state == AudioService.PlayerState.Playing
                    ? R.drawable.ic_play_arrow_black_24dp : R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // The icon is hidden here as well as shown above because holders are recycled, and a
            // reused row would otherwise keep an earlier row's icon.
            holder.state.setVisibility(View.GONE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time rather than at bind time, so it follows moves and
            // inserts made since the row was bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The framework calls this as a long-press builds the menu; the page's listener adds
            // its items for the row's current position.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
