package hls;

import androidx.annotation.Nullable;
import androidx.media3.common.StreamKey;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.offline.FilteringManifestParser;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

import java.util.List;

/** A factory for filtered {@link HlsPlaylistParser} instances. */
@UnstableApi
public final class FilteringPlaylistParserFactory implements PlaylistParserFactory {

  private final PlaylistParserFactory factory;
  /**
   * Stored by reference, so later changes to the caller's list affect parsers created afterwards.
   */
  private final List<StreamKey> streamKeys;

  /**
   * Creates an instance.
   *
   * @param factory The {@link PlaylistParserFactory} used to create the delegate parser.
   * @param streamKeys A list of {@link StreamKey}s used to filter playlists.
   */
  public FilteringPlaylistParserFactory(PlaylistParserFactory factory, List<StreamKey> streamKeys) {
    this.factory = factory;
    this.streamKeys = streamKeys;
  }

  @Override
  public ParsingLoadable.Parser<HlsPlaylist> createParser() {
    // The delegate parses first; the wrapper then copies the result with only the given stream
    // keys, and an empty list leaves it unfiltered.
    return new FilteringManifestParser<>(factory.createParser(), streamKeys);
  }

  @Override
  public ParsingLoadable.Parser<HlsPlaylist> createParserForPlaylist(
      HlsMultivariantPlaylist multivariantPlaylist, @Nullable HlsMediaPlaylist previousMediaPlaylist) {
    // Same wrapping, so the multivariant and previous playlists reach the delegate unchanged.
    return new FilteringManifestParser<>(
        factory.createParserForPlaylist(multivariantPlaylist, previousMediaPlaylist), streamKeys);
  }

}
