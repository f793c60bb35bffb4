/*
 * Extends PlaylistAdapter's row binding with a status line read from an audio cache. The cache may
 * arrive after construction through either setter, and every change rebinds all rows so the status
 * texts catch up. While the cache is null the status text is blank.
 */
package com.mivorio.dev455392.app1026522;

import android.content.Context;
import android.widget.TextView;

/**
 * The podcast page's list: a PlaylistAdapter whose rows also show each episode's download or play state
 * from the audio cache.
 */
public class TrackAdapter extends PlaylistAdapter {
    /** Marks a page whose list follows the player's state. */
    public interface AdapterPlaybackListener {
    }

    /** Marks a page whose list follows the download cache. */
    public interface AdapterCacheListener {
    }

    /**
     * May be null until a setter supplies a cache.
     */
    private AudioCacheInterface cache;

    public TrackAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
            Playlist playlist, AudioCacheService cache) {
        super(context, clickListener, contextMenuListener, playlist, R.layout.podcast_list_row);
        this.cache = cache;
    }

    public void setAudioCacheService(AudioCacheService cache) {
        // Delegates so that both setters refresh the list in the same way.
        setCacheInterface(cache);
    }

    public void setCacheInterface(AudioCacheInterface cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Every entry of the playlist must be an AudioItem, or the cast throws ClassCastException.
        AudioItem item = (AudioItem) get(position);
        TextView status = (TextView) holder.itemView.findViewById(R.id.status_text);
        // The status is looked up by the item's URL each time a row binds, so it is only as fresh
        // as the last rebind. The row layout must contain status_text.
        status.setText(cache != null ? cache.getStatus(item.url).getDisplayText(holder.itemView.getContext()) : "");
    }
}
