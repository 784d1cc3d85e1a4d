/*
 * Feature-facing handle for a prepared backup export, exposing only its filename.
 */
package app.velvitix.feature.backup.data

interface PreparedBackupExport {
    val filename: String
}
