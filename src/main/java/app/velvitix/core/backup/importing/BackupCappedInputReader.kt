/*
 * Reads an InputStream fully into memory, up to a fixed byte cap, then decodes it as strict UTF-8
 * into a BackupUtf8Document. read first rejects an oversized reported size, then reads in chunks
 * that never go past the remaining allowance. When the cap is reached, it reads one more byte to
 * detect overflow, and only then calls decode. The caller's cancellation callback runs around
 * every step, and I/O or security exceptions become READ_FAILED.
 */
package app.velvitix.core.backup.importing

import app.velvitix.core.backup.validation.BackupImportLimits
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/**
 * Reads a bounded UTF-8 input stream into one small immutable document.
 *
 * The reader enforces a byte limit against the actual stream rather than
 * trusting a caller-supplied size hint.
 */
class BackupCappedInputReader @JvmOverloads constructor(
    private val maximumFileSizeBytes: Long = BackupImportLimits.STANDARD.maximumFileSizeBytes,
) {
    /**
     * The cap must fit an Int because the in-memory buffer and the capacity conversions below call
     * toInt on it.
     */
    init {
        require(maximumFileSizeBytes > 0) { "maximumFileSizeBytes must be positive" }
        require(maximumFileSizeBytes <= Int.MAX_VALUE.toLong()) {
            "maximumFileSizeBytes must fit an in-memory UTF-8 document"
        }
    }

    /**
     * [cancellationCheckpoint] may throw a caller-owned cancellation/lifetime
     * exception. It is called before setup, immediately before and after every
     * read attempt, before decoding, and before returning a document.
     */
    fun read(
        source: InputStream,
        reportedSizeBytes: Long? = null,
        cancellationCheckpoint: () -> Unit = {},
    ): BackupCappedReadResult {
        cancellationCheckpoint()
        // A null or negative reported size is ignored here, so only a known size above the cap is
        // rejected without reading.
        if (isReportedSizeOverLimit(reportedSizeBytes)) {
            return fileTooLarge()
        }

        // The hint only sizes the first buffer. For example, a reported 10000 gives capacity
        // 10000, a reported 1000000 is capped at 65536, and null with a 1024 cap gives 1024.
        val sizeHint = reportedSizeBytes
            ?.takeIf { it in 1..maximumFileSizeBytes }
            ?.toInt()
        val initialCapacity = sizeHint
            ?.coerceAtMost(READ_BUFFER_SIZE_BYTES)
            ?: READ_BUFFER_SIZE_BYTES.coerceAtMost(maximumFileSizeBytes.toInt())
        val accumulated = ByteArrayOutputStream(initialCapacity)
        val buffer = ByteArray(READ_BUFFER_SIZE_BYTES)
        var totalBytes = 0L

        try {
            // Each read is limited to the remaining allowance, so the total never exceeds the cap.
            // For example, with a cap of 100000 and 65536 bytes already read, toRead is 34464.
            while (totalBytes < maximumFileSizeBytes) {
                cancellationCheckpoint()
                val remainingBytes = maximumFileSizeBytes - totalBytes
                val toRead = minOf(buffer.size.toLong(), remainingBytes).toInt()
                val bytesRead = source.read(buffer, 0, toRead)
                cancellationCheckpoint()
                if (bytesRead < 0) break
                // A zero-length result falls back to a single-byte read, which blocks until a byte
                // or end of stream, so the loop keeps making progress.
                if (bytesRead == 0) {
                    val byte = source.read()
                    cancellationCheckpoint()
                    if (byte < 0) break
                    accumulated.write(byte)
                    totalBytes += 1L
                } else {
                    accumulated.write(buffer, 0, bytesRead)
                    totalBytes += bytesRead.toLong()
                }
            }

            // Once the limit is reached, any further byte means the file is too large.
            if (totalBytes == maximumFileSizeBytes) {
                cancellationCheckpoint()
                val overflowByte = source.read()
                cancellationCheckpoint()
                // A stream of exactly the cap size still succeeds. With a cap of 10 and a 10-byte
                // stream, the probe returns -1 and the bytes are decoded.
                if (overflowByte >= 0) return fileTooLarge()
            }
            return decode(accumulated, totalBytes, cancellationCheckpoint)
        } catch (_: IOException) {
            // The checkpoint runs before the failure is returned, so a cancellation exception
            // takes precedence over READ_FAILED.
            cancellationCheckpoint()
            return BackupCappedReadResult.Failure(BackupCappedReadError.READ_FAILED)
        } catch (_: SecurityException) {
            cancellationCheckpoint()
            return BackupCappedReadResult.Failure(BackupCappedReadError.READ_FAILED)
        }
    }

    /** Returns whether a non-negative reported size is already larger than the byte limit. */
    fun isReportedSizeOverLimit(reportedSizeBytes: Long?): Boolean =
        reportedSizeBytes != null && reportedSizeBytes >= 0 && reportedSizeBytes > maximumFileSizeBytes

    /**
     * REPORT makes malformed or unmappable input throw instead of being replaced, so it becomes
     * INVALID_UTF8. byteCount is the raw byte total, not the character count.
     */
    private fun decode(
        bytes: ByteArrayOutputStream,
        byteCount: Long,
        cancellationCheckpoint: () -> Unit,
    ): BackupCappedReadResult {
        cancellationCheckpoint()
        val rawContent = try {
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes.toByteArray()))
                .toString()
        } catch (_: CharacterCodingException) {
            return BackupCappedReadResult.Failure(BackupCappedReadError.INVALID_UTF8)
        }
        cancellationCheckpoint()
        return BackupCappedReadResult.Success(
            BackupUtf8Document(text = rawContent, byteCount = byteCount),
        )
    }

    private fun fileTooLarge(): BackupCappedReadResult =
        BackupCappedReadResult.Failure(BackupCappedReadError.FILE_TOO_LARGE)

    private companion object {
        // Also caps the initial buffer capacity when a reported size is larger.
        const val READ_BUFFER_SIZE_BYTES = 64 * 1024
    }
}
