/*
 * Result of opening a created document: an open stream, an unavailable document, or an invalid
 * target.
 */
package app.velvitix.feature.backup.platform

import java.io.OutputStream

sealed interface BackupDocumentOpenResult {
    data class Opened(val stream: OutputStream) : BackupDocumentOpenResult

    data object Unavailable : BackupDocumentOpenResult

    data object InvalidTarget : BackupDocumentOpenResult
}
