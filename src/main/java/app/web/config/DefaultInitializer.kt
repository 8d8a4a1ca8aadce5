/*
 * Startup initializer that only applies the WebView configuration at init; the OAID and
 * privacy-accepted hooks just call the interface defaults.
 */
package app.web.config

import android.content.Context
import startup.Initializer

class DefaultInitializer : Initializer {

    override fun init(application: Context) {
        WebViewConfigurator().configure()
    }

    override fun initWhenOAIDReady(
        application: Context,
        oaid: String?
    ) {
        super.initWhenOAIDReady(application, oaid)
    }

    override fun initWhenPrivacyAccepted(application: Context) {
        super.initWhenPrivacyAccepted(application)
    }
}
