package com.solvilix.biz.account.user.single

/**
 * 重绑定流程所需的参数。
 */
data class RebindParams(
    val providerUserId: String,
    val nickname: String,
    val avatarUrl: String?,
    val checkinDaysNum: Int,
    val phone: String?,
    val supportSkip: Boolean,
    val trackType: String,
)
