/*
 * Either a suspend function taking a ViewGroup and yielding an Outcome, or Hidden.
 */
package app.overlay

import android.view.ViewGroup

sealed class Overlay {
    class Showing(val show: suspend (ViewGroup) -> Outcome) : Overlay()

    object Hidden : Overlay()
}
