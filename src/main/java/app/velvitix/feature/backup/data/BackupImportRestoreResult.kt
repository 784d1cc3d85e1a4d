/*
 * Outcome of a restore attempt; only a commit carries data, an encoded token.
 */
package app.velvitix.feature.backup.data

sealed interface BackupImportRestoreResult {
    class Committed(val encodedRootResetToken: String) : BackupImportRestoreResult {
        /**
         * Keeps the token out of string output such as log lines.
         */
        override fun toString(): String = "BackupImportRestoreResult.Committed(REDACTED)"
    }
    data object BlockedBySync : BackupImportRestoreResult
    data object Rejected : BackupImportRestoreResult
    data object Failure : BackupImportRestoreResult
}
