/*
 * Describes how a config candidate is chosen as a fixed set of string settings. The constructor is
 * private, so v1 is the only way to get an instance.
 */
package com.solvilix.lib.networkexperience

import java.util.Collections

class ConfigSelectionPolicy private constructor(
    private val selectionStrategy: String,
    private val matchDimensions: List<String>,
    private val tieBreaker: String,
    private val onInvalid: String
) {
    companion object {
        /**
         * The match dimensions are wrapped unmodifiable, so the list can't be changed through the
         * policy.
         */
        fun v1(): ConfigSelectionPolicy = ConfigSelectionPolicy(
            selectionStrategy = "highest",
            matchDimensions = Collections.unmodifiableList(
                listOf("target", "diagnostic_type_or_route", "network_cohort", "platform", "version")
            ),
            tieBreaker = "most_matching_dimensions",
            onInvalid = "reject_entire_config"
        )
    }
}
