package app.velvitix.core.domain.scheduling

import java.util.UUID

/**
 * Summarizes regular appointment series ids.
 *
 * upcomingCount counts the entries that belong to a regular series.
 * seriesCount counts the distinct recurrence series among those entries.
 */
data class RegularAppointmentTailCounts(
    val upcomingCount: Int,
    val seriesCount: Int,
) {

    companion object {
        /**
         * Equal to from(emptyList()), and also to any list made only of nulls.
         */
        val EMPTY: RegularAppointmentTailCounts = RegularAppointmentTailCounts(
            upcomingCount = 0,
            seriesCount = 0,
        )

        /**
         * Resolves the currently known regular series ids to a summary.
         * Null entries represent ordinary appointments and are ignored.
         */
        fun from(seriesIds: List<UUID?>): RegularAppointmentTailCounts {
            // The set removes repeated series. For example, [a, a, null, b] gives upcomingCount 3
            // and seriesCount 2.
            val activeSeriesIds = hashSetOf<UUID>()
            var upcomingCount = 0
            seriesIds.forEach { id ->
                if (id != null) {
                    upcomingCount += 1
                    activeSeriesIds += id
                }
            }
            return RegularAppointmentTailCounts(
                upcomingCount = upcomingCount,
                seriesCount = activeSeriesIds.size,
            )
        }
    }
}
