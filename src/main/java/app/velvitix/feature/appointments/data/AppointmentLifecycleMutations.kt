/*
 * Runs four appointment lifecycle changes: confirm, set planned package, cancel and reopen. Each
 * one runs in a single write transaction from the runner and ends in a Commit with an outcome or a
 * Rollback with a rejection. A fresh path checks the command first, then loads the appointment and
 * rejects it if it is deleted or its client is missing. Next it compares the stored status and
 * updatedAt with the values the caller expected, checks package usage and the ledger, and only
 * then writes. When the stored state already shows the command's result, confirm, cancel and
 * reopen commit an ALREADY_* outcome instead, and set planned package commits UNCHANGED. Every
 * appointment write goes through updateLifecycleAppointment, which requires the row to be
 * unchanged since it was read.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.AppointmentLedgerInspection
import app.velvitix.core.data.transaction.AppointmentLedgerInspectionFailure
import app.velvitix.core.data.transaction.AppointmentLedgerInspectionResult
import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.data.transaction.VelvitixTransactionRunner
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.data.transaction.inspectAppointmentLedger
import app.velvitix.core.domain.CheckedArithmetic
import app.velvitix.core.domain.DomainValueLimits
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleResult
import app.velvitix.core.domain.ledger.ClientLedgerWriteRules
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.packages.ClientPackageBalance
import app.velvitix.feature.appointments.domain.AppointmentCancellationIntent
import app.velvitix.feature.appointments.domain.AppointmentCompletionPackageFailure
import app.velvitix.feature.appointments.domain.AppointmentCompletionPackageRules
import app.velvitix.feature.appointments.domain.AppointmentCompletionRuleResult
import app.velvitix.feature.appointments.domain.CancelAppointmentCommand
import app.velvitix.feature.appointments.domain.ConfirmRequestedAppointmentCommand
import app.velvitix.feature.appointments.domain.ExpectedAppointmentPackageUsage
import app.velvitix.feature.appointments.domain.ReopenAppointmentCommand
import app.velvitix.feature.appointments.domain.SetAppointmentPlannedPackageCommand
import app.velvitix.feature.appointments.domain.replayMetadataJson
import java.time.Instant
import java.util.UUID

/**
 * Statuses that can still be confirmed, replanned or cancelled; they also mark an appointment as
 * already reopened.
 */
private val OPEN_APPOINTMENT_STATUSES: Set<AppointmentStatus> = setOf(
    AppointmentStatus.REQUESTED,
    AppointmentStatus.CONFIRMED,
)

/**
 * The only statuses that reopen accepts, both as the command's expected status and as the stored
 * one.
 */
private val CLOSED_APPOINTMENT_STATUSES: Set<AppointmentStatus> = setOf(
    AppointmentStatus.COMPLETED,
    AppointmentStatus.CANCELLED,
)

/**
 * This helper and the other …Rejected helpers below only fix the generic types of a Rollback, so
 * early returns inside each mutation stay short.
 */
private fun confirmationRejected(
    rejection: AppointmentLifecycleMutationRejection,
): VelvitixTransactionDecision<
    AppointmentConfirmationCommit,
    AppointmentLifecycleMutationRejection,
    > = VelvitixTransactionDecision.Rollback(rejection)

private fun plannedPackageRejected(
    rejection: AppointmentLifecycleMutationRejection,
): VelvitixTransactionDecision<
    AppointmentPlannedPackageCommit,
    AppointmentLifecycleMutationRejection,
    > = VelvitixTransactionDecision.Rollback(rejection)

private fun cancellationRejected(
    rejection: AppointmentLifecycleMutationRejection,
): VelvitixTransactionDecision<
    AppointmentCancellationCommit,
    AppointmentLifecycleMutationRejection,
    > = VelvitixTransactionDecision.Rollback(rejection)

/**
 * A fresh cancel always reports CANCELLED; replayCancellation builds its own commit with
 * ALREADY_CANCELLED instead.
 */
private fun cancellationCommitted(
    appointment: Appointment,
    packageUsage: PackageUsage?,
    returnedPackageUsage: PackageUsage?,
): VelvitixTransactionDecision<
    AppointmentCancellationCommit,
    AppointmentLifecycleMutationRejection,
    > = VelvitixTransactionDecision.Commit(
    AppointmentCancellationCommit(
        appointment = appointment,
        packageUsage = packageUsage,
        returnedPackageUsage = returnedPackageUsage,
        outcome = AppointmentCancellationMutationOutcome.CANCELLED,
    ),
)

private fun reopenRejected(
    rejection: AppointmentLifecycleMutationRejection,
): VelvitixTransactionDecision<
    AppointmentReopenCommit,
    AppointmentLifecycleMutationRejection,
    > = VelvitixTransactionDecision.Rollback(rejection)

/**
 * Used when the appointment is open and no ledger entry carries the command's reopen id, so
 * nothing was written and nothing is reported.
 */
private fun alreadyOpen(
    appointment: Appointment,
): VelvitixTransactionDecision<
    AppointmentReopenCommit,
    AppointmentLifecycleMutationRejection,
    > = VelvitixTransactionDecision.Commit(
    AppointmentReopenCommit(
        appointment,
        null,
        null,
        null,
        AppointmentReopenMutationOutcome.ALREADY_OPEN,
    ),
)

/**
 * Leaves plannedPackageId as it is; any package usage is handled by the caller before this copy is
 * saved.
 */
private fun Appointment.cancelledAt(
    updatedAt: Instant,
): Appointment = copy(
    status = AppointmentStatus.CANCELLED,
    updatedAt = updatedAt,
)

// A returned package becomes the planned one again; otherwise the current plan is kept.
private fun Appointment.reopenedAt(
    updatedAt: Instant,
    returnedPackageId: UUID?,
): Appointment = copy(
    status = AppointmentStatus.CONFIRMED,
    plannedPackageId = returnedPackageId ?: plannedPackageId,
    updatedAt = updatedAt,
)

/**
 * Only overflow keeps its own meaning; every other ledger write rule failure is reported as
 * inconsistent ledger history.
 */
private fun ClientLedgerWriteRuleFailure.toLifecycleRejection():
    AppointmentLifecycleMutationRejection = when (this) {
    ClientLedgerWriteRuleFailure.ARITHMETIC_OVERFLOW ->
        AppointmentLifecycleMutationRejection.ArithmeticOverflow
    else -> AppointmentLifecycleMutationRejection.InconsistentLedgerHistory
}

/**
 * An exhaustive when, so a new inspection failure value has to be mapped here before the code
 * compiles.
 */
private fun AppointmentLedgerInspectionFailure.toLifecycleRejection():
    AppointmentLifecycleMutationRejection = when (this) {
    AppointmentLedgerInspectionFailure.INCONSISTENT_HISTORY ->
        AppointmentLifecycleMutationRejection.InconsistentLedgerHistory

    AppointmentLedgerInspectionFailure.ARITHMETIC_OVERFLOW ->
        AppointmentLifecycleMutationRejection.ArithmeticOverflow
}

/**
 * generateId is the single source of ids for both package usages and ledger entries. The id
 * methods let callers put ids into commands in advance. The replay checks can then recognise a
 * repeated command by finding rows with those exact ids.
 */
class AppointmentLifecycleMutations(
    private val transactionRunner: VelvitixTransactionRunner,
    private val generateId: () -> UUID,
) : AppointmentLifecycleMutator {

    /**
     * Both id methods draw from the same generator; they differ only in what the caller uses the
     * id for.
     */
    override fun newLedgerEntryId(): UUID = generateId()

    override fun newPackageUsageId(): UUID = generateId()

    /**
     * Each public method only opens a write transaction. The decision returned by the matching
     * …Fresh method becomes the transaction result.
     */
    override suspend fun confirmRequested(
        command: ConfirmRequestedAppointmentCommand,
    ): VelvitixTransactionResult<AppointmentConfirmationCommit, AppointmentLifecycleMutationRejection> =
        transactionRunner.write { confirmRequestedFresh(command) }

    override suspend fun setPlannedPackage(
        command: SetAppointmentPlannedPackageCommand,
    ): VelvitixTransactionResult<AppointmentPlannedPackageCommit, AppointmentLifecycleMutationRejection> =
        transactionRunner.write { setPlannedPackageFresh(command) }

    override suspend fun cancel(
        command: CancelAppointmentCommand,
    ): VelvitixTransactionResult<AppointmentCancellationCommit, AppointmentLifecycleMutationRejection> =
        transactionRunner.write { cancelFresh(command) }

    override suspend fun reopen(
        command: ReopenAppointmentCommand,
    ): VelvitixTransactionResult<AppointmentReopenCommit, AppointmentLifecycleMutationRejection> =
        transactionRunner.write { reopenFresh(command) }

    /**
     * Order matters here. The command is validated before any read, deleted and clientless
     * appointments are refused, and an already confirmed appointment is accepted as a replay. Only
     * after that are the open status and the timestamp compared.
     */
    private suspend fun VelvitixWriteScope.confirmRequestedFresh(
        command: ConfirmRequestedAppointmentCommand,
    ): VelvitixTransactionDecision<AppointmentConfirmationCommit, AppointmentLifecycleMutationRejection> {
        // A confirm command can only be built against a REQUESTED appointment; any other expected
        // status is malformed.
        if (command.expectedStatus != AppointmentStatus.REQUESTED) {
            return confirmationRejected(AppointmentLifecycleMutationRejection.InvalidCommand)
        }
        val appointment = findAppointment(command.appointmentId)
            ?: return confirmationRejected(AppointmentLifecycleMutationRejection.AppointmentNotFound)
        validateCommonAppointment(appointment)?.let { return confirmationRejected(it) }
        // This replay check comes before the updatedAt comparison. A retried confirm still
        // succeeds even though the first attempt already moved updatedAt to the confirm time.
        if (appointment.status == AppointmentStatus.CONFIRMED) {
            return VelvitixTransactionDecision.Commit(
                AppointmentConfirmationCommit(
                    appointment = appointment,
                    outcome = AppointmentConfirmationMutationOutcome.ALREADY_CONFIRMED,
                ),
            )
        }
        // COMPLETED and CANCELLED appointments end up here.
        if (appointment.status != AppointmentStatus.REQUESTED) {
            return confirmationRejected(AppointmentLifecycleMutationRejection.AppointmentNotOpen)
        }
        // Both sides are REQUESTED at this point, so only the updatedAt comparison can fail.
        if (
            appointment.status != command.expectedStatus ||
            appointment.updatedAt != command.expectedAppointmentUpdatedAt
        ) {
            return confirmationRejected(AppointmentLifecycleMutationRejection.AppointmentChanged)
        }
        val confirmed = appointment.copy(
            status = AppointmentStatus.CONFIRMED,
            updatedAt = now,
        )
        val updated = updateLifecycleAppointment(appointment, confirmed)
        return VelvitixTransactionDecision.Commit(
            AppointmentConfirmationCommit(
                appointment = updated,
                outcome = AppointmentConfirmationMutationOutcome.CONFIRMED,
            ),
        )
    }

    /**
     * Replaces or clears the appointment's planned package. Any active usage linked to the
     * appointment is returned in the same transaction.
     */
    private suspend fun VelvitixWriteScope.setPlannedPackageFresh(
        command: SetAppointmentPlannedPackageCommand,
    ): VelvitixTransactionDecision<AppointmentPlannedPackageCommit, AppointmentLifecycleMutationRejection> {
        if (command.expectedStatus !in OPEN_APPOINTMENT_STATUSES) {
            return plannedPackageRejected(AppointmentLifecycleMutationRejection.InvalidCommand)
        }
        val appointment = findAppointment(command.appointmentId)
            ?: return plannedPackageRejected(AppointmentLifecycleMutationRejection.AppointmentNotFound)
        validateCommonAppointment(appointment)?.let { return plannedPackageRejected(it) }
        if (appointment.status !in OPEN_APPOINTMENT_STATUSES) {
            return plannedPackageRejected(AppointmentLifecycleMutationRejection.AppointmentNotOpen)
        }
        // The status must match even for a no-op. The updatedAt check below runs only when
        // something will be written.
        if (appointment.status != command.expectedStatus) {
            return plannedPackageRejected(AppointmentLifecycleMutationRejection.AppointmentChanged)
        }
        val linkedUsage = findActivePackageUsageForAppointment(appointment.id)
        // If the plan is already the requested one and no usage is linked, nothing changes.
        // UNCHANGED is returned without checking updatedAt, so a retry after a successful save
        // also succeeds. A linked usage forces a write even for the same package, because saving
        // returns that usage.
        if (
            appointment.plannedPackageId == command.plannedPackageId &&
            linkedUsage == null
        ) {
            return VelvitixTransactionDecision.Commit(
                AppointmentPlannedPackageCommit(
                    appointment = appointment,
                    returnedPackageUsage = null,
                    outcome = AppointmentPlannedPackageMutationOutcome.UNCHANGED,
                ),
            )
        }
        // Optimistic check: a caller holding a stale updatedAt must reload before changing the
        // plan.
        if (appointment.updatedAt != command.expectedAppointmentUpdatedAt) {
            return plannedPackageRejected(AppointmentLifecycleMutationRejection.AppointmentChanged)
        }
        // The caller must name exactly the usage it saw. That is null when it saw none, and an
        // active usage then appearing causes a rejection.
        validateExpectedUsage(
            appointment = appointment,
            actual = linkedUsage,
            expected = command.expectedPackageUsage,
        )?.let { return plannedPackageRejected(it) }
        val plannedPackageId = command.plannedPackageId
        // A null plannedPackageId clears the plan, and then no package lookup or selection check
        // runs.
        val clientPackage = plannedPackageId?.let { findClientPackage(it) }
        if (plannedPackageId != null) {
            val packageUsages = getActivePackageUsages(plannedPackageId)
            validatePlannedPackageSelection(
                appointment = appointment,
                selectedPackageId = plannedPackageId,
                selectedPackage = clientPackage,
                packageUsages = packageUsages,
                linkedUsage = linkedUsage,
            )?.let { return plannedPackageRejected(it) }
        }
        // Any linked usage is returned before the plan is saved, even if the new plan is the
        // usage's own package. The selection check has already left that usage out of the balance.
        val usage = linkedUsage?.let { returnPackageUsage(it.id) }
        val updated = updateLifecycleAppointment(
            original = appointment,
            replacement = appointment.copy(
                plannedPackageId = command.plannedPackageId,
                updatedAt = now,
            ),
        )
        return VelvitixTransactionDecision.Commit(
            AppointmentPlannedPackageCommit(
                appointment = updated,
                returnedPackageUsage = usage,
                outcome = AppointmentPlannedPackageMutationOutcome.SAVED,
            ),
        )
    }

    /**
     * A cancel first inspects the appointment's ledger, then replays if the appointment is already
     * cancelled. Otherwise it requires an open appointment with the expected status and timestamp
     * and dispatches on the intent.
     */
    private suspend fun VelvitixWriteScope.cancelFresh(
        command: CancelAppointmentCommand,
    ): VelvitixTransactionDecision<AppointmentCancellationCommit, AppointmentLifecycleMutationRejection> {
        if (command.expectedStatus !in OPEN_APPOINTMENT_STATUSES) {
            return cancellationRejected(AppointmentLifecycleMutationRejection.InvalidCommand)
        }
        val appointment = findAppointment(command.appointmentId)
            ?: return cancellationRejected(AppointmentLifecycleMutationRejection.AppointmentNotFound)
        validateCommonAppointment(appointment)?.let { return cancellationRejected(it) }
        val ledger = when (val result = inspectAppointmentLedger(appointment)) {
            is AppointmentLedgerInspectionResult.Success -> result.value
            is AppointmentLedgerInspectionResult.Failed ->
                return cancellationRejected(result.reason.toLifecycleRejection())
        }
        // Cancellation, a replay included, is refused while the appointment still has an active
        // charge.
        if (ledger.activeAppointmentCharge != null) {
            return cancellationRejected(
                AppointmentLifecycleMutationRejection.InconsistentLedgerHistory,
            )
        }
        val linkedUsage = findActivePackageUsageForAppointment(appointment.id)
        // A replay is decided before the expected status and timestamp are compared, because a
        // successful cancel has already changed both.
        if (appointment.status == AppointmentStatus.CANCELLED) {
            return replayCancellation(appointment, command.intent, linkedUsage)
        }
        if (appointment.status !in OPEN_APPOINTMENT_STATUSES) {
            return cancellationRejected(AppointmentLifecycleMutationRejection.AppointmentNotOpen)
        }
        if (
            appointment.status != command.expectedStatus ||
            appointment.updatedAt != command.expectedAppointmentUpdatedAt
        ) {
            return cancellationRejected(AppointmentLifecycleMutationRejection.AppointmentChanged)
        }

        // The intent decides what happens to package units: no usage allowed, the linked unit
        // returned, or a write-off kept or created.
        return when (val intent = command.intent) {
            AppointmentCancellationIntent.WithoutPackageWriteOff ->
                cancelWithoutPackageWriteOff(appointment, linkedUsage)
            is AppointmentCancellationIntent.ReturnPackageUnit ->
                cancelReturningPackageUnit(appointment, intent, linkedUsage)
            is AppointmentCancellationIntent.KeepPackageWriteOff ->
                cancelKeepingPackageWriteOff(appointment, intent, linkedUsage)
        }
    }

    /**
     * Plain cancel is only allowed when no usage is linked. Otherwise the caller must choose to
     * return or keep the unit, so silent loss of a written-off unit cannot happen.
     */
    private suspend fun VelvitixWriteScope.cancelWithoutPackageWriteOff(
        appointment: Appointment,
        linkedUsage: PackageUsage?,
    ): VelvitixTransactionDecision<AppointmentCancellationCommit, AppointmentLifecycleMutationRejection> {
        if (linkedUsage != null) {
            return cancellationRejected(
                AppointmentLifecycleMutationRejection.PackageResolutionRequired,
            )
        }
        val cancelled = appointment.cancelledAt(now)
        val updated = updateLifecycleAppointment(appointment, cancelled)
        return cancellationCommitted(updated, packageUsage = null, returnedPackageUsage = null)
    }

    private suspend fun VelvitixWriteScope.cancelReturningPackageUnit(
        appointment: Appointment,
        intent: AppointmentCancellationIntent.ReturnPackageUnit,
        linkedUsage: PackageUsage?,
    ): VelvitixTransactionDecision<AppointmentCancellationCommit, AppointmentLifecycleMutationRejection> {
        // The caller asked to return a unit, so a missing usage means the state moved since it was
        // read.
        if (linkedUsage == null) {
            return cancellationRejected(AppointmentLifecycleMutationRejection.PackageUsageChanged)
        }
        // The usage and package ids in the intent must match the linked usage exactly, so the
        // caller returns the unit it actually saw.
        if (
            linkedUsage.id != intent.usageId ||
            linkedUsage.packageId != intent.packageId ||
            linkedUsage.appointmentId != appointment.id
        ) {
            return cancellationRejected(AppointmentLifecycleMutationRejection.PackageUsageChanged)
        }
        // The usage's package must still exist and belong to the appointment's client.
        validateHistoricalUsageOwnership(appointment, linkedUsage)
            ?.let { return cancellationRejected(it) }
        // The restored usage is reported as returnedPackageUsage, and packageUsage stays null.
        val restored = returnPackageUsage(linkedUsage.id)
        val cancelled = appointment.cancelledAt(now)
        val updated = updateLifecycleAppointment(appointment, cancelled)
        return cancellationCommitted(updated, packageUsage = null, returnedPackageUsage = restored)
    }

    /**
     * There are two paths. An already linked usage is kept unchanged and reported. With no linked
     * usage, a new usage with the intent's id is created on the planned package after the same
     * write-off rules used for completion.
     */
    private suspend fun VelvitixWriteScope.cancelKeepingPackageWriteOff(
        appointment: Appointment,
        intent: AppointmentCancellationIntent.KeepPackageWriteOff,
        linkedUsage: PackageUsage?,
    ): VelvitixTransactionDecision<AppointmentCancellationCommit, AppointmentLifecycleMutationRejection> {
        if (linkedUsage != null) {
            if (
                linkedUsage.id != intent.usageId ||
                linkedUsage.packageId != intent.packageId ||
                linkedUsage.appointmentId != appointment.id
            ) {
                return cancellationRejected(AppointmentLifecycleMutationRejection.PackageUsageChanged)
            }
            validateHistoricalUsageOwnership(appointment, linkedUsage)
                ?.let { return cancellationRejected(it) }
            val cancelled = updateLifecycleAppointment(
                original = appointment,
                replacement = appointment.cancelledAt(now),
            )
            return cancellationCommitted(cancelled, packageUsage = linkedUsage, returnedPackageUsage = null)
        }

        // A new write-off may only be taken from the package the appointment planned.
        if (appointment.plannedPackageId != intent.packageId) {
            return cancellationRejected(
                AppointmentLifecycleMutationRejection.PackageInvalid(
                    AppointmentCompletionPackageFailure.PLANNED_PACKAGE_REQUIRED,
                ),
            )
        }
        val clientPackage = findClientPackage(intent.packageId)
        val packageUsages = getActivePackageUsages(intent.packageId)
        // The same package and usage list are passed as both planned and selected, with no linked
        // usage. The rules therefore judge a write-off from the planned package alone.
        val plan = when (
            val result = AppointmentCompletionPackageRules.validateWriteOff(
                appointment = appointment,
                selectedPackageId = intent.packageId,
                plannedPackage = clientPackage,
                plannedPackageUsages = packageUsages,
                selectedPackage = clientPackage,
                selectedPackageUsages = packageUsages,
                linkedUsage = null,
                zoneId = zoneId,
            )
        ) {
            is AppointmentCompletionRuleResult.Success -> result.value
            is AppointmentCompletionRuleResult.Rejected ->
                return cancellationRejected(
                    AppointmentLifecycleMutationRejection.PackageInvalid(result.reason),
                )
        }
        // Only a plan that needs a brand-new usage proceeds; a reusable usage in the result counts
        // as a changed usage state.
        if (plan.reusableUsage != null) {
            return cancellationRejected(AppointmentLifecycleMutationRejection.PackageUsageChanged)
        }
        // The caller-supplied usage id must not already be stored, or a second row with that id
        // would be written.
        if (findPackageUsage(intent.usageId) != null) {
            return cancellationRejected(AppointmentLifecycleMutationRejection.PackageUsageIdConflict)
        }
        // usedAt comes from the appointment's usage day; if that cannot be derived, the command is
        // refused.
        val instant = appointmentUsageDayOrNull(appointment)
            ?: return cancellationRejected(AppointmentLifecycleMutationRejection.PackageUsageChanged)
        // A write-off always uses the default unit count. A usage the factory refuses is reported
        // as a usage change rather than thrown.
        val usage = PackageUsage.createOrNull(
            id = intent.usageId,
            packageId = intent.packageId,
            appointmentId = appointment.id,
            units = DomainValueLimits.DEFAULT_PACKAGE_USAGE_UNITS,
            usedAt = instant,
            createdAt = now,
            updatedAt = now,
        ) ?: return cancellationRejected(AppointmentLifecycleMutationRejection.PackageUsageChanged)
        val inserted = insertPackageUsage(usage)
        val cancelled = appointment.cancelledAt(now)
        val updated = updateLifecycleAppointment(appointment, cancelled)
        // The new usage is reported as packageUsage, the same field the keep-existing path uses.
        return cancellationCommitted(updated, inserted, returnedPackageUsage = null)
    }

    // The appointment is already cancelled: accept the command only if it matches the stored outcome.
    private suspend fun VelvitixWriteScope.replayCancellation(
        appointment: Appointment,
        intent: AppointmentCancellationIntent,
        linkedUsage: PackageUsage?,
    ): VelvitixTransactionDecision<AppointmentCancellationCommit, AppointmentLifecycleMutationRejection> {
        // A KeepPackageWriteOff replay needs the same active usage the command names. Any other
        // intent is a replay only when no active usage remains. An active usage under a different
        // intent means the stored outcome differs from the one requested.
        when (intent) {
            is AppointmentCancellationIntent.KeepPackageWriteOff -> {
                if (
                    linkedUsage == null ||
                    linkedUsage.id != intent.usageId ||
                    linkedUsage.packageId != intent.packageId ||
                    linkedUsage.appointmentId != appointment.id
                ) {
                    return cancellationRejected(
                        AppointmentLifecycleMutationRejection.CancellationOutcomeConflict,
                    )
                }
                // Ownership is checked again so that a replay never reports a usage whose package
                // belongs to another client.
                validateHistoricalUsageOwnership(appointment, linkedUsage)
                    ?.let { return cancellationRejected(it) }
            }
            else -> {
                if (linkedUsage != null) {
                    return cancellationRejected(
                        AppointmentLifecycleMutationRejection.CancellationOutcomeConflict,
                    )
                }
            }
        }
        // For KeepPackageWriteOff, the kept usage is reported in packageUsage, the same way a
        // fresh cancel reports it.
        return VelvitixTransactionDecision.Commit(
            AppointmentCancellationCommit(
                appointment = appointment,
                packageUsage = if (intent is AppointmentCancellationIntent.KeepPackageWriteOff) linkedUsage else null,
                returnedPackageUsage = null,
                outcome = AppointmentCancellationMutationOutcome.ALREADY_CANCELLED,
            ),
        )
    }

    /**
     * Reopen moves a COMPLETED or CANCELLED appointment back to CONFIRMED in one transaction. It
     * writes a reversal of any active charge and a reopened ledger entry, returns any linked usage
     * and updates the appointment. The command carries both entry ids so that a repeat can be
     * recognised.
     */
    private suspend fun VelvitixWriteScope.reopenFresh(
        command: ReopenAppointmentCommand,
    ): VelvitixTransactionDecision<AppointmentReopenCommit, AppointmentLifecycleMutationRejection> {
        // The two entry ids must differ even when no charge is active and no reversal will be
        // written.
        if (
            command.expectedStatus !in CLOSED_APPOINTMENT_STATUSES ||
            command.chargeReversalEntryId == command.reopenedEntryId
        ) {
            return reopenRejected(AppointmentLifecycleMutationRejection.InvalidCommand)
        }
        val appointment = findAppointment(command.appointmentId)
            ?: return reopenRejected(AppointmentLifecycleMutationRejection.AppointmentNotFound)
        validateCommonAppointment(appointment)?.let { return reopenRejected(it) }
        // An open appointment is either already open or was reopened by this same command; the
        // replay check decides which.
        if (appointment.status in OPEN_APPOINTMENT_STATUSES) {
            return replayReopenOrReturnAlreadyOpen(appointment, command)
        }
        // Reached only by a status in neither set.
        if (appointment.status !in CLOSED_APPOINTMENT_STATUSES) {
            return reopenRejected(AppointmentLifecycleMutationRejection.AppointmentNotClosed)
        }
        if (
            appointment.status != command.expectedStatus ||
            appointment.updatedAt != command.expectedAppointmentUpdatedAt
        ) {
            return reopenRejected(AppointmentLifecycleMutationRejection.AppointmentChanged)
        }

        // For example, if a completed appointment wrote off one unit, the caller must pass that
        // usage; it is returned below.
        val linkedUsage = findActivePackageUsageForAppointment(appointment.id)
        validateExpectedUsage(
            appointment = appointment,
            actual = linkedUsage,
            expected = command.expectedPackageUsage,
        )?.let { return reopenRejected(it) }

        val ledger = when (val result = inspectAppointmentLedger(appointment)) {
            is AppointmentLedgerInspectionResult.Success -> result.value
            is AppointmentLedgerInspectionResult.Failed ->
                return reopenRejected(result.reason.toLifecycleRejection())
        }
        // A null expected charge matches only when there is no active charge, and an id matches
        // only that exact active charge.
        val activeChargeId = ledger.activeAppointmentCharge
            ?.target
            ?.id
        if (activeChargeId != command.expectedActiveChargeId) {
            return reopenRejected(AppointmentLifecycleMutationRejection.LedgerChanged)
        }
        // Reused entry ids are refused before anything is built, so a replay cannot take this
        // fresh path and write a second copy.
        if (findClientLedgerEntry(command.reopenedEntryId) != null) {
            return reopenRejected(AppointmentLifecycleMutationRejection.LedgerEntryIdConflict)
        }
        // The reversal id only has to be unused when a reversal will actually be written.
        if (
            ledger.activeAppointmentCharge != null &&
            findClientLedgerEntry(command.chargeReversalEntryId) != null
        ) {
            return reopenRejected(AppointmentLifecycleMutationRejection.LedgerEntryIdConflict)
        }

        // A reversal is built only for an active charge, and its time is the transaction's now,
        // the same as the reopened entry.
        val reversalEntry = ledger.activeAppointmentCharge?.let { chargeState ->
            when (
                val result = ClientLedgerWriteRules.appointmentReopenReversalEntry(
                    id = command.chargeReversalEntryId,
                    targetState = chargeState,
                    occurredAt = now,
                    createdAt = now,
                )
            ) {
                is ClientLedgerWriteRuleResult.Success -> result.value
                is ClientLedgerWriteRuleResult.Failure ->
                    return reopenRejected(result.reason.toLifecycleRejection())
            }
        }
        // The reopened entry carries the command's replay metadata, which the replay path
        // regenerates to compare. If the rules cannot build the entry, the command is invalid.
        val reopenedEntry = ClientLedgerWriteRules.appointmentReopenedEntryOrNull(
            id = command.reopenedEntryId,
            appointment = appointment,
            occurredAt = now,
            createdAt = now,
            metadataJson = command.replayMetadataJson(),
        ) ?: return reopenRejected(AppointmentLifecycleMutationRejection.InvalidCommand)
        // The balance is checked before any insert, so an overflow leaves the transaction with
        // nothing written.
        validateLedgerAppend(
            ledger = ledger,
            newEntries = listOfNotNull(reversalEntry, reopenedEntry),
        )?.let { return reopenRejected(it) }

        // Writes run in a fixed order: reversal, reopened entry, usage return, then the
        // appointment. All of them share now, which the replay later compares with the
        // appointment's updatedAt.
        val insertedReversal = reversalEntry?.let { insertClientLedgerEntry(it) }
        val insertedReopened = insertClientLedgerEntry(reopenedEntry)
        val restoredUsage = linkedUsage?.let { returnPackageUsage(it.id) }
        // Passing the linked usage's package makes the returned package the plan again. The replay
        // checks rely on this.
        val reopened = updateLifecycleAppointment(
            original = appointment,
            replacement = appointment.reopenedAt(now, linkedUsage?.packageId),
        )
        return VelvitixTransactionDecision.Commit(
            AppointmentReopenCommit(
                appointment = reopened,
                returnedPackageUsage = restoredUsage,
                chargeReversalEntry = insertedReversal,
                reopenedEntry = insertedReopened,
                outcome = AppointmentReopenMutationOutcome.REOPENED,
            ),
        )
    }

    // The appointment is already open: either report it as such or verify that this command reopened it.
    private suspend fun VelvitixWriteScope.replayReopenOrReturnAlreadyOpen(
        appointment: Appointment,
        command: ReopenAppointmentCommand,
    ): VelvitixTransactionDecision<AppointmentReopenCommit, AppointmentLifecycleMutationRejection> {
        // No entry with the command's reopen id means this command never reopened the appointment,
        // so it is reported as already open.
        val entry = findClientLedgerEntry(command.reopenedEntryId)
            ?: return alreadyOpen(appointment)
        // A reopen always leaves CONFIRMED, so a REQUESTED appointment holding this entry points
        // to a later change.
        if (appointment.status != AppointmentStatus.CONFIRMED) {
            return reopenRejected(AppointmentLifecycleMutationRejection.ReopenOutcomeConflict)
        }
        // A fresh reopen returns every linked usage and stamps updatedAt with the entry's own
        // time. For example, an entry at 10:00 and an appointment updated at 10:05 mean the
        // appointment changed after the reopen.
        if (
            findActivePackageUsageForAppointment(appointment.id) != null ||
            entry.createdAt != appointment.updatedAt ||
            entry.occurredAt != appointment.updatedAt
        ) {
            return reopenRejected(AppointmentLifecycleMutationRejection.ReopenOutcomeConflict)
        }
        // A reopen that returned a usage made its package the plan, so the plan must still be that
        // package.
        command.expectedPackageUsage?.let { expectedUsage ->
            if (appointment.plannedPackageId != expectedUsage.packageId) {
                return reopenRejected(AppointmentLifecycleMutationRejection.ReopenOutcomeConflict)
            }
        }
        // The entry is regenerated with the appointment's updatedAt as both timestamps, the value
        // the fresh reopen used as now. Any difference in content then shows up in the comparison
        // below.
        val regenerated = ClientLedgerWriteRules.appointmentReopenedEntryOrNull(
            id = command.reopenedEntryId,
            appointment = appointment,
            occurredAt = appointment.updatedAt,
            createdAt = appointment.updatedAt,
            metadataJson = command.replayMetadataJson(),
        ) ?: return reopenRejected(AppointmentLifecycleMutationRejection.InvalidCommand)
        if (!entry.matchesGeneratedEntry(regenerated)) {
            return reopenRejected(AppointmentLifecycleMutationRejection.ReopenOutcomeConflict)
        }
        val ledger = when (val result = inspectAppointmentLedger(appointment)) {
            is AppointmentLedgerInspectionResult.Success -> result.value
            is AppointmentLedgerInspectionResult.Failed ->
                return reopenRejected(result.reason.toLifecycleRejection())
        }
        // A reopen leaves no active charge, so one being present means the ledger moved on after
        // the reopen.
        if (ledger.activeAppointmentCharge != null) {
            return reopenRejected(AppointmentLifecycleMutationRejection.ReopenOutcomeConflict)
        }
        // If the command expected a charge, the stored reversal with the command's id must match
        // exactly; with no expected charge, nothing is reported.
        val reversalEntry = command.expectedActiveChargeId?.let { chargeId ->
            exactReopenReversalOrNull(
                appointment = appointment,
                command = command,
                chargeId = chargeId,
                ledger = ledger,
            )
                ?: return reopenRejected(AppointmentLifecycleMutationRejection.ReopenOutcomeConflict)
        }
        return VelvitixTransactionDecision.Commit(
            AppointmentReopenCommit(
                appointment = appointment,
                returnedPackageUsage = null,
                chargeReversalEntry = reversalEntry,
                reopenedEntry = entry,
                outcome = AppointmentReopenMutationOutcome.ALREADY_REOPENED,
            ),
        )
    }

    /**
     * Returns the stored reversal only if chargeId names this appointment's charge for this
     * client, not voided. Its current active reversal must carry the command's reversal id and
     * equal a freshly generated reversal of the same charge. Any mismatch gives null, which the
     * caller turns into a conflict.
     */
    private suspend fun VelvitixWriteScope.exactReopenReversalOrNull(
        appointment: Appointment,
        command: ReopenAppointmentCommand,
        chargeId: UUID,
        ledger: AppointmentLedgerInspection,
    ): ClientLedgerEntry? {
        if (ledger.activeAppointmentCharge != null) return null
        val entry = ledger.entriesById[chargeId] ?: return null
        if (
            entry.kind != ClientLedgerEntryKind.APPOINTMENT_CHARGE ||
            entry.clientId != appointment.clientId ||
            entry.appointmentId != appointment.id ||
            entry.voidedAt != null
        ) {
            return null
        }
        // The charge's correction history is resolved into its current state, which names the
        // reversal now in effect.
        val corrections = getLedgerCorrectionsForEntry(entry.id)
        val state = when (
            val result = ClientLedgerWriteRules.resolveTarget(entry, corrections)
        ) {
            is ClientLedgerWriteRuleResult.Success -> result.value
            is ClientLedgerWriteRuleResult.Failure -> return null
        }
        val reversal = state.activeReversal ?: return null
        if (reversal.id != command.chargeReversalEntryId) return null
        // Clearing activeReversal rebuilds the charge state as it was before the reopen. The rule
        // can then produce the same reversal for comparison.
        val regenerated = when (
            val result = ClientLedgerWriteRules.appointmentReopenReversalEntry(
                id = command.chargeReversalEntryId,
                targetState = state.copy(activeReversal = null),
                occurredAt = appointment.updatedAt,
                createdAt = appointment.updatedAt,
            )
        ) {
            is ClientLedgerWriteRuleResult.Success -> result.value
            is ClientLedgerWriteRuleResult.Failure -> return null
        }
        return reversal.takeIf { it.matchesGeneratedEntry(regenerated) }
    }

    /**
     * Checks shared by all four mutations, run after loading. Deletion is checked before the
     * client lookup, so a deleted appointment never needs its client.
     */
    private suspend fun VelvitixWriteScope.validateCommonAppointment(
        appointment: Appointment,
    ): AppointmentLifecycleMutationRejection? {
        if (appointment.isDeleted) return AppointmentLifecycleMutationRejection.AppointmentDeleted
        if (findClient(appointment.clientId) == null) {
            return AppointmentLifecycleMutationRejection.ClientNotFound
        }
        return null
    }

    /**
     * Only existence and client ownership are checked, with no status or validity rules. This lets
     * a usage written earlier still be returned or kept after its package expired or closed.
     */
    private suspend fun VelvitixWriteScope.validateHistoricalUsageOwnership(
        appointment: Appointment,
        usage: PackageUsage,
    ): AppointmentLifecycleMutationRejection? {
        val clientPackage = findClientPackage(usage.packageId)
            ?: return AppointmentLifecycleMutationRejection.PackageInvalid(
                AppointmentCompletionPackageFailure.PACKAGE_NOT_FOUND,
            )
        if (clientPackage.clientId != appointment.clientId) {
            return AppointmentLifecycleMutationRejection.PackageInvalid(
                AppointmentCompletionPackageFailure.DIFFERENT_CLIENT,
            )
        }
        return null
    }

    /**
     * Four cases: none expected and none found passes; none expected but one found is a change;
     * one expected must match the found usage's id, package and appointment. A match must also
     * pass the ownership check.
     */
    private suspend fun VelvitixWriteScope.validateExpectedUsage(
        appointment: Appointment,
        actual: PackageUsage?,
        expected: ExpectedAppointmentPackageUsage?,
    ): AppointmentLifecycleMutationRejection? {
        if (expected == null) {
            return if (actual == null) null else AppointmentLifecycleMutationRejection.PackageUsageChanged
        }
        if (
            actual == null ||
            actual.id != expected.usageId ||
            actual.packageId != expected.packageId ||
            actual.appointmentId != appointment.id
        ) {
            return AppointmentLifecycleMutationRejection.PackageUsageChanged
        }
        return validateHistoricalUsageOwnership(appointment, actual)
    }

    /**
     * The checks run in order: package exists and matches the id, same client, ACTIVE, valid
     * validity range, and the appointment start is in range. Next the usage list must be
     * consistent, the linked usage must fit, and at least one unit must remain.
     */
    private fun VelvitixWriteScope.validatePlannedPackageSelection(
        appointment: Appointment,
        selectedPackageId: UUID,
        selectedPackage: ClientPackage?,
        packageUsages: List<PackageUsage>,
        linkedUsage: PackageUsage?,
    ): AppointmentLifecycleMutationRejection? {
        // A package whose id differs from the requested one is treated as not found.
        if (selectedPackage == null || selectedPackage.id != selectedPackageId) {
            return AppointmentLifecycleMutationRejection.PackageInvalid(
                AppointmentCompletionPackageFailure.PACKAGE_NOT_FOUND,
            )
        }
        if (selectedPackage.clientId != appointment.clientId) {
            return AppointmentLifecycleMutationRejection.PackageInvalid(
                AppointmentCompletionPackageFailure.DIFFERENT_CLIENT,
            )
        }
        if (selectedPackage.status != ClientPackageStatus.ACTIVE) {
            return AppointmentLifecycleMutationRejection.PackageInvalid(
                AppointmentCompletionPackageFailure.PACKAGE_UNAVAILABLE,
            )
        }
        if (!selectedPackage.hasValidValidityRange(zoneId)) {
            return AppointmentLifecycleMutationRejection.PackageInvalid(
                AppointmentCompletionPackageFailure.INVALID_VALIDITY_RANGE,
            )
        }
        if (!selectedPackage.includesUsageDate(appointment.startsAt, zoneId)) {
            return AppointmentLifecycleMutationRejection.PackageInvalid(
                AppointmentCompletionPackageFailure.OUTSIDE_VALIDITY,
            )
        }
        // All listed usages must belong to this package and have unique ids.
        if (packageUsages.any { it.packageId != selectedPackageId }) {
            return AppointmentLifecycleMutationRejection.PackageInvalid(
                AppointmentCompletionPackageFailure.INCONSISTENT_USAGE_SCOPE,
            )
        }
        if (packageUsages.map(PackageUsage::id).toSet().size != packageUsages.size) {
            return AppointmentLifecycleMutationRejection.PackageInvalid(
                AppointmentCompletionPackageFailure.INCONSISTENT_USAGE_SCOPE,
            )
        }
        // This appointment may hold at most one usage on the package.
        val appointmentUsages = packageUsages.filter { it.appointmentId == appointment.id }
        if (appointmentUsages.size > 1) {
            return AppointmentLifecycleMutationRejection.PackageInvalid(
                AppointmentCompletionPackageFailure.MULTIPLE_APPOINTMENT_USAGES,
            )
        }
        // Across the package, each appointment may hold only one usage. For example, two usages
        // for one other appointment fail here, not at the check above.
        if (packageUsages.map(PackageUsage::appointmentId).toSet().size != packageUsages.size) {
            return AppointmentLifecycleMutationRejection.PackageInvalid(
                AppointmentCompletionPackageFailure.INCONSISTENT_USAGE_SCOPE,
            )
        }
        // This is false when no usage is linked, because the selected id is never null. It is true
        // only when the linked usage sits on the selected package, and then it must be the
        // appointment's single usage there.
        val linkedPackageMatches = linkedUsage?.packageId == selectedPackageId
        if (linkedPackageMatches) {
            if (
                linkedUsage == null ||
                appointmentUsages.singleOrNull() != linkedUsage ||
                packageUsages.singleOrNull { it.id == linkedUsage.id } != linkedUsage
            ) {
                return AppointmentLifecycleMutationRejection.PackageUsageChanged
            }
        } else if (appointmentUsages.isNotEmpty()) {
            return AppointmentLifecycleMutationRejection.PackageUsageChanged
        }

        // The linked usage will be returned, so it does not count against the balance.
        val remainingUsages = packageUsages
            .filterNot { linkedPackageMatches && it.id == linkedUsage?.id }
        // For example, other usages of 2 and 3 units give consumed 5, while a linked usage on this
        // package is left out and will be returned.
        val consumed = CheckedArithmetic.sumIntsOrNull(remainingUsages.map(PackageUsage::units))
            ?: return AppointmentLifecycleMutationRejection.PackageInvalid(
                AppointmentCompletionPackageFailure.ARITHMETIC_OVERFLOW,
            )
        val balance = ClientPackageBalance.of(selectedPackage, consumed)
        // One unit must remain, because a later write-off uses one unit.
        if (balance.remainingUnits < 1) {
            return AppointmentLifecycleMutationRejection.PackageInvalid(
                AppointmentCompletionPackageFailure.INSUFFICIENT_UNITS,
            )
        }
        return null
    }

    /**
     * Expects at least one entry, since first() throws on an empty list; the reopen path always
     * includes the reopened entry. Duplicate ids, mixed clients or a sum or balance overflow
     * refuse the append.
     */
    private fun validateLedgerAppend(
        ledger: AppointmentLedgerInspection,
        newEntries: List<ClientLedgerEntry>,
    ): AppointmentLifecycleMutationRejection? {
        if (newEntries.map(ClientLedgerEntry::id).toSet().size != newEntries.size) {
            return AppointmentLifecycleMutationRejection.InvalidCommand
        }
        val clientId = newEntries.first().clientId
        if (newEntries.any { it.clientId != clientId }) {
            return AppointmentLifecycleMutationRejection.InconsistentLedgerHistory
        }
        // The new entries' contributions are summed with overflow checks before they are added to
        // the client's current balance.
        val appendDelta = CheckedArithmetic.sumOrNull(
            newEntries.map(ClientLedgerEntry::balanceContributionMinor),
        ) ?: return AppointmentLifecycleMutationRejection.ArithmeticOverflow
        val prospectiveBalance = ClientLedgerWriteRules.prospectiveClientBalanceMinorOrNull(
            clientId = clientId,
            currentEntries = ledger.clientEntries,
            newContributionMinor = appendDelta,
        )
        if (prospectiveBalance == null) {
            return AppointmentLifecycleMutationRejection.ArithmeticOverflow
        }
        return null
    }

    // The stored appointment must still equal the one read earlier in this transaction.
    private suspend fun VelvitixWriteScope.updateLifecycleAppointment(
        original: Appointment,
        replacement: Appointment,
    ): Appointment {
        // A mismatch throws IllegalStateException instead of returning a rejection, so the
        // transaction ends with an error rather than a Rollback decision.
        return updateAppointment(original.id) { current ->
            check(current == original) {
                "Appointment changed inside one lifecycle transaction"
            }
            replacement
        }
    }

}
