/*
 * Models the result of resolving one day: working with time ranges, a day off, or unconfigured.
 * Only Working can carry ranges; the other two always expose an empty list.
 */
package app.velvitix.core.domain.scheduling

import java.util.UUID

sealed interface ResolvedWorkday {
    val ranges: List<LocalTimeRange>

    data class Working(
        val revisionId: UUID,
        val overrideId: UUID?,
        override val ranges: List<LocalTimeRange>,
    ) : ResolvedWorkday

    data class DayOff(
        val revisionId: UUID,
        val overrideId: UUID?,
    ) : ResolvedWorkday {
        override val ranges: List<LocalTimeRange> = emptyList()
    }

    data object Unconfigured : ResolvedWorkday {
        override val ranges: List<LocalTimeRange> = emptyList()
    }
}
