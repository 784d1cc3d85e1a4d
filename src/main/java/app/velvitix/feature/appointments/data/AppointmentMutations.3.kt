package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.feature.appointments.domain.AppointmentEditorSubmission
import app.velvitix.feature.appointments.domain.AppointmentSchedulingValidation
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation

class AppointmentMutations internal constructor(
    private val database: VelvitixDatabase,
) : AppointmentSchedulingMutator {

    /**
     * Validates an edited appointment, syncs its service lines and package usage, and applies
     * the staged series changes. A rescheduled appointment is set back to CONFIRMED; an edit
     * that changes nothing commits the stored state unchanged.
     */
    private suspend fun saveEdit(
        scope: VelvitixWriteScope,
        submission: AppointmentEditorSubmission,
        warningConfirmation: SchedulingWarningConfirmation,
        seriesPlan: AppointmentSeriesEditPlan,
    ): VelvitixTransactionDecision<AppointmentSchedulingCommit, AppointmentMutationRejection> {
        val existing = scope.findAppointment(submission.appointmentId)
            ?: return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.AppointmentNotFound)
        if (existing.clientId != submission.clientId) {
            return VelvitixTransactionDecision.Rollback(
                AppointmentMutationRejection.AppointmentBelongsToDifferentClient,
            )
        }
        // Deleted appointments, and those with a status outside EDITABLE_STATUSES, cannot be
        // edited.
        if (existing.isDeleted || existing.status !in EDITABLE_STATUSES) {
            return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.AppointmentNotEditable)
        }
        // The owning client must still exist, even though only its presence is checked.
        scope.findClient(existing.clientId)
            ?: return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.ClientNotFound)

        // A change of start time or duration resets the status to CONFIRMED. Any other edit keeps
        // the stored status.
        val staleStatus = if (
            existing.startsAt != submission.startsAt || existing.durationMinutes != submission.durationMinutes
        ) {
            AppointmentStatus.CONFIRMED
        } else {
            existing.status
        }
        val appointment = submission.prepareOrNull(
            status = staleStatus,
            createdAt = existing.createdAt,
            updatedAt = scope.now,
            seriesId = existing.seriesId,
        ) ?: return invalidAppointment()
        val candidateInterval = AppointmentSchedulingValidation.candidateIntervalOrNull(
            appointment.startsAt,
            appointment.durationMinutes,
        ) ?: return invalidAppointment()
        val existingLines = scope.getAppointmentServiceLines(existing.id)
        val existingUsage = scope.findActivePackageUsageForAppointment(existing.id)
        val linePlan = validateAndPlanServiceLines(scope, submission, existingLines)
            ?: return invalidAppointment()
        val requestedUsageDay = appointmentUsageDayOrNull(scope, appointment)
        // A no-op is recognised only for a single-appointment plan. Series plans are always
        // staged, even when this appointment itself is unchanged. A package usage only counts as
        // unchanged if its day equals the requested usage day.
        val isSingleNoOp = seriesPlan is AppointmentSeriesEditPlan.SingleAppointment &&
            existing.hasSameEditableValuesAs(appointment) &&
            linePlan.isSemanticNoOp() &&
            (existingUsage == null || existingUsage.usedAt == requestedUsageDay)
        // This returns the stored appointment, lines and usage as they are. Reference, package and
        // warning checks are skipped, since nothing is written.
        if (isSingleNoOp) {
            return VelvitixTransactionDecision.Commit(
                AppointmentSchedulingCommit(
                    appointment = existing,
                    lines = existingLines,
                    packageUsage = existingUsage,
                    outcome = AppointmentSchedulingOutcome.ALREADY_COMMITTED,
                ),
            )
        }
        val currentLineIds = existingLines.mapTo(mutableSetOf()) { it.id }
        validateLineReferences(scope, submission, currentLineIds)
            ?.let { return VelvitixTransactionDecision.Rollback(it) }
        validatePackage(scope, appointment, existing.plannedPackageId, existingUsage, false)
            ?.let { return VelvitixTransactionDecision.Rollback(it) }
        if (seriesPlan !is AppointmentSeriesEditPlan.MoveFollowingMembers) {
            validateSchedulingWarningsSafely(scope, appointment, candidateInterval, warningConfirmation)
                ?.let { return VelvitixTransactionDecision.Rollback(it) }
        }
        val stagedSeries = when (val staged = stageSeriesPlan(scope, seriesPlan, existing, appointment, submission)) {
            is AppointmentSeriesStagingDecision.Rejected -> return VelvitixTransactionDecision.Rollback(staged.rejection)
            is AppointmentSeriesStagingDecision.Approved -> staged
        }

        // The lambda yields null when the stored row no longer matches what was read at the start,
        // so a change made since then is not overwritten. Series id and position are taken from
        // the stored row, because series changes go only through the staged plan.
        val savedAppointment = scope.updateAppointment(existing.id) { currentAppointment ->
            if (
                !currentAppointment.hasSameEditableValuesAs(existing) ||
                currentAppointment.createdAt != existing.createdAt ||
                currentAppointment.status != existing.status ||
                currentAppointment.seriesId != existing.seriesId ||
                currentAppointment.seriesPosition != existing.seriesPosition
            ) {
                return@updateAppointment null
            }
            appointment.copy(
                id = currentAppointment.id,
                seriesId = currentAppointment.seriesId,
                seriesPosition = currentAppointment.seriesPosition,
            )
        }
        linePlan.deleteIds.forEach { appointmentServiceLineId ->
            scope.deleteAppointmentServiceLine(appointmentServiceLineId)
        }
        linePlan.updateLines.forEach { line ->
            scope.updateAppointmentServiceLine(line.id) { existingLine ->
                check(
                    existingLine.appointmentId == existing.id &&
                        existingLine.createdAt == line.createdAt,
                )
                line
            }
        }
        linePlan.insertLines.forEach { line ->
            scope.insertAppointmentServiceLine(line)
        }
        // The usage is rewritten only when its day actually changes. An existing usage cannot lose
        // its day, so a null requested day is treated as invalid.
        val updatedUsage = when {
            existingUsage == null || existingUsage.usedAt == requestedUsageDay -> existingUsage
            requestedUsageDay == null -> return invalidAppointment()
            else -> scope.updatePackageUsage(existingUsage.id) { currentUsage ->
                if (
                    currentUsage.packageId != existingUsage.packageId ||
                    currentUsage.clientId != existingUsage.clientId ||
                    currentUsage.appointmentId != existingUsage.appointmentId ||
                    currentUsage.usageType != existingUsage.usageType ||
                    currentUsage.quantity != existingUsage.quantity ||
                    currentUsage.createdAt != existingUsage.createdAt ||
                    currentUsage.reversalOfUsageId != null ||
                    currentUsage.reversedByUsageId != null
                ) {
                    null
                } else {
                    currentUsage.copy(usedAt = requestedUsageDay, updatedAt = scope.now)
                }
            }
        }
        // Series staging is applied last, after this appointment and its lines are written. A
        // rejection there turns the whole edit into a rollback.
        return when (val stagedResult = applySeriesStaging(scope, stagedSeries)) {
            is AppointmentSeriesApplyResult.Rejected -> VelvitixTransactionDecision.Rollback(stagedResult.rejection)
            is AppointmentSeriesApplyResult.Applied -> VelvitixTransactionDecision.Commit(
                AppointmentSchedulingCommit(
                    appointment = savedAppointment,
                    lines = linePlan.orderedLines,
                    packageUsage = updatedUsage,
                    outcome = AppointmentSchedulingOutcome.UPDATED,
                    seriesAppointments = stagedResult.appointments,
                ),
            )
        }
    }

    companion object {
        private val EDITABLE_STATUSES = setOf(
            AppointmentStatus.SCHEDULED,
            AppointmentStatus.CONFIRMED,
            AppointmentStatus.RESCHEDULED,
        )
    }
}
