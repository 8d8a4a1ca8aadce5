/*
 * ActivityProvider that always returns the Activity given at construction.
 */
package app.overlay

import android.app.Activity

class FixedActivityProvider(override val activity: Activity) : ActivityProvider
