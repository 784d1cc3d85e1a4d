/*
 * Extension functions that translate core backup preflight errors and restore summaries into
 * feature-level types. Several core errors collapse into one feature failure. For example,
 * DOCUMENT_UNAVAILABLE and READ_FAILED both become DocumentUnavailable, while EncodingFailed,
 * MappingFailed and PreparationFailed all become InvalidContent. Validation issues are kept, but
 * each is reduced to its entity and code.
 */
package app.velvitix.feature.backup.data

import app.velvitix.core.backup.codec.BackupCodecError
import app.velvitix.core.backup.importing.BackupImportDocumentReadError
import app.velvitix.core.backup.importing.BackupImportPreflightError
import app.velvitix.core.backup.validation.BackupRestoreSummary

/**
 * Each when here is used as an expression with no else branch, so a new case added to any matched
 * core enum or sealed type stops compilation until it is mapped.
 */
internal fun BackupImportPreflightError.toFeatureFailure(): BackupImportPreparationFailure {
    return when (this) {
        is BackupImportPreflightError.DocumentReadFailed -> when (error) {
            BackupImportDocumentReadError.INVALID_REFERENCE ->
                BackupImportPreparationFailure.InvalidDocumentReference
            // Whether the reference could not be opened or reading it failed, the user sees the
            // same DocumentUnavailable outcome.
            BackupImportDocumentReadError.DOCUMENT_UNAVAILABLE,
            BackupImportDocumentReadError.READ_FAILED, ->
                BackupImportPreparationFailure.DocumentUnavailable
            BackupImportDocumentReadError.FILE_TOO_LARGE ->
                BackupImportPreparationFailure.FileTooLarge
            BackupImportDocumentReadError.INVALID_UTF8 ->
                BackupImportPreparationFailure.InvalidUtf8
        }
        is BackupImportPreflightError.DecodeFailed -> when (error) {
            // Any detail carried by UnsupportedSchemaVersion is dropped, so the feature failure
            // cannot report which version was found.
            BackupCodecError.MalformedDocument ->
                BackupImportPreparationFailure.MalformedDocument
            is BackupCodecError.UnsupportedSchemaVersion ->
                BackupImportPreparationFailure.UnsupportedSchemaVersion
            BackupCodecError.EncodingFailed ->
                BackupImportPreparationFailure.InvalidContent
        }
        is BackupImportPreflightError.ValidationFailed ->
            BackupImportPreparationFailure.ValidationFailed.create(
                issues.map { issue ->
                    BackupImportIssue(
                        entity = issue.entity,
                        code = issue.code,
                    )
                },
            )
        is BackupImportPreflightError.MappingFailed,
        BackupImportPreflightError.PreparationFailed,
        -> BackupImportPreparationFailure.InvalidContent
    }
}

/**
 * Fields are copied one-to-one into BackupImportSummary.create, except that exportedAt is passed
 * as createdAt, so the feature summary's creation time is the backup's export time.
 */
internal fun BackupRestoreSummary.toFeatureSummary(): BackupImportSummary {
    return BackupImportSummary.create(
        createdAt = exportedAt,
        clientCount = clientCount,
        appointmentCount = appointmentCount,
        clientPackageCount = clientPackageCount,
        packageUsageCount = packageUsageCount,
        clientLedgerEntryCount = clientLedgerEntryCount,
        expenseCount = expenseCount,
        serviceCount = serviceCount,
        appointmentServiceLineCount = appointmentServiceLineCount,
        calendarBlockCount = calendarBlockCount,
        workScheduleCount = workScheduleCount,
        workScheduleVersionCount = workScheduleVersionCount,
        workScheduleIntervalCount = workScheduleIntervalCount,
        scheduleDayOverrideCount = scheduleDayOverrideCount,
        scheduleDayOverrideIntervalCount = scheduleDayOverrideIntervalCount,
        warnings = warnings,
    )
}
