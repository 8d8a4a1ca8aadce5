package androidx.media3.exoplayer.hls.playlist;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.ParserException;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import hls.HlsPlaylist;

/**
 * Stand-in for media3's HLS module (media3-exoplayer-hls is not served): reads an M3U8 playlist's
 * tags and tells a multivariant playlist (it has #EXT-X-STREAM-INF) from a media playlist.
 */
public final class HlsPlaylistParser implements ParsingLoadable.Parser<HlsPlaylist> {

    public HlsPlaylistParser() {
    }

    /** The playlists the parser would carry state from; this stand-in reads each file alone. */
    public HlsPlaylistParser(HlsMultivariantPlaylist multivariantPlaylist,
                             @Nullable HlsMediaPlaylist previousMediaPlaylist) {
    }

    @Override
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw ParserException.createForMalformedManifest("Input does not start with the #EXTM3U header.", null);
        }
        List<String> tags = new ArrayList<>();
        boolean multivariant = false;
        boolean independentSegments = false;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (!line.startsWith("#EXT")) {
                continue;
            }
            tags.add(line);
            multivariant |= line.startsWith("#EXT-X-STREAM-INF");
            independentSegments |= line.equals("#EXT-X-INDEPENDENT-SEGMENTS");
        }
        String baseUri = uri.toString();
        return multivariant
                ? new HlsMultivariantPlaylist(baseUri, tags, independentSegments)
                : new HlsMediaPlaylist(baseUri, tags, independentSegments);
    }
}
