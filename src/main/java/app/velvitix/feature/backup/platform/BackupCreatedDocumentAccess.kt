package app.velvitix.feature.backup.platform

/**
 * Both operations address the created document by its URI string.
 */
interface BackupCreatedDocumentAccess {
    /** Opens an output stream to the created document. */
    fun openOutputStream(targetUri: String): BackupDocumentOpenResult

    /** Deletes the created document. */
    fun deleteCreatedDocument(targetUri: String): Boolean
}
