package hls;

import androidx.annotation.Nullable;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

/** Creates {@link ParsingLoadable.Parser playlist parsers}. */
@UnstableApi
public interface PlaylistParserFactory {

  /** Creates a new {@link HlsPlaylist Hls playlist} parser. */
  ParsingLoadable.Parser<HlsPlaylist> createParser();

  /**
   * Creates a new {@link HlsPlaylist Hls playlist} parser with cross-playlist parsing state.
   *
   * @param multivariantPlaylist The {@link HlsMultivariantPlaylist} for which the playlist parser
   *    is created.
   * @param previousMediaPlaylist The {@link HlsMediaPlaylist} to provide the parser with state from
   *     a previous parsing operation, or null if no previous playlist is available.
   */
  ParsingLoadable.Parser<HlsPlaylist> createParserForPlaylist(
      HlsMultivariantPlaylist multivariantPlaylist, @Nullable HlsMediaPlaylist previousMediaPlaylist);
}
