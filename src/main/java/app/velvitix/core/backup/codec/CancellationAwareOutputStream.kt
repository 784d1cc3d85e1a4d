/*
 * Wraps an output stream so that a cancellation checkpoint runs before each write or flush is
 * forwarded.
 */
package app.velvitix.core.backup.codec

import java.io.OutputStream

/**
 * Runs the cancellation checkpoint before every write and flush to the destination.
 */
internal class CancellationAwareOutputStream(
    private val destination: OutputStream,
    private val cancellationCheckpoint: () -> Unit,
) : OutputStream() {
    override fun write(value: Int) {
        // A throwing checkpoint stops the call before any byte reaches the destination.
        cancellationCheckpoint()
        destination.write(value)
    }

    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        cancellationCheckpoint()
        destination.write(buffer, offset, length)
    }

    override fun flush() {
        cancellationCheckpoint()
        destination.flush()
    }
}
