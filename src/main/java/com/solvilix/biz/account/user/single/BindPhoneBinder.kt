package com.solvilix.biz.account.user.single

/**
 * Where a section's event subscriptions are released when it leaves the screen. The sections of
 * this app subscribe to no events, so there is nothing to release.
 */
object BindPhoneBinder {
    fun unbind(section: BindSection) {}
}
