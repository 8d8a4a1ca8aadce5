package com.velrator.goods.wxapi

import androidx.lifecycle.o_2
import androidx.lifecycle.viewmodel.CreationExtras
import com.solvilix.biz.payment.activity.BaseWXPayEntryActivity

class WXPayEntryActivity : BaseWXPayEntryActivity() {
    /**
     * View model creation extras for this activity come from o_2.a rather than the inherited
     * default.
     */
    override fun getDefaultViewModelCreationExtras(): CreationExtras =
        o_2.a(this)
}
