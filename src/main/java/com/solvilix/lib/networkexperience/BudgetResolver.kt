package com.solvilix.lib.networkexperience

object BudgetResolver {
  /**
   * Every limit takes the minimum except limit2, which takes the maximum; list order must match
   * create.
   */
  fun merge(globalBudget: BudgetLimits, ruleBudgetOverride: BudgetLimits): BudgetLimits = BudgetLimits.create(
    listOf(
      minOf(globalBudget.limit1, ruleBudgetOverride.limit1),
      maxOf(globalBudget.limit2, ruleBudgetOverride.limit2),
      minOf(globalBudget.limit3, ruleBudgetOverride.limit3),
      minOf(globalBudget.limit4, ruleBudgetOverride.limit4),
      minOf(globalBudget.limit5, ruleBudgetOverride.limit5),
      minOf(globalBudget.limit6, ruleBudgetOverride.limit6),
    ),
  )
}
