/*
 * Extension entry point that hands straight to fetchSplashAdvert and returns its outcome
 * unchanged.
 */
package com.solvilix.biz.advert.splash

import android.view.ViewGroup
import app.overlay.ActivityProvider
import app.overlay.Outcome

internal suspend fun SolvilixAd.prepareSplash(host: ActivityProvider, group: ViewGroup): Outcome = fetchSplashAdvert(host, group)
