/*
 * Lists the possible outcomes of an initialization request.
 */
package com.solvilix.lib.networkexperience

enum class InitializationResult {
    ENABLED,
    ALREADY_INITIALIZED,
    DISABLED_NON_MAIN_PROCESS,
    REJECTED_CONFLICT,
}
