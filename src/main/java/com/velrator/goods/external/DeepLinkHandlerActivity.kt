/*
 * Sends the launching intent's URI to DeepLinkRouter, and opens the home screen instead when the
 * intent has no URI or the router returns false.
 */
package com.velrator.goods.external

import android.os.Bundle
import app.runtime.AppRuntime
import com.solvilix.biz.app.sdk.deeplink.DeepLinkRouter
import com.solvilix.biz.common.BizActivity

class DeepLinkHandlerActivity : BizActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uri = intent.data
        if (uri == null || !DeepLinkRouter.handle(this, uri)) {
            AppRuntime.goToHome(context)
        }
    }
}
