/*
 * Gives every caller the same design width of 360 dp. The context is not read; each call returns a
 * new Config holding that value.
 */
package com.solvilix.core.screen;

import android.content.Context;

/**
 * The width, in density-independent units, that the app's layouts are designed for.
 */
public final class ScaleProvider {

    private static final float DEFAULT_DESIGN_WIDTH = 360f;

    public static final ScaleProvider instance = new ScaleProvider();

    public Config getConfig(Context context) {
        return new Config(DEFAULT_DESIGN_WIDTH);
    }

    public static final class Config {
        private final float mDesignWidth;

        Config(float designWidth) {
            mDesignWidth = designWidth;
        }

        public float getDesignWidth() {
            return mDesignWidth;
        }
    }
}
