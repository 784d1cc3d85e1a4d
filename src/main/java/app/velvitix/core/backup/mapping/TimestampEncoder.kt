/*
 * Formats export timestamps as strings, either as full timestamps through BackupTimestampCodec or
 * as calendar days through BackupCalendarDayCodec. Each required call runs the injected
 * cancellation checkpoint, formats the value, and turns a codec failure into a BackupExportAbort
 * that names the collection and field. The optional variants pass null through and otherwise
 * delegate to the required ones, so they share the same checkpoint and errors.
 */
package app.velvitix.core.backup.mapping

import app.velvitix.core.backup.codec.BackupCalendarDayCodec
import app.velvitix.core.backup.codec.BackupTimestampCodec
import app.velvitix.core.backup.codec.BackupTimestampResult
import java.time.Instant

/**
 * The checkpoint lambda runs before each value is formatted, so a long export can stop between
 * values; nothing here catches what it throws.
 */
internal class TimestampEncoder(private val cancellationCheckpoint: () -> Unit) {
    fun checkpoint() {
        cancellationCheckpoint()
    }

    fun required(
        value: Instant,
        collection: BackupExportCollection,
        field: BackupExportTimestampField
    ): String {
        checkpoint()
        // A Failure keeps the codec's error as the reason, so the abort says why formatting failed
        // as well as where.
        return when (val result = BackupTimestampCodec.format(value)) {
            is BackupTimestampResult.Success -> result.value
            is BackupTimestampResult.Failure -> throw BackupExportAbort(
                BackupExportMappingError.InvalidTimestamp(
                    collection = collection,
                    field = field,
                    reason = result.error
                )
            )
        }
    }

    fun optional(
        value: Instant?,
        collection: BackupExportCollection,
        field: BackupExportTimestampField
    ): String? = value?.let { required(it, collection, field) }

    fun requiredCalendarDay(
        value: Instant,
        collection: BackupExportCollection,
        field: BackupExportTimestampField
    ): String {
        checkpoint()
        // This codec reports failure only as null, so InvalidCalendarDay carries no reason, unlike
        // InvalidTimestamp.
        return BackupCalendarDayCodec.formatOrNull(value)
            ?: throw BackupExportAbort(
                BackupExportMappingError.InvalidCalendarDay(
                    collection = collection,
                    field = field
                )
            )
    }

    fun optionalCalendarDay(
        value: Instant?,
        collection: BackupExportCollection,
        field: BackupExportTimestampField
    ): String? = value?.let { requiredCalendarDay(it, collection, field) }
}
