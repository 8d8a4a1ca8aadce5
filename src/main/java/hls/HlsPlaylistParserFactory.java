/*
 * Supplies plain HlsPlaylistParser instances through the PlaylistParserFactory interface, either
 * fresh or seeded with a multivariant playlist and an optional earlier media playlist.
 */
package hls;

import androidx.annotation.Nullable;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

/** A factory for {@link HlsPlaylistParser} instances. */
@UnstableApi
public final class HlsPlaylistParserFactory implements PlaylistParserFactory {

  /**
   * Creates an instance.
   */
  public HlsPlaylistParserFactory() {}

  @Override
  public ParsingLoadable.Parser<HlsPlaylist> createParser() {
    return new HlsPlaylistParser();
  }

  @Override
  public ParsingLoadable.Parser<HlsPlaylist> createParserForPlaylist(
      HlsMultivariantPlaylist multivariantPlaylist, @Nullable HlsMediaPlaylist previousMediaPlaylist) {
    // Passing the previous media playlist lets the parser carry state over from the last parse; it
    // is null when no earlier playlist exists.
    return new HlsPlaylistParser(multivariantPlaylist, previousMediaPlaylist);
  }

}
