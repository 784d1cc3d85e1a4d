/*
 * Checks a parsed backup envelope before a restore. It first checks the source byte count. It then
 * normalizes legacy package days, but only while the entity limit is not exceeded. Next it runs
 * ValidationState over the copied, normalized envelope, and builds a counts-only summary and a
 * restore plan only when no issue was recorded and an export time was parsed. Top-level helpers
 * hold the ledger correction-kind rules, the charge-reversal amount rules and the zone-id check.
 */
package app.velvitix.core.backup.validation

import app.velvitix.core.backup.dto.BackupEnvelope
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import java.time.ZoneId

class BackupValidator(
    private val importLimits: BackupImportLimits = BackupImportLimits.STANDARD,
) {
    fun validate(
        envelope: BackupEnvelope,
        legacyPackageDayZoneId: ZoneId,
        sourceByteCount: Long,
    ): BackupValidationResult {
        // The size check comes first and returns a single ENVELOPE issue at path "$" without
        // copying, normalizing or checking the envelope.
        if (importLimits.exceedsFileSize(sourceByteCount)) {
            return BackupValidationResult(
                plan = null,
                issues = listOf(
                    BackupValidationIssue(
                        entity = BackupEntityKind.ENVELOPE,
                        code = BackupValidationIssueCode.FILE_SIZE_LIMIT_EXCEEDED,
                        path = "$",
                    ),
                ),
            )
        }

        // Over the entity limit, legacy normalization is skipped and validation reports the limit.
        val normalized = if (importLimits.exceedsEntityLimit(envelope)) {
            LegacyBackupPackageDayNormalization(envelope = envelope.defensiveCopy(), issues = emptyList())
        } else {
            LegacyBackupPackageDayNormalizer(
                zoneId = legacyPackageDayZoneId,
                maximumIssueCount = importLimits.maximumValidationIssueCount,
            ).normalize(envelope.defensiveCopy())
        }
        val safeEnvelope = normalized.envelope
        // Normalization issues are passed in as initial issues, so they block the plan just like
        // issues found by ValidationState.
        val state = ValidationState(
            envelope = safeEnvelope,
            importLimits = importLimits,
            initialIssues = normalized.issues,
        )
        state.validate()
        val exportedAt = state.exportedAt
        // If no issue was recorded but exportedAt is still null, the result has no plan and an
        // empty issue list, so isValid is false.
        if (state.issues.isNotEmpty() || exportedAt == null) {
            return BackupValidationResult(
                plan = null,
                issues = state.issues.toList(),
            )
        }

        // Counts are read from the normalized envelope, the same one handed to
        // BackupRestorePlan.create, not from the caller's envelope.
        val summary = BackupRestoreSummary(
            exportedAt = exportedAt,
            exportedAtString = safeEnvelope.exportedAt,
            clientCount = safeEnvelope.clients.size,
            appointmentCount = safeEnvelope.appointments.size,
            clientPackageCount = safeEnvelope.clientPackages.size,
            packageUsageCount = safeEnvelope.packageUsages.size,
            clientLedgerEntryCount = safeEnvelope.clientLedgerEntries.size,
            expenseCount = safeEnvelope.expenses.size,
            serviceCount = safeEnvelope.services.size,
            appointmentServiceLineCount = safeEnvelope.appointmentServiceLines.size,
            calendarBlockCount = safeEnvelope.calendarBlocks.size,
            workScheduleCount = safeEnvelope.workSchedules.size,
            workScheduleVersionCount = safeEnvelope.workScheduleVersions.size,
            workScheduleIntervalCount = safeEnvelope.workScheduleIntervals.size,
            scheduleDayOverrideCount = safeEnvelope.scheduleDayOverrides.size,
            scheduleDayOverrideIntervalCount = safeEnvelope.scheduleDayOverrideIntervals.size,
            warnings = BACKUP_RESTORE_WARNINGS,
        )

        return BackupValidationResult(
            plan = BackupRestorePlan.create(safeEnvelope, summary),
            issues = emptyList(),
        )
    }
}

/**
 * A null receiver and every non-correction kind give false.
 */
internal fun ClientLedgerEntryKind?.isLinkedCorrection(): Boolean =
    when (this) {
        ClientLedgerEntryKind.PAYMENT_ADJUSTMENT,
        ClientLedgerEntryKind.CHARGE_ADJUSTMENT,
        ClientLedgerEntryKind.PAYMENT_REVERSAL,
        ClientLedgerEntryKind.CHARGE_REVERSAL -> true

        else -> false
    }

/**
 * For example, PAYMENT_REVERSAL targeting PAYMENT is accepted, but targeting APPOINTMENT_CHARGE is
 * rejected. CHARGE_REVERSAL also accepts MANUAL_ADJUSTMENT, which CHARGE_ADJUSTMENT does not.
 */
internal fun ClientLedgerEntryKind?.isValidCorrectionTarget(
    target: ClientLedgerEntryKind?,
): Boolean =
    when (this) {
        ClientLedgerEntryKind.PAYMENT_ADJUSTMENT,
        ClientLedgerEntryKind.PAYMENT_REVERSAL -> target == ClientLedgerEntryKind.PAYMENT
        ClientLedgerEntryKind.CHARGE_ADJUSTMENT ->
            target == ClientLedgerEntryKind.APPOINTMENT_CHARGE ||
                target == ClientLedgerEntryKind.PACKAGE_CHARGE
        ClientLedgerEntryKind.CHARGE_REVERSAL ->
            target == ClientLedgerEntryKind.APPOINTMENT_CHARGE ||
                target == ClientLedgerEntryKind.PACKAGE_CHARGE ||
                target == ClientLedgerEntryKind.MANUAL_ADJUSTMENT
        else -> false
    }

/**
 * A null amount is rejected. Appointment or package charge targets need amount >= 0, so 0 passes.
 * A MANUAL_ADJUSTMENT target needs a nonzero amount, so -500 passes and 0 fails. Any other target,
 * including null, passes this check.
 */
internal fun hasValidChargeReversalAmount(amount: Long?, targetKind: ClientLedgerEntryKind?): Boolean =
    when {
        amount == null -> false
        targetKind == ClientLedgerEntryKind.APPOINTMENT_CHARGE ||
            targetKind == ClientLedgerEntryKind.PACKAGE_CHARGE -> amount >= 0L
        targetKind == ClientLedgerEntryKind.MANUAL_ADJUSTMENT -> amount != 0L
        else -> true
    }

internal fun isValidZoneId(value: String): Boolean = value in VALID_ZONE_IDS

/**
 * The set is filled once when the file is initialized. isValidZoneId is an exact string lookup, so
 * a fixed offset such as "+02:00", which is not in this set, fails.
 */
private val VALID_ZONE_IDS: Set<String> = ZoneId.getAvailableZoneIds()
