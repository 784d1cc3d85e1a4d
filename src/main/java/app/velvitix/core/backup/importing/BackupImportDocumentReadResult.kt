package app.velvitix.core.backup.importing

/** Result of reading one backup document. */
sealed interface BackupImportDocumentReadResult {
    /**
     * Plain class, so equality is by identity, unlike Failure.
     */
    class Success(val document: BackupUtf8Document) : BackupImportDocumentReadResult

    data class Failure(val error: BackupImportDocumentReadError) : BackupImportDocumentReadResult
}
