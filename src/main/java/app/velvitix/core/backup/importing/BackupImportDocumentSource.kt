package app.velvitix.core.backup.importing

/** Reads one document reference. */
interface BackupImportDocumentSource {
    /**
     * Failures are returned as values carrying only an error code.
     */
    suspend fun read(documentReference: String): BackupImportDocumentReadResult
}
