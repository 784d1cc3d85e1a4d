/*
 * Models the three results of reading the active work schedule: none configured, a usable snapshot
 * with its resolver and zone, or an invalid state with a reason.
 */
package app.velvitix.feature.scheduling.data

import app.velvitix.core.domain.scheduling.WorkScheduleResolver
import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot

import java.time.ZoneId

internal sealed interface ActiveWorkScheduleRead {

    data object Unconfigured : ActiveWorkScheduleRead

    data class Configured(
        val snapshot: WorkScheduleSnapshot,
        val resolver: WorkScheduleResolver,
        val zoneId: ZoneId,
    ) : ActiveWorkScheduleRead

    data class Invalid(val error: ActiveWorkScheduleReadError) : ActiveWorkScheduleRead
}
