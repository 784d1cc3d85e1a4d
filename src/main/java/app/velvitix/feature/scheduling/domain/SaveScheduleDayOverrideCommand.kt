/*
 * Immutable request to save a day override for one schedule date, with an override id, kind and
 * interval list supplied by the caller.
 */
package app.velvitix.feature.scheduling.domain

import app.velvitix.core.domain.model.ScheduleDayOverrideKind
import java.util.UUID

data class SaveScheduleDayOverrideCommand(
    val scheduleId: UUID,
    val overrideId: UUID,
    val localDate: String,
    val kind: ScheduleDayOverrideKind,
    val intervals: List<DayOverrideIntervalCommand>,
)
