/*
 * Copies a prepared local file byte for byte into a storage-framework document through a pluggable
 * document-access interface, and turns every outcome into a BackupDocumentWriteResult. write moves
 * to the IO dispatcher, opens the source, asks documentAccess for a target stream, copies in
 * fixed-size blocks with cancellation checks, then flushes. Each failure except an invalid target
 * goes through failureAfterCleanup, which deletes the target document and records whether that
 * deletion failed. Cancellation is never turned into a result: the outer catch deletes the
 * document in a NonCancellable context and rethrows.
 */
package app.velvitix.feature.backup.platform

import android.content.ContentResolver
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Копирует готовый файл в SAF-документ блоками на [ioDispatcher] и удаляет
 * документ при отказе или отмене. Содержимое бэкапа не интерпретируется —
 * только копия байт.
 */
class BackupDocumentWriter internal constructor(
    private val documentAccess: BackupCreatedDocumentAccess,
    private val ioDispatcher: CoroutineDispatcher,
) {

    /**
     * Продакшн-конструктор, завязанный на SAF [contentResolver].
     */
    constructor(
        contentResolver: ContentResolver,
        ioDispatcher: CoroutineDispatcher,
    ) : this(
        documentAccess = ContentResolverBackupCreatedDocumentAccess(contentResolver),
        ioDispatcher = ioDispatcher,
    )

    /**
     * Записывает [preparedFile] в [targetUri]. Исходник writer'ом не удаляется.
     * Ошибки ввода-вывода возвращаются как [BackupDocumentWriteResult.Failure];
     * отмена перевыбрасывается после уборки документа.
     */
    suspend fun write(
        preparedFile: File,
        targetUri: String,
    ): BackupDocumentWriteResult = try {
        // The value of this block is the result of write; a CancellationException escaping it
        // lands in the outer catch.
        withContext(ioDispatcher) {
            // Checks before any file access, so a job cancelled before the dispatcher switch does
            // no IO at all.
            currentCoroutineContext().ensureActive()
            // A missing path and a directory both fail isFile, and the target document is still
            // deleted before the failure is returned.
            if (!preparedFile.isFile) {
                failureAfterCleanup(
                    reason = BackupDocumentWriteFailure.SOURCE_UNAVAILABLE,
                    targetUri = targetUri,
                )
            } else {
                // Opening the source apart from the copy block makes source errors map to
                // SOURCE_UNAVAILABLE rather than WRITE_FAILED.
                val source = try {
                    FileInputStream(preparedFile)
                } catch (cause: FileNotFoundException) {
                    // return@withContext leaves the lambda with this failure, so no target stream
                    // is ever opened.
                    return@withContext failureAfterCleanup(
                        reason = BackupDocumentWriteFailure.SOURCE_UNAVAILABLE,
                        targetUri = targetUri,
                    )
                } catch (cause: SecurityException) {
                    return@withContext failureAfterCleanup(
                        reason = BackupDocumentWriteFailure.SOURCE_UNAVAILABLE,
                        targetUri = targetUri,
                    )
                }
                try {
                    // use closes the source on every exit, including a rethrown cancellation.
                    source.use { input ->
                        // Ошибка открытия цели трактуется как недоступная цель.
                        val open = try {
                            documentAccess.openOutputStream(targetUri)
                        } catch (cause: IOException) {
                            BackupDocumentOpenResult.Unavailable
                        } catch (cause: SecurityException) {
                            BackupDocumentOpenResult.Unavailable
                        } catch (cause: RuntimeException) {
                            // Cancellation must escape rather than become Unavailable, so the
                            // outer catch can delete the document and rethrow.
                            cause.rethrowIfCancellation()
                            BackupDocumentOpenResult.Unavailable
                        }
                        when (open) {
                            // The second argument is the cleanup-failed flag, which is false here
                            // because no deletion was attempted.
                            BackupDocumentOpenResult.InvalidTarget ->
                                BackupDocumentWriteResult.Failure(
                                    BackupDocumentWriteFailure.INVALID_TARGET,
                                    // Цель отклонена до записи; уборка не выполнялась.
                                    false,
                                )

                            BackupDocumentOpenResult.Unavailable ->
                                failureAfterCleanup(
                                    reason = BackupDocumentWriteFailure.TARGET_UNAVAILABLE,
                                    targetUri = targetUri,
                                )

                            is BackupDocumentOpenResult.Opened -> try {
                                // use closes the destination even when the copy throws; an error
                                // from close also reaches the catches below.
                                open.stream.use { destination ->
                                    copyCancellable(source = input, destination = destination)
                                    // Flushing inside use makes buffered bytes reach the provider
                                    // before Success is reported; a flush error becomes
                                    // WRITE_FAILED.
                                    destination.flush()
                                }
                                // Reached only after copy, flush and close have all returned
                                // normally.
                                BackupDocumentWriteResult.Success
                            } catch (cause: IOException) {
                                failureAfterCleanup(
                                    reason = BackupDocumentWriteFailure.WRITE_FAILED,
                                    targetUri = targetUri,
                                )
                            } catch (cause: SecurityException) {
                                failureAfterCleanup(
                                    reason = BackupDocumentWriteFailure.WRITE_FAILED,
                                    targetUri = targetUri,
                                )
                            } catch (cause: RuntimeException) {
                                // `CancellationException` тоже `RuntimeException`;
                                // перевыбрасываем его на внешней границе отмены.
                                cause.rethrowIfCancellation()
                                failureAfterCleanup(
                                    reason = BackupDocumentWriteFailure.WRITE_FAILED,
                                    targetUri = targetUri,
                                )
                            }
                        }
                    }
                } catch (cause: IOException) {
                    // Catches errors raised outside the inner catches, such as closing the source
                    // stream after the copy.
                    failureAfterCleanup(
                        reason = BackupDocumentWriteFailure.WRITE_FAILED,
                        targetUri = targetUri,
                    )
                } catch (cause: SecurityException) {
                    failureAfterCleanup(
                        reason = BackupDocumentWriteFailure.WRITE_FAILED,
                        targetUri = targetUri,
                    )
                } catch (cause: RuntimeException) {
                    cause.rethrowIfCancellation()
                    failureAfterCleanup(
                        reason = BackupDocumentWriteFailure.WRITE_FAILED,
                        targetUri = targetUri,
                    )
                }
            }
        }
    } catch (cause: CancellationException) {
        // Уборка частичной записи в NonCancellable переживает отмену;
        // исходный CancellationException остаётся единственным терминальным сигналом.
        withContext(NonCancellable + ioDispatcher) {
            // The deletion result is ignored because the cancellation, not a result, is what the
            // caller receives.
            deleteCreatedDocument(targetUri)
        }
        // The original exception is rethrown unchanged, so callers see the same cancellation.
        throw cause
    }

    /** Убирает только writer-созданный SAF-документ; NonCancellable для cancellation. */
    suspend fun discardCreatedDocument(targetUri: String): Boolean =
        withContext(NonCancellable + ioDispatcher) {
            // NonCancellable lets the deletion run to completion even when the calling coroutine
            // is already cancelled.
            deleteCreatedDocument(targetUri)
        }

    /**
     * Deletes the document and inverts the outcome into the cleanup-failed flag: a delete
     * returning false gives Failure(reason, true).
     */
    private fun failureAfterCleanup(
        reason: BackupDocumentWriteFailure,
        targetUri: String,
    ): BackupDocumentWriteResult.Failure {
        val cleanupSucceeded = deleteCreatedDocument(targetUri)
        return BackupDocumentWriteResult.Failure(
            reason,
            !cleanupSucceeded,
        )
    }

    /**
     * Exceptions from the delete become false, so cleanup never replaces the outcome being
     * reported with a new exception.
     */
    private fun deleteCreatedDocument(targetUri: String): Boolean =
        try {
            documentAccess.deleteCreatedDocument(targetUri)
        } catch (cause: IOException) {
            false
        } catch (cause: RuntimeException) {
            false
        }

    /**
     * Reads up to one buffer and writes exactly the bytes read; a 70 KiB file reads 32 KiB, 32
     * KiB, 6 KiB, then -1, giving three writes.
     */
    private suspend fun copyCancellable(
        source: FileInputStream,
        destination: OutputStream,
    ) {
        val buffer = ByteArray(COPY_BUFFER_SIZE_BYTES)
        while (true) {
            // Checking before and after each block means cancellation is noticed within one block
            // of IO.
            currentCoroutineContext().ensureActive()
            val read = source.read(buffer)
            // A negative count marks end of file.
            if (read < 0) return
            destination.write(buffer, 0, read)
            currentCoroutineContext().ensureActive()
        }
    }

    private fun RuntimeException.rethrowIfCancellation() {
        // Only cancellation is thrown; any other runtime exception returns normally so the caller
        // maps it to a failure.
        if (this is CancellationException) throw this
    }

    private companion object {
        /**
         * 32 * 1024 gives 32768 bytes per read.
         */
        const val COPY_BUFFER_SIZE_BYTES = 32 * 1024
    }
}
