package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.feature.appointments.domain.AppointmentServiceLineSyncRules
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

class AppointmentMutations : AppointmentSchedulingMutator {

    /**
     * Inserts one appointment per start date, each with fresh ids for itself and its service lines.
     * The planned package is attached only to the dates it covers and is validated once, on the
     * first member that carries it.
     */
    private suspend fun VelvitixWriteScope.insertSeriesMembers(
        seriesId: UUID,
        values: AppointmentSeriesMemberValues,
        startDates: List<Instant>,
        plannedPackage: ClientPackage?,
        packageZoneId: ZoneId?
    ): AppointmentSeriesInsertResult {
        // Only dates the package covers get its id. With no package, or when the package check
        // returns null, the date is left out.
        val packageIncludedDates = startDates
            .filterTo(mutableSetOf()) { date ->
                plannedPackage?.includesUsageDate(date, packageZoneId) == true
            }
        // Ids are tracked across the whole series, so no two members or lines in one call share an
        // id.
        val usedAppointmentIds = mutableSetOf<UUID>()
        val usedServiceLineIds = mutableSetOf<UUID>()
        val inserted = ArrayList<Appointment>(startDates.size)
        val lines = mutableListOf<AppointmentServiceLine>()
        var packageValidated = false
        // The returns inside these lambdas leave insertSeriesMembers itself, so the first
        // rejection ends the whole series.
        startDates.forEach { startsAt ->
            val appointmentId = newUnusedAppointmentIdOrNull(usedAppointmentIds)
                ?: return AppointmentSeriesInsertResult.Rejected(
                    AppointmentMutationRejection.AppointmentIdConflict
                )
            usedAppointmentIds += appointmentId
            val appointment = values.prepareOrNull(
                appointmentId,
                startsAt,
                plannedPackage?.id?.takeIf { startsAt in packageIncludedDates },
                seriesId,
                now
            ) ?: return AppointmentSeriesInsertResult.Rejected(
                AppointmentMutationRejection.InvalidAppointmentData
            )
            // The package is checked once, against the first member that carries it. Later covered
            // members reuse that result.
            if (!packageValidated && appointment.plannedPackageId != null) {
                validateSeriesPackage(
                    appointment.id,
                    values.clientId,
                    appointment.startsAt,
                    plannedPackage,
                    packageZoneId
                )?.let { rejection ->
                    return AppointmentSeriesInsertResult.Rejected(rejection)
                }
                packageValidated = true
            }
            // Every member gets fresh line ids, but a conflict still reports the draft's own id.
            val draftLines = values.serviceLines.map { draft ->
                val lineId = newUnusedServiceLineIdOrNull(usedServiceLineIds)
                    ?: return AppointmentSeriesInsertResult.Rejected(
                        AppointmentMutationRejection.ServiceLineIdConflict(draft.id)
                    )
                usedServiceLineIds += lineId
                draft.copy(id = lineId)
            }
            // A new appointment has no stored lines, so the plan only holds inserts.
            val plan = AppointmentServiceLineSyncRules.planOrNull(
                appointmentId,
                draftLines,
                emptyList(),
                now
            ) ?: return AppointmentSeriesInsertResult.Rejected(
                AppointmentMutationRejection.InvalidAppointmentData
            )
            // Members inserted before a later rejection have already been written in this scope.
            inserted += insertAppointment(appointment)
            plan.insertLines.forEach { line ->
                lines += insertAppointmentServiceLine(line)
            }
        }
        return AppointmentSeriesInsertResult.Inserted(inserted.toList(), lines.toList())
    }

}
