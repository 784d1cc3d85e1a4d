package app.velvitix.core.auth.session

import app.velvitix.core.auth.deletion.AccountDeletionBinding
import app.velvitix.core.auth.transport.AuthTransport
import app.velvitix.core.auth.transport.AuthTransportException

import java.time.Clock
import java.util.UUID
import java.util.concurrent.CancellationException

class AuthSessionManager(
    private val transport: AuthTransport,
    private val clock: Clock,
) {
    suspend fun syncCredential(expectedAccountId: UUID, expectedDeviceId: UUID): AccountSyncCredential =
        makeSyncCredential(sessionWithoutRefreshing(), expectedAccountId, expectedDeviceId)

    suspend fun replacementSyncCredential(afterUnauthorized: AccountSyncCredential): AccountSyncCredential {
        val current = sessionWithoutRefreshing()
        val replacement =
            makeSyncCredential(
                session = current,
                expectedAccountId = afterUnauthorized.accountId,
                expectedDeviceId = afterUnauthorized.deviceId,
            )
        // A different session instance, or an older generation, means another operation took over.
        if (replacement.sessionRevision.sessionInstanceId != afterUnauthorized.sessionRevision.sessionInstanceId) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.OPERATION_SUPERSEDED)
        }
        if (replacement.sessionRevision != afterUnauthorized.sessionRevision) {
            // An equal generation with a different revision also counts as superseded. Only a
            // strictly newer generation is reused as is, without refreshing again.
            if (replacement.sessionRevision.generation <= afterUnauthorized.sessionRevision.generation) {
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.OPERATION_SUPERSEDED)
            }
            return replacement
        }
        // isAfter is strict, so a refresh token expiring at exactly this instant already counts as
        // expired and forces login instead of a refresh.
        if (!current.refreshTokenExpiresAt.isAfter(clock.instant())) {
            requireLogin(current, AuthRequiresLoginReason.INACTIVITY_EXPIRED)
        }
        startRefresh(current)
        // The session is read again after the refresh, and the binding is checked again against
        // the rejected credential's account and device.
        return makeSyncCredential(
            session = sessionWithoutRefreshing(),
            expectedAccountId = afterUnauthorized.accountId,
            expectedDeviceId = afterUnauthorized.deviceId,
        )
    }

    suspend fun invalidateSessionAfterUnauthorized(afterUnauthorized: AccountSyncCredential) {
        val current =
            try {
                sessionWithoutRefreshing()
            } catch (exception: CancellationException) {
                throw exception
            } catch (ignored: Exception) {
                return
            }

        // Only the exact revision that was rejected is failed closed, so a session another caller
        // has already refreshed stays intact.
        if (current.revision != afterUnauthorized.sessionRevision) {
            return
        }

        failClosed(current, AuthRequiresLoginReason.SERVER_REJECTED_SESSION)
    }

    suspend fun changePassword(
        currentPassword: String,
        newPassword: String,
        expectedAccountId: UUID,
        expectedDeviceId: UUID,
    ) {
        BoundedUnauthorizedRetry.run(
            shouldRetry = { it is AuthTransportException.Unauthorized },
            initial = { syncCredential(expectedAccountId, expectedDeviceId) },
            replacement = { replacementSyncCredential(it) },
            invalidate = { invalidateSessionAfterUnauthorized(it) },
            operation = { credential ->
                transport.changePassword(
                    currentPassword = currentPassword,
                    newPassword = newPassword,
                    bearerToken = credential.bearerToken,
                )
            },
        )
    }

    private fun makeSyncCredential(
        session: StoredAuthSession,
        expectedAccountId: UUID,
        expectedDeviceId: UUID,
    ): AccountSyncCredential {
        // Rejects a stored session that belongs to another account or device, so a token is never
        // issued for the wrong binding.
        if (session.accountId != expectedAccountId || session.deviceId != expectedDeviceId) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.BINDING_MISMATCH)
        }
        return AccountSyncCredential(
            accountId = session.accountId,
            deviceId = session.deviceId,
            sessionRevision = session.revision,
            bearerToken = session.accessToken,
        )
    }

    private fun makeDeletionCredential(
        session: StoredAuthSession,
        expectedBinding: AccountDeletionBinding,
    ): AccountDeletionCredential {
        // A deletion credential also requires the user to match, and it carries the session
        // revision inside its binding.
        if (
            session.accountId != expectedBinding.accountId ||
            session.userId != expectedBinding.userId ||
            session.deviceId != expectedBinding.deviceId
        ) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.BINDING_MISMATCH)
        }
        return AccountDeletionCredential(
            binding =
                AccountDeletionBinding(
                    accountId = session.accountId,
                    userId = session.userId,
                    deviceId = session.deviceId,
                    sessionRevision = session.revision,
                ),
            bearerToken = session.accessToken,
        )
    }
}
