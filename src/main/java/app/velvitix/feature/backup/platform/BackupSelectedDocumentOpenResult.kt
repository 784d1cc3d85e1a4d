/*
 * Outcome of opening a selected document: an open stream that the receiver must close, a bad
 * reference, or an unreachable document.
 */
package app.velvitix.feature.backup.platform

import java.io.InputStream

internal sealed interface BackupSelectedDocumentOpenResult {
    data class Opened(
        val stream: InputStream,
    ) : BackupSelectedDocumentOpenResult

    data object InvalidReference : BackupSelectedDocumentOpenResult

    data object Unavailable : BackupSelectedDocumentOpenResult
}
