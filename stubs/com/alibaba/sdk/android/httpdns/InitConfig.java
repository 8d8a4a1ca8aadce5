/*
 * Stand-in for the Alibaba Cloud HTTPDNS SDK (not served by any registry). Lookups go through the
 * system resolver, so every answer is marked as coming from local DNS.
 */
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

public final class InitConfig {

    final int timeoutMillis;

    private InitConfig(Builder builder) {
        timeoutMillis = builder.mTimeoutMillis;
    }

    public static final class Builder {
        private int mTimeoutMillis = 2000;

        public Builder setContext(Context context) {
            return this;
        }

        public Builder setSecretKey(String secretKey) {
            return this;
        }

        public Builder setEnableHttps(boolean enable) {
            return this;
        }

        public Builder setEnableExpiredIp(boolean enable) {
            return this;
        }

        public Builder setEnableCacheIp(boolean enable) {
            return this;
        }

        public Builder setEnableDegradationLocalDns(boolean enable) {
            return this;
        }

        public Builder setPreResolveAfterNetworkChanged(boolean enable) {
            return this;
        }

        public Builder setTimeoutMillis(int timeoutMillis) {
            mTimeoutMillis = timeoutMillis;
            return this;
        }

        public Builder enableCrashDefend(boolean enable) {
            return this;
        }

        public Builder enableObservable(boolean enable) {
            return this;
        }

        /**
         * This stub ignores the account id and keeps only the timeout (2000 ms by default); every
         * other setter is a no-op, while the SDK applies those settings.
         */
        public InitConfig buildFor(String accountId) {
            return new InitConfig(this);
        }
    }
}
