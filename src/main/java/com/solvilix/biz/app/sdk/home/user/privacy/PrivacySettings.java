/*
 * Holds an immutable configuration for the privacy screen: which items are enabled, and an
 * optional interceptor that may swallow item clicks. It is made only through
 * PrivacySettingsBuilder, which starts with every item enabled and no interceptor. build copies
 * the builder's set, so later builder changes do not leak into an instance that is already built.
 */
package com.solvilix.biz.app.sdk.home.user.privacy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvilix.biz.common.BizActivity;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * 隐私与设置与安全组件
 *
 */
public final class PrivacySettings {

    @Nullable
    private final PrivacyInterceptor interceptor;

    private final Set<PrivacySettingsItem> enabledItems;

    @NonNull
    public static PrivacySettings create() {
        return new PrivacySettingsBuilder().build();
    }

    /**
     * With no interceptor this is always false, so every click proceeds to its action.
     */
    boolean shouldIntercept(@NonNull BizActivity activity, @NonNull PrivacySettingsItem item) {
        return null != interceptor && interceptor.intercept(activity, item);
    }

    public boolean isEnabled(@NonNull PrivacySettingsItem item) {
        return enabledItems.contains(item);
    }

    private PrivacySettings(PrivacySettingsBuilder builder) {
        // The builder's field is an EnumSet, so copyOf succeeds even when that set is empty.
        this.enabledItems = Collections.unmodifiableSet(EnumSet.copyOf(builder.enabledItems));
        this.interceptor = builder.interceptor;
    }

    public static final class PrivacySettingsBuilder {

        @Nullable
        private PrivacyInterceptor interceptor;

        private final EnumSet<PrivacySettingsItem> enabledItems;

        public PrivacySettingsBuilder() {
            this.enabledItems = EnumSet.allOf(PrivacySettingsItem.class);
        }

        @NonNull
        public PrivacySettings build() {
            return new PrivacySettings(this);
        }

        @NonNull
        public PrivacySettingsBuilder setInterceptor(@Nullable PrivacyInterceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        @NonNull
        public PrivacySettingsBuilder setEnabledItems(@NonNull Collection<PrivacySettingsItem> items) {
            this.enabledItems.clear();
            this.enabledItems.addAll(items);
            return this;
        }
    }

    /**
     * 隐私设置事件拦截器
     */
    public interface PrivacyInterceptor {
        /**
         * 拦截隐私设置事件
         * @param activity BizActivity
         * @param item 被点击的隐私设置项
         * @return true - 拦截点击事件
         */
        boolean intercept(@NonNull BizActivity activity, @NonNull PrivacySettingsItem item);
    }
}
