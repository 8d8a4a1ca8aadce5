package com.solvilix.tools.media.widget.video;

import android.view.Surface;

import androidx.annotation.Nullable;

/**
 * A view a player draws video into: it hands out its surface and takes the video's size.
 */
public interface IVideoView {

    void setVideoSize(int width, int height, float pixelWidthHeightRatio);

    /**
     * The current surface, or null while the view has none.
     */
    @Nullable
    Surface getSurface();

    /**
     * Told each time the surface comes or goes; null detaches.
     */
    void setSurfaceListener(@Nullable SurfaceListener listener);

    interface SurfaceListener {
        void onSurfaceChanged(@Nullable Surface surface);
    }
}
