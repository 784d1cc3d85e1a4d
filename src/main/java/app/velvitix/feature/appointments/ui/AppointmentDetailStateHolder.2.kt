package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.feature.appointments.data.AppointmentCancellationCommit
import app.velvitix.feature.appointments.data.AppointmentCancellationMutationOutcome
import app.velvitix.feature.appointments.data.AppointmentCompletionCommit
import app.velvitix.feature.appointments.data.AppointmentReopenCommit
import app.velvitix.feature.appointments.data.AppointmentReopenMutationOutcome
import app.velvitix.feature.appointments.domain.AppointmentCancellationIntent
import app.velvitix.feature.appointments.domain.AppointmentCompletionIntent
import app.velvitix.feature.appointments.domain.AppointmentCompletionPaymentBreakdown
import app.velvitix.feature.appointments.domain.AppointmentCompletionRuleResult
import app.velvitix.feature.appointments.domain.AppointmentDetailPackageStatusChoice
import app.velvitix.feature.appointments.domain.AppointmentDetailProjection
import app.velvitix.feature.appointments.domain.CancelAppointmentCommand
import app.velvitix.feature.appointments.domain.CompleteAppointmentCommand
import app.velvitix.feature.appointments.domain.ConfirmRequestedAppointmentCommand
import app.velvitix.feature.appointments.domain.ExpectedAppointmentPackageUsage
import app.velvitix.feature.appointments.domain.ReopenAppointmentCommand
import app.velvitix.feature.appointments.domain.SetAppointmentPlannedPackageCommand
import java.util.UUID

internal val AppointmentDetailUiState.Ready.availablePackageIds: Set<UUID>
    get() = content.availablePackages.mapTo(HashSet()) { it.clientPackage.id }

/**
 * Snapshots updatedAt, status and the linked usage so the save can be checked against them; a null
 * packageId is passed through unchanged.
 */
internal fun AppointmentDetailUiState.Ready.packagePlanMutation(
    packageId: UUID?,
): AppointmentDetailPendingMutation.SavePackagePlan {
    val appointment = content.appointment
    val usage = content.linkedUsage
    return AppointmentDetailPendingMutation.SavePackagePlan(
        appointmentId = appointment.id,
        expectedUpdatedAt = appointment.updatedAt,
        expectedStatus = appointment.status,
        expectedUsageId = usage?.id,
        expectedUsagePackageId = usage?.packageId,
        packageId = packageId,
    )
}

/**
 * No else branch, so a new mutation kind must be mapped here before this compiles.
 */
internal val AppointmentDetailPendingMutation.operation: AppointmentDetailOperation
    get() = when (this) {
        is AppointmentDetailPendingMutation.ConfirmRequested -> AppointmentDetailOperation.CONFIRMING
        is AppointmentDetailPendingMutation.Complete -> AppointmentDetailOperation.COMPLETING
        is AppointmentDetailPendingMutation.Cancel -> AppointmentDetailOperation.CANCELLING
        is AppointmentDetailPendingMutation.Reopen -> AppointmentDetailOperation.REOPENING
        is AppointmentDetailPendingMutation.SavePackagePlan -> AppointmentDetailOperation.SAVING_PACKAGE_PLAN
    }

/**
 * Every kind other than SavePackagePlan, including any added later, reports STATUS_SAVE_FAILED.
 */
internal val AppointmentDetailPendingMutation.storageFailure: AppointmentDetailMutationFailure
    get() = when (this) {
        is AppointmentDetailPendingMutation.SavePackagePlan -> AppointmentDetailMutationFailure.PACKAGE_SAVE_FAILED
        else -> AppointmentDetailMutationFailure.STATUS_SAVE_FAILED
    }

/**
 * The expected status is always REQUESTED, not taken from the mutation.
 */
internal val AppointmentDetailPendingMutation.ConfirmRequested.confirmationCommand: ConfirmRequestedAppointmentCommand
    get() = ConfirmRequestedAppointmentCommand(
        appointmentId = appointmentId,
        expectedStatus = AppointmentStatus.REQUESTED,
        expectedUpdatedAt = expectedUpdatedAt,
    )

internal val AppointmentDetailPendingMutation.Complete.completionCommand: CompleteAppointmentCommand
    get() {
        // requireNotNull throws IllegalArgumentException when the pending mutation lacks a field
        // its option needs. PaidNow needs both entry ids; PayLater needs only the charge id.
        val intent = when (option) {
            AppointmentCompletionOption.PAID_NOW -> AppointmentCompletionIntent.PaidNow(
                closingPriceMinor = requireNotNull(closingPriceMinor),
                expectedSourceLocalBalanceMinor = requireNotNull(expectedSourceLocalBalanceMinor),
                chargeEntryId = requireNotNull(chargeEntryId),
                paymentEntryId = requireNotNull(paymentEntryId),
            )
            AppointmentCompletionOption.PAY_LATER -> AppointmentCompletionIntent.PayLater(
                closingPriceMinor = requireNotNull(closingPriceMinor),
                expectedSourceLocalBalanceMinor = requireNotNull(expectedSourceLocalBalanceMinor),
                chargeEntryId = requireNotNull(chargeEntryId),
            )
            AppointmentCompletionOption.WRITE_OFF_PACKAGE -> AppointmentCompletionIntent.WriteOffPackage(
                packageId = requireNotNull(packageId),
                usageId = requireNotNull(usageId),
            )
            AppointmentCompletionOption.NO_CHARGE -> AppointmentCompletionIntent.NoCharge
        }
        return CompleteAppointmentCommand(
            appointmentId = appointmentId,
            expectedUpdatedAt = expectedUpdatedAt,
            intent = intent,
        )
    }

internal val AppointmentDetailPendingMutation.Cancel.cancellationCommand: CancelAppointmentCommand
    get() {
        // Both package options require package and usage ids; WithoutPackageWriteOff carries none.
        val intent = when (kind) {
            AppointmentCancellationOption.WITHOUT_PACKAGE_WRITE_OFF ->
                AppointmentCancellationIntent.WithoutPackageWriteOff
            AppointmentCancellationOption.KEEP_PACKAGE_WRITE_OFF ->
                AppointmentCancellationIntent.KeepPackageWriteOff(
                    packageId = requireNotNull(packageId),
                    usageId = requireNotNull(usageId),
                )
            AppointmentCancellationOption.RETURN_PACKAGE_UNIT ->
                AppointmentCancellationIntent.ReturnPackageUnit(
                    packageId = requireNotNull(packageId),
                    usageId = requireNotNull(usageId),
                )
        }
        return CancelAppointmentCommand(
            appointmentId = appointmentId,
            expectedStatus = expectedStatus,
            expectedUpdatedAt = expectedUpdatedAt,
            intent = intent,
        )
    }

/**
 * An expected usage is built only when expectedUsageId is set, and then expectedPackageId must be
 * non-null or this throws.
 */
internal val AppointmentDetailPendingMutation.Reopen.reopenCommand: ReopenAppointmentCommand
    get() = ReopenAppointmentCommand(
        appointmentId = appointmentId,
        expectedStatus = expectedStatus,
        expectedUpdatedAt = expectedUpdatedAt,
        expectedPackageUsage = expectedUsageId?.let {
            ExpectedAppointmentPackageUsage(
                usageId = it,
                packageId = requireNotNull(expectedPackageId),
            )
        },
        expectedActiveChargeEntryId = expectedActiveChargeId,
        chargeReversalEntryId = chargeReversalEntryId,
        reopenedEntryId = reopenedEntryId,
    )

internal val AppointmentDetailPendingMutation.SavePackagePlan.packagePlanCommand: SetAppointmentPlannedPackageCommand
    get() = SetAppointmentPlannedPackageCommand(
        appointmentId = appointmentId,
        expectedStatus = expectedStatus,
        expectedUpdatedAt = expectedUpdatedAt,
        expectedPackageUsage = expectedUsageId?.let {
            // A usage id without its package id throws here.
            ExpectedAppointmentPackageUsage(
                usageId = it,
                packageId = requireNotNull(expectedUsagePackageId),
            )
        },
        packageId = packageId,
    )

/** Drops an overlay whose action is no longer available for the given content. */
internal fun AppointmentDetailOverlay.validFor(content: AppointmentDetailProjection): AppointmentDetailOverlay =
    when (this) {
        // None and MutationFailure are kept as they are; every other overlay falls back to None
        // once its action is gone.
        AppointmentDetailOverlay.None -> this
        is AppointmentDetailOverlay.CompletionCheckout -> takeIf {
            // && binds tighter than ||, so only a write-off draft needs the write-off offer and a
            // still-available selected package; other options need only canComplete.
            content.actions.canComplete && (
                it.draft.option != AppointmentCompletionOption.WRITE_OFF_PACKAGE ||
                    content.completionPackageChoice == AppointmentDetailPackageStatusChoice.OFFER_WRITE_OFF &&
                    content.availablePackages.map { summary -> summary.clientPackage.id }
                        .contains(it.draft.selectedPackageId)
                )
        } ?: AppointmentDetailOverlay.None
        AppointmentDetailOverlay.CancellationConfirmation -> takeIf {
            content.actions.canCancel
        } ?: AppointmentDetailOverlay.None
        AppointmentDetailOverlay.ReopenConfirmation -> takeIf {
            content.actions.canOpenClosedAppointmentForEditing
        } ?: AppointmentDetailOverlay.None
        AppointmentDetailOverlay.SeriesEndConfirmation -> takeIf {
            // Also dropped when no removal preview is present.
            content.actions.canEndSeries && content.seriesRemovalPreview != null
        } ?: AppointmentDetailOverlay.None
        is AppointmentDetailOverlay.PackagePlanPicker -> takeIf {
            // A null selection stays valid while plan editing is allowed; a non-null one must
            // still be among the available packages.
            content.actions.canEditPackagePlan && (
                it.selectedPackageId == null ||
                    content.availablePackages.map { summary -> summary.clientPackage.id }
                        .contains(it.selectedPackageId)
                )
        } ?: AppointmentDetailOverlay.None
        is AppointmentDetailOverlay.MutationFailure -> this
    }

/** Generates up to eight ids and returns the first one that differs from [first], or null. */
internal fun newDistinctId(first: UUID?, generate: () -> UUID): UUID? = sequence {
    // The sequence is lazy, so take(8) caps generate() at eight calls and stops at the first
    // distinct id. When first is null, the first generated id is returned.
    while (true) yield(generate())
}.take(8).firstOrNull { it != first }

/**
 * Returns the canonical expectation only when the commit matches every field the pending option
 * asked for; any mismatch, wrong id or non-COMPLETED status gives null.
 */
internal fun AppointmentCompletionCommit.completionExpectationOrNull(
    pending: AppointmentDetailPendingMutation.Complete,
): AppointmentDetailCanonicalExpectation.Completed? {
    if (appointment.id != pending.appointmentId ||
        appointment.status != AppointmentStatus.COMPLETED
    ) return null
    return when (pending.option) {
        AppointmentCompletionOption.PAID_NOW -> {
            // PAID_NOW needs a charge entry plus the pending closing price and expected balance;
            // any missing value gives null.
            val charge = chargeEntry ?: return null
            val closingPriceMinor = pending.closingPriceMinor ?: return null
            val expectedSourceLocalBalanceMinor = pending.expectedSourceLocalBalanceMinor ?: return null
            // Any Rejected breakdown makes the commit unmatched rather than throwing.
            when (
                val result = AppointmentCompletionPaymentBreakdown.calculate(
                    closingPriceMinor,
                    expectedSourceLocalBalanceMinor,
                )
            ) {
                is AppointmentCompletionRuleResult.Success -> {
                    // A payment entry is only expected when something was left to pay.
                    val acceptedPaymentId = pending.paymentEntryId?.takeIf {
                        result.value.outstandingMinor > 0L
                    }
                    // When outstandingMinor is 0, acceptedPaymentId is null, so a commit carrying
                    // any payment entry fails to match.
                    if (appointment.priceMinor == closingPriceMinor &&
                        appointment.plannedPackageId == null &&
                        charge.id == pending.chargeEntryId &&
                        packageUsage == null &&
                        paymentEntry?.id == acceptedPaymentId
                    ) {
                        AppointmentDetailCanonicalExpectation.Completed(
                            appointment,
                            null,
                            null,
                            charge.id,
                            listOfNotNull(charge.id, paymentEntry?.id).toSet(),
                        )
                    } else {
                        null
                    }
                }
                is AppointmentCompletionRuleResult.Rejected -> null
            }
        }
        AppointmentCompletionOption.PAY_LATER -> {
            val charge = chargeEntry ?: return null
            // closingPriceMinor is compared as nullable here, so a null pending price matches only
            // a null appointment price. No payment entry is allowed.
            if (appointment.priceMinor == pending.closingPriceMinor &&
                appointment.plannedPackageId == null &&
                charge.id == pending.chargeEntryId &&
                paymentEntry == null &&
                packageUsage == null
            ) {
                AppointmentDetailCanonicalExpectation.Completed(
                    appointment,
                    null,
                    null,
                    charge.id,
                    setOf(charge.id),
                )
            } else {
                null
            }
        }
        AppointmentCompletionOption.WRITE_OFF_PACKAGE -> {
            val usage = packageUsage ?: return null
            // A write-off leaves no price and no ledger entries; the usage and planned package
            // must both point at the pending package.
            if (appointment.priceMinor == null &&
                appointment.plannedPackageId == pending.packageId &&
                chargeEntry == null &&
                paymentEntry == null &&
                usage.id == pending.usageId &&
                usage.packageId == pending.packageId
            ) {
                AppointmentDetailCanonicalExpectation.Completed(
                    appointment,
                    usage.id,
                    usage.packageId,
                    null,
                    emptySet(),
                )
            } else {
                null
            }
        }
        // Nothing may be attached: no price, plan, charge, payment or usage.
        AppointmentCompletionOption.NO_CHARGE ->
            if (appointment.priceMinor == null &&
                appointment.plannedPackageId == null &&
                chargeEntry == null &&
                paymentEntry == null &&
                packageUsage == null
            ) {
                AppointmentDetailCanonicalExpectation.Completed(appointment, null, null, null, emptySet())
            } else {
                null
            }
    }
}

internal fun AppointmentCancellationCommit.cancellationExpectationOrNull(
    pending: AppointmentDetailPendingMutation.Cancel,
): AppointmentDetailCanonicalExpectation.Cancelled? {
    if (appointment.id != pending.appointmentId ||
        appointment.status != AppointmentStatus.CANCELLED
    ) return null
    return when (pending.kind) {
        AppointmentCancellationOption.WITHOUT_PACKAGE_WRITE_OFF ->
            if (packageUsage == null && returnedPackageUsage == null) {
                AppointmentDetailCanonicalExpectation.Cancelled(appointment, null, null)
            } else {
                null
            }
        AppointmentCancellationOption.RETURN_PACKAGE_UNIT -> {
            val returned = returnedPackageUsage
            // A CANCELLED outcome must return exactly the pending usage. ALREADY_CANCELLED must
            // return nothing. Any other outcome only needs no remaining usage.
            if (packageUsage == null &&
                (
                    outcome != AppointmentCancellationMutationOutcome.CANCELLED ||
                        returned?.id == pending.usageId && returned?.packageId == pending.packageId
                    ) &&
                (outcome != AppointmentCancellationMutationOutcome.ALREADY_CANCELLED || returned == null)
            ) {
                AppointmentDetailCanonicalExpectation.Cancelled(appointment, null, null)
            } else {
                null
            }
        }
        AppointmentCancellationOption.KEEP_PACKAGE_WRITE_OFF -> {
            // The kept usage must match the pending ids, and nothing may be returned.
            val usage = packageUsage ?: return null
            if (usage.id == pending.usageId &&
                usage.packageId == pending.packageId &&
                returnedPackageUsage == null
            ) {
                AppointmentDetailCanonicalExpectation.Cancelled(appointment, usage.id, usage.packageId)
            } else {
                null
            }
        }
    }
}

internal fun AppointmentReopenCommit.reopenExpectationOrNull(
    pending: AppointmentDetailPendingMutation.Reopen,
): AppointmentDetailCanonicalExpectation.Reopened? {
    // The elvis makes the planned-package check pass whenever no package was expected. A reversal
    // entry must be absent if there was no active charge, and must carry the pending id if there
    // was one.
    if (appointment.id != pending.appointmentId ||
        appointment.status != AppointmentStatus.CONFIRMED ||
        appointment.plannedPackageId != (pending.expectedPackageId ?: appointment.plannedPackageId) ||
        reopenedEntry?.id != pending.reopenedEntryId ||
        (pending.expectedActiveChargeId == null && chargeReversalEntry != null) ||
        (pending.expectedActiveChargeId != null && chargeReversalEntry?.id != pending.chargeReversalEntryId)
    ) return null
    // The returned usage is checked only for a fresh REOPENED outcome with an expected usage;
    // other outcomes skip this check.
    if (outcome == AppointmentReopenMutationOutcome.REOPENED &&
        pending.expectedUsageId != null &&
        returnedPackageUsage?.id != pending.expectedUsageId
    ) return null
    return AppointmentDetailCanonicalExpectation.Reopened(
        appointment,
        listOfNotNull(
            reopenedEntry!!.id,
            chargeReversalEntry?.id,
        ).toSet(),
    )
}

internal fun PackageUsage?.matchesExpectedUsage(
    pending: AppointmentDetailPendingMutation.SavePackagePlan,
): Boolean = when (pending.expectedUsageId) {
    null -> this == null && pending.expectedUsagePackageId == null
    else -> this?.id == pending.expectedUsageId && this?.packageId == pending.expectedUsagePackageId
}

/**
 * Content counts as reopened when it is CONFIRMED with no linked usage or active charge, and the
 * ledger holds the reopened entry plus the reversal whenever a charge was active.
 */
internal fun AppointmentDetailPendingMutation.Reopen.matchesCanonicalReopen(
    content: AppointmentDetailProjection,
): Boolean = content.appointment.id == appointmentId &&
    content.appointment.status == AppointmentStatus.CONFIRMED &&
    !content.appointment.updatedAt.isBefore(expectedUpdatedAt) &&
    (
        expectedPackageId == null ||
            content.appointment.plannedPackageId == expectedPackageId
    ) &&
    content.linkedUsage == null &&
    content.payment.activeAppointmentChargeId == null &&
    content.payment.ledgerEntryIds.contains(reopenedEntryId) &&
    (
        expectedActiveChargeId == null ||
            content.payment.ledgerEntryIds.contains(chargeReversalEntryId)
    )
