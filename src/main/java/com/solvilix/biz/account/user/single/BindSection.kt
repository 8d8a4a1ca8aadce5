package com.solvilix.biz.account.user.single

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

/**
 * SocialPickerSection needs createView to run before restoreState.
 */
interface BindSection {
    fun createView(parent: ViewGroup): View
    fun restoreState(bundle: Bundle?)
    fun unregisterEvents() {}
    fun onDestroy()
    /** Hides the section's loading indicator */
    fun hideIndicator()
    /** True when the section handled the back press itself. */
    fun onBackPressed(): Boolean = false
    fun onResume() {}
    fun onPause() {}
}
