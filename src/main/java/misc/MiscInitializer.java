package misc;

import android.content.Context;

import com.solvilix.biz.common.utils.StorageUtils;

import startup.Initializer;

/**
 * Sets up the app-wide helpers that need the application context, such as the storage directories.
 */
public class MiscInitializer implements Initializer {

    @Override
    public void init(Context context) {
        StorageUtils.init(context);
    }
}
