/*
 * Splash lifecycle callbacks taking the activity; onCreate also receives the launch Intent and
 * saved state, either possibly null.
 */
package com.solvilix.core.splash

import android.content.Intent
import android.os.Bundle

interface SplashHook {
    fun onResume(activity: SplashActivity)
    fun onCreate(activity: SplashActivity, intent: Intent?, savedInstanceState: Bundle?)
    fun onPause(activity: SplashActivity)
    fun onDestroy(activity: SplashActivity)
}
