/*
 * Adapts the core backup export preparation service and the platform document writer and share URI
 * factory to the feature's BackupExportOperations contract. A prepared export from prepare is
 * passed back in to saveToDocument, prepareShare or discard. Those methods accept only the
 * DefaultPreparedBackupExport built here; any other implementation yields a failure or does
 * nothing. Removal of the prepared file goes through preparationService.discard, run on
 * ioDispatcher under NonCancellable.
 */
package app.velvitix.feature.backup.data

import app.velvitix.core.backup.export.BackupExportPreparationResult
import app.velvitix.core.backup.export.BackupExportPreparationService
import app.velvitix.feature.backup.platform.AndroidBackupShareUriFactory
import app.velvitix.feature.backup.platform.BackupDocumentWriteResult
import app.velvitix.feature.backup.platform.BackupDocumentWriter
import app.velvitix.feature.backup.platform.BackupShareUriResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.time.Instant

internal class DefaultBackupExportOperations(
    private val preparationService: BackupExportPreparationService,
    private val documentWriter: BackupDocumentWriter,
    private val shareUriFactory: AndroidBackupShareUriFactory,
    private val ioDispatcher: CoroutineDispatcher
) : BackupExportOperations {
    override suspend fun prepare(exportedAt: Instant): BackupPreparationResult =
        when (val result = preparationService.prepare(exportedAt)) {
            is BackupExportPreparationResult.Success ->
                BackupPreparationResult.Success(DefaultPreparedBackupExport(result.prepared))

            is BackupExportPreparationResult.Failure -> BackupPreparationResult.Failure
        }

    override suspend fun saveToDocument(
        prepared: PreparedBackupExport,
        targetUri: String
    ): BackupDocumentSaveResult {
        // A foreign implementation fails before any write is attempted, so no partial document can
        // exist and the flag is false.
        val value = prepared as? DefaultPreparedBackupExport ?: return BackupDocumentSaveResult.Failure(
            partialDocumentMayRemain = false
        )
        // The prepared export is discarded afterwards whether the write succeeds or throws.
        val result =
            try {
                // The writer's createdDocumentMayRemain flag is carried into the failure, so the
                // caller can choose whether to call discardCreatedDocument.
                when (
                    val writeResult = documentWriter.write(value.value.file, targetUri)
                ) {
                    BackupDocumentWriteResult.Success -> BackupDocumentSaveResult.Success
                    is BackupDocumentWriteResult.Failure -> BackupDocumentSaveResult.Failure(
                        writeResult.createdDocumentMayRemain
                    )
                }
            } catch (cause: Throwable) {
                // NonCancellable lets cleanup finish even when the caught Throwable is a
                // cancellation. Rethrowing afterwards keeps the original exception for the caller.
                withContext(NonCancellable + ioDispatcher) {
                    preparationService.discard(value.value)
                }
                throw cause
            }
        // This runs on both the success and failure results, after the write has returned
        // normally.
        withContext(NonCancellable + ioDispatcher) {
            preparationService.discard(value.value)
        }
        return result
    }

    override suspend fun prepareShare(prepared: PreparedBackupExport): BackupSharePreparationResult {
        val value = prepared as? DefaultPreparedBackupExport ?: return BackupSharePreparationResult.Failure
        // Unlike cleanup, this work is cancellable. The filename comes from the prepared export,
        // not from the generated content URI.
        return withContext(ioDispatcher) {
            when (val result = shareUriFactory.create(value.value.file)) {
                is BackupShareUriResult.Success -> BackupSharePreparationResult.Success(
                    contentUri = result.sharedFile.contentUri.toString(),
                    filename = value.filename
                )

                is BackupShareUriResult.Failure -> BackupSharePreparationResult.Failure
            }
        }
    }

    /**
     * The prepared file is kept here; it is removed only when discard is called.
     */
    override fun releaseAfterShare(prepared: PreparedBackupExport) = Unit

    override suspend fun discard(prepared: PreparedBackupExport) {
        val value = prepared as? DefaultPreparedBackupExport ?: return
        withContext(NonCancellable + ioDispatcher) {
            preparationService.discard(value.value)
        }
    }

    /**
     * Runs in the caller's context, without switching to ioDispatcher.
     */
    override suspend fun discardCreatedDocument(targetUri: String) {
        documentWriter.discardCreatedDocument(targetUri)
    }

}
