/*
 * Records an I/O exception together with the stage where it occurred.
 */
package com.solvilix.lib.networkexperience

import java.io.IOException

internal data class FailureEvidence(val exception: IOException, val stage: FailureStage)
