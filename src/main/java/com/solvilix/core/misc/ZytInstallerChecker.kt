/*
 * Reports whether the app was installed by one specific installer package, comparing that name
 * with the installer that Android records for this app. A null context, or any exception while
 * reading the installer, yields false, so callers only ever get a plain boolean.
 */
package com.solvilix.core.misc

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import logging.Logger

object ZytInstallerChecker {

    @SuppressLint("NewApi")
    fun isInstalledFromZytStore(context: Context?) = if (context == null) {
        false
    } else try {
        context.run {
            val packageManager = packageManager
            val packageName = packageName
            // From API 30 (R) onward the name comes from getInstallSourceInfo. Older levels fall
            // back to getInstallerPackageName, which can also return null, and null never matches.
            val installerPackageName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                packageManager.getInstallerPackageName(packageName)
            }
            Logger.info("ZYTChecker", "Installer Package Name: $installerPackageName")
            "com.zhuoyi.appstore.lite" == installerPackageName
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Logger.error("ZYTChecker", "Exception occurred while checking installer package name")
        false
    }
}
