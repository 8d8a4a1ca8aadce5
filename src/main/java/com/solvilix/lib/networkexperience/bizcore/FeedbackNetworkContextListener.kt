package com.solvilix.lib.networkexperience.bizcore

/**
 * The bridge from a page's feedback to the network-experience runtime: the runtime installs one
 * listener (on the main thread, before a WebView opens); a feedback context id from the page is
 * handed to it, and nothing happens while none is installed.
 */
object FeedbackNetworkContextListener {
    @Volatile
    private var listener: ((String) -> Unit)? = null

    fun setListener(listener: (String) -> Unit) {
        this.listener = listener
    }

    /** Hands the page's feedback context id to the installed listener. */
    fun onFeedbackContext(contextId: String) {
        listener?.invoke(contextId)
    }
}
