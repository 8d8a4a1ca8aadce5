package privacyconfig

import com.solvilix.biz.app.sdk.home.user.privacy.PrivacySettings

/**
 * Holds the privacy settings the app published at start; every row enabled and no interceptor
 * until then.
 */
object PrivacySettingsProvider {

    @Volatile
    private var settings: PrivacySettings? = null

    fun set(settings: PrivacySettings?) {
        this.settings = settings
    }

    fun get(): PrivacySettings = settings ?: PrivacySettings.create()
}
