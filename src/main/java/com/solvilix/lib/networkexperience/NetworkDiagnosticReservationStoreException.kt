/*
 * An exception that carries a store failure reason and puts that reason's name in its message;
 * because the constructor is private, instances come only from create.
 */
package com.solvilix.lib.networkexperience

class NetworkDiagnosticReservationStoreException private constructor(
  internal val reason: NetworkDiagnosticReservationStoreFailureReason,
) : Exception("diagnostic reservation store failure: ${reason.name}") {
  companion object {
    fun create(reason: NetworkDiagnosticReservationStoreFailureReason): NetworkDiagnosticReservationStoreException =
      NetworkDiagnosticReservationStoreException(reason)
  }
}
