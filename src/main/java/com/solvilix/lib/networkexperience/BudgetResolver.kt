package com.solvilix.lib.networkexperience

object BudgetResolver {
  /**
   * Every limit takes the minimum except the cooldown, which takes the maximum; list order must
   * match create.
   */
  fun merge(globalBudget: BudgetConfig, ruleBudgetOverride: BudgetConfig): BudgetConfig = BudgetConfig.create(
    listOf(
      minOf(globalBudget.deviceDailyLimit, ruleBudgetOverride.deviceDailyLimit),
      maxOf(globalBudget.cooldownSeconds, ruleBudgetOverride.cooldownSeconds),
      minOf(globalBudget.dailyRequestLimit, ruleBudgetOverride.dailyRequestLimit),
      minOf(globalBudget.targetLimit, ruleBudgetOverride.targetLimit),
      minOf(globalBudget.systemMinuteLimit, ruleBudgetOverride.systemMinuteLimit),
      minOf(globalBudget.sameTargetMinuteLimit, ruleBudgetOverride.sameTargetMinuteLimit),
    ),
  )
}
