package app.velvitix.feature.sync.ui

import java.time.Instant

/** Aggregate sync state shown on sync surfaces. */
data class SyncSurfaceUiState(
    val isAvailable: Boolean = false,
    val lastSuccessAt: Instant? = null,
    val pendingChangeCount: Int = 0,
    val isRunning: Boolean = false,
    val requiresLogin: Boolean = false,
    val clientOutdated: Boolean = false,
    val transportFailure: Boolean = false,
    val actionRequired: Boolean = false,
    val attentionRequired: Boolean = false,
    val conflictBadgeCount: Int = 0,
)
