/*
 * Separates duplicate identifiers, dangling targets and cycles as reasons an import graph fails.
 */
package app.velvitix.core.backup.mapping

enum class BackupImportGraphFailureReason {
    DUPLICATE_IDENTIFIER,
    DANGLING_TARGET,
    CYCLE,
}
