package mc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One item to play: its URLs in the order they are tried (the first is the item's URL, the rest
 * are fallbacks), what it is, and where its disk cache lives. Built with {@link Builder}.
 */
public final class MediaItemInfo {

    private final List<String> urls;
    private final String title;
    private final String artist;
    private final String album;
    private final String mimeType;
    private final String cacheKey;
    private final String cacheDirName;

    private MediaItemInfo(Builder builder) {
        this.urls = Collections.unmodifiableList(new ArrayList<>(builder.urls));
        this.title = builder.title;
        this.artist = builder.artist;
        this.album = builder.album;
        this.mimeType = builder.mimeType;
        this.cacheKey = builder.cacheKey;
        this.cacheDirName = builder.cacheDirName;
    }

    public List<String> getUrls() {
        return urls;
    }

    /**
     * The first URL, or null for an item without URLs.
     */
    public String getUrl() {
        return urls.isEmpty() ? null : urls.get(0);
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public String getCacheDirName() {
        return cacheDirName;
    }

    public static final class Builder {
        private final List<String> urls = new ArrayList<>();
        private String title;
        private String artist;
        private String album;
        private String mimeType;
        private String cacheKey;
        private String cacheDirName;

        /**
         * Adds a URL; each call adds one more, tried after the earlier ones.
         */
        public Builder url(String url) {
            urls.add(url);
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder artist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder album(String album) {
            this.album = album;
            return this;
        }

        public Builder mimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /**
         * The item is cached on disk only when both the key and the directory name are set.
         */
        public Builder cache(String cacheKey, String cacheDirName) {
            this.cacheKey = cacheKey;
            this.cacheDirName = cacheDirName;
            return this;
        }

        public MediaItemInfo build() {
            return new MediaItemInfo(this);
        }
    }
}
