/*
 * Lists the typed reasons a backup import preflight can fail: preparation, document reading,
 * decoding, validation, or mapping. Each variant wraps the failure type of its own stage.
 */
package app.velvitix.core.backup.importing

import app.velvitix.core.backup.codec.BackupCodecError
import app.velvitix.core.backup.mapping.BackupImportMappingError
import app.velvitix.core.backup.validation.BackupValidationIssue
import java.util.Collections

/** Typed preflight failures. */
sealed interface BackupImportPreflightError {
    data object PreparationFailed : BackupImportPreflightError

    data class DocumentReadFailed(
        val error: BackupImportDocumentReadError,
    ) : BackupImportPreflightError

    data class DecodeFailed(val error: BackupCodecError) : BackupImportPreflightError

    class ValidationFailed private constructor(
        val issues: List<BackupValidationIssue>,
    ) : BackupImportPreflightError {
        companion object {
            /**
             * The issues are copied and then wrapped as unmodifiable, so later changes to the
             * caller's list do not show through. The private constructor forces every instance
             * through this path.
             */
            fun create(issues: List<BackupValidationIssue>): ValidationFailed =
                ValidationFailed(Collections.unmodifiableList(ArrayList(issues)))
        }
    }

    data class MappingFailed(
        val error: BackupImportMappingError,
    ) : BackupImportPreflightError
}
