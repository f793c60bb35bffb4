/*
 * Declares only the callback through which an item loader reports either the loaded track info or
 * a failed lookup's page and code.
 */
package com.mivorio.dev455392.app1026522;

/** Loads what is known of a playlist item, e.g. a live stream's status, for the track info of the audio pages. */
interface PlaylistItemLoader {
    /** Hears the item's info, or the page (the "html") and code of a failed lookup. */
    interface ItemListener {
        void onItemLoaded(AudioTrackInfo trackInfo);

        void onError(String html, int code);
    }
}
