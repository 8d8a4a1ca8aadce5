/*
 * Two-step creation: createProvider returns a provider, which then builds a non-null
 * ActivityResultHandler for each activity.
 */
package app.result;

import android.app.Activity;

import androidx.annotation.NonNull;

public interface ResultHandlerFactory {

    @NonNull
    ResultHandlerProvider createProvider();

    interface ResultHandlerProvider {

        @NonNull
        ActivityResultHandler createHandler(Activity activity);
    }
}
