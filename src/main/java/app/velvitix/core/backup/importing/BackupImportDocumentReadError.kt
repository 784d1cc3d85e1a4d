package app.velvitix.core.backup.importing

/** Typed resource-source failures; no platform identity, path, or document content. */
enum class BackupImportDocumentReadError {
    INVALID_REFERENCE,
    DOCUMENT_UNAVAILABLE,
    /**
     * These three match BackupCappedReadError names one-to-one.
     */
    FILE_TOO_LARGE,
    INVALID_UTF8,
    READ_FAILED,
}
