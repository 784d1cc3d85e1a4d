/*
 * Holds a start and end minute pair with its path string.
 */
package app.velvitix.core.backup.validation

internal data class MinuteIntervalRecord(
    val startMinute: Int,
    val endMinute: Int,
    val path: String,
)
