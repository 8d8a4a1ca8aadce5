/*
 * Two-valued result that a shown overlay's function returns: Confirmed or Cancelled.
 */
package app.overlay

sealed class Outcome {
    object Confirmed : Outcome()

    object Cancelled : Outcome()
}
