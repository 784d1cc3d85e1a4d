/*
 * Result of inspecting a selected document: readable with an optional reported size, or an
 * unusable reference.
 */
package app.velvitix.feature.backup.platform

internal sealed interface BackupSelectedDocumentInspection {
    data class Readable(
        val reportedSizeBytes: Long?,
    ) : BackupSelectedDocumentInspection

    data object InvalidReference : BackupSelectedDocumentInspection
}
