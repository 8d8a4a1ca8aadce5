package privacy;

import android.content.Context;

import com.solvilix.biz.app.sdk.home.user.privacy.PrivacySettings;

import privacyconfig.PrivacySettingsProvider;
import startup.Initializer;

/**
 * Publishes the app's privacy settings (enabled rows and click interceptor) for the privacy and
 * security screen.
 */
public class PrivacyInitializer implements Initializer {

    private final PrivacySettings privacySettings;

    public PrivacyInitializer(PrivacySettings privacySettings) {
        this.privacySettings = privacySettings;
    }

    @Override
    public void init(Context context) {
        PrivacySettingsProvider.INSTANCE.set(privacySettings);
    }
}
