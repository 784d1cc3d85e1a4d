/*
 * Plans the daily unclosed-appointment reminder: nextDeliveryOrNull picks the next reminder
 * instant after a given moment, unclosedCount counts open appointments ending by that instant, and
 * notificationOrNull turns the count and local date into message copy. A null from either planning
 * step means no reminder is sent.
 */
package app.velvitix.feature.reminders.domain

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId

/** Pure daily delivery and open-appointment accounting for unclosed reminders. */
object UnclosedAppointmentReminderPlanner {
    data class Delivery(
        val localDate: ScheduleDate,
        val deliveryAt: Instant
    )

    data class Notification(
        val localDate: ScheduleDate,
        val copyId: String,
        val body: String,
        val appointmentCount: Int
    )

    fun nextDeliveryOrNull(
        after: Instant,
        reminderTime: AppointmentReminderTime,
        zoneId: ZoneId
    ): Delivery? = try {
        /**
         * Starts on the local date of after. For example, with after at 18:30 and an 18:00
         * reminder, today's 18:00 fails and tomorrow's 18:00 is chosen. An exact tie also moves to
         * the next day because isAfter is strict.
         */
        var candidateDate = after.atZone(zoneId).toLocalDate()
        var delivery: Delivery? = null
        repeat(DELIVERY_SEARCH_DAYS) {
            // Once a delivery is found, the remaining iterations do nothing, so the first
            // qualifying day wins.
            if (delivery != null) return@repeat
            val candidateInstant = candidateDate.atTime(reminderTime.hour, reminderTime.minute)
                .atZone(zoneId)
                .toInstant()
            val localDate = ScheduleDate.fromInstantOrNull(candidateInstant, zoneId)
            if (candidateInstant.isAfter(after) && localDate != null) {
                delivery = Delivery(localDate = localDate, deliveryAt = candidateInstant)
            } else {
                candidateDate = candidateDate.plusDays(1)
            }
        }
        delivery
    } catch (_: DateTimeException) {
        null
    } catch (_: ArithmeticException) {
        null
    }

    /**
     * Counts distinct open appointments whose scheduled end is not later than
     * [deliveryAt].
     */
    fun unclosedCount(appointments: List<Appointment>, deliveryAt: Instant): Int = appointments.asSequence()
        .distinctBy(Appointment::id)
        .count { appointment ->
            !appointment.isDeleted &&
                appointment.status in OPEN_STATUSES &&
                !appointment.endsAt.isAfter(deliveryAt)
        }

    fun notificationOrNull(
        appointmentCount: Int,
        localDate: ScheduleDate
    ): Notification? {
        // A zero or negative count produces no notification.
        if (appointmentCount <= 0) return null
        val variant = UnclosedAppointmentReminderMessage.variantFor(localDate)
        return Notification(
            localDate = localDate,
            copyId = variant.copyId,
            body = variant.body(appointmentCount),
            appointmentCount = appointmentCount
        )
    }

    private val OPEN_STATUSES = setOf(AppointmentStatus.REQUESTED, AppointmentStatus.CONFIRMED)
    private const val DELIVERY_SEARCH_DAYS = 3
}
