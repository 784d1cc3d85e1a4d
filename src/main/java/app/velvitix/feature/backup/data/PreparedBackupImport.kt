/*
 * Feature-facing handle for a prepared backup import, exposing only its restore summary.
 */
package app.velvitix.feature.backup.data

interface PreparedBackupImport {
    val summary: BackupImportSummary
}
