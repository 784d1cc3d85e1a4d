/*
 * Checks a backup document before a restore and returns either a prepared restore draft or a typed
 * failure. It gets the current time zone first, then reads the document. It then decodes the text,
 * validates the backup and maps the plan on the computation dispatcher. Each stage turns ordinary
 * exceptions into failure results, while cancellation is always rethrown to the caller. All fields
 * are read-only, so no state is kept between calls.
 */
package app.velvitix.core.backup.importing

import app.velvitix.core.backup.codec.BackupJsonCodec
import app.velvitix.core.backup.mapping.BackupImportMappingResult
import app.velvitix.core.backup.mapping.BackupRestorePlanMapper
import app.velvitix.core.backup.validation.BackupValidator
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.backup.codec.BackupCodecResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class BackupImportPreflightService(
    private val documentSource: BackupImportDocumentSource,
    private val restorePlanMapper: BackupRestorePlanMapper,
    private val zoneIdProvider: ZoneIdProvider,
    private val computationDispatcher: CoroutineDispatcher,
    private val validator: BackupValidator = BackupValidator(),
) {
    suspend fun prepare(documentReference: String): BackupImportPreflightResult {
        // If the zone cannot be found, preparation ends as PreparationFailed before the document
        // is read.
        val zoneId = try {
            zoneIdProvider.currentZoneId()
        } catch (cause: CancellationException) {
            throw cause
        } catch (
            @Suppress("TooGenericExceptionCaught")
            cause: Exception
        ) {
            return BackupImportPreflightResult.Failure(
                BackupImportPreflightError.PreparationFailed,
            )
        }

        // An exception thrown by the source becomes READ_FAILED. A failure the source reports
        // itself keeps its own error in the next step.
        val documentResult = try {
            documentSource.read(documentReference)
        } catch (cause: CancellationException) {
            throw cause
        } catch (
            @Suppress("TooGenericExceptionCaught")
            cause: Exception
        ) {
            return BackupImportPreflightResult.Failure(
                BackupImportPreflightError.DocumentReadFailed(
                    BackupImportDocumentReadError.READ_FAILED,
                ),
            )
        }

        val document = when (documentResult) {
            is BackupImportDocumentReadResult.Success -> documentResult.document
            is BackupImportDocumentReadResult.Failure -> return BackupImportPreflightResult.Failure(
                BackupImportPreflightError.DocumentReadFailed(documentResult.error),
            )
        }

        return try {
            withContext(computationDispatcher) {
                // Cancellation is checked between the stages, so a cancelled call stops before the
                // next step starts rather than after the whole pipeline.
                coroutineContext.ensureActive()
                val decoded = BackupJsonCodec.decode(document.text)
                val backup = when (decoded) {
                    is BackupCodecResult.Success -> decoded.value
                    is BackupCodecResult.Failure -> return@withContext BackupImportPreflightResult.Failure(
                        BackupImportPreflightError.DecodeFailed(decoded.error),
                    )
                }

                coroutineContext.ensureActive()
                val validation = validator.validate(
                    backup,
                    zoneId,
                    document.byteCount,
                )
                // Any validation issue fails the call, even if a plan was also produced.
                if (validation.issues.isNotEmpty()) {
                    return@withContext BackupImportPreflightResult.Failure(
                        BackupImportPreflightError.ValidationFailed.create(validation.issues),
                    )
                }

                // No issues but no plan is still reported as PreparationFailed, not as an empty
                // draft.
                val restorePlan = validation.plan
                    ?: return@withContext BackupImportPreflightResult.Failure(
                        BackupImportPreflightError.PreparationFailed,
                    )
                coroutineContext.ensureActive()

                // The lambda lets the mapper check for cancellation while it works. Its
                // CancellationException reaches the outer catch and is rethrown.
                val mapping = restorePlanMapper.map(restorePlan) {
                    coroutineContext.ensureActive()
                }
                when (mapping) {
                    is BackupImportMappingResult.Success -> {
                        coroutineContext.ensureActive()
                        // The summary comes from the mapped plan, which is also stored whole in
                        // the draft.
                        BackupImportPreflightResult.Success(
                            PreparedBackupRestoreDraft(
                                summary = mapping.value.summary,
                                entityPlan = mapping.value,
                            ),
                        )
                    }
                    is BackupImportMappingResult.Failure -> BackupImportPreflightResult.Failure(
                        BackupImportPreflightError.MappingFailed(mapping.error),
                    )
                }
            }
        } catch (cause: CancellationException) {
            // This catch comes before the generic one so that cancellation is not turned into a
            // failure result.
            throw cause
        } catch (
            @Suppress("TooGenericExceptionCaught")
            cause: Exception
        ) {
            // Any other exception from decoding, validation or mapping becomes PreparationFailed.
            BackupImportPreflightResult.Failure(BackupImportPreflightError.PreparationFailed)
        }
    }
}
