/*
 * Lists each reason preparing a backup import can fail. All cases but ValidationFailed are
 * singletons that carry no data, so callers tell them apart with an exhaustive when.
 */
package app.velvitix.feature.backup.data

import java.util.ArrayList
import java.util.Collections

sealed interface BackupImportPreparationFailure {
    data object OperationUnavailable : BackupImportPreparationFailure
    data object InvalidDocumentReference : BackupImportPreparationFailure
    data object FileTooLarge : BackupImportPreparationFailure
    data object DocumentUnavailable : BackupImportPreparationFailure
    data object InvalidUtf8 : BackupImportPreparationFailure
    data object MalformedDocument : BackupImportPreparationFailure
    class ValidationFailed private constructor(val issues: List<BackupImportIssue>) : BackupImportPreparationFailure {
        companion object {
            /**
             * Copies the given issues before wrapping them read-only, so later edits to the
             * caller's list never reach issues. The private constructor makes this the only way to
             * build one.
             */
            fun create(issues: List<BackupImportIssue>): ValidationFailed =
                ValidationFailed(Collections.unmodifiableList(ArrayList(issues)))
        }
    }
    data object UnsupportedSchemaVersion : BackupImportPreparationFailure
    data object InvalidContent : BackupImportPreparationFailure
}
