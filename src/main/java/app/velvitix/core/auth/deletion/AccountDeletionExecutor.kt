/*
 * Drives account deletion as a persisted state machine: start creates a lifecycle record, and
 * advance walks it through authorization, remote commit, local cleanup and auth cleanup. Each
 * phase is written to the lifecycle store before the step it covers is taken. After a crash or
 * failure, resumePendingDeletion picks up the stored phase and continues with the same idempotency
 * key. Public entry points run under one per-instance mutex so only one run proceeds at a time.
 * Every replace and delete passes the generation of the record the step read.
 */
package app.velvitix.core.auth.deletion

import app.velvitix.core.auth.session.AccountDeletionCredential
import app.velvitix.core.auth.session.UndeliveredRequestProof
import java.io.IOException
import java.time.Clock
import java.util.UUID
import kotlinx.coroutines.sync.Mutex

class AccountDeletionExecutor(
    private val transport: AccountDeletionTransport,
    private val lifecycleStore: AccountDeletionLifecycleStore,
    private val credentialProvider: AccountDeletionCredentialProviding,
    private val authCleaner: AccountDeletionAuthCleaning,
    private val localStore: AccountDeletionLocalStore,
    private val clock: Clock,
    private val generateId: () -> UUID = { UUID.randomUUID() },
) {
    // Taken with tryLock, so a second concurrent call fails rather than waiting.
    private val runMutex = Mutex()

    // Reads the store without taking runMutex, so it can observe a record mid-run.
    suspend fun pendingLifecycle(): AccountDeletionLifecycle? {
        return lifecycleStore.load()
    }

    suspend fun start(
        currentPassword: String?,
        preparation: AccountDeletionPreparation,
    ) = withRunLock {
        // Any stored record blocks a new start, whatever its phase; the caller must resume or
        // discard it first.
        val pending = lifecycleStore.load()
        if (pending != null) {
            throw AccountDeletionExecutorException(
                AccountDeletionExecutorException.Kind.PENDING_DELETION,
                pending.phase,
            )
        }
        // Only KEEP_LOCAL is accepted; any other fate is refused before anything is stored.
        if (preparation.localFate != AccountDeletionLocalFate.KEEP_LOCAL) {
            throw AccountDeletionExecutorException(
                AccountDeletionExecutorException.Kind.WIPE_LOCAL_UNAVAILABLE,
            )
        }

        // The binding comes from the live credential, so the record is tied to the session in use
        // at start.
        val binding = credentialProvider.currentBinding()
        val credential = credentialProvider.credential(binding)
        credentialProvider.validateCurrentBinding(credential)
        val lifecycle = AccountDeletionLifecycle.authorizationPrepared(
            binding = credential.binding,
            idempotencyKey = generateId(),
            localFate = preparation.localFate,
            exportOpportunityReviewedAt = preparation.exportOpportunityReviewedAt,
            exportCompletedAt = preparation.exportCompletedAt,
            now = clock.instant(),
        )
        // Created before any network step so a crash after this point leaves a resumable record.
        lifecycleStore.create(lifecycle)
        advance(
            captured = lifecycle,
            currentPassword = currentPassword,
        )
    }

    suspend fun resumePendingDeletion(currentPassword: String? = null) = withRunLock {
        val lifecycle = lifecycleStore.load()
            ?: throw AccountDeletionExecutorException(
                AccountDeletionExecutorException.Kind.NO_PENDING_DELETION,
            )
        advance(
            captured = lifecycle,
            currentPassword = currentPassword,
        )
    }

    // Cancellation is only allowed before commit may have started.
    suspend fun discardPreCommitIntent() = withRunLock {
        val lifecycle = lifecycleStore.load()
            ?: throw AccountDeletionExecutorException(
                AccountDeletionExecutorException.Kind.NO_PENDING_DELETION,
            )
        // Phases are compared by order, so every phase from COMMIT_MAY_HAVE_STARTED onward is
        // refused and reported with its phase.
        if (lifecycle.phase.order >= AccountDeletionLifecyclePhase.COMMIT_MAY_HAVE_STARTED.order) {
            throw AccountDeletionExecutorException(
                AccountDeletionExecutorException.Kind.PENDING_DELETION,
                lifecycle.phase,
            )
        }
        lifecycleStore.delete(lifecycle.idempotencyKey, lifecycle.generation)
    }

    // Clears a stored record that can no longer be read.
    suspend fun discardUnreadableLifecycle() = withRunLock {
        lifecycleStore.deleteUnreadable()
    }

    private suspend fun <R> withRunLock(block: suspend () -> R): R {
        // A busy mutex throws ALREADY_RUNNING instead of suspending; the finally below releases
        // the lock even when block throws.
        if (!runMutex.tryLock()) {
            throw AccountDeletionExecutorException(
                AccountDeletionExecutorException.Kind.ALREADY_RUNNING,
            )
        }
        try {
            return block()
        } finally {
            runMutex.unlock()
        }
    }

    private suspend fun advance(
        captured: AccountDeletionLifecycle,
        currentPassword: String?,
    ) {
        var current = captured
        var password = currentPassword
        // Each iteration handles the current phase and either moves to the next persisted phase,
        // throws, or returns after the final phase.
        while (true) {
            when (current.phase) {
                // MAY_HAVE_STARTED is persisted before the authorize call, so a crash mid-request
                // is resumed as possibly sent, not as unsent.
                AccountDeletionLifecyclePhase.AUTHORIZATION_PREPARED -> {
                    if (password == null) {
                        throw AccountDeletionExecutorException(
                            AccountDeletionExecutorException.Kind.AUTHORIZATION_PASSWORD_REQUIRED,
                        )
                    }
                    current = persistAdvance(
                        lifecycle = current,
                        phase = AccountDeletionLifecyclePhase.AUTHORIZATION_MAY_HAVE_STARTED,
                    )
                }

                AccountDeletionLifecyclePhase.AUTHORIZATION_MAY_HAVE_STARTED -> {
                    // Checked again because a resume can enter directly at this phase without
                    // passing through the previous branch.
                    if (password == null) {
                        throw AccountDeletionExecutorException(
                            AccountDeletionExecutorException.Kind.AUTHORIZATION_PASSWORD_REQUIRED,
                        )
                    }
                    val authorization = try {
                        authorize(current, password)
                    } catch (error: AccountDeletionTransportException) {
                        // Rejected credentials or requests, or a transport
                        // failure proven undelivered, drop the intent; any
                        // other failure keeps it.
                        val deletesCertainly =
                            error is AccountDeletionTransportException.InvalidCredentials ||
                                error is AccountDeletionTransportException.InvalidRequest ||
                                error is AccountDeletionTransportException.InvalidBearerToken ||
                                (
                                    error is AccountDeletionTransportException.Transport &&
                                        UndeliveredRequestProof.isProvenUndelivered(
                                            error.cause as? IOException,
                                        )
                                    )
                        // Any other transport error rethrows with the record kept at
                        // AUTHORIZATION_MAY_HAVE_STARTED, so a resume retries with the same
                        // idempotency key.
                        if (deletesCertainly) {
                            lifecycleStore.delete(current.idempotencyKey, current.generation)
                        }
                        throw error
                    }
                    // The next loop iteration dispatches on whatever phase recording gives the
                    // record.
                    val recorded = current.recording(authorization, clock.instant())
                    lifecycleStore.replace(recorded, current.generation)
                    current = recorded
                }

                AccountDeletionLifecyclePhase.AUTHORIZED -> {
                    val expiresAt = current.expiresAt
                    // isAfter is strict, so an expiry equal to the current instant counts as
                    // expired and the record is dropped.
                    if (expiresAt == null || !expiresAt.isAfter(clock.instant())) {
                        lifecycleStore.delete(current.idempotencyKey, current.generation)
                        throw AccountDeletionExecutorException(
                            AccountDeletionExecutorException.Kind.AUTHORIZATION_EXPIRED,
                        )
                    }
                    // Persisted before calling commit, which moves the record past the point where
                    // discardPreCommitIntent allows cancelling.
                    current = persistAdvance(
                        lifecycle = current,
                        phase = AccountDeletionLifecyclePhase.COMMIT_MAY_HAVE_STARTED,
                    )
                }

                AccountDeletionLifecyclePhase.COMMIT_MAY_HAVE_STARTED -> {
                    val requestId = current.requestId
                    val recoveryToken = current.recoveryToken
                    val expiresAt = current.expiresAt
                    // Missing authorization data throws without deleting, leaving the record in
                    // place.
                    if (requestId == null || recoveryToken == null || expiresAt == null) {
                        throw AccountDeletionExecutorException(
                            AccountDeletionExecutorException.Kind.INVALID_LIFECYCLE,
                        )
                    }
                    try {
                        // Failures other than the two caught below propagate and leave the record
                        // at COMMIT_MAY_HAVE_STARTED for a later resume.
                        transport.commit(requestId, recoveryToken)
                    } catch (error: AccountDeletionTransportException.RequestExpired) {
                        lifecycleStore.delete(current.idempotencyKey, current.generation)
                        throw AccountDeletionExecutorException(
                            AccountDeletionExecutorException.Kind.COMMIT_REQUEST_EXPIRED,
                        )
                    } catch (error: AccountDeletionTransportException.RequestInvalid) {
                        // Example: if expiresAt is a minute ahead, the error is rethrown and the
                        // record kept; once it has passed, the record is deleted and
                        // COMMIT_REQUEST_UNRECOGNIZED is thrown.
                        if (expiresAt.isAfter(clock.instant())) {
                            // An unexpired request stays recoverable.
                            throw error
                        }
                        // Past its expiry the request is dropped.
                        lifecycleStore.delete(current.idempotencyKey, current.generation)
                        throw AccountDeletionExecutorException(
                            AccountDeletionExecutorException.Kind.COMMIT_REQUEST_UNRECOGNIZED,
                        )
                    }
                    current = persistAdvance(
                        lifecycle = current,
                        phase = AccountDeletionLifecyclePhase.REMOTE_COMMITTED,
                    )
                }

                AccountDeletionLifecyclePhase.REMOTE_COMMITTED -> {
                    // Uses the stored updatedAt rather than a new clock reading, so rerunning this
                    // phase after a crash passes the same time.
                    localStore.apply(
                        binding = current.binding,
                        fate = current.localFate,
                        cleanedAt = current.updatedAt,
                    )
                    current = persistAdvance(
                        lifecycle = current,
                        phase = AccountDeletionLifecyclePhase.LOCAL_CLEANUP_APPLIED,
                    )
                }

                AccountDeletionLifecyclePhase.LOCAL_CLEANUP_APPLIED -> {
                    // Auth cleanup runs before the record is deleted; if it throws, the record
                    // stays at LOCAL_CLEANUP_APPLIED and a resume repeats only this step.
                    authCleaner.completeAccountDeletion(current.binding)
                    lifecycleStore.delete(current.idempotencyKey, current.generation)
                    // The only normal exit from the loop.
                    return
                }
            }
        }
    }

    private suspend fun authorize(
        lifecycle: AccountDeletionLifecycle,
        currentPassword: String,
    ): AccountDeletionAuthorization {
        // The credential is checked against the stored binding and then against the current one; a
        // mismatch in either throws before any request is sent.
        val credential = credentialProvider.credential(lifecycle.binding)
        validate(credential, lifecycle.binding)
        credentialProvider.validateCurrentBinding(credential)

        try {
            return transport.authorize(
                currentPassword = currentPassword,
                idempotencyKey = lifecycle.idempotencyKey,
                accessToken = credential.bearerToken,
            )
        } catch (_: AccountDeletionTransportException.Unauthorized) {
            // The record is deleted here and execution falls through; the flow never returns an
            // authorization after Unauthorized.
            lifecycleStore.delete(lifecycle.idempotencyKey, lifecycle.generation)
        }

        // The replacement credential is obtained and checked against the same binding. The run
        // still ends with SESSION_REFRESHED, which is not a transport exception, so advance's
        // catch does not handle it.
        val replacement = credentialProvider.replacementCredential(credential)
        validate(replacement, lifecycle.binding)
        credentialProvider.validateCurrentBinding(replacement)
        throw AccountDeletionExecutorException(
            AccountDeletionExecutorException.Kind.AUTHORIZATION_SESSION_REFRESHED,
        )
    }

    private fun validate(
        credential: AccountDeletionCredential,
        binding: AccountDeletionBinding,
    ) {
        val credentialBinding = credential.binding
        // Account, user, device and session instance must match exactly, but the session
        // generation may move forward. Example: with a stored generation of 3, a credential at 4
        // passes and one at 2 throws.
        if (
            credentialBinding.accountId != binding.accountId ||
            credentialBinding.userId != binding.userId ||
            credentialBinding.deviceId != binding.deviceId ||
            credentialBinding.sessionRevision.sessionInstanceId !=
            binding.sessionRevision.sessionInstanceId ||
            credentialBinding.sessionRevision.generation <
            binding.sessionRevision.generation
        ) {
            throw AccountDeletionExecutorException(
                AccountDeletionExecutorException.Kind.SESSION_BINDING_MISMATCH,
            )
        }
    }

    private suspend fun persistAdvance(
        lifecycle: AccountDeletionLifecycle,
        phase: AccountDeletionLifecyclePhase,
    ): AccountDeletionLifecycle {
        // The advanced copy is written with the generation of the record it came from. It is
        // returned so the loop continues from exactly what was stored.
        val advanced = lifecycle.advancing(phase, clock.instant())
        lifecycleStore.replace(advanced, lifecycle.generation)
        return advanced
    }
}
