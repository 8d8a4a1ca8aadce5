package screenshot;

import android.net.Uri;

/**
 * Told of each screenshot the user takes while it is registered with {@link ScreenshotDetector}.
 */
public interface ScreenshotObserver {

    void onScreenshot(Uri uri);
}
