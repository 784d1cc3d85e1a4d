/*
 * Reads a user-selected backup document into the import pipeline on an I/O dispatcher and turns
 * every outcome into a BackupImportDocumentReadResult. read moves the work onto ioDispatcher, and
 * readDocument inspects the reference, rejects an oversized reported size, opens the stream and
 * hands it to the capped reader. The caller's coroutine context is captured before the switch and
 * checked between blocking steps, so cancellation takes priority over any failure result. read
 * maps platform exceptions to error codes.
 */
package app.velvitix.feature.backup.platform

import android.content.ContentResolver
import app.velvitix.core.backup.importing.BackupCappedInputReader
import app.velvitix.core.backup.importing.BackupCappedReadResult
import app.velvitix.core.backup.importing.BackupImportDocumentReadError
import app.velvitix.core.backup.importing.BackupImportDocumentReadResult
import app.velvitix.core.backup.importing.BackupImportDocumentSource
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.io.use
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible

class BackupImportDocumentReader internal constructor(
    private val documentAccess: BackupSelectedDocumentAccess,
    private val ioDispatcher: CoroutineDispatcher,
    private val cappedReader: BackupCappedInputReader = BackupCappedInputReader(),
) : BackupImportDocumentSource {
    /**
     * The primary constructor is internal, so code outside the module builds the reader from a
     * ContentResolver alone.
     */
    constructor(
        contentResolver: ContentResolver,
        ioDispatcher: CoroutineDispatcher,
    ) : this(
        documentAccess = ContentResolverBackupSelectedDocumentAccess(contentResolver),
        ioDispatcher = ioDispatcher,
    )

    // Platform failures become read errors, unless the caller has been cancelled.
    override suspend fun read(documentReference: String): BackupImportDocumentReadResult =
        coroutineContext.let { context ->
            try {
                // runInterruptible interrupts the blocking thread when the coroutine is cancelled,
                // so a stalled provider read ends as cancellation rather than hanging.
                runInterruptible(ioDispatcher) {
                    readDocument(context, documentReference)
                }
            } catch (cancellation: CancellationException) {
                // This clause must come first: CancellationException is an IllegalStateException,
                // so the RuntimeException clause below would otherwise turn cancellation into
                // READ_FAILED.
                throw cancellation
            } catch (_: IOException) {
                context.ensureActive()
                BackupImportDocumentReadResult.Failure(BackupImportDocumentReadError.READ_FAILED)
            } catch (_: SecurityException) {
                context.ensureActive()
                BackupImportDocumentReadResult.Failure(BackupImportDocumentReadError.DOCUMENT_UNAVAILABLE)
            } catch (_: IllegalArgumentException) {
                context.ensureActive()
                BackupImportDocumentReadResult.Failure(BackupImportDocumentReadError.INVALID_REFERENCE)
            } catch (_: RuntimeException) {
                context.ensureActive()
                BackupImportDocumentReadResult.Failure(BackupImportDocumentReadError.READ_FAILED)
            }
        }

    /**
     * Runs inside the non-suspending interruptible block, so the caller's context is passed in to
     * reach its Job for ensureActive checks.
     */
    private fun readDocument(
        context: CoroutineContext,
        documentReference: String,
    ): BackupImportDocumentReadResult {
        context.ensureActive()
        // The document is inspected before it is opened, so an oversized reported size fails with
        // FILE_TOO_LARGE before any bytes are read.
        return when (val inspection = documentAccess.inspect(documentReference)) {
            BackupSelectedDocumentInspection.InvalidReference -> {
                context.ensureActive()
                BackupImportDocumentReadResult.Failure(BackupImportDocumentReadError.INVALID_REFERENCE)
            }
            is BackupSelectedDocumentInspection.Readable -> {
                // May be null if the provider reports no size; the same value feeds both the early
                // limit check and the capped read.
                val reportedSizeBytes = inspection.reportedSizeBytes
                context.ensureActive()
                if (cappedReader.isReportedSizeOverLimit(reportedSizeBytes)) {
                    BackupImportDocumentReadResult.Failure(BackupImportDocumentReadError.FILE_TOO_LARGE)
                } else {
                    when (val openResult = documentAccess.openInputStream(documentReference)) {
                        BackupSelectedDocumentOpenResult.InvalidReference -> {
                            context.ensureActive()
                            BackupImportDocumentReadResult.Failure(BackupImportDocumentReadError.INVALID_REFERENCE)
                        }
                        BackupSelectedDocumentOpenResult.Unavailable -> {
                            context.ensureActive()
                            BackupImportDocumentReadResult.Failure(BackupImportDocumentReadError.DOCUMENT_UNAVAILABLE)
                        }
                        is BackupSelectedDocumentOpenResult.Opened -> openResult.stream.use { input ->
                            context.ensureActive()
                            // ensureActive is passed as a callback so the capped reader can stop
                            // mid-stream on cancellation; use closes the stream on every exit,
                            // including exceptions.
                            when (
                                val readResult = cappedReader.read(
                                    input,
                                    reportedSizeBytes,
                                    context::ensureActive,
                                )
                            ) {
                                is BackupCappedReadResult.Success -> {
                                    BackupImportDocumentReadResult.Success(readResult.document)
                                }
                                is BackupCappedReadResult.Failure -> {
                                    BackupImportDocumentReadResult.Failure(readResult.error.toDocumentError())
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
