package com.velrator.goods.wxapi

import androidx.lifecycle.viewmodel.CreationExtras
import com.solvilix.biz.payment.activity.BaseWXPayEntryActivity

class WXPayEntryActivity : BaseWXPayEntryActivity() {
    /**
     * View model creation extras for this activity are the interface default (empty) rather than
     * the inherited ones.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty
}
