package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.scheduling.AppointmentSeriesPackagePlan
import app.velvitix.core.domain.scheduling.AppointmentSeriesReschedule
import app.velvitix.feature.appointments.domain.AppointmentEditorSubmission
import app.velvitix.feature.appointments.domain.AppointmentSchedulingValidation

internal class AppointmentMutations : AppointmentSchedulingMutator {

    /**
     * Moves the edited appointment and its future open following members by one shift, computed in
     * the series display zone. Any failure rejects the whole edit, so no member update is staged.
     */
    private suspend fun VelvitixWriteScope.stageFollowingMoves(
        plan: AppointmentSeriesEditPlan.MoveFollowingMembers,
        current: Appointment,
        prospective: Appointment,
    ): AppointmentSeriesStagingDecision {
        current.seriesId ?: return AppointmentSeriesStagingDecision.Rejected(
            AppointmentMutationRejection.AppointmentNotInSeries,
        )
        val seriesContext = readSeriesSchedulingContext()
            ?: return AppointmentSeriesStagingDecision.Rejected(
                AppointmentMutationRejection.InvalidPersistedSchedule,
            )
        val members = futureOpenFollowingMembers(current)
        val shift = AppointmentSeriesReschedule.shiftOrNull(
            anchorStartsAt = current.startsAt,
            requestedStartsAt = prospective.startsAt,
            zoneId = seriesContext.displayZoneId,
        ) ?: return invalidSeriesAppointment()
        // The return inside this lambda leaves the whole function. One member that cannot be moved
        // rejects the series edit instead of being dropped.
        val memberUpdates = members.map { member ->
            val startsAt = AppointmentSeriesReschedule.movedStartsAtOrNull(
                currentStartsAt = member.startsAt,
                shift = shift,
                zoneId = seriesContext.displayZoneId,
            ) ?: return invalidSeriesAppointment()
            member to startsAt
        }
        // The edited appointment comes first and the members keep their order. The intervals built
        // below follow the same order.
        val startsAt = listOf(prospective.startsAt) + memberUpdates.map { (_, nextStartsAt) -> nextStartsAt }
        val intervals = startsAt.map { nextStartsAt ->
            AppointmentSchedulingValidation.candidateIntervalOrNull(
                startsAt = nextStartsAt,
                durationMinutes = prospective.durationMinutes,
            ) ?: return invalidSeriesAppointment()
        }
        // Every member id is passed here, including members that are filtered out below for
        // conflicting.
        val schedulingDecision = validateSeriesSchedulingWarningsSafely(
            clientId = current.clientId,
            durationMinutes = prospective.durationMinutes,
            startsAt = startsAt,
            intervals = intervals,
            skipConflicts = plan.skipsConflictingDates,
            editedAppointmentIds = setOf(current.id) + memberUpdates.map { (member, _) -> member.id },
            editedOriginalStartsAt = setOf(prospective.startsAt),
            confirmation = plan.warningConfirmation,
            seriesContext = seriesContext,
        )
        val approvedScheduling = when (schedulingDecision) {
            is AppointmentSeriesSchedulingDecision.Approved -> schedulingDecision
            is AppointmentSeriesSchedulingDecision.Rejected ->
                return AppointmentSeriesStagingDecision.Rejected(schedulingDecision.rejection)
        }
        // Members whose moved start conflicts are left out of the update.
        val updatedMembers = memberUpdates.filter { (_, startsAt) ->
            startsAt !in approvedScheduling.conflictingStartDates
        }
        // Only members that will actually be updated are checked, so a skipped conflicting member
        // never blocks the edit.
        assertNoPackageUsages(updatedMembers.map { (member, _) -> member })?.let { rejection ->
            return AppointmentSeriesStagingDecision.Rejected(rejection)
        }

        // Packages are loaded only for the updated members' planned ids, and each planned id is
        // recomputed for the member's new start. For example, three moved members with one
        // conflicting start give two updates and at most two package lookups.
        val packagePlans = clientPackagesById(updatedMembers.mapNotNull { (member, _) ->
            member.plannedPackageId
        })
        val packagesById = packagePlans
        // Every member takes the new duration. Service, price, note, status and series are carried
        // over from the member itself.
        return AppointmentSeriesStagingDecision.Approved(
            memberUpdates = updatedMembers.map { (member, startsAt) ->
                val replacement = Appointment.createOrNull(
                    id = member.id,
                    clientId = member.clientId,
                    startsAt = startsAt,
                    durationMinutes = prospective.durationMinutes,
                    serviceName = member.serviceName,
                    priceMinor = member.priceMinor,
                    note = member.note,
                    plannedPackageId = AppointmentSeriesPackagePlan.plannedPackageIdOrNull(
                        currentPackageId = member.plannedPackageId,
                        startsAt = startsAt,
                        packagesById = packagesById,
                        packageZoneId = approvedScheduling.packageZoneId,
                    ),
                    seriesId = member.seriesId,
                    status = member.status,
                    createdAt = member.createdAt,
                    updatedAt = now,
                ) ?: return invalidSeriesAppointment()
                AppointmentSeriesMemberUpdate(
                    current = member,
                    prospective = replacement,
                )
            },
        )
    }

    /**
     * Copies duration, service, price and note onto the following members. Each member keeps its
     * own start, package and status.
     */
    private suspend fun VelvitixWriteScope.stageFollowingChanges(
        current: Appointment,
        prospective: Appointment,
        submission: AppointmentEditorSubmission,
    ): AppointmentSeriesStagingDecision {
        current.seriesId ?: return AppointmentSeriesStagingDecision.Rejected(
            AppointmentMutationRejection.AppointmentNotInSeries,
        )
        val members = futureOpenFollowingMembers(current)
        // Any package usage among the members rejects the whole change before anything is staged.
        assertNoPackageUsages(members)?.let { rejection ->
            return AppointmentSeriesStagingDecision.Rejected(rejection)
        }
        return AppointmentSeriesStagingDecision.Approved(
            memberUpdates = members.map { member ->
                val replacement = Appointment.createOrNull(
                    id = member.id,
                    clientId = member.clientId,
                    startsAt = member.startsAt,
                    durationMinutes = prospective.durationMinutes,
                    serviceName = prospective.serviceName,
                    priceMinor = prospective.priceMinor,
                    note = prospective.note,
                    plannedPackageId = member.plannedPackageId,
                    seriesId = member.seriesId,
                    status = member.status,
                    createdAt = member.createdAt,
                    updatedAt = now,
                ) ?: return invalidSeriesAppointment()
                // The same submitted service lines go to every member update.
                AppointmentSeriesMemberUpdate(member, replacement, submission.serviceLines)
            },
        )
    }

}
