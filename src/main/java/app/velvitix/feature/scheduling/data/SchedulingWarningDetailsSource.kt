/*
 * Declares a suspending lookup that turns warning fingerprints into SchedulingWarningDetails
 * records.
 */
package app.velvitix.feature.scheduling.data

import app.velvitix.feature.scheduling.domain.SchedulingWarningFingerprint

interface SchedulingWarningDetailsSource {
    suspend fun resolve(
        warnings: List<SchedulingWarningFingerprint>,
    ): List<SchedulingWarningDetails>
}
