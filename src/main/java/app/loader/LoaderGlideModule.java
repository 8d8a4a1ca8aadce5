package app.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Puts the app's loaders in front of Glide's own: http(s) Uris through {@link HttpUriLoader},
 * file, resource and content Uris through {@link UriLoader}, and bitmaps and drawables handed in
 * as they are through {@link IdentityModelLoader}. Found by Glide through its meta-data entry in
 * the manifest.
 */
@SuppressWarnings("deprecation")
public final class LoaderGlideModule implements GlideModule {

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        ContentResolver resolver = context.getContentResolver();
        registry.prepend(Uri.class, InputStream.class, new UriLoader.InputStreamFactory(resolver))
                .prepend(Uri.class, ParcelFileDescriptor.class, new UriLoader.ParcelFileDescriptorFactory(resolver))
                .prepend(Uri.class, AssetFileDescriptor.class, new UriLoader.AssetFileDescriptorFactory(resolver))
                .prepend(Uri.class, InputStream.class, new HttpUriLoader.HttpUriLoaderFactory())
                .prepend(Bitmap.class, Bitmap.class, IdentityModelLoader.IdentityModelLoaderFactory.<Bitmap>getInstance())
                .prepend(Drawable.class, Drawable.class, IdentityModelLoader.IdentityModelLoaderFactory.<Drawable>getInstance());
    }
}
