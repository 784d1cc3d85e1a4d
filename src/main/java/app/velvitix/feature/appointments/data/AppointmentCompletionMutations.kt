/*
 * Completes an appointment inside one write transaction, either writing a fresh completion or
 * recognising a retry of one already stored. The shared path loads the appointment and client,
 * checks status, and inspects the appointment's ledger. An appointment that is already COMPLETED
 * goes to a replay check: the stored state must match the command's intent exactly, or the result
 * is CompletionOutcomeConflict. Otherwise the code checks the start time and the expected
 * updatedAt, then takes one of four intent paths. Each path runs all its checks before writing
 * ledger entries or a package usage and updating the appointment.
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
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure
import app.velvitix.core.domain.ledger.ClientLedgerWriteRules
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.feature.appointments.domain.AppointmentCompletionIntent
import app.velvitix.feature.appointments.domain.AppointmentCompletionPackageRules
import app.velvitix.feature.appointments.domain.AppointmentCompletionPaymentBreakdown
import app.velvitix.feature.appointments.domain.AppointmentCompletionPaymentFailure
import app.velvitix.feature.appointments.domain.AppointmentCompletionRuleResult
import app.velvitix.feature.appointments.domain.CompleteAppointmentCommand
import app.velvitix.feature.appointments.domain.priceCompletionReplayMetadataJsonOrNull
import java.time.Instant
import java.util.UUID

/**
 * Outcome is always COMPLETED; charge, payment and package usage are each present only when the
 * completion wrote them.
 */
internal fun committed(
    appointment: Appointment,
    chargeEntry: ClientLedgerEntry?,
    paymentEntry: ClientLedgerEntry?,
    packageUsage: PackageUsage?,
): VelvitixTransactionDecision<AppointmentCompletionCommit, AppointmentCompletionMutationRejection> =
    VelvitixTransactionDecision.Commit(
        AppointmentCompletionCommit(
            appointment = appointment,
            chargeEntry = chargeEntry,
            paymentEntry = paymentEntry,
            packageUsage = packageUsage,
            outcome = AppointmentCompletionMutationOutcome.COMPLETED,
        ),
    )

/**
 * Every failed check returns through here, so a rejection is always a Rollback decision and never
 * a partial commit.
 */
internal fun rejected(
    rejection: AppointmentCompletionMutationRejection,
): VelvitixTransactionDecision<AppointmentCompletionCommit, AppointmentCompletionMutationRejection> =
    VelvitixTransactionDecision.Rollback(rejection)

/**
 * The package link is cleared, so a priced completion never also points at a package;
 * matchesCompletedPrice and the package replay rely on this.
 */
internal fun Appointment.completedWithPrice(
    priceMinor: Long,
    updatedAt: Instant,
): Appointment = copy(
    status = AppointmentStatus.COMPLETED,
    priceMinor = priceMinor,
    plannedPackageId = null,
    updatedAt = updatedAt,
)

/**
 * The price is cleared and the selected package is recorded; replayPackage later requires
 * priceMinor to be null and plannedPackageId to equal the intent's package.
 */
internal fun Appointment.completedWithPackage(
    packageId: UUID,
    updatedAt: Instant,
): Appointment = copy(
    status = AppointmentStatus.COMPLETED,
    priceMinor = null,
    plannedPackageId = packageId,
    updatedAt = updatedAt,
)

/**
 * Clears both price and package, which is the exact shape replayNoCharge accepts.
 */
internal fun Appointment.completedWithoutCharge(
    updatedAt: Instant,
): Appointment = copy(
    status = AppointmentStatus.COMPLETED,
    priceMinor = null,
    plannedPackageId = null,
    updatedAt = updatedAt,
)

/**
 * For example, a stored price of 5000 against a replayed intent of 4500 gives false, and the
 * replay is refused as a conflict.
 */
internal fun Appointment.matchesCompletedPrice(priceMinor: Long): Boolean =
    status == AppointmentStatus.COMPLETED &&
        this.priceMinor == priceMinor &&
        plannedPackageId == null

/**
 * Collapses the rule result to null on rejection. Replay code uses it only to learn whether the
 * original completion needed an immediate payment entry.
 */
internal fun successfulBreakdownOrNull(
    priceMinor: Long,
    sourceLocalBalanceMinor: Long,
): AppointmentCompletionPaymentBreakdown? =
    when (val result = AppointmentCompletionPaymentBreakdown.calculate(priceMinor, sourceLocalBalanceMinor)) {
        is AppointmentCompletionRuleResult.Success -> result.value
        is AppointmentCompletionRuleResult.Rejected -> null
    }

/**
 * Maps the payment breakdown failures onto rejections so the completion paths can return them
 * directly.
 */
private fun AppointmentCompletionPaymentFailure.toCompletionRejection(): AppointmentCompletionMutationRejection =
    when (this) {
        AppointmentCompletionPaymentFailure.INVALID_PRICE ->
            AppointmentCompletionMutationRejection.InvalidClosingPrice
        AppointmentCompletionPaymentFailure.ARITHMETIC_OVERFLOW ->
            AppointmentCompletionMutationRejection.ArithmeticOverflow
    }

/**
 * Only overflow keeps its meaning. Every other ledger write-rule failure is reported as
 * InconsistentLedgerHistory.
 */
private fun ClientLedgerWriteRuleFailure.toCompletionRejection(): AppointmentCompletionMutationRejection =
    when (this) {
        ClientLedgerWriteRuleFailure.ARITHMETIC_OVERFLOW ->
            AppointmentCompletionMutationRejection.ArithmeticOverflow
        else -> AppointmentCompletionMutationRejection.InconsistentLedgerHistory
    }

/**
 * Maps ledger inspection failures one to one: history inconsistency and overflow.
 */
private fun AppointmentLedgerInspectionFailure.toCompletionRejection(): AppointmentCompletionMutationRejection =
    when (this) {
        AppointmentLedgerInspectionFailure.INCONSISTENT_HISTORY ->
            AppointmentCompletionMutationRejection.InconsistentLedgerHistory
        AppointmentLedgerInspectionFailure.ARITHMETIC_OVERFLOW ->
            AppointmentCompletionMutationRejection.ArithmeticOverflow
    }

/** Atomic writes that complete an appointment inside one transaction. */
internal class AppointmentCompletionMutations(
    private val transactionRunner: VelvitixTransactionRunner,
    private val generateId: () -> UUID,
) : AppointmentCompletionMutator {
    /**
     * Replay compares stored ids with the ids in the command. A retried command must therefore
     * reuse the ids from its first attempt instead of asking for new ones here.
     */
    override fun newLedgerEntryId(): UUID = generateId()

    override fun newPackageUsageId(): UUID = generateId()

    /**
     * The decision returned by completeFresh tells the transaction runner whether to commit or
     * roll back.
     */
    override suspend fun complete(
        command: CompleteAppointmentCommand,
    ): VelvitixTransactionResult<
        AppointmentCompletionCommit,
        AppointmentCompletionMutationRejection,
    > = transactionRunner.write {
        completeFresh(this, command)
    }

    private suspend fun completeFresh(
        scope: app.velvitix.core.data.transaction.VelvitixWriteScope,
        command: CompleteAppointmentCommand,
    ): VelvitixTransactionDecision<
        AppointmentCompletionCommit,
        AppointmentCompletionMutationRejection,
    > {
        // Checks run in a fixed order, and the first failure wins. A missing appointment is
        // reported before deletion, client, or status problems.
        val appointment = scope.findAppointment(command.appointmentId)
            ?: return rejected(
                AppointmentCompletionMutationRejection.AppointmentNotFound,
            )
        if (appointment.isDeleted) {
            return rejected(
                AppointmentCompletionMutationRejection.AppointmentDeleted,
            )
        }
        // The client must still exist, even for a replay of an earlier completion.
        if (scope.findClient(appointment.clientId) == null) {
            return rejected(
                AppointmentCompletionMutationRejection.ClientNotFound,
            )
        }
        // COMPLETED is let through on purpose so a retried command can reach the replay branch.
        // Any other status that is not CONFIRMED is rejected.
        if (appointment.status != AppointmentStatus.CONFIRMED &&
            appointment.status != AppointmentStatus.COMPLETED
        ) {
            return rejected(
                AppointmentCompletionMutationRejection.AppointmentNotConfirmed,
            )
        }
        // The ledger is inspected before the replay branch because both fresh completions and
        // replays read the active charge and entries from it.
        val ledger = when (val observed = scope.inspectAppointmentLedger(appointment)) {
            is AppointmentLedgerInspectionResult.Success -> observed.value
            is AppointmentLedgerInspectionResult.Failed -> return rejected(
                observed.reason.toCompletionRejection(),
            )
        }
        // Looked up once here and passed to every path. Priced and no-charge completions reject an
        // existing usage, while the package path may reuse it.
        val usage = scope.findActivePackageUsageForAppointment(appointment.id)
        // A completed appointment may only be replayed with the intent that completed it.
        if (appointment.status == AppointmentStatus.COMPLETED) {
            return replayDecision(scope, appointment, command.intent, ledger, usage)
        }
        // The start-time and updatedAt checks apply only to fresh completions. A completed
        // appointment's updatedAt was set by its own completion, so it would no longer equal the
        // command's expected value.
        if (appointment.startsAt > scope.now) {
            return rejected(
                AppointmentCompletionMutationRejection.AppointmentNotStarted,
            )
        }
        // This is an optimistic-concurrency check: any edit made since the command was built
        // rejects it as AppointmentChanged.
        if (appointment.updatedAt !=
            command.expectedAppointmentUpdatedAt
        ) {
            return rejected(
                AppointmentCompletionMutationRejection.AppointmentChanged,
            )
        }
        // The when is exhaustive over the intent types, so adding an intent needs a new fresh path
        // here and a new replay path in replayDecision.
        return when (val intent = command.intent) {
            is AppointmentCompletionIntent.PaidNow -> completePaidNow(
                scope = scope,
                appointment = appointment,
                intent = intent,
                ledger = ledger,
                linkedUsage = usage,
            )
            is AppointmentCompletionIntent.PayLater -> completePayLater(
                scope = scope,
                appointment = appointment,
                intent = intent,
                ledger = ledger,
                linkedUsage = usage,
            )
            is AppointmentCompletionIntent.WriteOffPackage -> completeWithPackage(
                scope = scope,
                appointment = appointment,
                intent = intent,
                ledger = ledger,
                linkedUsage = usage,
            )
            AppointmentCompletionIntent.NoCharge -> completeWithoutCharge(
                scope = scope,
                appointment = appointment,
                ledger = ledger,
                linkedUsage = usage,
            )
        }
    }

    private suspend fun completePaidNow(
        scope: app.velvitix.core.data.transaction.VelvitixWriteScope,
        appointment: Appointment,
        intent: AppointmentCompletionIntent.PaidNow,
        ledger: AppointmentLedgerInspection,
        linkedUsage: PackageUsage?,
    ): VelvitixTransactionDecision<
        AppointmentCompletionCommit,
        AppointmentCompletionMutationRejection,
    > {
        // A priced completion must not leave a package usage linked to the appointment.
        if (linkedUsage != null) return rejected(
            AppointmentCompletionMutationRejection.ExistingUsageConflict,
        )
        // An unfinished appointment should have no active charge and no negative source-local
        // balance. Either one means the ledger does not fit the appointment's state.
        if (ledger.activeAppointmentCharge != null || ledger.sourceLocalBalanceMinor < 0L) {
            return rejected(
                AppointmentCompletionMutationRejection.InconsistentLedgerHistory,
            )
        }
        // The breakdown is computed before the balance comparison, so an invalid price or an
        // overflow is reported before a stale balance.
        val breakdown = when (val calculated = AppointmentCompletionPaymentBreakdown.calculate(
            intent.closingPriceMinor,
            ledger.sourceLocalBalanceMinor,
        )) {
            is AppointmentCompletionRuleResult.Rejected -> return rejected(
                calculated.reason.toCompletionRejection(),
            )
            is AppointmentCompletionRuleResult.Success -> calculated.value
        }
        // The command must have been priced against the balance the ledger holds now; otherwise
        // the actual balance is returned for a retry.
        if (ledger.sourceLocalBalanceMinor !=
            intent.expectedSourceLocalBalanceMinor
        ) {
            return rejected(
                AppointmentCompletionMutationRejection.SourceLocalBalanceChanged(
                    ledger.sourceLocalBalanceMinor,
                ),
            )
        }
        // When a payment entry will be written, its id must differ from the charge id, or the two
        // inserts would collide.
        if (breakdown.outstandingMinor > 0L && intent.chargeEntryId ==
            intent.paymentEntryId
        ) {
            return rejected(
                AppointmentCompletionMutationRejection.InvalidCommand,
            )
        }
        // The payment id is checked only when a payment will be written. An unused paymentEntryId
        // does not matter when nothing is outstanding.
        if (scope.findClientLedgerEntry(intent.chargeEntryId) != null ||
            (
                breakdown.outstandingMinor > 0L &&
                    scope.findClientLedgerEntry(intent.paymentEntryId) != null
                )
        ) {
            return rejected(
                AppointmentCompletionMutationRejection.LedgerEntryIdConflict,
            )
        }
        // Both the appointment's updatedAt and the entries' createdAt come from scope.now.
        // replayPaidNow later requires the charge's createdAt to equal the appointment's
        // updatedAt.
        val completed = appointment.completedWithPrice(
            priceMinor = intent.closingPriceMinor,
            updatedAt = scope.now,
        )
        // The charge is built from the completed appointment, so it uses the closing price. Its
        // metadata is replaced with the intent's replay metadata, which replay regenerates and
        // compares. A null charge means the price was not accepted.
        val charge = ClientLedgerWriteRules.appointmentChargeEntryOrNull(
            id = intent.chargeEntryId,
            appointment = completed,
            createdAt = scope.now,
        )?.copy(metadataJson = intent.priceCompletionReplayMetadataJsonOrNull())
            ?: return rejected(
                AppointmentCompletionMutationRejection.InvalidClosingPrice,
            )
        // A payment entry exists only for a positive outstanding amount. With zero outstanding,
        // the commit carries a charge and no payment.
        val payment = if (breakdown.outstandingMinor > 0L) {
            ClientLedgerWriteRules.appointmentPaymentEntryOrNull(
                id = intent.paymentEntryId,
                appointment = completed,
                amountMinor = breakdown.outstandingMinor,
                createdAt = scope.now,
            ) ?: return rejected(
                AppointmentCompletionMutationRejection.ImmediatePaymentOutOfRange,
            )
        } else {
            null
        }
        // Runs after both entries are built and before anything is inserted, so a duplicate id or
        // an overflowing balance leaves the transaction with no writes.
        validateLedgerAppend(ledger, listOfNotNull(charge, payment))?.let {
            return rejected(it)
        }
        // Writes happen only now, in a fixed order: charge, then optional payment, then the
        // appointment. The commit returns the rows as inserted.
        val insertedCharge = scope.insertClientLedgerEntry(charge)
        val insertedPayment = payment?.let { scope.insertClientLedgerEntry(it) }
        val updated = scope.updateCompletedAppointment(appointment, completed)
        return committed(updated, insertedCharge, insertedPayment, null)
    }

    private suspend fun completePayLater(
        scope: app.velvitix.core.data.transaction.VelvitixWriteScope,
        appointment: Appointment,
        intent: AppointmentCompletionIntent.PayLater,
        ledger: AppointmentLedgerInspection,
        linkedUsage: PackageUsage?,
    ): VelvitixTransactionDecision<
        AppointmentCompletionCommit,
        AppointmentCompletionMutationRejection,
    > {
        if (linkedUsage != null) return rejected(
            AppointmentCompletionMutationRejection.ExistingUsageConflict,
        )
        if (ledger.activeAppointmentCharge != null || ledger.sourceLocalBalanceMinor < 0L) {
            return rejected(
                AppointmentCompletionMutationRejection.InconsistentLedgerHistory,
            )
        }
        // The breakdown result is discarded; it runs only so that an invalid price or an overflow
        // is rejected the same way as in the paid-now path.
        when (val calculated = AppointmentCompletionPaymentBreakdown.calculate(
            intent.closingPriceMinor,
            ledger.sourceLocalBalanceMinor,
        )) {
            is AppointmentCompletionRuleResult.Rejected -> return rejected(
                calculated.reason.toCompletionRejection(),
            )
            is AppointmentCompletionRuleResult.Success -> Unit
        }
        if (ledger.sourceLocalBalanceMinor !=
            intent.expectedSourceLocalBalanceMinor
        ) {
            return rejected(
                AppointmentCompletionMutationRejection.SourceLocalBalanceChanged(
                    ledger.sourceLocalBalanceMinor,
                ),
            )
        }
        // Only the charge id needs to be free, because no payment entry is written.
        if (scope.findClientLedgerEntry(intent.chargeEntryId) != null) {
            return rejected(
                AppointmentCompletionMutationRejection.LedgerEntryIdConflict,
            )
        }
        val completed = appointment.completedWithPrice(
            priceMinor = intent.closingPriceMinor,
            updatedAt = scope.now,
        )
        val charge = ClientLedgerWriteRules.appointmentChargeEntryOrNull(
            id = intent.chargeEntryId,
            appointment = completed,
            createdAt = scope.now,
        )?.copy(metadataJson = intent.priceCompletionReplayMetadataJsonOrNull())
            ?: return rejected(
                AppointmentCompletionMutationRejection.InvalidClosingPrice,
            )
        // validateLedgerAppend is given a single charge, so it checks only that adding the
        // charge's contribution to the client balance does not overflow.
        validateLedgerAppend(ledger, listOf(charge))?.let {
            return rejected(it)
        }
        val insertedCharge = scope.insertClientLedgerEntry(charge)
        val updated = scope.updateCompletedAppointment(appointment, completed)
        return committed(updated, insertedCharge, null, null)
    }

    /**
     * No ledger entries are written on this path, so there is no balance check. The existing
     * linked usage is passed to the package rules instead of being rejected here.
     */
    private suspend fun completeWithPackage(
        scope: app.velvitix.core.data.transaction.VelvitixWriteScope,
        appointment: Appointment,
        intent: AppointmentCompletionIntent.WriteOffPackage,
        ledger: AppointmentLedgerInspection,
        linkedUsage: PackageUsage?,
    ): VelvitixTransactionDecision<
        AppointmentCompletionCommit,
        AppointmentCompletionMutationRejection,
    > {
        // A package write-off cannot sit alongside an active price charge on the same appointment.
        if (ledger.activeAppointmentCharge != null) {
            return rejected(
                AppointmentCompletionMutationRejection.InconsistentLedgerHistory,
            )
        }
        // Both lookups are skipped when no package is planned, which gives a null package and an
        // empty usage list.
        val plannedPackage = appointment.plannedPackageId?.let { scope.findClientPackage(it) }
        val plannedUsages = appointment.plannedPackageId?.let { scope.getActivePackageUsages(it) }.orEmpty()
        // When the selected package is the planned one, the loaded package and usages are reused
        // instead of read a second time.
        val useSource = intent.packageId == appointment.plannedPackageId
        val validation = AppointmentCompletionPackageRules.validateWriteOff(
            appointment = appointment,
            selectedPackageId = intent.packageId,
            plannedPackage = plannedPackage,
            plannedPackageUsages = plannedUsages,
            selectedPackage = if (useSource) {
                plannedPackage
            } else {
                scope.findClientPackage(intent.packageId)
            },
            selectedPackageUsages = if (useSource) {
                plannedUsages
            } else {
                scope.getActivePackageUsages(intent.packageId)
            },
            linkedUsage = linkedUsage,
            zoneId = scope.zoneId,
        )
        // A rejection keeps the rule's reason inside PackageInvalid. On success, the plan may
        // offer an existing usage to reuse.
        val plan = when (validation) {
            is AppointmentCompletionRuleResult.Rejected -> return rejected(
                AppointmentCompletionMutationRejection.PackageInvalid(validation.reason),
            )
            is AppointmentCompletionRuleResult.Success -> validation.value
        }
        // If the plan reuses a usage, the command's usageId must be that usage's id. If not, the
        // usageId must not already belong to any usage. Either mismatch is PackageUsageIdConflict.
        val reusableUsage = plan.reusableUsage
        if (reusableUsage != null && reusableUsage.id != intent.usageId ||
            reusableUsage == null && scope.findPackageUsage(intent.usageId) != null
        ) {
            return rejected(
                AppointmentCompletionMutationRejection.PackageUsageIdConflict,
            )
        }
        // A new usage is dated by the appointment's usage day in the scope's zone. A missing day,
        // or a usage the factory refuses, rejects the command as InvalidCommand.
        val usage = reusableUsage ?: PackageUsage.createOrNull(
            id = intent.usageId,
            packageId = intent.packageId,
            appointmentId = appointment.id,
            usedAt = scope.appointmentUsageDayOrNull(appointment)
                ?: return rejected(
                    AppointmentCompletionMutationRejection.InvalidCommand,
                ),
            createdAt = scope.now,
            updatedAt = scope.now,
        ) ?: return rejected(
            AppointmentCompletionMutationRejection.InvalidCommand,
        )
        val completed = appointment.completedWithPackage(
            packageId = intent.packageId,
            updatedAt = scope.now,
        )
        // A reused usage is already stored, so only a newly created usage is inserted.
        val insertedUsage = if (reusableUsage == null) {
            scope.insertPackageUsage(usage)
        } else {
            usage
        }
        val updated = scope.updateCompletedAppointment(appointment, completed)
        return committed(updated, null, null, insertedUsage)
    }

    private suspend fun completeWithoutCharge(
        scope: app.velvitix.core.data.transaction.VelvitixWriteScope,
        appointment: Appointment,
        ledger: AppointmentLedgerInspection,
        linkedUsage: PackageUsage?,
    ): VelvitixTransactionDecision<
        AppointmentCompletionCommit,
        AppointmentCompletionMutationRejection,
    > {
        // Completing without charge requires that neither a package usage nor an active charge is
        // attached.
        if (linkedUsage != null) return rejected(
            AppointmentCompletionMutationRejection.ExistingUsageConflict,
        )
        if (ledger.activeAppointmentCharge != null) {
            return rejected(
                AppointmentCompletionMutationRejection.InconsistentLedgerHistory,
            )
        }
        val completed = appointment.completedWithoutCharge(scope.now)
        val updated = scope.updateCompletedAppointment(appointment, completed)
        return committed(updated, null, null, null)
    }

    /**
     * Each replay helper rebuilds the commit from stored rows, or returns null when anything
     * differs from the intent. A null becomes CompletionOutcomeConflict. A match commits without
     * writing anything.
     */
    private suspend fun replayDecision(
        scope: app.velvitix.core.data.transaction.VelvitixWriteScope,
        appointment: Appointment,
        intent: AppointmentCompletionIntent,
        ledger: AppointmentLedgerInspection,
        linkedUsage: PackageUsage?,
    ): VelvitixTransactionDecision<
        AppointmentCompletionCommit,
        AppointmentCompletionMutationRejection,
    > {
        val existing = when (intent) {
            is AppointmentCompletionIntent.PaidNow -> replayPaidNow(
                appointment,
                intent,
                ledger,
                linkedUsage,
            )
            is AppointmentCompletionIntent.PayLater -> replayPayLater(
                appointment,
                intent,
                ledger,
                linkedUsage,
            )
            is AppointmentCompletionIntent.WriteOffPackage -> replayPackage(
                scope,
                appointment,
                intent,
                ledger,
                linkedUsage,
            )
            AppointmentCompletionIntent.NoCharge -> replayNoCharge(
                appointment,
                ledger,
                linkedUsage,
            )
        }
            ?: return rejected(
                AppointmentCompletionMutationRejection.CompletionOutcomeConflict,
            )
        // The outcome is forced to ALREADY_COMMITTED, so callers can tell a replay from a fresh
        // COMPLETED result.
        return VelvitixTransactionDecision.Commit(
            existing.copy(
                outcome = AppointmentCompletionMutationOutcome.ALREADY_COMMITTED,
            ),
        )
    }

    private fun replayPaidNow(
        appointment: Appointment,
        intent: AppointmentCompletionIntent.PaidNow,
        ledger: AppointmentLedgerInspection,
        linkedUsage: PackageUsage?,
    ): AppointmentCompletionCommit? {
        // The stored price must equal the intent's price, no usage may be linked, and the active
        // charge must be the command's charge id.
        if (!appointment.matchesCompletedPrice(intent.closingPriceMinor) ||
            linkedUsage != null ||
            ledger.activeAppointmentCharge?.target?.id != intent.chargeEntryId
        ) {
            return null
        }
        // The breakdown is recomputed from the balance the command expected, so it tells whether
        // the first completion also wrote a payment entry.
        val breakdown = successfulBreakdownOrNull(
            intent.closingPriceMinor,
            intent.expectedSourceLocalBalanceMinor,
        ) ?: return null
        val charge = ledger.entriesById[intent.chargeEntryId] ?: return null
        // A fresh completion stamps the charge and the appointment with the same instant. A
        // mismatch means the appointment changed after the charge was written.
        if (charge.createdAt != appointment.updatedAt) return null
        // Regenerates the charge the first completion would have built, with the same id,
        // appointment, createdAt and replay metadata, and requires the stored entry to match it.
        val exactCharge = ClientLedgerWriteRules.appointmentChargeEntryOrNull(
            intent.chargeEntryId,
            appointment,
            charge.createdAt,
        )?.copy(metadataJson = intent.priceCompletionReplayMetadataJsonOrNull())
        if (exactCharge == null || !charge.matchesGeneratedEntry(exactCharge)) return null
        // A payment is expected only for a positive outstanding amount. It must be stored under
        // the command's payment id with the charge's createdAt, and must match a regenerated
        // payment for that amount.
        val payment = if (breakdown.outstandingMinor > 0L) {
            val entry = ledger.entriesById[intent.paymentEntryId] ?: return null
            if (entry.createdAt != charge.createdAt) return null
            val exactPayment = ClientLedgerWriteRules.appointmentPaymentEntryOrNull(
                intent.paymentEntryId,
                appointment,
                breakdown.outstandingMinor,
                entry.createdAt,
            )
            if (exactPayment == null || !entry.matchesGeneratedEntry(exactPayment)) return null
            entry
        } else {
            null
        }
        return AppointmentCompletionCommit(
            appointment,
            charge,
            payment,
            null,
            AppointmentCompletionMutationOutcome.ALREADY_COMMITTED,
        )
    }

    private fun replayPayLater(
        appointment: Appointment,
        intent: AppointmentCompletionIntent.PayLater,
        ledger: AppointmentLedgerInspection,
        linkedUsage: PackageUsage?,
    ): AppointmentCompletionCommit? {
        if (!appointment.matchesCompletedPrice(intent.closingPriceMinor) ||
            linkedUsage != null ||
            ledger.activeAppointmentCharge?.target?.id != intent.chargeEntryId
        ) {
            return null
        }
        // The result is discarded; an intent whose price or expected balance the payment rules
        // reject can never match, so it is refused.
        successfulBreakdownOrNull(
            intent.closingPriceMinor,
            intent.expectedSourceLocalBalanceMinor,
        ) ?: return null
        val charge = ledger.entriesById[intent.chargeEntryId] ?: return null
        // A createdAt that differs from the appointment's updatedAt gives a null exactCharge,
        // which is refused just like an entry that does not match.
        val exactCharge = if (charge.createdAt == appointment.updatedAt) {
            ClientLedgerWriteRules.appointmentChargeEntryOrNull(
                intent.chargeEntryId,
                appointment,
                charge.createdAt,
            )?.copy(metadataJson = intent.priceCompletionReplayMetadataJsonOrNull())
        } else {
            null
        }
        if (exactCharge == null || !charge.matchesGeneratedEntry(exactCharge)) {
            return null
        }
        return AppointmentCompletionCommit(
            appointment,
            charge,
            null,
            null,
            AppointmentCompletionMutationOutcome.ALREADY_COMMITTED,
        )
    }

    private fun replayPackage(
        scope: app.velvitix.core.data.transaction.VelvitixWriteScope,
        appointment: Appointment,
        intent: AppointmentCompletionIntent.WriteOffPackage,
        ledger: AppointmentLedgerInspection,
        linkedUsage: PackageUsage?,
    ): AppointmentCompletionCommit? {
        // A package completion leaves no price, records the selected package as plannedPackageId,
        // has no active charge, and has a linked usage.
        if (appointment.priceMinor != null ||
            appointment.plannedPackageId != intent.packageId ||
            ledger.activeAppointmentCharge != null ||
            linkedUsage == null
        ) {
            return null
        }
        // The linked usage must have the command's id, package, and appointment, exactly one unit,
        // and the usage day recomputed now. A different day means the usage did not come from this
        // completion.
        return if (linkedUsage.id != intent.usageId ||
            linkedUsage.packageId != intent.packageId ||
            linkedUsage.appointmentId != appointment.id ||
            linkedUsage.units != 1 ||
            linkedUsage.usedAt != scope.appointmentUsageDayOrNull(appointment)
        ) {
            null
        } else {
            AppointmentCompletionCommit(
                appointment,
                null,
                null,
                linkedUsage,
                AppointmentCompletionMutationOutcome.ALREADY_COMMITTED,
            )
        }
    }

    private fun replayNoCharge(
        appointment: Appointment,
        ledger: AppointmentLedgerInspection,
        linkedUsage: PackageUsage?,
    ): AppointmentCompletionCommit? {
        // Only an appointment with no price, no package, no usage and no active charge counts as a
        // no-charge completion.
        if (appointment.priceMinor != null ||
            appointment.plannedPackageId != null ||
            linkedUsage != null ||
            ledger.activeAppointmentCharge != null
        ) {
            return null
        }
        return AppointmentCompletionCommit(
            appointment,
            null,
            null,
            null,
            AppointmentCompletionMutationOutcome.ALREADY_COMMITTED,
        )
    }

    /**
     * Returns the first rejection found, or null when the new entries can be appended.
     */
    private fun validateLedgerAppend(
        ledger: AppointmentLedgerInspection,
        newEntries: List<ClientLedgerEntry>,
    ): AppointmentCompletionMutationRejection? {
        // An empty list has nothing to validate.
        if (newEntries.isEmpty()) return null
        // Duplicate ids among the new entries are rejected; for example, a charge and a payment
        // built with the same id.
        if (newEntries.map { it.id }.toSet().size != newEntries.size) {
            return AppointmentCompletionMutationRejection.InvalidCommand
        }
        // All entries must belong to one client, because the prospective balance is computed for a
        // single client.
        val clientId = newEntries.first().clientId
        if (newEntries.any { it.clientId != clientId }) {
            return AppointmentCompletionMutationRejection.InconsistentLedgerHistory
        }
        // The summed contribution and the prospective balance are computed only to catch overflow;
        // neither value is kept.
        val contribution = CheckedArithmetic.sumOrNull(newEntries.map { it.balanceContributionMinor })
            ?: return AppointmentCompletionMutationRejection.ArithmeticOverflow
        ClientLedgerWriteRules.prospectiveClientBalanceMinorOrNull(
            clientId = clientId,
            currentEntries = ledger.clientEntries,
            newContributionMinor = contribution,
        ) ?: return AppointmentCompletionMutationRejection.ArithmeticOverflow
        return null
    }

    /**
     * The update callback gets the row as stored and requires it to equal the appointment loaded
     * at the start of this transaction. A difference throws IllegalStateException instead of
     * returning a rejection.
     */
    private suspend fun app.velvitix.core.data.transaction.VelvitixWriteScope.updateCompletedAppointment(
        current: Appointment,
        replacement: Appointment,
    ): Appointment = updateAppointment(current.id) { authoritative ->
        check(authoritative == current) {
            "Appointment changed inside one completion transaction"
        }
        replacement
    }
}
