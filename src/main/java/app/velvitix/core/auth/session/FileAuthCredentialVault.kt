/*
 * Keeps one installation's auth credential state in a single JSON envelope file, and keeps the
 * active session and pending registration in it as Base64 blobs encrypted by the cipher per slot.
 * Every public operation runs through withVault, which moves to the IO dispatcher, takes the mutex
 * and prepares the installation once. Most operations then read the file with loadOrCreateState,
 * derive a new VaultState with copy, and hand it to persist, which rebuilds and re-encrypts the
 * whole envelope before replacing the file through a temporary file. An expectedRevision parameter
 * makes session changes compare-and-set: it must equal the stored session's revision when one is
 * active, and be null otherwise. A permanent decryption failure resets the vault to RequiresLogin,
 * while a transient one surfaces as STORAGE_FAILURE.
 */
package app.velvitix.core.auth.session

import app.velvitix.core.auth.deletion.AccountDeletionBinding
import java.io.File
import java.io.FileOutputStream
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

/**
 * State lives only in the file plus two in-memory fields. generateInstallationId can be injected
 * so a caller can control the id written when no file exists yet.
 */
class FileAuthCredentialVault(
    private val file: File,
    private val cipher: AuthSessionCipher,
    private val installationSentinel: AuthInstallationSentinel,
    private val ioDispatcher: CoroutineDispatcher,
    private val generateInstallationId: () -> UUID = { UUID.randomUUID() },
) : AuthCredentialVault {

    // Serializes each read-modify-write on this instance. A kotlinx Mutex is not reentrant, so a
    // block run by withVault must not call another public method of this class, or it would
    // suspend forever waiting on itself.
    private val mutex = Mutex()
    // Kept in memory only, so each new instance consults the sentinel again on its first call. It
    // becomes true only after the sentinel reports the installation or has just been marked.
    private var didPrepareInstallation = false

    // Besides returning a snapshot, this may write the file: it clears stale uncertainty, upgrades
    // the association flag, or downgrades a session that fails the check below.
    override suspend fun load(): AuthCredentialSnapshot = withVault {
        when (val state = loadOrCreateState()) {
            else -> when (val credentialState = state.credentialState) {
                AuthCredentialState.SignedOut -> AuthCredentialSnapshot(
                    installationId = state.installationId,
                    state = AuthCredentialState.SignedOut,
                    hasAccountAssociation = state.hasAccountAssociation,
                    pendingRegistration = state.pendingRegistration,
                )
                is AuthCredentialState.RequiresLogin -> {
                    // With no active session there is nothing for the uncertainty to refer to, so
                    // it is dropped and written back, and later loads no longer see it.
                    if (state.refreshUncertainty != null) {
                        persist(state.copy(refreshUncertainty = null))
                    }
                    AuthCredentialSnapshot(
                        installationId = state.installationId,
                        state = credentialState,
                        hasAccountAssociation = state.hasAccountAssociation,
                    )
                }
                is AuthCredentialState.Active -> {
                    // An Active session implies the account was associated, so a file holding a
                    // session with the flag false is upgraded and persisted before the check
                    // below.
                    val migrated = if (!state.hasAccountAssociation) {
                        state.copy(hasAccountAssociation = true).also(::persist)
                    } else {
                        state
                    }
                    // For example, markRefreshUncertain(R) followed by a load that still finds the
                    // session at revision R means the refresh result was never saved, so the
                    // session is replaced.
                    val session = credentialState.session
                    // A session bound to another installation, or one whose refresh outcome is unknown, cannot be trusted.
                    if (
                        session.deviceId != migrated.installationId ||
                        migrated.refreshUncertainty == session.revision
                    ) {
                        // The downgrade is persisted, so every later load sees RequiresLogin too,
                        // and the returned snapshot matches what was written.
                        persist(
                            migrated.copy(
                                credentialState = AuthCredentialState.RequiresLogin(reason = null),
                                refreshUncertainty = null,
                            ),
                        )
                        AuthCredentialSnapshot(
                            installationId = migrated.installationId,
                            state = AuthCredentialState.RequiresLogin(reason = null),
                            hasAccountAssociation = migrated.hasAccountAssociation,
                        )
                    } else {
                        AuthCredentialSnapshot(
                            installationId = migrated.installationId,
                            state = AuthCredentialState.Active(session),
                            hasAccountAssociation = migrated.hasAccountAssociation,
                        )
                    }
                }
            }
        }
    }

    // Idempotent: the file is written only when the flag actually changes from false to true.
    override suspend fun markAccountAssociation() = withVault {
        val state = loadOrCreateState()
        if (!state.hasAccountAssociation) {
            persist(state.copy(hasAccountAssociation = true))
        }
    }

    // Replaces any existing pending registration without comparing it and without a revision
    // check. The credential state is left untouched.
    override suspend fun savePendingRegistration(pending: StoredPendingRegistration) = withVault {
        persist(loadOrCreateState().copy(pendingRegistration = pending))
    }

    // Writes only when a pending registration is present, so clearing an empty slot leaves the
    // file unchanged.
    override suspend fun clearPendingRegistration() = withVault {
        val state = loadOrCreateState()
        if (state.pendingRegistration != null) {
            persist(state.copy(pendingRegistration = null))
        }
    }

    // Installs or replaces the active session with compare-and-set rules, and also clears any
    // pending registration. Checks run in a fixed order, so an identical replay succeeds before
    // any revision check.
    override suspend fun saveActiveSession(session: StoredAuthSession, expectedRevision: AuthSessionRevision?) =
        withVault {
            val state = loadOrCreateState()
            // This is the same binding that load enforces, so a session rejected here would be
            // downgraded on the next load anyway.
            if (session.deviceId != state.installationId) {
                throw AuthCredentialVaultException(
                    AuthCredentialVaultException.Kind.INSTALLATION_DEVICE_MISMATCH,
                )
            }
            when (val current = state.credentialState) {
                is AuthCredentialState.Active -> {
                    val currentSession = current.session
                    // Replaying the exact stored session, for example a retry after a write that
                    // already succeeded, returns without a revision check and at most sets the
                    // association flag.
                    if (currentSession == session) {
                        if (!state.hasAccountAssociation) {
                            persist(state.copy(hasAccountAssociation = true))
                        }
                        return@withVault
                    }
                    // For example, if the stored revision has moved on since the caller read it,
                    // the stale expectedRevision fails here before any field comparison.
                    if (currentSession.revision != expectedRevision) {
                        throw AuthCredentialVaultException(
                            AuthCredentialVaultException.Kind.SESSION_REVISION_MISMATCH,
                        )
                    }
                    // Within one active session only tokens, expiries, email and generation may
                    // change. The user, account, device and session instance must stay the same.
                    if (
                        currentSession.userId != session.userId ||
                        currentSession.accountId != session.accountId ||
                        currentSession.deviceId != session.deviceId ||
                        currentSession.sessionInstanceId != session.sessionInstanceId
                    ) {
                        throw AuthCredentialVaultException(
                            AuthCredentialVaultException.Kind.ACTIVE_SESSION_BINDING_MISMATCH,
                        )
                    }
                    // The generation must strictly increase. With a stored generation of 5, a new
                    // 4 is NON_MONOTONIC_GENERATION, a new 5 (different content) is
                    // GENERATION_COLLISION, and a new 6 is accepted.
                    if (session.generation < currentSession.generation) {
                        throw AuthCredentialVaultException(
                            AuthCredentialVaultException.Kind.NON_MONOTONIC_GENERATION,
                        )
                    }
                    if (session.generation == currentSession.generation) {
                        throw AuthCredentialVaultException(
                            AuthCredentialVaultException.Kind.GENERATION_COLLISION,
                        )
                    }
                    // refreshUncertainty is not part of this copy, so any recorded value carries
                    // over. A successful save also discards any pending registration.
                    persist(
                        state.copy(
                            hasAccountAssociation = true,
                            credentialState = AuthCredentialState.Active(session),
                            pendingRegistration = null,
                        ),
                    )
                }
                AuthCredentialState.SignedOut,
                is AuthCredentialState.RequiresLogin,
                -> {
                    // With no session stored, a caller that expects one has stale information.
                    // Only null passes.
                    if (expectedRevision != null) {
                        throw AuthCredentialVaultException(
                            AuthCredentialVaultException.Kind.SESSION_REVISION_MISMATCH,
                        )
                    }
                    persist(
                        state.copy(
                            hasAccountAssociation = true,
                            credentialState = AuthCredentialState.Active(session),
                            pendingRegistration = null,
                            refreshUncertainty = null,
                        ),
                    )
                }
            }
        }

    // Records that a refresh of this exact revision may have completed on the server without being
    // saved. A later load that still finds that revision discards the session.
    override suspend fun markRefreshUncertain(revision: AuthSessionRevision) = withVault {
        val state = loadOrCreateState()
        val current = state.credentialState
        val session = (current as? AuthCredentialState.Active)?.session
            ?: throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.ACTIVE_SESSION_REQUIRED,
            )
        // Checked here as well as in load, so an uncertainty is never recorded against a session
        // belonging to another installation.
        if (session.deviceId != state.installationId) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.INSTALLATION_DEVICE_MISMATCH,
            )
        }
        if (session.revision != revision) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.SESSION_REVISION_MISMATCH,
            )
        }
        persist(state.copy(refreshUncertainty = revision))
    }

    // Returns without writing when no uncertainty is recorded. A different recorded revision
    // throws rather than being cleared.
    override suspend fun clearRefreshUncertainty(revision: AuthSessionRevision) = withVault {
        val state = loadOrCreateState()
        val current = state.refreshUncertainty ?: return@withVault
        if (current != revision) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.SESSION_REVISION_MISMATCH,
            )
        }
        persist(state.copy(refreshUncertainty = null))
    }

    // Keeps the pending registration and the association flag. Only the credential state and the
    // uncertainty change.
    override suspend fun markRequiresLogin(expectedRevision: AuthSessionRevision?, reason: AuthRequiresLoginReason?) =
        withVault {
            val state = loadOrCreateState()
            validateExpectedRevision(state, expectedRevision)
            persist(
                state.copy(
                    credentialState = AuthCredentialState.RequiresLogin(reason),
                    refreshUncertainty = null,
                ),
            )
        }

    // Unlike markRequiresLogin, this also drops the pending registration. The installation id and
    // the association flag survive.
    override suspend fun signOut(expectedRevision: AuthSessionRevision?) = withVault {
        val state = loadOrCreateState()
        validateExpectedRevision(state, expectedRevision)
        persist(
            state.copy(
                credentialState = AuthCredentialState.SignedOut,
                pendingRegistration = null,
                refreshUncertainty = null,
            ),
        )
    }

    // Recovery path that skips decrypting the blobs. It keeps the installation id and association
    // flag from the envelope and writes SignedOut, discarding session, pending registration and
    // uncertainty. A missing file is left alone, and envelope or format errors still throw.
    override suspend fun resetUnreadableCredentialState() = withVault {
        if (!file.exists()) return@withVault
        val bytes = try {
            file.readBytes()
        } catch (cause: IOException) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.STORAGE_FAILURE,
                "read",
                cause,
            )
        }
        val envelope = try {
            vaultJson.decodeFromString(VaultEnvelopeDto.serializer(), bytes.decodeToString())
        } catch (cause: SerializationException) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.CORRUPT_CREDENTIAL_STATE,
                "envelope",
                cause,
            )
        }
        if (envelope.formatVersion != VAULT_FORMAT_VERSION) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.CORRUPT_CREDENTIAL_STATE,
                "format version",
            )
        }
        persist(
            VaultState(
                installationId = envelope.installationId.toStrictUuid("installationId"),
                hasAccountAssociation = envelope.hasAccountAssociation,
                credentialState = AuthCredentialState.SignedOut,
                pendingRegistration = null,
                refreshUncertainty = null,
            ),
        )
    }

    // Clears the association after an account deletion, but only when the stored state matches the
    // binding. A SignedOut vault that was never associated is a no-op.
    override suspend fun completeAccountDeletion(binding: AccountDeletionBinding) = withVault {
        val state = loadOrCreateState()
        if (state.installationId != binding.deviceId) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.ACCOUNT_DELETION_BINDING_MISMATCH,
            )
        }
        when (val current = state.credentialState) {
            is AuthCredentialState.Active -> {
                val session = current.session
                // The generation may have advanced through refreshes since the binding was
                // captured. For example, a binding at generation 3 matches a session at 4 but not
                // one at 2.
                val bindingMatches = session.accountId == binding.accountId &&
                    session.userId == binding.userId &&
                    session.deviceId == binding.deviceId &&
                    session.sessionInstanceId == binding.sessionRevision.sessionInstanceId &&
                    session.generation >= binding.sessionRevision.generation
                if (!bindingMatches) {
                    throw AuthCredentialVaultException(
                        AuthCredentialVaultException.Kind.ACCOUNT_DELETION_BINDING_MISMATCH,
                    )
                }
            }
            is AuthCredentialState.RequiresLogin -> {
                // With no session to compare, the association flag is the only evidence that an
                // account was ever linked on this installation.
                if (!state.hasAccountAssociation) {
                    throw AuthCredentialVaultException(
                        AuthCredentialVaultException.Kind.ACCOUNT_DELETION_BINDING_MISMATCH,
                    )
                }
            }
            AuthCredentialState.SignedOut -> {
                // Nothing is linked, so it returns without writing. An associated SignedOut vault
                // falls through and is cleared.
                if (!state.hasAccountAssociation) return@withVault
            }
        }
        // The installation id is kept, so the device identity outlives the deleted account.
        persist(
            state.copy(
                hasAccountAssociation = false,
                credentialState = AuthCredentialState.SignedOut,
                pendingRegistration = null,
                refreshUncertainty = null,
            ),
        )
    }

    // Shared by markRequiresLogin and signOut. It applies the same expectedRevision rule as
    // saveActiveSession: it must equal the active revision, and must be null when no session is
    // active.
    private fun validateExpectedRevision(state: VaultState, expectedRevision: AuthSessionRevision?) {
        when (val current = state.credentialState) {
            is AuthCredentialState.Active -> {
                if (current.session.revision != expectedRevision) {
                    throw AuthCredentialVaultException(
                        AuthCredentialVaultException.Kind.SESSION_REVISION_MISMATCH,
                    )
                }
            }
            AuthCredentialState.SignedOut,
            is AuthCredentialState.RequiresLogin,
            -> {
                if (expectedRevision != null) {
                    throw AuthCredentialVaultException(
                        AuthCredentialVaultException.Kind.SESSION_REVISION_MISMATCH,
                    )
                }
            }
        }
    }

    // Order matters: preparation runs inside the lock, so two concurrent first calls cannot both
    // delete the file and key. The block runs only once preparation has succeeded.
    private suspend fun <T> withVault(block: suspend () -> T): T = withContext(ioDispatcher) {
        mutex.withLock {
            prepareInstallationIfNeeded()
            block()
        }
    }

    // When the sentinel does not report the current installation, any existing vault file and
    // cipher key are deleted before the installation is marked. On failure the flag stays false,
    // and the next call tries again.
    private fun prepareInstallationIfNeeded() {
        if (didPrepareInstallation) return
        if (installationSentinel.containsCurrentInstallation()) {
            didPrepareInstallation = true
            return
        }
        try {
            // File.delete reports failure by returning false, so it is turned into an IOException
            // to share the STORAGE_FAILURE mapping below.
            if (file.exists() && !file.delete()) {
                throw IOException("Could not delete surviving session file")
            }
            cipher.deleteKey()
        } catch (cause: AuthSessionCipherException) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.STORAGE_FAILURE,
                "installation preparation",
                cause,
            )
        } catch (cause: IOException) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.STORAGE_FAILURE,
                "installation preparation",
                cause,
            )
        }
        // The sentinel is marked only after the deletion succeeded. If the process dies before
        // this point, the deletion simply runs again.
        installationSentinel.markCurrentInstallation()
        didPrepareInstallation = true
    }

    // Missing file: a new SignedOut state with a fresh installation id is generated and persisted
    // immediately, so the id stays stable across calls. Present file: it is decoded and validated,
    // and the blobs are decrypted.
    private fun loadOrCreateState(): VaultState {
        val bytes = try {
            if (file.exists()) file.readBytes() else null
        } catch (cause: IOException) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.STORAGE_FAILURE,
                "read",
                cause,
            )
        }
        if (bytes == null) {
            val installationId = generateInstallationId()
            // A generated id equal to ZERO_UUID is refused, since toStrictUuid would reject it on
            // the next read anyway.
            if (installationId == ZERO_UUID) {
                throw AuthCredentialVaultException(
                    AuthCredentialVaultException.Kind.CORRUPT_CREDENTIAL_STATE,
                    "generated installation id",
                )
            }
            val generated = VaultState(
                installationId = installationId,
                hasAccountAssociation = false,
                credentialState = AuthCredentialState.SignedOut,
                pendingRegistration = null,
                refreshUncertainty = null,
            )
            persist(generated)
            return generated
        }

        val envelope = try {
            vaultJson.decodeFromString(VaultEnvelopeDto.serializer(), bytes.decodeToString())
        } catch (cause: SerializationException) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.CORRUPT_CREDENTIAL_STATE,
                "envelope",
                cause,
            )
        }
        if (envelope.formatVersion != VAULT_FORMAT_VERSION) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.CORRUPT_CREDENTIAL_STATE,
                "format version",
            )
        }
        val installationId = envelope.installationId.toStrictUuid("installationId")
        // persist writes at most one of these two fields, so a file holding both did not come from
        // persist and is rejected.
        if (envelope.requiresLogin != null && envelope.activeSessionBlob != null) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.CORRUPT_CREDENTIAL_STATE,
                "state shape",
            )
        }
        // A bad id fails inside toStrictUuid with its own field name. Only a validation failure
        // raised by the AuthSessionRevision constructor is relabelled as refresh uncertainty.
        val uncertainty = envelope.refreshUncertainty?.let { dto ->
            try {
                AuthSessionRevision(
                    sessionInstanceId = dto.sessionInstanceId.toStrictUuid("sessionInstanceId"),
                    generation = dto.generation,
                )
            } catch (cause: StoredAuthSessionValidationException) {
                throw AuthCredentialVaultException(
                    AuthCredentialVaultException.Kind.CORRUPT_CREDENTIAL_STATE,
                    "refresh uncertainty",
                    cause,
                )
            }
        }

        // Either stays null (no blob), or becomes Value or PermanentlyLost. A corrupt or transient
        // failure throws out of loadOrCreateState.
        val decryptedSession = envelope.activeSessionBlob?.let { blob ->
            decryptOrFailClosed(installationId, SLOT_ACTIVE_SESSION, blob) { plaintext ->
                decodeStoredSession(plaintext)
            }
        }
        // The key is deleted on a best-effort basis, with any failure swallowed. The state keeps
        // its id and association but drops pending and uncertainty, and the reset is persisted
        // before it is returned.
        if (decryptedSession is DecryptOutcome.PermanentlyLost) {
            runCatching { cipher.deleteKey() }
            val reset = VaultState(
                installationId = installationId,
                hasAccountAssociation = envelope.hasAccountAssociation,
                credentialState = AuthCredentialState.RequiresLogin(reason = null),
                pendingRegistration = null,
                refreshUncertainty = null,
            )
            persist(reset)
            return reset
        }

        // A corrupt pending registration is dropped and the cleaned state written back.
        var rewriteRequired = false
        // Only CORRUPT_CREDENTIAL_STATE is tolerated for this slot; transient storage errors still
        // propagate. A PermanentlyLost outcome also becomes null, but it does not set
        // rewriteRequired.
        val pending = envelope.pendingRegistrationBlob?.let { blob ->
            try {
                decryptOrFailClosed(installationId, SLOT_PENDING_REGISTRATION, blob) { plaintext ->
                    decodePendingRegistration(plaintext)
                }
            } catch (cause: AuthCredentialVaultException) {
                if (cause.kind != AuthCredentialVaultException.Kind.CORRUPT_CREDENTIAL_STATE) {
                    throw cause
                }
                rewriteRequired = true
                null
            }
        }?.let { outcome ->
            when (outcome) {
                // No reset happens here. The pending registration is simply absent from the
                // returned state.
                DecryptOutcome.PermanentlyLost -> null
                is DecryptOutcome.Value -> outcome.value
            }
        }

        // Precedence: a decrypted session wins, then the requiresLogin marker, then SignedOut. At
        // this point decryptedSession can only be null or Value.
        val credentialState = when {
            decryptedSession is DecryptOutcome.Value -> AuthCredentialState.Active(decryptedSession.value)
            envelope.requiresLogin != null -> AuthCredentialState.RequiresLogin(
                envelope.requiresLogin.reason?.let(AuthRequiresLoginReason::fromRawValue),
            )
            else -> AuthCredentialState.SignedOut
        }
        val state = VaultState(
            installationId = installationId,
            hasAccountAssociation = envelope.hasAccountAssociation,
            credentialState = credentialState,
            pendingRegistration = pending,
            refreshUncertainty = uncertainty,
        )
        // Otherwise a successful read leaves the file untouched.
        if (rewriteRequired) {
            persist(state)
        }
        return state
    }

    // Maps each failure to a distinct outcome: bad Base64 is CORRUPT_CREDENTIAL_STATE, a PERMANENT
    // cipher error is PermanentlyLost, and a TRANSIENT one is STORAGE_FAILURE. Exceptions from
    // decode propagate unchanged. The AAD must be built exactly as encryptSlot builds it, or
    // decryption fails.
    private fun <T> decryptOrFailClosed(
        installationId: UUID,
        slot: String,
        base64Blob: String,
        decode: (ByteArray) -> T,
    ): DecryptOutcome<T> {
        val blob = try {
            Base64.getDecoder().decode(base64Blob)
        } catch (cause: IllegalArgumentException) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.CORRUPT_CREDENTIAL_STATE,
                slot,
                cause,
            )
        }
        val plaintext = try {
            cipher.decrypt(aad(installationId, slot), blob)
        } catch (cause: AuthSessionCipherException) {
            return when (cause.kind) {
                AuthSessionCipherException.Kind.PERMANENT -> DecryptOutcome.PermanentlyLost
                AuthSessionCipherException.Kind.TRANSIENT -> throw AuthCredentialVaultException(
                    AuthCredentialVaultException.Kind.STORAGE_FAILURE,
                    slot,
                    cause,
                )
            }
        }
        return DecryptOutcome.Value(decode(plaintext))
    }

    // AuthCredentialVaultException from toStrictUuid is rethrown as is, so its field name
    // survives. JSON errors, Instant parse errors and StoredAuthSession validation failures are
    // all wrapped as a corrupt session payload.
    private fun decodeStoredSession(plaintext: ByteArray): StoredAuthSession {
        try {
            val dto = vaultJson.decodeFromString(StoredAuthSessionDto.serializer(), plaintext.decodeToString())
            return StoredAuthSession(
                email = dto.email,
                accessToken = dto.accessToken,
                refreshToken = dto.refreshToken,
                accessTokenExpiresAt = Instants.parse(dto.accessTokenExpiresAt),
                refreshTokenExpiresAt = Instants.parse(dto.refreshTokenExpiresAt),
                userId = dto.userId.toStrictUuid("userId"),
                accountId = dto.accountId.toStrictUuid("accountId"),
                deviceId = dto.deviceId.toStrictUuid("deviceId"),
                sessionInstanceId = dto.sessionInstanceId.toStrictUuid("sessionInstanceId"),
                generation = dto.generation,
            )
        } catch (cause: AuthCredentialVaultException) {
            throw cause
        } catch (cause: Exception) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.CORRUPT_CREDENTIAL_STATE,
                "session payload",
                cause,
            )
        }
    }

    // Same wrapping scheme as decodeStoredSession: vault exceptions keep their field name, and
    // anything else becomes a corrupt pending registration payload.
    private fun decodePendingRegistration(plaintext: ByteArray): StoredPendingRegistration {
        try {
            val dto = vaultJson.decodeFromString(PendingRegistrationDto.serializer(), plaintext.decodeToString())
            return StoredPendingRegistration(
                pendingId = dto.pendingId.toStrictUuid("pendingId"),
                email = dto.email,
                codeFailureCount = dto.codeFailureCount,
            )
        } catch (cause: AuthCredentialVaultException) {
            throw cause
        } catch (cause: Exception) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.CORRUPT_CREDENTIAL_STATE,
                "pending registration payload",
                cause,
            )
        }
    }

    // Rebuilds the entire envelope from the state and re-encrypts both present slots on every
    // call. An encryption failure throws before any file write, so the existing file stays as it
    // was.
    private fun persist(state: VaultState) {
        val envelope = VaultEnvelopeDto(
            formatVersion = VAULT_FORMAT_VERSION,
            installationId = state.installationId.toString(),
            hasAccountAssociation = state.hasAccountAssociation,
            requiresLogin = (state.credentialState as? AuthCredentialState.RequiresLogin)?.let {
                // The marker is written even when the reason is null; its presence alone encodes
                // RequiresLogin.
                RequiresLoginDto(it.reason?.rawValue)
            },
            activeSessionBlob = (state.credentialState as? AuthCredentialState.Active)?.let {
                encryptSlot(
                    installationId = state.installationId,
                    slot = SLOT_ACTIVE_SESSION,
                    payload = vaultJson.encodeToString(
                        StoredAuthSessionDto.serializer(),
                        it.session.toDto(),
                    ),
                )
            },
            pendingRegistrationBlob = state.pendingRegistration?.let {
                encryptSlot(
                    installationId = state.installationId,
                    slot = SLOT_PENDING_REGISTRATION,
                    payload = vaultJson.encodeToString(
                        PendingRegistrationDto.serializer(),
                        PendingRegistrationDto(
                            pendingId = it.pendingId.toString(),
                            email = it.email,
                            codeFailureCount = it.codeFailureCount,
                        ),
                    ),
                )
            },
            refreshUncertainty = state.refreshUncertainty?.let {
                RevisionDto(it.sessionInstanceId.toString(), it.generation)
            },
        )
        // Null fields such as an absent session blob are omitted from the JSON, because
        // explicitNulls is false.
        val bytes = vaultJson.encodeToString(VaultEnvelopeDto.serializer(), envelope).encodeToByteArray()
        try {
            writeAtomically(bytes)
        } catch (cause: IOException) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.STORAGE_FAILURE,
                "write",
                cause,
            )
        }
    }

    // Cipher failures become CREDENTIAL_ENCODING_FAILED, which is distinct from the
    // STORAGE_FAILURE raised for file errors.
    private fun encryptSlot(installationId: UUID, slot: String, payload: String): String {
        val blob = try {
            cipher.encrypt(aad(installationId, slot), payload.encodeToByteArray())
        } catch (cause: AuthSessionCipherException) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.CREDENTIAL_ENCODING_FAILED,
                slot,
                cause,
            )
        }
        return Base64.getEncoder().encodeToString(blob)
    }

    // Writes the bytes to a sibling temporary file, syncs it, then renames it over the target. If
    // the rename fails, the target is deleted and the rename is tried once more.
    private fun writeAtomically(bytes: ByteArray) {
        file.parentFile?.mkdirs()
        // The temporary file sits in the same directory as the target, so the rename stays within
        // one filesystem.
        val temporary = File(file.parentFile, "${file.name}.tmp")
        FileOutputStream(temporary).use { output ->
            output.write(bytes)
            // Forces the bytes to disk before the rename, so the new name never points at
            // unflushed content.
            output.fd.sync()
        }
        if (!temporary.renameTo(file)) {
            if (!file.delete() || !temporary.renameTo(file)) {
                throw IOException("Could not replace session file atomically")
            }
        }
    }

    // Binds each encrypted slot to its slot name and installation.
    private fun aad(installationId: UUID, slot: String): ByteArray =
        "app.velvitix.auth.v1:$slot:$installationId".encodeToByteArray()

    // Accepts only canonical, non-zero UUIDs. For example, "1-2-3-4-5" parses but prints as
    // 00000001-0002-0003-0004-000000000005, so it is rejected. Uppercase input passes, because the
    // comparison uses lowercase().
    private fun String.toStrictUuid(field: String): UUID {
        val parsed = try {
            UUID.fromString(this)
        } catch (cause: IllegalArgumentException) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.CORRUPT_CREDENTIAL_STATE,
                field,
                cause,
            )
        }
        if (parsed == ZERO_UUID || parsed.toString() != lowercase()) {
            throw AuthCredentialVaultException(
                AuthCredentialVaultException.Kind.CORRUPT_CREDENTIAL_STATE,
                field,
            )
        }
        return parsed
    }

    private fun StoredAuthSession.toDto(): StoredAuthSessionDto = StoredAuthSessionDto(
        email = email,
        accessToken = accessToken,
        refreshToken = refreshToken,
        accessTokenExpiresAt = Instants.format(accessTokenExpiresAt),
        refreshTokenExpiresAt = Instants.format(refreshTokenExpiresAt),
        userId = userId.toString(),
        accountId = accountId.toString(),
        deviceId = deviceId.toString(),
        sessionInstanceId = sessionInstanceId.toString(),
        generation = generation,
    )

    // Round-trips ISO-8601 text through Instant.toString and Instant.parse. A parse failure is
    // wrapped by decodeStoredSession.
    private object Instants {
        fun parse(value: String): Instant = Instant.parse(value)

        fun format(value: Instant): String = value.toString()
    }

    // Decrypted in-memory form of the envelope. refreshUncertainty holds the revision passed to
    // markRefreshUncertain, if any.
    private data class VaultState(
        val installationId: UUID,
        val hasAccountAssociation: Boolean,
        val credentialState: AuthCredentialState,
        val pendingRegistration: StoredPendingRegistration?,
        val refreshUncertainty: AuthSessionRevision?,
    )

    // Lets callers tell a lost key, which resets the session or drops the pending registration,
    // apart from a usable value. Corrupt and transient failures throw instead.
    private sealed interface DecryptOutcome<out T> {
        data class Value<T>(val value: T) : DecryptOutcome<T>
        data object PermanentlyLost : DecryptOutcome<Nothing>
    }

    companion object {
        const val PRODUCTION_DIRECTORY_NAME = "auth"
        const val PRODUCTION_FILE_NAME = "session-store.v1"
        const val PRODUCTION_SENTINEL_FILE_NAME = "installation-prepared.v1"

        /**
         * Any other version in a file is treated as corrupt, both on load and in
         * resetUnreadableCredentialState.
         */
        private const val VAULT_FORMAT_VERSION = 1
        private const val SLOT_ACTIVE_SESSION = "active-session"
        private const val SLOT_PENDING_REGISTRATION = "pending-registration"

        /**
         * ignoreUnknownKeys is left at its default of false, so an envelope or payload with
         * unknown keys fails to decode and is reported as corrupt.
         */
        private val vaultJson = Json {
            encodeDefaults = false
            explicitNulls = false
        }
    }
}
