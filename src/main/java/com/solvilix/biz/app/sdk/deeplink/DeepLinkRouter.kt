package com.solvilix.biz.app.sdk.deeplink

import android.net.Uri
import com.solvilix.biz.common.BizActivity

/**
 * Hands a deep link to the first handler that takes it; false when none does.
 */
object DeepLinkRouter {

    private val handlers: List<DeepLinkHandler> = listOf(WebOpenHandler())

    @JvmStatic
    fun handle(activity: BizActivity, uri: Uri): Boolean {
        return handlers.any { it.handle(activity, uri) }
    }
}
