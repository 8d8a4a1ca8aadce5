/*
 * Loads the installation ID once, at construction; if that throws, every snapshot returns null.
 * The user ID is fetched on each call, and any exception or pattern mismatch yields a null user
 * ID.
 */
package com.solvilix.lib.networkexperience

class RequestIdentityProvider(
    store: RequestIdentityStore,
    private val userId: () -> String?,
) : IdentitySnapshotSource {
    private val installationId = runCatching { store.loadOrCreateInstallationId() }.getOrNull()

    override fun snapshot(): RequestIdentitySnapshot? {
        val installationId = this.installationId ?: return null
        val userId = runCatching { this.userId.invoke() }.getOrNull()
            ?.takeIf { IDENTIFIER_PATTERN.matches(it) }
        return RequestIdentitySnapshot(
            installationId = installationId,
            userId = userId,
        )
    }
}
