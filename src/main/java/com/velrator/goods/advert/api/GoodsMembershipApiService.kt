/*
 * Wraps the membership API in a lazily built, process-wide singleton and reduces the benefit list
 * to a single ad-free flag.
 */
package com.velrator.goods.advert.api

import android.content.Context
import com.solvilix.base.http.SBClient
import rx.Observable

class GoodsMembershipApiService private constructor(
    private val api: GoodsMembershipApi
) {

    fun isAdFree(): Observable<Boolean> = api.getSwitchBenefits()
        .map { switchBenefits ->
            val list = switchBenefits?.compatObjects()
            // True only when some entry has code AD_FREE and status IN_USE; a null response, null
            // list or empty list gives false.
            return@map list?.any { it.benefitCode == "AD_FREE" && it.status == "IN_USE" } ?: false
        }

    companion object {

        @Volatile
        private var instance: GoodsMembershipApiService? = null

        @JvmStatic
        operator fun get(context: Context): GoodsMembershipApiService {
            // The volatile read skips the lock once the instance exists, and the second check
            // inside the lock stops two threads from building two services.
            return instance ?: synchronized(this) {
                instance ?: run {
                    // The application context keeps the static instance from holding a short-lived
                    // Context.
                    val api = SBClient.getInstanceV3(context.applicationContext).client
                        .create(GoodsMembershipApi::class.java)
                    GoodsMembershipApiService(api).also { instance = it }
                }
            }
        }
    }

}
