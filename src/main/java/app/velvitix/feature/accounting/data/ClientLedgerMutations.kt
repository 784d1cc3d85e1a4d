/*
 * Validates client ledger writes and appends them, one write transaction per command: payments,
 * manual adjustments, amount corrections and reversals. Each save function first looks up the
 * command's entryId. If a row with that id already exists, the command is treated as a replay: a
 * stored entry that matches gives an ALREADY_COMMITTED commit, and any other entry gives
 * EntryIdConflict. For a new id, it builds the entry with ClientLedgerWriteRules and checks the
 * client and the linked context. Corrections and reversals also compare the target's current
 * effective amount with the one the caller expected. Every save path ends in append, which checks
 * the client's whole ledger before inserting, and every failure comes back as a Rollback decision
 * carrying a ClientLedgerMutationRejection.
 */
package app.velvitix.feature.accounting.data

import app.velvitix.core.data.transaction.AppointmentLedgerInspectionFailure
import app.velvitix.core.data.transaction.AppointmentLedgerInspectionResult
import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.data.transaction.VelvitixTransactionRunner
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.data.transaction.inspectAppointmentLedger
import app.velvitix.core.domain.DomainValueLimits
import app.velvitix.core.domain.appointments.AppointmentLinkedPaymentPolicy
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleResult
import app.velvitix.core.domain.ledger.ClientLedgerWriteRules
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import app.velvitix.feature.accounting.domain.ClientLedgerPaymentContext
import app.velvitix.feature.accounting.domain.CorrectLedgerAmountCommand
import app.velvitix.feature.accounting.domain.ManualAdjustmentCommand
import app.velvitix.feature.accounting.domain.RecordPaymentCommand
import app.velvitix.feature.accounting.domain.ReverseLedgerEntryCommand
import app.velvitix.feature.accounting.domain.appointmentId
import app.velvitix.feature.accounting.domain.matchesCorrectAmountCommand
import app.velvitix.feature.accounting.domain.matchesReverseCommand
import app.velvitix.feature.accounting.domain.packageId
import app.velvitix.feature.accounting.domain.replayMetadataJson
import java.util.UUID

/**
 * A replay is reported as a Commit, not a Rollback, so the caller sees success with the stored
 * entry. No new row is inserted on this path.
 */
internal fun alreadyCommitted(
    entry: ClientLedgerEntry,
): VelvitixTransactionDecision<ClientLedgerMutationCommit, ClientLedgerMutationRejection> =
    VelvitixTransactionDecision.Commit(
        ClientLedgerMutationCommit(
            entry = entry,
            outcome = ClientLedgerMutationOutcome.ALREADY_COMMITTED,
        ),
    )

/**
 * Every rejection in this file passes through here, so refusals always surface as a Rollback
 * decision rather than as an exception.
 */
internal fun rejected(
    rejection: ClientLedgerMutationRejection,
): VelvitixTransactionDecision<ClientLedgerMutationCommit, ClientLedgerMutationRejection> =
    VelvitixTransactionDecision.Rollback(rejection)

/**
 * Rebuilds the entry this command would have produced, reusing the stored createdAt so the
 * timestamps line up, then compares it field by field with the stored entry. If the write rules
 * now refuse the command's values (null), the replay does not match and the caller reports
 * EntryIdConflict.
 */
internal fun ClientLedgerEntry.matchesPaymentReplay(command: RecordPaymentCommand): Boolean {
    val expected = ClientLedgerWriteRules.paymentEntryOrNull(
        id = command.entryId,
        clientId = command.clientId,
        amountMinor = command.amountMinor,
        occurredAt = command.occurredAt,
        note = command.note,
        appointmentId = command.context.appointmentId,
        packageId = command.context.packageId,
        createdAt = createdAt,
    ) ?: return false
    return matchesStoredIntent(expected, requiresUserOccurredAt = true)
}

/**
 * Works the same way as the payment replay check, but the rebuilt entry uses the adjustment
 * direction and no context links.
 */
internal fun ClientLedgerEntry.matchesManualAdjustmentReplay(command: ManualAdjustmentCommand): Boolean {
    val expected = ClientLedgerWriteRules.manualAdjustmentEntryOrNull(
        id = command.entryId,
        clientId = command.clientId,
        amountMinor = command.amountMinor,
        direction = command.direction,
        occurredAt = command.occurredAt,
        note = command.note,
        createdAt = createdAt,
    ) ?: return false
    return matchesStoredIntent(expected, requiresUserOccurredAt = true)
}

// A stored entry matches only if it carries the same intent and was never updated or voided.
private fun ClientLedgerEntry.matchesStoredIntent(
    expected: ClientLedgerEntry,
    requiresUserOccurredAt: Boolean = false,
): Boolean = id == expected.id &&
    clientId == expected.clientId &&
    kind == expected.kind &&
    balanceDeltaMinor == expected.balanceDeltaMinor &&
    currencyCode == expected.currencyCode &&
    (if (requiresUserOccurredAt) occurredAt == expected.occurredAt else occurredAt == createdAt) &&
    title == expected.title &&
    note == expected.note &&
    appointmentId == expected.appointmentId &&
    packageId == expected.packageId &&
    reversesEntryId == expected.reversesEntryId &&
    metadataJson == expected.metadataJson &&
    updatedAt == createdAt &&
    voidedAt == null

/**
 * Tells whether an expected effective amount lies in the range the target's kind can hold.
 * Payments must be from 1 to MAX_MONEY_MINOR. Appointment and package charges must be from
 * -MAX_MONEY_MINOR to 0. Manual adjustments must be nonzero and of valid magnitude. Any other kind
 * is never valid. For example, 0 fails for PAYMENT but passes for APPOINTMENT_CHARGE.
 */
internal fun Long.isValidForTarget(kind: ClientLedgerEntryKind): Boolean = when (kind) {
    ClientLedgerEntryKind.PAYMENT -> this in 1L..DomainValueLimits.MAX_MONEY_MINOR
    ClientLedgerEntryKind.APPOINTMENT_CHARGE,
    ClientLedgerEntryKind.PACKAGE_CHARGE,
    -> this in -DomainValueLimits.MAX_MONEY_MINOR..0L
    ClientLedgerEntryKind.MANUAL_ADJUSTMENT -> this != 0L && DomainValueLimits.isValidMoneyMagnitude(this)
    else -> false
}

/**
 * Maps each write-rule failure to the rejection of the same meaning. As an exhaustive when
 * expression, it stops compiling if ClientLedgerWriteRuleFailure gains a value without a mapping
 * here.
 */
internal fun ClientLedgerWriteRuleFailure.toRejection(): ClientLedgerMutationRejection = when (this) {
    ClientLedgerWriteRuleFailure.INVALID_AMOUNT -> ClientLedgerMutationRejection.InvalidAmount
    ClientLedgerWriteRuleFailure.TARGET_VOIDED -> ClientLedgerMutationRejection.TargetVoided
    ClientLedgerWriteRuleFailure.TARGET_KIND_UNSUPPORTED -> ClientLedgerMutationRejection.TargetKindUnsupported
    ClientLedgerWriteRuleFailure.TARGET_ALREADY_REVERSED -> ClientLedgerMutationRejection.TargetAlreadyReversed
    ClientLedgerWriteRuleFailure.TARGET_NOT_REVERSIBLE -> ClientLedgerMutationRejection.TargetNotReversible
    ClientLedgerWriteRuleFailure.NO_AMOUNT_CHANGE -> ClientLedgerMutationRejection.NoAmountChange
    ClientLedgerWriteRuleFailure.INCONSISTENT_HISTORY -> ClientLedgerMutationRejection.InconsistentLedgerHistory
    ClientLedgerWriteRuleFailure.ARITHMETIC_OVERFLOW -> ClientLedgerMutationRejection.ArithmeticOverflow
}

/**
 * Holds no state beyond the runner and the id generator. Each public call wraps exactly one
 * private save function in transactionRunner.write, so the lookups and the insert for a command
 * share one write scope.
 */
internal class ClientLedgerMutations(
    private val transactionRunner: VelvitixTransactionRunner,
    private val generateEntryId: () -> UUID,
) : ClientLedgerMutator {

    /**
     * The replay paths only recognize a retry when the caller sends the same entryId again, so an
     * id from here should be kept with the command across retries.
     */
    override fun newEntryId(): UUID = generateEntryId()

    /**
     * The save function returns a Commit or Rollback decision, and the runner turns that into the
     * result the caller receives.
     */
    override suspend fun recordPayment(
        command: RecordPaymentCommand,
    ): VelvitixTransactionResult<ClientLedgerMutationCommit, ClientLedgerMutationRejection> =
        transactionRunner.write { savePayment(command) }

    override suspend fun recordManualAdjustment(
        command: ManualAdjustmentCommand,
    ): VelvitixTransactionResult<ClientLedgerMutationCommit, ClientLedgerMutationRejection> =
        transactionRunner.write { saveManualAdjustment(command) }

    override suspend fun correctAmount(
        command: CorrectLedgerAmountCommand,
    ): VelvitixTransactionResult<ClientLedgerMutationCommit, ClientLedgerMutationRejection> =
        transactionRunner.write { saveAmountCorrection(command) }

    override suspend fun reverse(
        command: ReverseLedgerEntryCommand,
    ): VelvitixTransactionResult<ClientLedgerMutationCommit, ClientLedgerMutationRejection> =
        transactionRunner.write { saveReversal(command) }

    /**
     * Checks run in a fixed order: replay lookup, amount rules, client existence, archive status,
     * payment context, then append. The first failure wins.
     */
    private suspend fun VelvitixWriteScope.savePayment(
        command: RecordPaymentCommand,
    ): VelvitixTransactionDecision<ClientLedgerMutationCommit, ClientLedgerMutationRejection> {
        // The replay check runs before any validation. A retry therefore still gets
        // ALREADY_COMMITTED even if the client was archived or the context changed after the first
        // commit.
        findClientLedgerEntry(command.entryId)?.let { existing ->
            return if (existing.matchesPaymentReplay(command)) {
                alreadyCommitted(existing)
            } else {
                rejected(ClientLedgerMutationRejection.EntryIdConflict)
            }
        }

        // A null result is always reported as InvalidAmount. The entry is stamped with the scope's
        // now, not with the command's time.
        val entry = ClientLedgerWriteRules.paymentEntryOrNull(
            id = command.entryId,
            clientId = command.clientId,
            amountMinor = command.amountMinor,
            occurredAt = command.occurredAt,
            note = command.note,
            appointmentId = command.context.appointmentId,
            packageId = command.context.packageId,
            createdAt = now,
        ) ?: return rejected(ClientLedgerMutationRejection.InvalidAmount)
        // A missing client is only detected after the amount check, so a command with both faults
        // reports InvalidAmount.
        val client = findClient(command.clientId)
            ?: return rejected(ClientLedgerMutationRejection.ClientNotFound)
        // Archived clients cannot take new payments, even though the entry has already been built.
        if (client.isArchived) {
            return rejected(ClientLedgerMutationRejection.ClientArchived)
        }
        // A non-null result is the rejection itself and goes back unchanged.
        validatePaymentContext(command)?.let { return rejected(it) }
        // The entry was built with createdAt = now, so a later replay of this command compares
        // against that stored timestamp.
        return append(entry)
    }

    private suspend fun VelvitixWriteScope.saveManualAdjustment(
        command: ManualAdjustmentCommand,
    ): VelvitixTransactionDecision<ClientLedgerMutationCommit, ClientLedgerMutationRejection> {
        // The replay handling is the same as for payments, and it also runs before any validation.
        findClientLedgerEntry(command.entryId)?.let { existing ->
            return if (existing.matchesManualAdjustmentReplay(command)) {
                alreadyCommitted(existing)
            } else {
                rejected(ClientLedgerMutationRejection.EntryIdConflict)
            }
        }
        // As with payments, any null from the write rules is reported as InvalidAmount.
        val entry = ClientLedgerWriteRules.manualAdjustmentEntryOrNull(
            id = command.entryId,
            clientId = command.clientId,
            amountMinor = command.amountMinor,
            direction = command.direction,
            occurredAt = command.occurredAt,
            note = command.note,
            createdAt = now,
        ) ?: return rejected(ClientLedgerMutationRejection.InvalidAmount)
        // Manual adjustments carry no appointment or package context, so after the client checks
        // the entry goes straight to append.
        val client = findClient(command.clientId)
            ?: return rejected(ClientLedgerMutationRejection.ClientNotFound)
        if (client.isArchived) {
            return rejected(ClientLedgerMutationRejection.ClientArchived)
        }
        return append(entry)
    }

    /**
     * Corrects a target entry's amount by appending a new adjustment entry instead of editing the
     * stored row. The target's current state is rebuilt from its direct corrections and must match
     * the amount the caller expected.
     */
    private suspend fun VelvitixWriteScope.saveAmountCorrection(
        command: CorrectLedgerAmountCommand,
    ): VelvitixTransactionDecision<ClientLedgerMutationCommit, ClientLedgerMutationRejection> {
        // A replay needs the target's stored data to decide whether it matches, so it is handled
        // separately.
        findClientLedgerEntry(command.entryId)?.let { existing ->
            return amountCorrectionReplayDecision(command, existing)
        }
        // historicalTarget is the stored row as first written. Its direct corrections have not
        // been applied yet.
        val historicalTarget = findClientLedgerEntry(command.targetEntryId)
        if (historicalTarget == null) {
            return rejected(ClientLedgerMutationRejection.TargetNotFound)
        }
        // Only existence is checked. Unlike payments, an archived client does not block a
        // correction.
        findClient(historicalTarget.clientId)
            ?: return rejected(ClientLedgerMutationRejection.ClientNotFound)
        // The target's appointment and package links must still point to the target's own client,
        // or the ledger is treated as inconsistent.
        validateHistoricalTargetContext(historicalTarget)?.let { return rejected(it) }
        // resolveTarget folds the target's direct corrections into its current state. Failures
        // such as a voided or already reversed target are translated through toRejection.
        val freshTarget = when (
            val resolution = ClientLedgerWriteRules.resolveTarget(
                target = historicalTarget,
                directCorrections = getLedgerCorrectionsForEntry(historicalTarget.id),
            )
        ) {
            is ClientLedgerWriteRuleResult.Success -> resolution.value
            is ClientLedgerWriteRuleResult.Failure ->
                return rejected(resolution.reason.toRejection())
        }
        // This is an optimistic check: the caller states the effective amount it saw. For example,
        // if the caller saw -5000 but another correction has since made it -4000, the result is
        // TargetChanged(-4000) and nothing is written.
        if (freshTarget.effectiveBalanceDeltaMinor !=
            command.expectedEffectiveBalanceDeltaMinor
        ) {
            return rejected(
                ClientLedgerMutationRejection.TargetChanged(freshTarget.effectiveBalanceDeltaMinor),
            )
        }
        // The write rules derive the adjustment from the fresh state and the corrected amount. The
        // correction is dated now, not at a time the user chose.
        val correctionEntry = ClientLedgerWriteRules.amountAdjustmentEntry(
            id = command.entryId,
            targetState = freshTarget,
            correctedAmountMinor = command.correctedAmountMinor,
            occurredAt = now,
            createdAt = now,
        )
        // Whatever metadataJson the write rules produced is replaced with the command's replay
        // metadata before the insert.
        val correction = when (correctionEntry) {
            is ClientLedgerWriteRuleResult.Success -> correctionEntry.value
            is ClientLedgerWriteRuleResult.Failure ->
                return rejected(correctionEntry.reason.toRejection())
        }.copy(metadataJson = command.replayMetadataJson())
        // Passing the target id makes append confirm that the target is still among this client's
        // current entries.
        return append(correction, requiredCurrentEntryId = historicalTarget.id)
    }

    /**
     * Follows the same steps as an amount correction. The new entry comes from reversalEntry,
     * carries the command's note, and keeps the metadata the write rules produced.
     */
    private suspend fun VelvitixWriteScope.saveReversal(
        command: ReverseLedgerEntryCommand,
    ): VelvitixTransactionDecision<ClientLedgerMutationCommit, ClientLedgerMutationRejection> {
        // A stored entry with this id is judged by the reversal replay rules, not by the normal
        // path.
        findClientLedgerEntry(command.entryId)?.let { existing ->
            return reversalReplayDecision(command, existing)
        }
        val historicalTarget = findClientLedgerEntry(command.targetEntryId)
        if (historicalTarget == null) {
            return rejected(ClientLedgerMutationRejection.TargetNotFound)
        }
        findClient(historicalTarget.clientId)
            ?: return rejected(ClientLedgerMutationRejection.ClientNotFound)
        validateHistoricalTargetContext(historicalTarget)?.let { return rejected(it) }
        val freshTarget = when (
            val resolution = ClientLedgerWriteRules.resolveTarget(
                target = historicalTarget,
                directCorrections = getLedgerCorrectionsForEntry(historicalTarget.id),
            )
        ) {
            is ClientLedgerWriteRuleResult.Success -> resolution.value
            is ClientLedgerWriteRuleResult.Failure ->
                return rejected(resolution.reason.toRejection())
        }
        // The same optimistic comparison as for corrections: a stale expected amount returns the
        // actual current value.
        if (freshTarget.effectiveBalanceDeltaMinor !=
            command.expectedEffectiveBalanceDeltaMinor
        ) {
            return rejected(
                ClientLedgerMutationRejection.TargetChanged(freshTarget.effectiveBalanceDeltaMinor),
            )
        }
        // The reversal is dated now. Its amount comes from the fresh state, so any earlier
        // corrections are taken into account.
        val reversalEntry = ClientLedgerWriteRules.reversalEntry(
            id = command.entryId,
            targetState = freshTarget,
            occurredAt = now,
            note = command.note,
            createdAt = now,
        )
        val reversal = when (reversalEntry) {
            is ClientLedgerWriteRuleResult.Success -> reversalEntry.value
            is ClientLedgerWriteRuleResult.Failure ->
                return rejected(reversalEntry.reason.toRejection())
        }
        // As with corrections, append requires the target to still be present in the client's
        // ledger.
        return append(reversal, requiredCurrentEntryId = historicalTarget.id)
    }

    /**
     * Decides whether an existing entry with the command's id is this same correction. The
     * target's current state is not re-resolved, so a genuine replay still succeeds after later
     * changes to the target. A stored entry that points at another target, or a target that is
     * missing, counts as an id conflict.
     */
    private suspend fun VelvitixWriteScope.amountCorrectionReplayDecision(
        command: CorrectLedgerAmountCommand,
        existing: ClientLedgerEntry,
    ): VelvitixTransactionDecision<ClientLedgerMutationCommit, ClientLedgerMutationRejection> {
        if (existing.reversesEntryId != command.targetEntryId) {
            return rejected(ClientLedgerMutationRejection.EntryIdConflict)
        }
        val target = findClientLedgerEntry(command.targetEntryId)
            ?: return rejected(ClientLedgerMutationRejection.EntryIdConflict)
        // The stored entry was written against this target, so a missing client or a broken link
        // now means the history is inconsistent rather than that the id is in conflict.
        findClient(target.clientId)
            ?: return rejected(ClientLedgerMutationRejection.InconsistentLedgerHistory)
        validateHistoricalTargetContext(target)?.let {
            return rejected(ClientLedgerMutationRejection.InconsistentLedgerHistory)
        }
        // An expected amount outside the target kind's range could never have produced a stored
        // correction, so the command must be a different one.
        if (!command.expectedEffectiveBalanceDeltaMinor.isValidForTarget(target.kind)) {
            return rejected(ClientLedgerMutationRejection.EntryIdConflict)
        }
        return if (existing.matchesCorrectAmountCommand(command, target)) {
            alreadyCommitted(existing)
        } else {
            rejected(ClientLedgerMutationRejection.EntryIdConflict)
        }
    }

    /**
     * Mirrors the correction replay check: the same target and consistency checks, then
     * matchesReverseCommand decides the outcome.
     */
    private suspend fun VelvitixWriteScope.reversalReplayDecision(
        command: ReverseLedgerEntryCommand,
        existing: ClientLedgerEntry,
    ): VelvitixTransactionDecision<ClientLedgerMutationCommit, ClientLedgerMutationRejection> {
        if (existing.reversesEntryId != command.targetEntryId) {
            return rejected(ClientLedgerMutationRejection.EntryIdConflict)
        }
        val target = findClientLedgerEntry(command.targetEntryId)
            ?: return rejected(ClientLedgerMutationRejection.EntryIdConflict)
        findClient(target.clientId)
            ?: return rejected(ClientLedgerMutationRejection.InconsistentLedgerHistory)
        // Any context problem is reported as InconsistentLedgerHistory, whichever rejection the
        // validator returned.
        validateHistoricalTargetContext(target)?.let {
            return rejected(ClientLedgerMutationRejection.InconsistentLedgerHistory)
        }
        if (!command.expectedEffectiveBalanceDeltaMinor.isValidForTarget(target.kind)) {
            return rejected(ClientLedgerMutationRejection.EntryIdConflict)
        }
        return if (existing.matchesReverseCommand(command, target)) {
            alreadyCommitted(existing)
        } else {
            rejected(ClientLedgerMutationRejection.EntryIdConflict)
        }
    }

    /**
     * Returns null when the payment's context is acceptable, and the first rejection found
     * otherwise. A payment with no context needs no checks.
     */
    private suspend fun VelvitixWriteScope.validatePaymentContext(
        command: RecordPaymentCommand,
    ): ClientLedgerMutationRejection? {
        return when (val context = command.context) {
            ClientLedgerPaymentContext.None -> null
            is ClientLedgerPaymentContext.ClientPackage -> {
                // The package must exist and belong to the paying client. Packages have no deleted
                // or availability check here.
                val clientPackage = findClientPackage(context.packageId)
                    ?: return ClientLedgerMutationRejection.ContextNotFound
                if (clientPackage.clientId != command.clientId) {
                    ClientLedgerMutationRejection.ContextBelongsToDifferentClient
                } else {
                    null
                }
            }
            is ClientLedgerPaymentContext.Appointment -> {
                // Ownership is checked before deletion, so a deleted appointment of another client
                // reports ContextBelongsToDifferentClient.
                val appointment = findAppointment(context.appointmentId)
                    ?: return ClientLedgerMutationRejection.ContextNotFound
                if (appointment.clientId != command.clientId) {
                    return ClientLedgerMutationRejection.ContextBelongsToDifferentClient
                }
                if (appointment.isDeleted) {
                    return ClientLedgerMutationRejection.ContextUnavailable
                }
                // When eligibility is not required, an appointment that exists, belongs to the
                // client and is not deleted is enough.
                if (!command.requiresAppointmentEligibility) {
                    return null
                }
                // Only whether an active usage exists matters. The usage itself is not inspected.
                val hasActivePackageUsage =
                    findActivePackageUsageForAppointment(appointment.id) != null
                // The appointment's ledger inspection supplies the source local balance and any
                // active charge to the payment policy.
                when (
                    val inspection = inspectAppointmentLedger(appointment)
                ) {
                    is AppointmentLedgerInspectionResult.Success -> {
                        val eligibleMinor =
                            AppointmentLinkedPaymentPolicy.eligibleOutstandingAmountMinor(
                                appointment = appointment,
                                clientId = command.clientId,
                                hasPackageUsage = hasActivePackageUsage,
                                sourceLocalBalanceMinor =
                                    inspection.value.sourceLocalBalanceMinor,
                                hasActiveAppointmentCharge =
                                    inspection.value.activeAppointmentCharge != null,
                            )
                        // Only whether eligibleMinor is null matters here. The payment amount is
                        // not compared against the eligible amount.
                        if (eligibleMinor == null) {
                            ClientLedgerMutationRejection.ContextUnavailable
                        } else {
                            null
                        }
                    }
                    is AppointmentLedgerInspectionResult.Failed ->
                        inspection.reason.toLedgerMutationRejection()
                }
            }
        }
    }

    /**
     * Translates the two inspection failures into the rejections of the same meaning.
     */
    private fun AppointmentLedgerInspectionFailure.toLedgerMutationRejection():
        ClientLedgerMutationRejection = when (this) {
        AppointmentLedgerInspectionFailure.INCONSISTENT_HISTORY ->
            ClientLedgerMutationRejection.InconsistentLedgerHistory
        AppointmentLedgerInspectionFailure.ARITHMETIC_OVERFLOW ->
            ClientLedgerMutationRejection.ArithmeticOverflow
    }

    /**
     * Checks that the target's optional appointment and package links still resolve to rows owned
     * by the target's client. It returns null when both links are absent or consistent.
     * Appointment deletion is not checked on this path.
     */
    private suspend fun VelvitixWriteScope.validateHistoricalTargetContext(
        target: ClientLedgerEntry,
    ): ClientLedgerMutationRejection? {
        target.appointmentId?.let { appointmentId ->
            val appointment = findAppointment(appointmentId)
                ?: return ClientLedgerMutationRejection.InconsistentLedgerHistory
            if (appointment.clientId != target.clientId) {
                return ClientLedgerMutationRejection.InconsistentLedgerHistory
            }
        }
        val packageId = target.packageId ?: return null
        val clientPackage = findClientPackage(packageId)
            ?: return ClientLedgerMutationRejection.InconsistentLedgerHistory
        if (clientPackage.clientId != target.clientId) {
            return ClientLedgerMutationRejection.InconsistentLedgerHistory
        }
        return null
    }

    /**
     * Every new entry passes through here. The client's entries are loaded once, and all the
     * checks below run against that single list before the insert.
     */
    private suspend fun VelvitixWriteScope.append(
        entry: ClientLedgerEntry,
        requiredCurrentEntryId: UUID? = null,
    ): VelvitixTransactionDecision<ClientLedgerMutationCommit, ClientLedgerMutationRejection> {
        val currentEntries = getLedgerEntriesForClient(entry.clientId)
        // This repeats the id check against the client's current list, so a collision appearing in
        // this read still ends in EntryIdConflict.
        if (currentEntries.any { it.id == entry.id }) {
            return rejected(ClientLedgerMutationRejection.EntryIdConflict)
        }
        // An empty ledger cannot contain the target, so correcting or reversing against it is
        // treated as inconsistent history.
        requiredCurrentEntryId?.let { requiredId ->
            if (currentEntries.isEmpty() || currentEntries.none { it.id == requiredId }) {
                return rejected(ClientLedgerMutationRejection.InconsistentLedgerHistory)
            }
        }
        // Each loaded entry must belong to the same client as the new entry.
        if (currentEntries.any { currentEntry -> currentEntry.clientId != entry.clientId }) {
            return rejected(ClientLedgerMutationRejection.InconsistentLedgerHistory)
        }
        // Duplicate ids in the stored list count as corruption. For example, ids {a, a, b} give a
        // set of size 2 against a list of size 3.
        if (currentEntries.map(ClientLedgerEntry::id).toSet().size != currentEntries.size) {
            return rejected(ClientLedgerMutationRejection.InconsistentLedgerHistory)
        }
        // The write rules add the new entry's contribution to the client's balance from the
        // current entries. A null result means the sum cannot be represented, for instance when a
        // balance near the Long limit gets a further positive contribution.
        if (
            ClientLedgerWriteRules.prospectiveClientBalanceMinorOrNull(
                clientId = entry.clientId,
                currentEntries = currentEntries,
                newContributionMinor = entry.balanceContributionMinor,
            ) == null
        ) {
            return rejected(ClientLedgerMutationRejection.ArithmeticOverflow)
        }
        // The commit carries the entry returned by the insert call, not the entry that was passed
        // in.
        return VelvitixTransactionDecision.Commit(
            ClientLedgerMutationCommit(
                entry = insertClientLedgerEntry(entry),
                outcome = ClientLedgerMutationOutcome.APPENDED,
            ),
        )
    }
}
