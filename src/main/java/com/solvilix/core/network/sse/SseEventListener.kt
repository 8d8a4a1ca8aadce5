/*
 * Receives the callbacks that SseClient forwards from one event stream: open, each message, close
 * and failure.
 */
package com.solvilix.core.network.sse

import okhttp3.Response

interface SseEventListener {

    fun onOpen(response: Response)

    fun onEvent(id: String?, type: String?, data: String)

    fun onClosed()

    fun onFailure(error: Throwable?, response: Response?)
}
