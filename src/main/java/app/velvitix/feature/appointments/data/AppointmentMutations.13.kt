package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.Appointment
import app.velvitix.feature.appointments.domain.AppointmentServiceLineDraft
import app.velvitix.feature.appointments.domain.AppointmentServiceLineSyncRules
import java.util.LinkedHashSet
import java.util.UUID

class AppointmentMutations : AppointmentSchedulingMutator {

    /**
     * Applies an approved series staging decision inside one write scope: every
     * member update is written against the row it was staged from, its service
     * lines are re-keyed to fresh ids and synced, and the optional expansion
     * inserts the new series members.
     */
    private suspend fun VelvitixWriteScope.applySeriesStaging(
        staged: AppointmentSeriesStagingDecision.Approved,
    ): AppointmentSeriesApplyResult {
        val applied = ArrayList<Appointment>(staged.memberUpdates.size)
        for (update in staged.memberUpdates) {
            applied += updateAppointment(update.current.id) { authoritative ->
                // The staged row must still be the stored row at write time.
                check(authoritative == update.current) {
                    "Series member changed inside one serialized Room transaction"
                }
                update.replacement
            }
            // A member with no staged lines keeps its stored lines untouched.
            val serviceLines = update.serviceLines ?: continue
            val currentLines = getAppointmentServiceLines(update.current.id)
            // Reserved ids apply to one member only, so two lines of the same member never get the
            // same fresh id.
            val reserved = LinkedHashSet<UUID>()
            val fixedLines = ArrayList<AppointmentServiceLineDraft>(serviceLines.size)
            for (draft in serviceLines) {
                // Each draft is re-keyed to a fresh id, not its own. The rejection reports the
                // draft's original id when no unused id is found.
                val lineId = newUnusedServiceLineIdOrNull(reserved)
                    ?: return AppointmentSeriesApplyResult.Rejected(
                        AppointmentMutationRejection.ServiceLineIdConflict(draft.id),
                    )
                reserved += lineId
                fixedLines += draft.copy(id = lineId)
            }
            // The plan compares the re-keyed drafts with the lines read before this member's line
            // writes. A null plan rejects the whole apply.
            val plan = AppointmentServiceLineSyncRules.planOrNull(
                update.current.id,
                fixedLines,
                currentLines,
                now,
            ) ?: return AppointmentSeriesApplyResult.Rejected(AppointmentMutationRejection.InvalidAppointmentData)
            for (deleteId in plan.deleteIds) {
                deleteAppointmentServiceLine(deleteId)
            }
            for (line in plan.insertLines) {
                insertAppointmentServiceLine(line)
            }
        }

        val expansion = staged.expansion
            ?: return AppointmentSeriesApplyResult.Applied(applied.toList())
        // An expansion needs a series id to attach new members to.
        val seriesId = staged.seriesId
            ?: return AppointmentSeriesApplyResult.Rejected(AppointmentMutationRejection.InvalidAppointmentData)
        // Updated members come first in the result, then the inserted ones.
        return when (
            val inserted = insertSeriesMembers(
                seriesId,
                expansion.values,
                expansion.startDates,
                expansion.plannedPackage,
                expansion.packageZoneId,
            )
        ) {
            is AppointmentSeriesInsertResult.Rejected -> AppointmentSeriesApplyResult.Rejected(inserted.rejection)
            is AppointmentSeriesInsertResult.Inserted -> AppointmentSeriesApplyResult.Applied(applied + inserted.appointments)
        }
    }
}
