/*
 * Walks one media item's URL list in order for the player's fallback logic, and forwards metadata
 * getters to the item.
 */
package app.player;

import androidx.annotation.RestrictTo;

import mc.MediaItemInfo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class PlaylistCursor {
    private final MediaItemInfo item;
    /**
     * Starts at -1 so that the first nextUrl returns index 0.
     */
    private int currentIndex = -1;
    private boolean looping = false;

    public PlaylistCursor(MediaItemInfo item) {
        this.item = item;
    }

    private String urlAt(int index) {
        // An out-of-range index returns null instead of throwing.
        if (index < 0 || index >= item.getUrls().size()) {
            return null;
        }
        return (String) item.getUrls().get(index);
    }

    public String getUrl() {
        return item.getUrl();
    }

    public MediaItemInfo getItem() {
        return item;
    }

    public String getTitle() {
        return item.getTitle();
    }

    public String getArtist() {
        return item.getArtist();
    }

    public String getAlbum() {
        return item.getAlbum();
    }

    /**
     * True only while the next index is inside the list, so it is false from the start when the
     * list is empty.
     */
    public boolean hasNext() {
        final int next = currentIndex + 1;
        return next >= 0 && next < item.getUrls().size();
    }

    /**
     * Advances before reading, and calls past the end keep incrementing and return null; with two
     * URLs, successive calls yield the first, the second, then null.
     */
    public String nextUrl() {
        return urlAt(++currentIndex);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }
}
