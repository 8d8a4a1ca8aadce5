/*
 * Holds the settings of the login screen: required app credentials, visual resources, colour,
 * footer, which login methods are enabled and the third-party sign-in names. A caller fills a
 * Builder through chained setters, each returning the same Builder, then calls build(). The
 * resulting LoginConfig only exposes read accessors, and they read straight from that Builder's
 * fields. Fields left unset keep the Builder's initial values, so a config built from the
 * constructor arguments alone has every login method enabled, PHONE then WECHAT as primary
 * methods, and the default colour.
 */
package com.solvilix.biz.account.user.sdk.login;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

public class LoginConfig {

    /**
     * The Builder is kept by reference, not copied, so any setter called on it after build()
     * changes what this config's getters return, and two configs built from one Builder share the
     * same state.
     */
    private Builder builder;

    LoginConfig(@NonNull Builder builder) {
        this.builder = builder;
    }

    public enum PrimaryMethod {
        PHONE,
        WECHAT
    }

    public enum OneStepMode {
        GRAYSCALE,
        SHANYAN_ONLY,
    }

    public int getBackgroundRes() {
        return builder.backgroundRes;
    }

    public String getTitle() {
        return builder.title;
    }

    public String getAppId() {
        return builder.appId;
    }

    @NonNull
    public OneStepMode getOneStepMode() {
        return builder.oneStepMode;
    }

    @NonNull
    public List<PrimaryMethod> getPrimaryMethods() {
        return builder.primaryMethods;
    }

    @ColorInt
    public int getResolvedColor() {
        // customColor stays null until setCustomColor is called, so without that call this returns
        // defaultColor, which is 0xFF28BEA0 unless setDefaultColor changed it; after
        // setCustomColor(c) it returns c whatever the default is.
        return builder.customColor == null ? builder.defaultColor : builder.customColor;
    }

    public String getScope() {
        return builder.scope;
    }

    public int getLayoutRes() {
        return builder.layoutRes;
    }

    @NonNull
    public String getFooterText() {
        return builder.footerText;
    }

    @DrawableRes
    public int getIconRes() {
        return builder.iconRes;
    }

    @ColorInt
    public int getDefaultColor() {
        return builder.defaultColor;
    }

    public String getAppKey() {
        return builder.appKey;
    }

    public String getRedirectUri() {
        return builder.redirectUri;
    }

    public boolean isOneClickEnabled() {
        return builder.oneClickEnabled;
    }

    public boolean isPasswordEnabled() {
        return builder.passwordEnabled;
    }

    public boolean isQqEnabled() {
        return builder.qqEnabled;
    }

    public boolean isSmsEnabled() {
        return builder.smsEnabled;
    }

    public boolean isWechatEnabled() {
        return builder.wechatEnabled;
    }

    public boolean isWeiboEnabled() {
        return builder.weiboEnabled;
    }

    /** The name the account server knows this app's WeChat sign-in by. */
    public String getWechatAppName() {
        return builder.wechatAppName;
    }

    public String getQqAppName() {
        return builder.qqAppName;
    }

    public String getWeiboAppName() {
        return builder.weiboAppName;
    }

    public static class Builder {

        private final String appKey;
        private final String redirectUri;
        private final String scope;
        private final String appId;

        /**
         * Resource ids start at -1 until a setter stores a real id; no setter checks the value it
         * is given.
         */
        @DrawableRes
        private int backgroundRes = -1;
        @LayoutRes
        private int layoutRes = -1;

        @NonNull
        private String footerText = "海螺";
        @DrawableRes
        private int iconRes = -1;

        @ColorInt
        private int defaultColor = 0xFF28BEA0;
        private String title;
        /**
         * Boxed so that null can mean no custom colour was chosen; see getResolvedColor.
         */
        private Integer customColor;

        private boolean oneClickEnabled = true;
        @NonNull
        private OneStepMode oneStepMode = OneStepMode.GRAYSCALE;

        private boolean wechatEnabled = true;
        private boolean qqEnabled = true;

        private boolean weiboEnabled = true;
        private boolean passwordEnabled = true;
        private boolean smsEnabled = true;
        private String wechatAppName;
        private String qqAppName;
        private String weiboAppName;

        /**
         * Arrays.asList gives a fixed-size list, and getPrimaryMethods hands it out as is, so
         * callers that add or remove entries get UnsupportedOperationException.
         */
        @NonNull
        private List<PrimaryMethod> primaryMethods = Arrays.asList(PrimaryMethod.PHONE, PrimaryMethod.WECHAT);

        /**
         * The four values are stored as given, without null checks, and cannot change after
         * construction.
         */
        public Builder(String appKey, String redirectUri, String scope, String appId) {
            this.appKey = appKey;
            this.redirectUri = redirectUri;
            this.scope = scope;
            this.appId = appId;
        }

        /**
         * Footer text and icon are always set together; there is no setter for only one of them.
         */
        public Builder setFooter(@NonNull String footerText, @DrawableRes int iconRes) {
            this.footerText = footerText;
            this.iconRes = iconRes;
            return this;
        }

        public Builder setDefaultColor(@ColorInt int defaultColor) {
            this.defaultColor = defaultColor;
            return this;
        }

        public Builder setBackgroundRes(@DrawableRes int backgroundRes) {
            this.backgroundRes = backgroundRes;
            return this;
        }

        public LoginConfig build() {
            return new LoginConfig(this);
        }

        /**
         * Replaces all five switches at once, in the order WeChat, QQ, Weibo, password, SMS;
         * one-click login has its own setter.
         */
        public Builder setEnabledLogins(boolean wechatEnabled, boolean qqEnabled, boolean weiboEnabled, boolean passwordEnabled, boolean smsEnabled) {
            this.wechatEnabled = wechatEnabled;
            this.qqEnabled = qqEnabled;
            this.weiboEnabled = weiboEnabled;
            this.passwordEnabled = passwordEnabled;
            this.smsEnabled = smsEnabled;
            return this;
        }

        public Builder setOneClickEnabled(boolean oneClickEnabled) {
            this.oneClickEnabled = oneClickEnabled;
            return this;
        }

        /**
         * Stores the caller's list itself, so later changes to that list show through
         * getPrimaryMethods.
         */
        public Builder setPrimaryMethods(@NonNull List<PrimaryMethod> primaryMethods) {
            this.primaryMethods = primaryMethods;
            return this;
        }

        public Builder setCustomColor(@ColorInt int customColor) {
            this.customColor = customColor;
            return this;
        }

        /**
         * The names the account server knows this app's third-party sign-ins by.
         */
        public Builder setSocialAppNames(String wechatAppName, String qqAppName, String weiboAppName) {
            this.wechatAppName = wechatAppName;
            this.qqAppName = qqAppName;
            this.weiboAppName = weiboAppName;
            return this;
        }

        public Builder setLayoutRes(@LayoutRes int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }
    }
}
