/*
 * Reserves a diagnostic for one target, then opens a second ledger on the same directory and asks
 * again ten minutes later, showing that the cooldown is read back from disk.
 */
package com.solvilix.lib.networkexperience

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.UUID

/** A second diagnostic for the same target inside the cooldown is refused, also after a restart. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticBudgetTest {
    @Test
    fun sameTargetInsideCooldownIsRefused() {
        val dir = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "ledger-" + UUID.randomUUID())
        // The same six numbers, in the same order, as the diagnostic_budget in testConfig.
        val budget = BudgetConfig.create(listOf(3, 3600, 3000, 65536, 60, 10))
        val token = DeviceTokenGenerator.deriveToken(ByteArray(32), "goods", 1_700_000_000_000L)
        val target = ClassifiedTarget.create("apiv3.studyapp.example", "unmapped", RequestType.API, null)
        val ledger = NetworkDiagnosticBudgetLedger.create(dir) { UUID.randomUUID().toString() }
        assertTrue(ledger.isStorageAvailable)
        assertTrue(ledger.reserve(token, target, 1_700_000_000_000L, budget, budget) is BudgetDecision.Allowed)

        val restarted = NetworkDiagnosticBudgetLedger.create(dir) { UUID.randomUUID().toString() }
        // 1_700_000_600_000 is 600 000 ms, that is 600 s, after the first reservation, inside the
        // 3600-second cooldown, so the reopened ledger denies it.
        val second = restarted.reserve(token, target, 1_700_000_600_000L, budget, budget)
        assertEquals("NetworkDiagnosticBudgetReservationOutcome.Denied(SAME_TARGET_COOLDOWN)", second.toString())
    }
}
