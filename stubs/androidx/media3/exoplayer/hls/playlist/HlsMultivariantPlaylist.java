package androidx.media3.exoplayer.hls.playlist;

import androidx.media3.common.StreamKey;

import java.util.List;

import hls.HlsPlaylist;

/**
 * Stand-in for media3's HLS module (media3-exoplayer-hls is not served): a multivariant playlist,
 * one that lists the variant streams (#EXT-X-STREAM-INF).
 */
public final class HlsMultivariantPlaylist extends HlsPlaylist {

    public HlsMultivariantPlaylist(String baseUri, List<String> tags, boolean hasIndependentSegments) {
        super(baseUri, tags, hasIndependentSegments);
    }

    /** No variant list is kept here, so there is nothing to filter out. */
    @Override
    public HlsPlaylist copy(List<StreamKey> streamKeys) {
        return this;
    }
}
