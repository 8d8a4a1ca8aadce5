/*
 * Models a budget reservation outcome as Allowed with a reservation id or Denial with a reason;
 * private constructors make each Factory.create the only way to build one.
 */
package com.solvilix.lib.networkexperience

sealed class BudgetDecision {
  class Allowed private constructor(val reservationId: String) : BudgetDecision() {
    /**
     * Leaves the reservation id out of the string.
     */
    override fun toString(): String = "NetworkDiagnosticBudgetReservationOutcome.Granted(<redacted>)"

    companion object Factory {
      fun create(reservationID: String): Allowed = Allowed(reservationID)
    }
  }

  class Denial private constructor(private val reason: NetworkDiagnosticBudgetDenialReason) : BudgetDecision() {
    override fun toString(): String = "NetworkDiagnosticBudgetReservationOutcome.Denied($reason)"

    companion object Factory {
      fun create(reason: NetworkDiagnosticBudgetDenialReason): Denial = Denial(reason)
    }
  }
}
