package app.loader;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import load.Options;

/**
 * A {@link ModelLoader} for {@code http} and {@code https} {@link Uri}s that wraps the
 * {@link Uri} string in a {@link FileOperationsHolder} and delegates to the provided
 * {@link ModelLoader} for {@link FileOperationsHolder}s.
 *
 * @param <Data> The type of data that will eventually be obtained for the {@link Uri} from the
 *               {@link FileOperationsHolder} {@link ModelLoader}
 */
public class HttpUriLoader<Data> implements ModelLoader<Uri, Data> {
    /**
     * Only the exact lowercase strings "http" and "https" match, so a scheme in another case is
     * not handled.
     */
    private static final Set<String> SUPPORTED_SCHEMES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("http", "https")));

    private final ModelLoader<FileOperationsHolder, Data> urlLoader;

    public HttpUriLoader(ModelLoader<FileOperationsHolder, Data> urlLoader) {
        this.urlLoader = urlLoader;
    }

    @Override
    public ModelLoader.LoadData<Data> buildLoadData(@NonNull Uri uri, int width, int height,
                                                                  @NonNull Options options) {
        // The whole Uri text, including any query and fragment, is handed to the delegate
        // unchanged.
        FileOperationsHolder url = new FileOperationsHolder(uri.toString());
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
        public ModelLoader<Uri, InputStream> build(BindPhoneView multiFactory) {
            // The delegate is whatever multiFactory returns for FileOperationsHolder to
            // InputStream at build time, so its registration must exist before this runs.
            return new HttpUriLoader<>(multiFactory.build(FileOperationsHolder.class, InputStream.class));
        }
    }
}
