package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.scheduling.AppointmentSeriesConflictDetector
import app.velvitix.core.domain.scheduling.AppointmentSeriesOccurrence
import app.velvitix.core.domain.scheduling.SchedulingBlockerSource
import app.velvitix.core.domain.scheduling.WorkScheduleResolver
import app.velvitix.core.domain.time.InstantInterval
import app.velvitix.feature.scheduling.data.ActiveWorkScheduleRead
import app.velvitix.feature.scheduling.data.getSchedulingBlockersOverlapping
import app.velvitix.feature.scheduling.data.readActiveWorkSchedule
import app.velvitix.feature.scheduling.domain.SchedulingMutationIntentFingerprint
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import app.velvitix.feature.scheduling.domain.SchedulingWarningEvaluation
import app.velvitix.feature.scheduling.domain.SchedulingWarningPolicy
import app.velvitix.feature.scheduling.domain.canonicalWarningFingerprints

import java.time.Instant
import java.util.UUID

class AppointmentMutations : AppointmentSchedulingMutator {

    // Checks a series against overlapping blockers and the work schedule; rejects with confirmation options when warnings need acknowledgement.
    private suspend fun VelvitixWriteScope.validateSeriesSchedulingWarnings(
        context: AppointmentSeriesSchedulingContext,
        clientId: UUID,
        durationMinutes: Int,
        startDates: List<Instant>,
        candidates: List<InstantInterval>,
        skipsConflictingDates: Boolean,
        excludedAppointmentIds: Set<UUID>,
        pinnedStartDates: Set<Instant>,
        confirmation: SchedulingWarningConfirmation?,
    ): AppointmentSeriesSchedulingDecision {
        // Read blockers overlapping the whole candidate span once, ignoring the appointments being rescheduled.
        val blockers = getSchedulingBlockersOverlapping(
            InstantInterval(
                candidates.minOf { candidate -> candidate.start },
                candidates.maxOf { candidate -> candidate.endExclusive },
            ),
        )
            .filterNot { blocker -> (blocker.source as? SchedulingBlockerSource.Appointment)?.id in excludedAppointmentIds }
        val occurrences = AppointmentSeriesConflictDetector.occurrences(
            startDates = startDates,
            durationMinutes = durationMinutes,
            workScheduleResolver = context.resolver,
            displayZoneId = context.displayZoneId,
            blockers = blockers,
        )
        // Conflicts from every occurrence are pooled, so one evaluation covers the whole series.
        val conflicts = occurrences.flatMap(AppointmentSeriesOccurrence::conflicts)
        // The fingerprint includes the skip flag, so a confirmation issued for one choice is bound
        // to that choice.
        val dates = SchedulingMutationIntentFingerprint.AppointmentSeriesDates(clientId, startDates, durationMinutes, skipsConflictingDates)
        val evaluation = SchedulingWarningPolicy.evaluate(dates, conflicts, confirmation)
        // Any evaluation other than RequiresConfirmation approves the series.
        if (evaluation !is SchedulingWarningEvaluation.RequiresConfirmation) {
            // linkedSetOf keeps the occurrence order for these start dates.
            val conflictedDates = occurrences
                .filter(AppointmentSeriesOccurrence::hasConflicts)
                .mapTo(linkedSetOf(), AppointmentSeriesOccurrence::startsAt)
            val resultStartDates = when {
                // Conflicting dates are dropped unless pinned. Order follows startDates.
                skipsConflictingDates -> startDates.filter { start -> start !in conflictedDates || start in pinnedStartDates }
                else -> startDates
            }
            val acknowledgedConflicts = when {
                // Pinned dates are kept despite conflicts, so they are not listed as acknowledged
                // skips. Without skipping, nothing is acknowledged.
                skipsConflictingDates -> conflictedDates - pinnedStartDates
                else -> emptySet()
            }
            return AppointmentSeriesSchedulingDecision.Approved(
                startDates = resultStartDates,
                acknowledgedConflictStarts = acknowledgedConflicts,
                zoneId = context.displayZoneId,
            )
        }
        val conflictedOccurrences = occurrences.filter(AppointmentSeriesOccurrence::hasConflicts)
        val conflictedStarts = conflictedOccurrences.mapTo(linkedSetOf(), AppointmentSeriesOccurrence::startsAt)
        // The intent is fixed to skipsConflictingDates = false, so this confirmation matches a
        // resubmission that keeps every date.
        val allDatesConfirmation = SchedulingWarningConfirmation.create(
            intent = dates.copy(skipsConflictingDates = false),
            conflicts = conflicts,
        )
        // Dates kept when conflicting ones are skipped; pinned dates always stay.
        val okStartDates = startDates.filter { start -> start !in conflictedStarts || start in pinnedStartDates }
        // The keep-only-ok-dates option is offered only when skipping drops some dates but not all
        // of them. For example, with 5 dates and 2 unpinned conflicts, 3 are kept and the option
        // is offered. If all 5 conflict, or none are dropped, it stays null.
        val okDatesConfirmation = okStartDates
            .takeIf { okDates -> okDates.isNotEmpty() && okDates.size != startDates.size }
            ?.let {
                SchedulingWarningConfirmation.create(
                    intent = dates.copy(skipsConflictingDates = true),
                    conflicts = conflicts,
                )
            }
        // Both counts are reported so the caller can compare the full series with the ok subset.
        return AppointmentSeriesSchedulingDecision.Rejected(
            AppointmentMutationRejection.SeriesWarningConfirmationRequired(
                warning = evaluation,
                allDatesConfirmation = allDatesConfirmation,
                okDatesConfirmation = okDatesConfirmation,
                conflictedOccurrences = conflictedOccurrences.map { occurrence ->
                    AppointmentSeriesConflictDayDetails(
                        date = occurrence.startsAt,
                        conflicts = schedulingWarningDetails(
                            warnings = canonicalWarningFingerprints(occurrence.conflicts),
                        ),
                    )
                },
                totalDateCount = startDates.size,
                okDateCount = okStartDates.size,
                zoneId = context.displayZoneId,
            ),
        )
    }

    // Returns null when the stored work schedule is invalid.
    private suspend fun VelvitixWriteScope.readSeriesSchedulingContext(): AppointmentSeriesSchedulingContext? = when (val read = scheduling.readActiveWorkSchedule()) {
        // Without a configured schedule, an empty resolver is used in the scope's zone.
        ActiveWorkScheduleRead.Unconfigured -> AppointmentSeriesSchedulingContext(WorkScheduleResolver(emptyList()), zoneId)
        is ActiveWorkScheduleRead.Invalid -> null
        is ActiveWorkScheduleRead.Configured -> AppointmentSeriesSchedulingContext(read.resolver, read.zoneId)
    }

}
