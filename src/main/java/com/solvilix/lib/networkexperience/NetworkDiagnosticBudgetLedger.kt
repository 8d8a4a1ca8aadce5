/*
 * Reserves a diagnostic attempt in a fixed order. It validates the request, merges the global and
 * rule budgets, and hashes the device token and the target into SHA-256 hex digests. Then, while
 * holding a lock on a coordinator buffer, it checks stored records and in-memory minute entries
 * before appending a new record. The device daily count and the same-target cooldown are read from
 * the reservation store's snapshot. The per-minute limits are read from the coordinator's items,
 * which are pruned to the last 60 seconds on each attempt. The coordinator is looked up by the
 * store's path, and a fresh buffer is used when there is no store or path.
 */
package com.solvilix.lib.networkexperience

import java.io.File
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID

/**
 * Reserves network diagnostic attempts against per-device, per-target and
 * per-minute budgets.
 */
class NetworkDiagnosticBudgetLedger private constructor(
    noBackupRoot: File,
    onOperation: (NetworkDiagnosticReservationStoreFileOperation) -> Unit,
    private val reservationIdProvider: () -> String
) {
    /**
     * Catching Throwable means any failure while creating the store leaves it null instead of
     * failing construction, and reserve then answers STORAGE_UNAVAILABLE for every valid, enabled
     * request.
     */
    private val reservationStore: NetworkDiagnosticReservationStore? = try {
        NetworkDiagnosticReservationStore.create(noBackupRoot, onOperation)
    } catch (_: Throwable) {
        null
    }

    /**
     * One object serves both as the lock taken in reserve and as the holder of the minute
     * reservations counted in tryReserve.
     */
    private val coordinator: ObservationBuffer =
        reservationStore?.path?.let { NetworkDiagnosticBudgetCoordinatorRegistry.coordinatorFor(it) }
            ?: ObservationBuffer()

    val isStorageAvailable: Boolean
        get() = reservationStore != null

    fun reserve(
        dailyDeviceToken: DeviceToken,
        target: ClassifiedTarget,
        nowEpochMillis: Long,
        globalBudget: BudgetConfig,
        ruleBudgetOverride: BudgetConfig
    ): BudgetDecision {
        // The host is lowercased with a fixed locale, so both validation and the target digest
        // ignore the device's default locale and the host's case.
        val normalizedHost = target.host.lowercase(java.util.Locale.US)
        // A request fails validation if the token text does not match its pattern or the token's
        // day differs from formatReservationDay(nowEpochMillis).
        if (!isValidRequest(
                dailyDeviceToken,
                normalizedHost,
                target.routeId,
                nowEpochMillis,
                globalBudget,
                ruleBudgetOverride
            )
        ) {
            return denial(NetworkDiagnosticBudgetDenialReason.INVALID_INPUT)
        }

        val resolvedBudget = BudgetResolver.merge(globalBudget, ruleBudgetOverride)
        // After merging, a zero in any of these three limits disables diagnostics outright, before
        // storage is even consulted.
        if (
            resolvedBudget.deviceDailyLimit == 0 ||
            resolvedBudget.systemMinuteLimit == 0 ||
            resolvedBudget.sameTargetMinuteLimit == 0
        ) {
            return denial(NetworkDiagnosticBudgetDenialReason.DISABLED)
        }

        val store = reservationStore
            ?: return denial(NetworkDiagnosticBudgetDenialReason.STORAGE_UNAVAILABLE)
        // The two digests use different prefixes, so the same text hashed as a token and as a
        // target gives different digests, and only digests reach the stored record.
        val tokenDigest = diagnosticBudgetDigest(
            "mne|network-diagnostic-budget|daily-token|v1|${dailyDeviceToken.dailyDeviceToken}"
        )
        val targetDigest = diagnosticBudgetDigest(
            "mne|network-diagnostic-budget|target|v1|$normalizedHost|${target.routeId}"
        )

        // Checking and appending under one lock keeps two concurrent calls sharing this
        // coordinator from both passing a count that leaves room for only one more.
        synchronized(coordinator) {
            return tryReserve(
                store,
                dailyDeviceToken,
                tokenDigest,
                targetDigest,
                nowEpochMillis,
                resolvedBudget
            )
        }
    }

    override fun toString(): String = "NetworkDiagnosticBudgetLedger(<redacted>)"

    private fun tryReserve(
        store: NetworkDiagnosticReservationStore,
        dailyDeviceToken: DeviceToken,
        tokenDigest: String,
        targetDigest: String,
        nowEpochMillis: Long,
        resolvedBudget: BudgetConfig
    ): BudgetDecision {
        val records = store.snapshot(nowEpochMillis).getOrNull()?.records
            ?: return denial(NetworkDiagnosticBudgetDenialReason.STORAGE_UNAVAILABLE)
        pruneMinuteReservations(nowEpochMillis)

        // Only records for this token digest on the token's day are counted, so with
        // deviceDailyLimit 3 the fourth reservation that day is denied.
        val deviceLimitReached = records.count {
            it.dailyDeviceTokenDigest == tokenDigest &&
                it.deviceTokenDay == dailyDeviceToken.deviceTokenDay
        } >= resolvedBudget.deviceDailyLimit
        if (deviceLimitReached) {
            return denial(NetworkDiagnosticBudgetDenialReason.DEVICE_DAILY_LIMIT)
        }

        // With cooldownSeconds 3600 the window is 3,600,000 ms, and a record at exactly now minus
        // 3,600,000 is not greater than the start, so it no longer blocks the target.
        val cooldownStart = nowEpochMillis.saturatingSubtract(
            resolvedBudget.cooldownSeconds * 1_000L)
        val targetLimitReached = records.any {
            it.targetDigest == targetDigest && it.timestampMillis > cooldownStart
        }
        if (targetLimitReached) {
            return denial(NetworkDiagnosticBudgetDenialReason.SAME_TARGET_COOLDOWN)
        }

        // Target cooldown is durable; minute counters are process-memory only.
        if (coordinator.items.size >= resolvedBudget.systemMinuteLimit) {
            return denial(NetworkDiagnosticBudgetDenialReason.SYSTEM_MINUTE_LIMIT)
        }
        // This count covers only minute entries for this target, while the check above counts
        // entries for all targets.
        if (coordinator.items.count { it.targetDigest == targetDigest } >=
            resolvedBudget.sameTargetMinuteLimit
        ) {
            return denial(NetworkDiagnosticBudgetDenialReason.SAME_TARGET_MINUTE_LIMIT)
        }

        // If the provider throws, the request is denied before anything is written.
        val candidateId = try {
            reservationIdProvider()
        } catch (_: Exception) {
            return denial(NetworkDiagnosticBudgetDenialReason.INVALID_INPUT)
        }
        if (!isValidUuid(candidateId)) {
            return denial(NetworkDiagnosticBudgetDenialReason.INVALID_INPUT)
        }
        // The id is lowercased before the duplicate check and storage, and the case-insensitive
        // match also catches stored ids in other cases.
        val normalizedId = candidateId.lowercase(java.util.Locale.US)
        // Reject an id that is already used by a stored reservation.
        if (records.any { it.reservationId.equals(normalizedId, ignoreCase = true) }) {
            return denial(NetworkDiagnosticBudgetDenialReason.INVALID_INPUT)
        }

        val record = ReservationEntry.create(
            reservationID = normalizedId,
            dailyDeviceTokenDigest = tokenDigest,
            targetDigest = targetDigest,
            deviceTokenDay = dailyDeviceToken.deviceTokenDay,
            timestampMillis = nowEpochMillis
        ) ?: return denial(NetworkDiagnosticBudgetDenialReason.INVALID_INPUT)

        // The minute entry is added only after a successful append, so a failed write uses no
        // minute budget.
        if (store.append(record, nowEpochMillis).isFailure) {
            return denial(NetworkDiagnosticBudgetDenialReason.STORAGE_UNAVAILABLE)
        }

        coordinator.items.add(
            NetworkDiagnosticMinuteReservation(
                reservedAtEpochMillis = nowEpochMillis,
                targetDigest = targetDigest
            )
        )
        return BudgetDecision.Allowed.create(normalizedId)
    }

    /**
     * An entry exactly 60,000 ms old is removed; at now 120,000, entries reserved at 60,000 or
     * earlier are dropped.
     */
    private fun pruneMinuteReservations(nowEpochMillis: Long) {
        val minuteStart = nowEpochMillis.saturatingSubtract(60_000L)
        coordinator.items.removeAll { it.reservedAtEpochMillis <= minuteStart }
    }

    private fun isValidRequest(
        dailyDeviceToken: DeviceToken,
        normalizedHost: String,
        routeId: String,
        nowEpochMillis: Long,
        globalConfig: BudgetConfig,
        ruleOverride: BudgetConfig
    ): Boolean = dailyTokenPattern.matches(dailyDeviceToken.dailyDeviceToken) &&
        dailyDeviceToken.deviceTokenDay == formatReservationDay(nowEpochMillis) &&
        isValidHostname(normalizedHost) &&
        idPattern.matches(routeId) &&
        isValidBudget(globalConfig) &&
        isValidBudget(ruleOverride)

    /**
     * A single field out of range fails the whole request as INVALID_INPUT, for example
     * cooldownSeconds 1800. A limit of 0 is in range, which lets the DISABLED check in reserve
     * apply.
     */
    private fun isValidBudget(config: BudgetConfig): Boolean = config.deviceDailyLimit in 0..3 &&
        config.cooldownSeconds in 3_600..86_400 &&
        config.dailyRequestLimit in 100..3_000 &&
        config.targetLimit in 0..65_536 &&
        config.systemMinuteLimit in 0..1_200 &&
        config.sameTargetMinuteLimit in 0..300

    private fun isValidHostname(host: String): Boolean {
        // The host must be ASCII only, so the letter and digit checks below see only ASCII
        // characters.
        if (host.isEmpty() || host.length > 253 || host.any { it.code > 0x7f }) return false
        // Splitting on dots makes "a..b" and a trailing dot fail through the empty label. Each
        // label has 1 to 63 characters, letters or digits at both ends, and hyphens only inside.
        return host.split('.').all { label ->
            label.isNotEmpty() &&
                label.length <= 63 &&
                label.first().isLetterOrDigit() &&
                label.last().isLetterOrDigit() &&
                label.all { it.isLetterOrDigit() || it == '-' }
        }
    }

    companion object {
        /**
         * Passes an empty operation callback, so this factory observes no store file operations.
         */
        fun create(
            noBackupRoot: File,
            reservationIDProvider: () -> String
        ): NetworkDiagnosticBudgetLedger =
            NetworkDiagnosticBudgetLedger(
                noBackupRoot = noBackupRoot,
                onOperation = {},
                reservationIdProvider = reservationIDProvider
            )

        /**
         * A valid token is "d1_" followed by exactly 43 characters.
         */
        private val dailyTokenPattern = Regex("^d1_[A-Za-z0-9_-]{43}$")
        private val idPattern = Regex("^[A-Za-z0-9._:-]{1,128}$")
        private val uuidPattern = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
            RegexOption.IGNORE_CASE
        )

        /**
         * The pattern accepts versions 1 to 5 with variant digits 8 to b. The text must also come
         * back unchanged, ignoring case, after a round trip through UUID.fromString.
         */
        private fun isValidUuid(value: String): Boolean {
            if (!uuidPattern.matches(value)) return false
            return runCatching { UUID.fromString(value).toString().equals(value, ignoreCase = true) }
                .getOrDefault(false)
        }

        private fun denial(reason: NetworkDiagnosticBudgetDenialReason): BudgetDecision.Denial =
            BudgetDecision.Denial.create(reason)

        /**
         * Each byte becomes two lowercase hex digits, giving a 64-character digest.
         */
        private fun diagnosticBudgetDigest(payload: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(payload.toByteArray(StandardCharsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
