/*
 * Turns appointments and calendar blocks into one blocker record that keeps the source's id and
 * its interval. Each single-item factory returns null when the item's blocksScheduling flag is
 * false. The list factory applies both factories and keeps only the non-null results.
 */
package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.time.InstantInterval

data class SchedulingBlocker(
    val source: SchedulingBlockerSource,
    val interval: InstantInterval,
) {
    companion object {
        fun fromOrNull(appointment: Appointment): SchedulingBlocker? {
            if (!appointment.blocksScheduling) return null

            return SchedulingBlocker(
                source = SchedulingBlockerSource.Appointment(appointment.id),
                interval = appointment.interval,
            )
        }

        fun fromOrNull(calendarBlock: CalendarBlock): SchedulingBlocker? {
            if (!calendarBlock.blocksScheduling) return null

            return SchedulingBlocker(
                source = SchedulingBlockerSource.CalendarBlock(calendarBlock.id),
                interval = calendarBlock.interval,
            )
        }

        fun from(appointments: List<Appointment>, calendarBlocks: List<CalendarBlock>): List<SchedulingBlocker> {
            // The output lists every appointment blocker in input order, then every calendar-block
            // blocker in input order. Empty input lists simply add nothing.
            return buildList {
                for (appointment in appointments) {
                    val blocker = fromOrNull(appointment)
                    if (blocker != null) {
                        add(blocker)
                    }
                }
                for (calendarBlock in calendarBlocks) {
                    val blocker = fromOrNull(calendarBlock)
                    if (blocker != null) {
                        add(blocker)
                    }
                }
            }
        }
    }
}
