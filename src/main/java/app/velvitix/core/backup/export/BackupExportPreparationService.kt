/*
 * Prepares a backup export file and reports success or a typed failure instead of throwing, except
 * that cancellation is always rethrown. prepare runs four steps in order: it cleans up stale
 * managed files on the IO dispatcher, reads a snapshot, maps it to an envelope on the computation
 * dispatcher, then encodes that envelope into a file written through the file store. Cancellation
 * is checked before and after each dispatched step. A file created by the write is deleted in a
 * finally block unless the whole preparation succeeded. discard deletes a prepared file later.
 */
package app.velvitix.core.backup.export

import app.velvitix.core.backup.codec.BackupCodecResult
import app.velvitix.core.backup.codec.BackupJsonCodec
import app.velvitix.core.backup.dto.BackupMetadata
import app.velvitix.core.backup.mapping.BackupExportMapper
import app.velvitix.core.backup.mapping.BackupExportMappingResult
import app.velvitix.core.data.mapper.EntityMappingResult
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class BackupExportPreparationService(
    private val snapshotSource: BackupExportSnapshotSource,
    private val fileStore: BackupPreparedFileStore,
    private val metadata: BackupMetadata,
    private val computationDispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher,
) {

    /**
     * exportedAt feeds both the envelope mapping and the filename, so the two always describe the
     * same moment.
     */
    suspend fun prepare(exportedAt: Instant): BackupExportPreparationResult {
        withContext(ioDispatcher) {
            currentCoroutineContext().ensureActive()
            // This runs before the snapshot read, so leftovers are cleared even when a later step
            // fails.
            fileStore.cleanupStaleManagedFiles()
        }

        val snapshot = try {
            when (val readResult = snapshotSource.read()) {
                is EntityMappingResult.Success -> readResult.value
                is EntityMappingResult.Failure -> return BackupExportPreparationResult.Failure(
                    BackupExportPreparationError.InvalidStoredData(readResult.error),
                )
            }
        } catch (error: CancellationException) {
            // Rethrown first so that the generic Exception catch below never turns cancellation
            // into a failure result.
            throw error
        } catch (_: Exception) {
            // Any other exception thrown while reading becomes SnapshotReadFailed, while a Failure
            // result from the read becomes InvalidStoredData.
            return BackupExportPreparationResult.Failure(
                BackupExportPreparationError.SnapshotReadFailed,
            )
        }

        val envelope = when (
            val result = withContext(computationDispatcher) {
                // Revalida o cancelamento antes e depois do mapeamento, que é CPU-bound.
                val context = currentCoroutineContext()
                context.ensureActive()
                // The context's ensureActive is passed in as a checkpoint, so the mapper can stop
                // partway through when the job is cancelled.
                val mappingResult = BackupExportMapper.map(
                    snapshot = snapshot,
                    exportedAt = exportedAt,
                    metadata = metadata,
                    context::ensureActive,
                )
                context.ensureActive()
                mappingResult
            }
        ) {
            is BackupExportMappingResult.Success -> result.value
            is BackupExportMappingResult.Failure -> return BackupExportPreparationResult.Failure(
                BackupExportPreparationError.MappingFailed(result.error),
            )
        }

        val filename = BackupExportFilename.create(exportedAt)
        // This holds the file created inside withContext so the finally block can reach it. It
        // stays null unless writeAtomically returns a file.
        val createdFile = AtomicReference<File?>(null)
        // Set to true only once the success result is built, so every other exit path deletes the
        // created file.
        var keepFile = false

        return try {
            val preparedFile = withContext(ioDispatcher) {
                // Capturado aqui porque `encodeTo` roda fora de uma coroutine e não
                // acessaria o contexto de cancelamento por conta própria.
                val shouldContinue = currentCoroutineContext()
                // A codec Failure is thrown as BackupEncodingAbort, which carries the error out of
                // the write lambda to the catch below.
                fileStore.writeAtomically(filename) { outputStream ->
                    when (
                        val encodingResult = BackupJsonCodec.encodeTo(
                            envelope = envelope,
                            destination = outputStream,
                            cancellationCheckpoint = shouldContinue::ensureActive,
                        )
                    ) {
                        is BackupCodecResult.Success -> Unit
                        is BackupCodecResult.Failure -> throw BackupEncodingAbort(encodingResult.error)
                    }
                }.also { file -> createdFile.set(file) }
            }

            // Revalida o cancelamento após o fim da escrita; se a coroutine foi
            // cancelada, o arquivo já criado é removido no finally abaixo.
            currentCoroutineContext().ensureActive()

            val prepared = PreparedBackupFile(
                filename = filename,
                file = preparedFile,
                exportedAt,
            )
            keepFile = true
            BackupExportPreparationResult.Success(prepared)
        } catch (error: CancellationException) {
            // Cancellation still propagates, and the finally block still removes any created file.
            throw error
        } catch (error: BackupEncodingAbort) {
            BackupExportPreparationResult.Failure(
                BackupExportPreparationError.EncodingFailed(error.error),
            )
        } catch (_: IOException) {
            // IOException, SecurityException and IllegalArgumentException all map to the same
            // FileWriteFailed result.
            BackupExportPreparationResult.Failure(
                BackupExportPreparationError.FileWriteFailed,
            )
        } catch (_: SecurityException) {
            BackupExportPreparationResult.Failure(
                BackupExportPreparationError.FileWriteFailed,
            )
        } catch (_: IllegalArgumentException) {
            // The file store refuses a name outside the managed pattern; that is a write failure
            // for the callers, not an exception to escape into their scopes.
            BackupExportPreparationResult.Failure(
                BackupExportPreparationError.FileWriteFailed,
            )
        } finally {
            // Remove o arquivo parcialmente criado, mesmo se a coroutine foi cancelada.
            if (!keepFile) {
                // NonCancellable lets the delete run even after the coroutine has been cancelled.
                // Without it, the withContext call would throw at once and the file would stay.
                createdFile.get()?.let { file ->
                    withContext(NonCancellable + ioDispatcher) {
                        fileStore.delete(file)
                    }
                }
            }
        }
    }

    /**
     * Returns whatever fileStore.delete reports for the prepared file.
     */
    fun discard(prepared: PreparedBackupFile): Boolean = fileStore.delete(prepared.file)
}
