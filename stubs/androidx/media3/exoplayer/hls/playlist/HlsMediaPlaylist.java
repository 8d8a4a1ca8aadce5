package androidx.media3.exoplayer.hls.playlist;

import androidx.media3.common.StreamKey;

import java.util.List;

import hls.HlsPlaylist;

/**
 * Stand-in for media3's HLS module (media3-exoplayer-hls is not served): a media playlist, one
 * that lists the segments of a single stream.
 */
public final class HlsMediaPlaylist extends HlsPlaylist {

    public HlsMediaPlaylist(String baseUri, List<String> tags, boolean hasIndependentSegments) {
        super(baseUri, tags, hasIndependentSegments);
    }

    /** A media playlist is a single stream: stream keys leave it as it is. */
    @Override
    public HlsPlaylist copy(List<StreamKey> streamKeys) {
        return this;
    }
}
