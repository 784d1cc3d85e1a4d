/*
 * Holds the backup text with its byte count; toString leaves out the text.
 */
package app.velvitix.core.backup.importing

class BackupUtf8Document(
    val text: String,
    val byteCount: Long,
) {
    override fun toString(): String = "BackupUtf8Document(byteCount=$byteCount)"
}
