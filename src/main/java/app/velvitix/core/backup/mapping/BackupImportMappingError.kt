package app.velvitix.core.backup.mapping

import app.velvitix.core.data.mapper.EntityMappingError

/**
 * Stable technical mapping failures without record payloads, shared account reads, local paths,
 * device identifiers, or database messages.
 */
sealed interface BackupImportMappingError {
    /**
     * index is the record's position within collection; reason names only the failure kind, never
     * record content.
     */
    data class InvalidRecord(
        val collection: BackupImportCollection,
        val index: Int,
        val reason: BackupImportRecordFailureReason,
    ) : BackupImportMappingError

    data class PersistenceMappingFailed(
        val collection: BackupImportCollection,
        val index: Int,
        val reason: EntityMappingError,
    ) : BackupImportMappingError

    /**
     * Carries no index, since a graph failure concerns a collection rather than a single record.
     */
    data class InvalidReferenceGraph(
        val collection: BackupImportCollection,
        val reason: BackupImportGraphFailureReason,
    ) : BackupImportMappingError
}
