/*
 * Exposes System.currentTimeMillis as one shared no-argument function that returns epoch
 * milliseconds on each call.
 */
package com.solvilix.lib.networkexperience

import kotlin.jvm.internal.FunctionReferenceImpl

private object CreateClockRef : FunctionReferenceImpl(0, System::class.java, "currentTimeMillis", "currentTimeMillis()J", 0), () -> Any? {
    override fun invoke(): Long = System.currentTimeMillis()
}
