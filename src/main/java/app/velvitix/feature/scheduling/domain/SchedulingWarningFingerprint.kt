package app.velvitix.feature.scheduling.domain

import app.velvitix.core.domain.time.InstantInterval

/**
 * Exact warning identity for confirmation acceptance.
 */
data class SchedulingWarningFingerprint(
    val source: SchedulingWarningSourceFingerprint,
    val interval: InstantInterval,
)
