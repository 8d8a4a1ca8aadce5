/*
 * Glide model loader for file, android.resource and content Uris that reads data through a
 * ContentResolver. Each of the three nested factories is both the ModelLoaderFactory that Glide
 * registers and the UriDataFetcherFactory the loader calls back into:
 * build(MultiModelLoaderFactory) wraps the factory itself in a new UriLoader, and buildLoadData
 * later asks that same factory for one fetcher per Uri. The factories differ only in which library
 * fetcher they create, and that choice decides whether the data is an AssetFileDescriptor, a
 * ParcelFileDescriptor or an InputStream.
 */
package app.loader;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.AssetFileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.FileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.StreamLocalUriFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

/**
 * 一个 {@link ModelLoader} ，从 {@link ContentResolver} 中根据 {@link Uri} 读取数据
 * @param <Data> 返回的数据类型比如 {@link AssetFileDescriptor}、{@link ParcelFileDescriptor} 或 {@link java.io.InputStream}
 */
public class UriLoader<Data> implements ModelLoader<Uri, Data> {

    /**
     * handles compares the scheme by exact, case-sensitive string match; a Uri with no scheme
     * yields null, which is not in the set, so it is rejected, and http or https Uris go to other
     * loaders.
     */
    private static final Set<String> SUPPORTED_SCHEMES = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(ContentResolver.SCHEME_FILE,
                    ContentResolver.SCHEME_ANDROID_RESOURCE,
                    ContentResolver.SCHEME_CONTENT)));
    /**
     * One fetcher factory serves every load this loader builds, and it holds the ContentResolver
     * its fetchers use.
     */
    private final UriDataFetcherFactory<Data> fetcherFactory;

    /**
     * 使用给定的工厂构造一个 {@link UriLoader}
     *  @param factory a factory to use to build {@link DataFetcher}s for the given
     *          {@link Uri}s.
     */
    public UriLoader(UriDataFetcherFactory<Data> factory) {
        this.fetcherFactory = factory;
    }

    @Override
    public ModelLoader.LoadData<Data> buildLoadData(@NonNull Uri uri, int width, int height,
                                                                  @NonNull Options options) {
        // The Uri alone is the cache key, so width, height and options do not change which cached
        // result is reused.
        return new ModelLoader.LoadData<>(new ObjectKey(uri), fetcherFactory.build(uri));
    }

    @Override
    public boolean handles(@NonNull Uri uri) {
        return SUPPORTED_SCHEMES.contains(uri.getScheme());
    }

    /**
     * A factory for data fetchers
     * @param <Data> The type of data returned for an asset ({@link AssetFileDescriptor},
     * {@link ParcelFileDescriptor} or {@link InputStream}).
     */
    public interface UriDataFetcherFactory<Data> {
        /**
         * Returns a {@link DataFetcher} for the given {@link Uri}
         */
        DataFetcher<Data> build(Uri uri);
    }

    /**
     * Loads {@link AssetFileDescriptor}s from {@link Uri}s.
     */
    public static final class AssetFileDescriptorFactory
            implements ModelLoaderFactory<Uri, AssetFileDescriptor>, UriDataFetcherFactory<AssetFileDescriptor> {
        /**
         * Kept for the factory's lifetime and passed to every fetcher it creates.
         */
        private final ContentResolver contentResolver;

        public AssetFileDescriptorFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public DataFetcher<AssetFileDescriptor> build(Uri uri) {
            // Data arrives as an AssetFileDescriptor, which carries an offset and length into the
            // underlying file.
            return new AssetFileDescriptorLocalUriFetcher(contentResolver, uri);
        }

        @Override
        public ModelLoader<Uri, AssetFileDescriptor> build(
                MultiModelLoaderFactory multiFactory) {
            // multiFactory is not consulted, so this loader needs no other registration to exist
            // before it is built.
            return new UriLoader<>(this);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }


    /**
     * Loads {@link ParcelFileDescriptor}s from {@link Uri}s.
     */
    public static class ParcelFileDescriptorFactory
            implements ModelLoaderFactory<Uri, ParcelFileDescriptor>, UriDataFetcherFactory<ParcelFileDescriptor> {
        private final ContentResolver contentResolver;

        public ParcelFileDescriptorFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public DataFetcher<ParcelFileDescriptor> build(Uri uri) {
            // Data arrives as a ParcelFileDescriptor opened from the resolver for this Uri.
            return new FileDescriptorLocalUriFetcher(contentResolver, uri);
        }

        @Override
        @NonNull
        public ModelLoader<Uri, ParcelFileDescriptor> build(MultiModelLoaderFactory multiFactory) {
            // Wraps this factory, so the fetcher chosen in build(Uri) above is the one every load
            // uses.
            return new UriLoader<>(this);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    /**
     * Loads {@link InputStream}s from {@link Uri}s.
     */
    public static class InputStreamFactory
            implements ModelLoaderFactory<Uri, InputStream>, UriDataFetcherFactory<InputStream> {
        private final ContentResolver contentResolver;

        public InputStreamFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public DataFetcher<InputStream> build(Uri uri) {
            // Data arrives as an InputStream read through the resolver for this Uri.
            return new StreamLocalUriFetcher(contentResolver, uri);
        }

        @NonNull
        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // Same pattern as the other factories: the loader calls back into this object for each
            // Uri.
            return new UriLoader<>(this);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
