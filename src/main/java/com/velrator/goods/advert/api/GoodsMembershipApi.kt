/*
 * Declares the Retrofit endpoint that fetches switch benefits as an RxJava Observable, along with
 * Keep-annotated response models whose fields are exposed through JvmField; callers read the list
 * through compatObjects.
 */
package com.velrator.goods.advert.api

import androidx.annotation.Keep
import kotlin.jvm.JvmField
import retrofit2.http.GET
import rx.Observable

interface GoodsMembershipApi {

    @GET("/goods/api/v1/membership/switch-benefits")
    fun getSwitchBenefits(): Observable<SwitchBenefits>

    @Keep
    class SwitchBenefits {

        @JvmField
        var objects: List<SwitchBenefit>? = null

        @JvmField
        var data: SwitchBenefits? = null

        /**
         * 兼容 objects 直接返回或包在 data 中的两种结构
         */
        fun compatObjects(): List<SwitchBenefit>? {
            // The top-level objects list wins; only when it is null is the nested data list used,
            // one level deep.
            return objects ?: data?.objects
        }
    }

    @Keep
    class SwitchBenefit {

        // 功能特定代码
        @JvmField
        var benefitCode: String? = null

        // 权益状态
        @JvmField
        var status: String? = null
    }
}
