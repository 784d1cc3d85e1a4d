/*
 * Converts backup timestamps between text and Instant. parse checks the shape with a regex, lets
 * java.time reject impossible calendar values, then refuses sub-millisecond values. format refuses
 * the same precision loss and re-checks its output against that regex.
 */
package app.velvitix.core.backup.codec

import java.time.DateTimeException
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Parses and formats backup timestamps without drift. */
object BackupTimestampCodec {
    /**
     * A fractional second of one to nine digits is required, with Z or a ±HH:MM offset. Month and
     * day ranges are left to the parse.
     */
    private val acceptedInput = Regex(
        "^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}" +
            "\\.[0-9]{1,9}(?:Z|[+-][0-9]{2}:[0-9]{2})$",
    )

    /**
     * Always UTC with exactly three fraction digits.
     */
    private val outputFormat = DateTimeFormatter
        .ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
        .withZone(ZoneOffset.UTC)

    fun parse(source: String): BackupTimestampResult<Instant> {
        if (!acceptedInput.matches(source)) {
            return BackupTimestampResult.Failure(BackupTimestampError.InvalidFormat)
        }
        val instant = try {
            OffsetDateTime.parse(source, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
        } catch (_: DateTimeException) {
            return BackupTimestampResult.Failure(BackupTimestampError.InvalidFormat)
        }
        // A fraction of ".1234" fails here, while ".1230" passes because its value is a whole
        // number of milliseconds.
        if (!instant.hasExactEpochMillisecondRepresentation()) {
            return BackupTimestampResult.Failure(BackupTimestampError.SubMillisecondPrecision)
        }
        return BackupTimestampResult.Success(instant)
    }

    fun format(instant: Instant): BackupTimestampResult<String> {
        if (!instant.hasExactEpochMillisecondRepresentation()) {
            return BackupTimestampResult.Failure(BackupTimestampError.SubMillisecondPrecision)
        }
        val formatted = try {
            outputFormat.format(instant)
        } catch (_: DateTimeException) {
            return BackupTimestampResult.Failure(BackupTimestampError.InvalidFormat)
        }
        // Years beyond four digits print with a leading sign and fail this check.
        if (!acceptedInput.matches(formatted)) {
            return BackupTimestampResult.Failure(BackupTimestampError.InvalidFormat)
        }
        return BackupTimestampResult.Success(formatted)
    }
}
