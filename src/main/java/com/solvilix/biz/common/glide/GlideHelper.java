/*
 * Wraps a Glide RequestManager in a builder that gathers a model, a target ImageView and
 * RequestOptions, then issues the load in start(). Each option call replaces mOptions with the
 * RequestOptions Glide returns, so the effects add up in call order. load and into only store
 * values. Nothing is requested until start(), which reads the target at that moment, so into must
 * come first.
 */
package com.solvilix.biz.common.glide;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

/**
 * One image load as a chain: what to load, how to show it, into which view, then start().
 */
public final class GlideHelper {

    private GlideHelper() {
    }

    public static Builder wrap(RequestManager manager) {
        return new Builder(manager);
    }

    public static final class Builder {
        private final RequestManager mManager;
        @Nullable
        private Object mModel;
        @Nullable
        private ImageView mTarget;
        /**
         * Starts as default options, so start() works even when no option method was called.
         */
        private RequestOptions mOptions = new RequestOptions();

        private Builder(RequestManager manager) {
            mManager = manager;
        }

        /**
         * A URL string, Uri, file or drawable resource id.
         */
        public Builder load(@Nullable Object model) {
            mModel = model;
            return this;
        }

        public Builder placeholder(@DrawableRes int resId) {
            mOptions = mOptions.placeholder(resId);
            return this;
        }

        public Builder placeholder(@Nullable Drawable drawable) {
            mOptions = mOptions.placeholder(drawable);
            return this;
        }

        public Builder error(@DrawableRes int resId) {
            mOptions = mOptions.error(resId);
            return this;
        }

        public Builder roundedCorners(int radiusPx) {
            mOptions = mOptions.transform(new RoundedCorners(radiusPx));
            return this;
        }

        public Builder centerCrop() {
            mOptions = mOptions.centerCrop();
            return this;
        }

        /**
         * false shows the image at once, without the cross-fade.
         */
        public Builder animate(boolean animate) {
            // true leaves the options untouched, so Glide's default cross-fade applies. It does
            // not undo an earlier false.
            if (!animate) mOptions = mOptions.dontAnimate();
            return this;
        }

        public Builder into(ImageView target) {
            mTarget = target;
            return this;
        }

        /**
         * Each call issues a new load with whatever model, options and target are set at that
         * moment.
         */
        public void start() {
            mManager.load(mModel).apply(mOptions).into(mTarget);
        }
    }
}
