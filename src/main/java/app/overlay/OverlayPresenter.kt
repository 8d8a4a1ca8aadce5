/*
 * Suspends until it decides which Overlay applies for the given activity source.
 */
package app.overlay

interface OverlayPresenter {
    suspend fun present(activityProvider: ActivityProvider): Overlay
}
