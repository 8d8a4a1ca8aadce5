/*
 * Holds whether a rule is enabled and its budget override.
 */
package com.solvilix.lib.networkexperience

public class RuleSettings private constructor(public val isEnabled: Boolean, public val budgetOverride: BudgetConfig) {
    /**
     * Both flags must match, and the budgets are compared with BudgetConfig.isEquivalentTo rather
     * than equals.
     */
    internal fun matchesSettings(other: RuleSettings): Boolean =
        isEnabled == other.isEnabled && budgetOverride.isEquivalentTo(other.budgetOverride)

    public companion object {
        public val FACTORY: Factory = Factory()
    }

    public class Factory {
        public fun create(enabled: Boolean, budgetOverride: BudgetConfig): RuleSettings = RuleSettings(enabled, budgetOverride)
    }
}
