/*
 * Adapts the core preflight service and the Room restore repository to the feature's import
 * results. prepare runs preflight and wraps a successful draft in DefaultPreparedBackupImport.
 * restore only accepts that wrapper, so it expects the object a prior prepare call returned. Core
 * result cases are mapped one-to-one where possible. Cancellation is passed on, and any other
 * exception becomes a generic failure.
 */
package app.velvitix.feature.backup.data

import app.velvitix.core.backup.importing.BackupImportPreflightResult
import app.velvitix.core.backup.importing.BackupImportPreflightService
import app.velvitix.core.backup.restore.BackupPersistenceRestoreResult
import app.velvitix.core.backup.restore.RoomBackupRestoreRepository
import java.util.concurrent.CancellationException

internal class DefaultBackupImportOperations(
    private val preflightService: BackupImportPreflightService,
    private val restoreRepository: RoomBackupRestoreRepository,
) : BackupImportOperations {

    override suspend fun prepare(documentReference: String): BackupImportPreparationResult {
        return try {
            when (val result = preflightService.prepare(documentReference)) {
                is BackupImportPreflightResult.Success -> BackupImportPreparationResult.Success(
                    DefaultPreparedBackupImport(result.draft),
                )
                is BackupImportPreflightResult.Failure -> BackupImportPreparationResult.Failure(
                    result.error.toFeatureFailure(),
                )
            }
        } catch (exception: CancellationException) {
            // Rethrowing keeps coroutine cancellation propagating; without this catch, the general
            // Exception handler below would report cancellation as InvalidContent.
            throw exception
        } catch (_: Exception) {
            // Any other exception thrown while preparing or mapping errors, including one raised
            // inside toFeatureFailure, is reported as InvalidContent.
            BackupImportPreparationResult.Failure(BackupImportPreparationFailure.InvalidContent)
        }
    }

    override suspend fun restore(prepared: PreparedBackupImport): BackupImportRestoreResult {
        // Any other PreparedBackupImport implementation lacks a draft, so it yields Failure
        // without the repository being called.
        val value = prepared as? DefaultPreparedBackupImport
            ?: return BackupImportRestoreResult.Failure
        return try {
            when (val result = restoreRepository.restore(value.draft.entityPlan)) {
                is BackupPersistenceRestoreResult.Committed -> {
                    // The reset token is passed upward only in its encoded string form.
                    BackupImportRestoreResult.Committed(result.rootResetToken.encode())
                }
                BackupPersistenceRestoreResult.Rejected ->
                    BackupImportRestoreResult.Rejected
                BackupPersistenceRestoreResult.BlockedBySyncLifecycle ->
                    BackupImportRestoreResult.BlockedBySync
                BackupPersistenceRestoreResult.Failure ->
                    BackupImportRestoreResult.Failure
            }
        } catch (exception: CancellationException) {
            // A restore that already committed before cancellation still reports its reset token.
            val token = restoreRepository.pendingRootResetToken() ?: throw exception
            BackupImportRestoreResult.Committed(token.encode())
        } catch (_: Exception) {
            BackupImportRestoreResult.Failure
        }
    }
}
