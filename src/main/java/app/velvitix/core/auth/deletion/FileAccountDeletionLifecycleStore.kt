/*
 * Keeps at most one account deletion lifecycle as an encrypted record in a single file. Every
 * public operation switches to the I/O dispatcher and holds one mutex, so the check-then-write
 * steps in create, replace and delete do not interleave within this instance. Loading reads a JSON
 * envelope, checks its format version, Base64-decodes the blob, decrypts it under a fixed
 * associated-data label and maps the JSON payload back to domain types. Persisting runs the same
 * steps in reverse and writes through a synced temporary file. Failures surface as
 * AccountDeletionLifecycleException with a kind and a short stage label.
 */
package app.velvitix.core.auth.deletion

import app.velvitix.core.auth.session.AuthSessionCipher
import app.velvitix.core.auth.session.AuthSessionCipherException
import app.velvitix.core.auth.session.AuthSessionRevision
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

public class FileAccountDeletionLifecycleStore(
    private val file: File,
    private val cipher: AuthSessionCipher,
    private val ioDispatcher: CoroutineDispatcher
) : AccountDeletionLifecycleStore {
    /**
     * Serializes operations of this instance only; it is an in-memory lock and does not lock the
     * file itself.
     */
    private val mutex = Mutex()

    /**
     * Returns null when the file is absent, and also when decryption fails permanently, in which
     * case loadCurrent has already deleted the file.
     */
    override suspend fun load(): AccountDeletionLifecycle? = withStore { loadCurrent() }

    /**
     * Rejects any existing record, even one carrying the same idempotency key, so a repeated
     * create fails rather than overwriting.
     */
    override suspend fun create(lifecycle: AccountDeletionLifecycle) = withStore {
        if (loadCurrent() != null) {
            throw AccountDeletionLifecycleException(
                AccountDeletionLifecycleException.Kind.LIFECYCLE_ALREADY_EXISTS
            )
        }
        persist(lifecycle)
    }

    /**
     * Optimistic check: the write happens only when the stored record has the same idempotency key
     * and its generation equals expectedGeneration. For example, stored generation 3 with expected
     * 3 is written, while expected 2 throws STALE_GENERATION. The incoming lifecycle is stored as
     * given; its generation is not incremented here.
     */
    override suspend fun replace(
        lifecycle: AccountDeletionLifecycle,
        expectedGeneration: Long
    ) = withStore {
        val current = loadCurrent() ?: throw AccountDeletionLifecycleException(
            AccountDeletionLifecycleException.Kind.LIFECYCLE_MISSING
        )
        if (current.idempotencyKey != lifecycle.idempotencyKey) {
            throw AccountDeletionLifecycleException(
                AccountDeletionLifecycleException.Kind.REQUEST_MISMATCH
            )
        }
        if (current.generation != expectedGeneration) {
            throw AccountDeletionLifecycleException(
                AccountDeletionLifecycleException.Kind.STALE_GENERATION
            )
        }
        persist(lifecycle)
    }

    override suspend fun delete(idempotencyKey: UUID, expectedGeneration: Long) = withStore {
        // An absent record counts as already deleted, so repeated deletes return normally.
        val current = loadCurrent() ?: return@withStore
        if (current.idempotencyKey != idempotencyKey) {
            throw AccountDeletionLifecycleException(
                AccountDeletionLifecycleException.Kind.REQUEST_MISMATCH
            )
        }
        if (current.generation != expectedGeneration) {
            throw AccountDeletionLifecycleException(
                AccountDeletionLifecycleException.Kind.STALE_GENERATION
            )
        }
        // The exists check means a file that vanished after loading is not treated as a failure.
        if (file.exists() && !file.delete()) {
            throw AccountDeletionLifecycleException(
                AccountDeletionLifecycleException.Kind.STORAGE_FAILURE,
                "delete"
            )
        }
    }

    /**
     * Skips decoding entirely, so it can clear a file that loadCurrent rejects as corrupt or of an
     * unsupported version; no key or generation is checked.
     */
    override suspend fun deleteUnreadable() = withStore {
        if (file.exists() && !file.delete()) {
            throw AccountDeletionLifecycleException(
                AccountDeletionLifecycleException.Kind.STORAGE_FAILURE,
                "delete unreadable"
            )
        }
    }

    /**
     * The kotlinx Mutex is not reentrant, so a block must not call another public method of this
     * store or it will suspend forever waiting on itself.
     */
    private suspend fun <T> withStore(block: suspend () -> T): T = withContext(ioDispatcher) {
        mutex.withLock { block() }
    }

    private fun loadCurrent(): AccountDeletionLifecycle? {
        if (!file.exists()) return null
        val encodedEnvelope = try {
            file.readBytes()
        } catch (error: IOException) {
            throw AccountDeletionLifecycleException(
                AccountDeletionLifecycleException.Kind.STORAGE_FAILURE,
                "read",
                error
            )
        }
        val envelope = try {
            storeJson.decodeFromString(
                EnvelopeDto.serializer(),
                encodedEnvelope.decodeToString()
            )
        } catch (error: SerializationException) {
            throw AccountDeletionLifecycleException(
                AccountDeletionLifecycleException.Kind.CORRUPT_LIFECYCLE,
                "envelope",
                error
            )
        }
        // A version mismatch throws and leaves the file in place rather than discarding it.
        if (envelope.formatVersion != FORMAT_VERSION) {
            throw AccountDeletionLifecycleException(
                AccountDeletionLifecycleException.Kind.UNSUPPORTED_FORMAT_VERSION
            )
        }
        val encryptedLifecycle = try {
            Base64.getDecoder().decode(envelope.blob)
        } catch (error: IllegalArgumentException) {
            throw AccountDeletionLifecycleException(
                AccountDeletionLifecycleException.Kind.CORRUPT_LIFECYCLE,
                "blob",
                error
            )
        }
        val lifecyclePayload = try {
            cipher.decrypt(AAD, encryptedLifecycle)
        } catch (error: AuthSessionCipherException) {
            // PERMANENT failures delete the file, ignoring whether the delete succeeded, and
            // report no record. TRANSIENT failures keep the file and map to STORAGE_FAILURE so a
            // later call can retry.
            when (error.kind) {
                // A permanently undecryptable file is discarded and treated as absent.
                AuthSessionCipherException.Kind.PERMANENT -> {
                    file.delete()
                    return null
                }
                AuthSessionCipherException.Kind.TRANSIENT ->
                    throw AccountDeletionLifecycleException(
                        AccountDeletionLifecycleException.Kind.STORAGE_FAILURE,
                        "decrypt",
                        error
                    )
            }
        }
        return decodeLifecycle(lifecyclePayload)
    }

    /**
     * UUID.fromString and Instant.parse throw on malformed text; the generic catch turns those
     * into CORRUPT_LIFECYCLE with the "payload" label.
     */
    private fun decodeLifecycle(payload: ByteArray): AccountDeletionLifecycle = try {
        val stored = storeJson.decodeFromString(LifecycleDto.serializer(), payload.decodeToString())
        AccountDeletionLifecycle(
            binding = AccountDeletionBinding(
                accountId = UUID.fromString(stored.binding.accountId),
                userId = UUID.fromString(stored.binding.userId),
                deviceId = UUID.fromString(stored.binding.deviceId),
                sessionRevision = AuthSessionRevision(
                    sessionInstanceId = UUID.fromString(stored.binding.sessionInstanceId),
                    generation = stored.binding.sessionGeneration
                )
            ),
            requestId = stored.requestId?.let(UUID::fromString),
            idempotencyKey = UUID.fromString(stored.idempotencyKey),
            localFate = AccountDeletionLocalFate.fromRawValue(stored.localFate)
                ?: throw AccountDeletionLifecycleException(
                    AccountDeletionLifecycleException.Kind.CORRUPT_LIFECYCLE,
                    "localFate"
                ),
            exportOpportunityReviewedAt = Instant.parse(stored.exportOpportunityReviewedAt),
            exportCompletedAt = stored.exportCompletedAt?.let(Instant::parse),
            recoveryToken = stored.recoveryToken,
            expiresAt = stored.expiresAt?.let(Instant::parse),
            phase = AccountDeletionLifecyclePhase.fromRawValue(stored.phase)
                ?: throw AccountDeletionLifecycleException(
                    AccountDeletionLifecycleException.Kind.CORRUPT_LIFECYCLE,
                    "phase"
                ),
            authorizationMayHaveStartedAt = stored.authorizationMayHaveStartedAt
                ?.let(Instant::parse),
            commitMayHaveStartedAt = stored.commitMayHaveStartedAt?.let(Instant::parse),
            updatedAt = Instant.parse(stored.updatedAt),
            generation = stored.generation
        )
    } catch (error: AccountDeletionLifecycleException) {
        // Rethrown unchanged so the more specific "localFate" and "phase" labels are not replaced
        // by the generic one.
        throw error
    } catch (error: Exception) {
        throw AccountDeletionLifecycleException(
            AccountDeletionLifecycleException.Kind.CORRUPT_LIFECYCLE,
            "payload",
            error
        )
    }

    /**
     * Mirrors decodeLifecycle field by field: UUIDs and instants are written as strings and enums
     * as raw values, and null optional fields are left out of the JSON by storeJson.
     */
    private fun persist(lifecycle: AccountDeletionLifecycle) {
        val payload = LifecycleDto(
            binding = BindingDto(
                accountId = lifecycle.binding.accountId.toString(),
                userId = lifecycle.binding.userId.toString(),
                deviceId = lifecycle.binding.deviceId.toString(),
                sessionInstanceId = lifecycle.binding.sessionRevision.sessionInstanceId.toString(),
                sessionGeneration = lifecycle.binding.sessionRevision.generation
            ),
            requestId = lifecycle.requestId?.toString(),
            idempotencyKey = lifecycle.idempotencyKey.toString(),
            localFate = lifecycle.localFate.rawValue,
            exportOpportunityReviewedAt = lifecycle.exportOpportunityReviewedAt.toString(),
            exportCompletedAt = lifecycle.exportCompletedAt?.toString(),
            recoveryToken = lifecycle.recoveryToken,
            expiresAt = lifecycle.expiresAt?.toString(),
            phase = lifecycle.phase.rawValue,
            authorizationMayHaveStartedAt = lifecycle.authorizationMayHaveStartedAt?.toString(),
            commitMayHaveStartedAt = lifecycle.commitMayHaveStartedAt?.toString(),
            updatedAt = lifecycle.updatedAt.toString(),
            generation = lifecycle.generation
        )
        val encryptedPayload = try {
            cipher.encrypt(
                AAD,
                storeJson.encodeToString(LifecycleDto.serializer(), payload).encodeToByteArray()
            )
        } catch (error: AuthSessionCipherException) {
            throw AccountDeletionLifecycleException(
                AccountDeletionLifecycleException.Kind.STORAGE_FAILURE,
                "encrypt",
                error
            )
        }
        val encodedEnvelope = storeJson.encodeToString(
            EnvelopeDto.serializer(),
            EnvelopeDto(FORMAT_VERSION, Base64.getEncoder().encodeToString(encryptedPayload))
        )
        // Only IOException is mapped; other exceptions from the write propagate unchanged.
        try {
            writeAtomically(encodedEnvelope.encodeToByteArray())
        } catch (error: IOException) {
            throw AccountDeletionLifecycleException(
                AccountDeletionLifecycleException.Kind.STORAGE_FAILURE,
                "write",
                error
            )
        }
    }

    private fun writeAtomically(bytes: ByteArray) {
        file.parentFile?.mkdirs()
        val temporaryFile = File(file.parentFile, "${file.name}.tmp")
        temporaryFile.outputStream().use { output ->
            output.write(bytes)
            // Syncing before the rename makes sure the renamed file already holds all of its bytes
            // on disk.
            output.fd.sync()
        }
        // Where rename cannot overwrite, remove the old file and retry once.
        if (!temporaryFile.renameTo(file)) {
            // In this fallback the old file is removed before the rename, so a crash between the
            // two steps leaves only the .tmp file, which loadCurrent never reads.
            if (!file.delete() || !temporaryFile.renameTo(file)) {
                throw IOException("Could not replace deletion lifecycle file atomically")
            }
        }
    }

    companion object {
        /**
         * Written into every envelope and compared on every load; records written with any other
         * value are refused as unsupported.
         */
        private const val FORMAT_VERSION = 1
        const val PRODUCTION_FILE_NAME = "account-deletion.v1"
        /**
         * The same label is passed to both encrypt and decrypt, which ties the ciphertext to this
         * record type.
         */
        private val AAD = "app.velvitix.auth.v1:account-deletion".encodeToByteArray()
        /**
         * Leaves out properties that are null or still at their default value, which keeps the
         * stored JSON small.
         */
        private val storeJson = Json { encodeDefaults = false; explicitNulls = false }
    }
}
