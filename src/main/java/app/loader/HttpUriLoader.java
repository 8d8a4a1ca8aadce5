package app.loader;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

/**
 * A {@link ModelLoader} for {@code http} and {@code https} {@link Uri}s that wraps the
 * {@link Uri} string in a {@link GlideUrl} and delegates to the provided
 * {@link ModelLoader} for {@link GlideUrl}s.
 *
 * @param <Data> The type of data that will eventually be obtained for the {@link Uri} from the
 *               {@link GlideUrl} {@link ModelLoader}
 */
public class HttpUriLoader<Data> implements ModelLoader<Uri, Data> {
    /**
     * Only the exact lowercase strings "http" and "https" match, so a scheme in another case is
     * not handled.
     */
    private static final Set<String> SUPPORTED_SCHEMES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("http", "https")));

    private final ModelLoader<GlideUrl, Data> urlLoader;

    public HttpUriLoader(ModelLoader<GlideUrl, Data> urlLoader) {
        this.urlLoader = urlLoader;
    }

    @Override
    public ModelLoader.LoadData<Data> buildLoadData(@NonNull Uri uri, int width, int height,
                                                                  @NonNull Options options) {
        // The whole Uri text, including any query and fragment, is handed to the delegate
        // unchanged.
        GlideUrl url = new GlideUrl(uri.toString());
        return urlLoader.buildLoadData(url, width, height, options);
    }

    @Override
    public boolean handles(@NonNull Uri uri) {
        // A relative Uri has a null scheme and is rejected.
        return SUPPORTED_SCHEMES.contains(uri.getScheme());
    }

    /**
     * Builds {@link HttpUriLoader}s that load {@link InputStream}s for {@code http} and
     * {@code https} {@link Uri}s.
     */
    public static class HttpUriLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {
        @Override
        public void teardown() {
            // Do nothing.
        }

        @NonNull
        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // The delegate is whatever multiFactory returns for GlideUrl to
            // InputStream at build time, so its registration must exist before this runs.
            return new HttpUriLoader<>(multiFactory.build(GlideUrl.class, InputStream.class));
        }
    }
}
