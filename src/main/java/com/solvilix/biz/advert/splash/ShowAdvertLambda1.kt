/*
 * Cancellation handler that removes the splash without resuming the continuation.
 */
package com.solvilix.biz.advert.splash

internal class ShowAdvertLambda1(private val ad: SolvilixAd) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        ad.dismissSplash(null)
    }
}
