/*
 * Returns the agreement URL from a replaceable static provider, falling back to a fixed default
 * when no provider is set or it yields null or an empty string.
 */
package app.web.config;

import android.text.TextUtils;

import androidx.annotation.Nullable;

public class AgreementUrlHolder {

    @Nullable
    private static AgreementUrlProvider urlProvider;

    public interface AgreementUrlProvider {
        @Nullable String getUrl();
    }

    public static String getAgreementUrl() {
        if (urlProvider != null) {
            String url = urlProvider.getUrl();
            if (!TextUtils.isEmpty(url)) return url;
        }
        return "https://web.studyapp.example/web/app/servicesagreement";
    }

    /**
     * Passing null removes the provider, so the default URL is used.
     */
    public static void setUrlProvider(@Nullable AgreementUrlProvider provider) {
        urlProvider = provider;
    }
}
