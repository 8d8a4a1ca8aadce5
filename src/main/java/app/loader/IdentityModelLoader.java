/*
 * Glide model loader that hands the model object back as its own data, with no I/O. The factory's
 * build returns one shared loader; buildLoadData keys each load by the model through ObjectKey and
 * pairs it with a fetcher that delivers that same object in loadData. Loader and factory each keep
 * one raw-typed static instance that getInstance casts to the caller's type parameter.
 */
package app.loader;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

/**
 * 直接把 Model 本身作为数据返回的加载器
 */
public class IdentityModelLoader<Model> implements ModelLoader<Model, Model> {

    private static final IdentityModelLoader<?> INSTANCE = new IdentityModelLoader<>();

    @SuppressWarnings("WeakerAccess")
    @Deprecated
    public IdentityModelLoader() {
    }

    @SuppressWarnings("unchecked")
    public static <T> IdentityModelLoader<T> getInstance() {
        // The unchecked cast holds because the loader keeps no typed state, so every T can share
        // this one object.
        return (IdentityModelLoader<T>) INSTANCE;
    }

    @Override
    public boolean handles(@NonNull Model model) {
        // Accepts every model, so wherever it is registered it matches any model of that type.
        return true;
    }

    @Override
    public ModelLoader.LoadData<Model> buildLoadData(@NonNull Model model, int width, int height, @NonNull Options options) {
        // ObjectKey relies on the model's equals and hashCode, so two equal models share cached
        // results.
        return new ModelLoader.LoadData<>(new ObjectKey(model), new IdentityDataFetcher<>(model));
    }

    public static class IdentityModelLoaderFactory<Model> implements ModelLoaderFactory<Model, Model> {

        private static final IdentityModelLoaderFactory<?> INSTANCE = new IdentityModelLoaderFactory<>();

        @SuppressWarnings("WeakerAccess")
        @Deprecated
        public IdentityModelLoaderFactory() {
        }

        @SuppressWarnings("unchecked")
        public static <Model> IdentityModelLoaderFactory<Model> getInstance() {
            return (IdentityModelLoaderFactory<Model>) INSTANCE;
        }


        @Override
        @NonNull
        public ModelLoader<Model, Model> build(MultiModelLoaderFactory multiFactory) {
            return IdentityModelLoader.getInstance();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    private static class IdentityDataFetcher<Model> implements DataFetcher<Model> {
        private final Model model;

        IdentityDataFetcher(Model model) {
            this.model = model;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public Class<Model> getDataClass() {
            // Reports the model's runtime class, which may be a subclass of the declared type.
            return (Class<Model>) model.getClass();
        }

        @Override
        public void cleanup() {
            // Do nothing
        }

        @Override
        public void cancel() {
            // Do nothing
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataFetcher.DataCallback<? super Model> callback) {
            // Delivers the data on the calling thread before returning, so cancel has nothing left
            // to stop.
            callback.onDataReady(model);
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }
}
