/*
 * Holds the prepared data for the day's appointment list and answers per-appointment questions by
 * looking them up in its maps and sets. Queries key on the appointment's id, or its clientId for
 * names. A missing entry gives null or false rather than an error. Callers fill only the
 * collections they need, since all but the first five default to empty.
 */
package app.velvitix.feature.today.ui

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.scheduling.AppointmentSeriesTailIndex
import app.velvitix.feature.today.domain.PastOpenAppointmentDay
import app.velvitix.feature.today.domain.TodayAppointmentAgenda
import java.time.Instant
import java.util.UUID

data class TodayAppointmentContent(
    val agenda: TodayAppointmentAgenda,
    val pastOpenDays: List<PastOpenAppointmentDay>,
    val firstTomorrowOpen: Appointment?,
    val hasLaterOpen: Boolean,
    val clientsById: Map<UUID, Client>,
    val packagesById: Map<UUID, ClientPackage> = emptyMap(),
    val packageUsagesByAppointmentId: Map<UUID, PackageUsage> = emptyMap(),
    val fullyPaidAppointmentIds: Set<UUID> = emptySet(),
    val appointmentLinkedPaymentEligibleIds: Set<UUID> = emptySet(),
    val seriesTailIndex: Map<UUID, Instant> = emptyMap(),
) {
    /**
     * Counts appointments across all past open days, so days with 2 and 3 open appointments give
     * 5.
     */
    val pastOpenCount: Int
        get() = pastOpenDays.sumOf { it.appointments.size }

    fun clientName(appointment: Appointment): String? =
        clientsById[appointment.clientId]?.name

    fun hasFollowingOpenSeriesMember(appointment: Appointment): Boolean =
        AppointmentSeriesTailIndex.hasFollowingOpenMember(appointment, seriesTailIndex)

    /**
     * A written-off package wins: when a usage exists and its package is known, WrittenOff returns
     * early. If the usage's package is not in packagesById, the planned package is tried instead,
     * giving Planned or null.
     */
    fun packageBadge(appointment: Appointment): TodayAppointmentPackageBadge? {
        packageUsagesByAppointmentId[appointment.id]
            ?.packageId
            ?.let(packagesById::get)
            ?.let { pkg -> return TodayAppointmentPackageBadge.WrittenOff(pkg.title) }

        return appointment.plannedPackageId
            ?.let(packagesById::get)
            ?.let { pkg -> TodayAppointmentPackageBadge.Planned(pkg.title) }
    }

    fun isFullyPaid(appointment: Appointment): Boolean =
        appointment.id in fullyPaidAppointmentIds

    fun canAddAppointmentLinkedPayment(appointment: Appointment): Boolean =
        appointment.id in appointmentLinkedPaymentEligibleIds
}
