/*
 * A TextureView that hands its texture's Surface to a player through IVideoView and sizes itself
 * to the video's display aspect ratio. A Surface is created when the texture becomes available and
 * released when it is destroyed, and the surface listener is told each time. The player's
 * setVideoSize sets the ratio, and onMeasure then shrinks one side of the given space to match it.
 */
package com.solvilix.tools.media.widget.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A {@link TextureView} that shows a player's video, keeping the video's aspect ratio inside the
 * space it is given.
 */
public class VideoView extends TextureView implements IVideoView, TextureView.SurfaceTextureListener {

    /**
     * Non-null only between the texture becoming available and being destroyed.
     */
    private Surface surface;
    private SurfaceListener listener;
    /**
     * Stays 0 until setVideoSize is first called; while it is not positive, onMeasure keeps the
     * default size.
     */
    private float aspectRatio;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    @Override
    public void setVideoSize(int width, int height, float pixelWidthHeightRatio) {
        // Display ratio, for example width 1280, height 720 and pixel ratio 1 give about 1.78.
        float ratio = width * pixelWidthHeightRatio / height;
        // Layout is requested only when the ratio changes, so repeated reports of the same size
        // cost nothing.
        if (ratio != aspectRatio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Nullable
    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public void setSurfaceListener(@Nullable SurfaceListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio <= 0) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Shrinks whichever side is too long: a 1000 by 1000 space with ratio 1.78 becomes 1000 by
        // 562.
        if (width > height * aspectRatio) {
            width = (int) (height * aspectRatio);
        } else {
            height = (int) (width / aspectRatio);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        // A listener set after this point is not called back and must read getSurface instead.
        if (listener != null) {
            listener.onSurfaceChanged(surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture texture) {
        // The listener hears null before the release, so it can detach while the surface is still
        // valid.
        if (listener != null) {
            listener.onSurfaceChanged(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture texture) {
    }
}
