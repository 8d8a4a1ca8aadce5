package com.solvilix.core.apm.webview.blankchecker

/**
 * What one enhanced blank check found: both checks, the network probes run between them, their
 * costs, the error strings the listener had collected, and the uploaded screenshots.
 */
data class BlankCheckResult(
    val isFirstBlank: Boolean,
    val isSecondBlank: Boolean,
    val networkResults: List<NetworkDetectResult>,
    val firstCheckCost: Long,
    val networkCost: Long,
    val secondCheckCost: Long,
    val url: String,
    val extra: String?,
    val scene: String?,
    val detail: String?,
    val firstSnapshotUrl: String?,
    val secondSnapshotUrl: String?
) {
    data class NetworkDetectResult(
        val url: String,
        val success: Boolean,
        val cost: Long,
        val errorMessage: String?
    )
}
