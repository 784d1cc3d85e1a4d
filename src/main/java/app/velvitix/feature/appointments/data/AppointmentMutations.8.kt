package app.velvitix.feature.appointments.data

import android.database.sqlite.SQLiteException
import app.velvitix.core.data.transaction.VelvitixTransactionAbort
import app.velvitix.core.data.transaction.VelvitixTransactionFailure
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.time.InstantInterval
import app.velvitix.feature.appointments.domain.AppointmentEditorSubmission
import app.velvitix.feature.appointments.domain.AppointmentServiceLineSyncPlan
import app.velvitix.feature.appointments.domain.AppointmentServiceLineSyncRules
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import java.time.Instant
import java.util.UUID

class AppointmentMutations(
    private val generateAppointmentId: () -> UUID,
) : AppointmentSchedulingMutator {
    // Uses the given context or reads it from the store; database failures become rejections.
    private suspend fun VelvitixWriteScope.validateSeriesSchedulingWarningsSafely(
        clientId: UUID,
        durationMinutes: Int,
        startDates: List<Instant>,
        candidates: List<InstantInterval>,
        skipsConflictingDates: Boolean,
        excludedAppointmentIds: Set<UUID> = emptySet(),
        pinnedStartDates: Set<Instant> = emptySet(),
        confirmation: SchedulingWarningConfirmation,
        context: AppointmentSeriesSchedulingContext? = null,
    ): AppointmentSeriesSchedulingDecision =
        try {
            // A caller-supplied context skips the store read. When none is given and the store
            // yields none, the series is rejected as an invalid persisted schedule before any
            // check runs.
            val schedulingContext = context ?: readSeriesSchedulingContext() ?: return AppointmentSeriesSchedulingDecision.Rejected(
                AppointmentMutationRejection.InvalidPersistedSchedule,
            )
            validateSeriesSchedulingWarnings(
                context = schedulingContext,
                clientId = clientId,
                durationMinutes = durationMinutes,
                startDates = startDates,
                candidates = candidates,
                skipsConflictingDates = skipsConflictingDates,
                excludedAppointmentIds = excludedAppointmentIds,
                pinnedStartDates = pinnedStartDates,
                confirmation = confirmation,
            )
        } catch (abort: VelvitixTransactionAbort) {
            // An abort raised during validation is returned as a rejection carrying its failure,
            // so the caller gets a decision instead of the exception.
            AppointmentSeriesSchedulingDecision.Rejected(
                AppointmentMutationRejection.SchedulingCheckFailed(abort.failure),
            )
        } catch (_: SQLiteException) {
            // A raw SQLite error carries no failure of its own, so it is reported as a database
            // write failure.
            AppointmentSeriesSchedulingDecision.Rejected(
                AppointmentMutationRejection.SchedulingCheckFailed(
                    VelvitixTransactionFailure.DatabaseWrite,
                ),
            )
        }

    private suspend fun VelvitixWriteScope.newUnusedAppointmentIdOrNull(
        used: Set<UUID>,
    ): UUID? =
        newUnusedIdOrNull(used) { id -> findAppointment(id) == null }

    /**
     * Service line ids come from the same generator as appointment ids but are checked only
     * against stored service lines.
     */
    private suspend fun VelvitixWriteScope.newUnusedServiceLineIdOrNull(
        used: Set<UUID>,
    ): UUID? =
        newUnusedIdOrNull(used) { id ->
            findAppointmentServiceLine(id) == null
        }

    // Tries a bounded number of generated ids and returns the first one that is free.
    private suspend inline fun newUnusedIdOrNull(
        used: Set<UUID>,
        isFree: (UUID) -> Boolean,
    ): UUID? {
        // After 16 taken ids the result is null, so callers must handle that case. The in-memory
        // set is checked first, which skips the store lookup for ids already in it.
        repeat(16) {
            val id = generateAppointmentId()
            if (id !in used && isFree(id)) return id
        }
        return null
    }

    /**
     * Null means the planner rejected the submitted lines. The scope's clock supplies the
     * timestamp.
     */
    private fun VelvitixWriteScope.validateAndPlanServiceLines(
        submission: AppointmentEditorSubmission,
        existingLines: List<AppointmentServiceLine>,
    ): AppointmentServiceLineSyncPlan? = AppointmentServiceLineSyncRules.planOrNull(
        appointmentId = submission.appointmentId,
        submittedLines = submission.serviceLines,
        existingLines = existingLines,
        now = now,
    )
}
