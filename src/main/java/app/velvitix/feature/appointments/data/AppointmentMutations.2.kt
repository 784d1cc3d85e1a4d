package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.feature.appointments.domain.AppointmentEditorSubmission
import app.velvitix.feature.appointments.domain.AppointmentSchedulingValidation
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation

/**
 * Transactional writer for appointment mutations. Each write runs inside a
 * [VelvitixWriteScope] and rolls back with an [AppointmentMutationRejection]
 * when validation fails.
 */
internal class AppointmentMutations : AppointmentSchedulingMutator {
    private suspend fun VelvitixWriteScope.saveCreate(
        submission: AppointmentEditorSubmission,
        warningConfirmation: SchedulingWarningConfirmation,
    ): VelvitixTransactionDecision<AppointmentSchedulingCommit, AppointmentMutationRejection> {
        val scope = this
        // Both now and createdAt use the transaction's clock, so one create gets a single
        // timestamp. A new appointment always starts CONFIRMED.
        val prepared = submission.prepareOrNull(
            targetStatus = AppointmentStatus.CONFIRMED,
            now = scope.now,
            createdAt = scope.now,
        ) ?: return invalidAppointment()
        val candidateInterval = AppointmentSchedulingValidation.candidateIntervalOrNull(
            prepared.startsAt,
            prepared.durationMinutes,
        ) ?: return invalidAppointment()
        // An appointment that already exists with this id is only accepted as a replay
        // of the same create; anything else is an id conflict.
        val existing = scope.findAppointment(prepared.id)
        if (existing != null) {
            val lines = scope.getAppointmentServiceLines(existing.id)
            val usage = scope.findActivePackageUsageForAppointment(existing.id)
            // A replay must match the stored appointment, its service lines and the submitted
            // drafts, and must have no active package usage. Only then is it committed again as
            // ALREADY_COMMITTED, with the existing rows returned and nothing written.
            return if (existing.matchesCreateReplay(prepared) && lines.matchDrafts(submission) && usage == null) {
                VelvitixTransactionDecision.Commit(
                    AppointmentSchedulingCommit(
                        appointment = existing,
                        serviceLines = lines,
                        packageUsage = null,
                        outcome = AppointmentSchedulingOutcome.ALREADY_COMMITTED,
                    ),
                )
            } else {
                VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.AppointmentIdConflict)
            }
        }
        // The client must exist and must not be archived.
        val client = scope.findClient(prepared.clientId)
            ?: return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.ClientNotFound)
        if (client.isArchived) {
            return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.ClientArchived)
        }
        // A new appointment has no stored lines, so the plan is built against an empty list.
        val servicePlan = scope.validateAndPlanServiceLines(
            submission,
            existingLines = emptyList(),
        ) ?: return invalidAppointment()
        scope.validateLineReferences(submission, emptySet())?.let { return VelvitixTransactionDecision.Rollback(it) }
        scope.validatePackage(prepared, null, null, assertConsistency = true)?.let { return VelvitixTransactionDecision.Rollback(it) }
        // Warnings are checked last, so a warning confirmation is only weighed once every hard
        // rejection has passed.
        scope.validateSchedulingWarningsSafely(prepared, candidateInterval, warningConfirmation)
            ?.let { return VelvitixTransactionDecision.Rollback(it) }
        // Every check above returns before any insert, so a rejected create writes nothing.
        val savedAppointment = scope.insertAppointment(prepared)
        val savedLines = servicePlan.insertLines.map { scope.insertAppointmentServiceLine(it) }
        return VelvitixTransactionDecision.Commit(
            AppointmentSchedulingCommit(
                appointment = savedAppointment,
                serviceLines = savedLines,
                packageUsage = null,
                outcome = AppointmentSchedulingOutcome.CREATED,
            ),
        )
    }

}
