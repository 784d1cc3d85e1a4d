/*
 * Platform seam that readers use to check a document reference and then open it.
 */
package app.velvitix.feature.backup.platform

internal interface BackupSelectedDocumentAccess {
    fun inspect(documentReference: String): BackupSelectedDocumentInspection

    fun openInputStream(documentReference: String): BackupSelectedDocumentOpenResult
}
