/*
 * Names and patterns that identify files and directories belonging to backup exports.
 */
package app.velvitix.core.backup.export

object BackupExportStorageContract {
    const val sessionDirectoryPrefix = "export-"
    const val temporaryFilePrefix = ".velvitix-backup-"
    const val temporaryFileSuffix = ".tmp"

    val managedFilename = Regex(
        pattern = """^Velvitix-backup-[0-9]{4}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}\.json$""",
    )

    fun isManagedSessionDirectoryName(name: String): Boolean {
        // A bare "export-" is rejected, because at least one character must follow the prefix.
        return name.startsWith(sessionDirectoryPrefix) && name.length > sessionDirectoryPrefix.length
    }
}
