package hls;

import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.offline.FilterableManifest;

import java.util.Collections;
import java.util.List;

/** Represents an HLS playlist. */
@UnstableApi
public abstract class HlsPlaylist implements FilterableManifest<HlsPlaylist> {

  /** The base uri. */
  public final String baseUri;

  /** Tags contained in the playlist. */
  public final List<String> tags;

  /**
   * Final like the other fields; subclasses pass it once through the constructor.
   */
  public final boolean hasIndependentSegments;

  /**
   * @param baseUri See {@link #baseUri}.
   * @param tags See {@link #tags}.
   */
  protected HlsPlaylist(String baseUri, List<String> tags, boolean hasIndependentSegments) {
    this.baseUri = baseUri;
    // A read-only view over the caller's list, not a copy, so later changes to that list still
    // show through.
    this.tags = Collections.unmodifiableList(tags);
    this.hasIndependentSegments = hasIndependentSegments;
  }

}
