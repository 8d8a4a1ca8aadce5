/*
 * At startup, initializes the web view factory with the given context and registers the
 * AnchorNavigator singleton for activity lifecycle callbacks across the whole application.
 */
package com.solvilix.biz.web

import android.app.Application
import android.content.Context
import anchor.AnchorNavigator
import startup.Initializer
import app.webview.WebViewFactory

class WebViewInitializer : Initializer {

    override fun init(context: Context) {
        val application = context.applicationContext as Application
        WebViewFactory.initialize(context)
        application.registerActivityLifecycleCallbacks(AnchorNavigator.getInstance())
    }
}
