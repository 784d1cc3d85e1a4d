/*
 * Export actions for the UI to carry out: create a named document or share a content URI, each
 * tagged with an id.
 */
package app.velvitix.feature.backup.ui

sealed interface BackupExportEffect {
    val id: Long

    data class CreateDocument(
        override val id: Long,
        val filename: String,
    ) : BackupExportEffect

    data class Share(
        override val id: Long,
        val contentUri: String,
        val filename: String,
    ) : BackupExportEffect
}
