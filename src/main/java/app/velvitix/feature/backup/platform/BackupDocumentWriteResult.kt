/*
 * Outcome of a backup document write; a failure records its reason and whether the created
 * document may still exist.
 */
package app.velvitix.feature.backup.platform

sealed interface BackupDocumentWriteResult {
    data object Success : BackupDocumentWriteResult

    data class Failure(
        val reason: BackupDocumentWriteFailure,
        val createdDocumentMayRemain: Boolean,
    ) : BackupDocumentWriteResult
}
