/*
 * Turns an export instant into a backup file name from its UTC date and time.
 */
package app.velvitix.core.backup.export

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

object BackupExportFilename {
    /**
     * Precision stops at minutes, so two exports within the same UTC minute get the same name.
     */
    private val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern(
        "'Velvitix-backup-'yyyy-MM-dd-HH-mm'.json'",
        Locale.ROOT,
    ).withZone(ZoneOffset.UTC)

    fun create(exportedAt: Instant): String = formatter.format(exportedAt)
}
