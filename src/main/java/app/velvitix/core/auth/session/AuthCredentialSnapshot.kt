/*
 * Value returned by vault load: installation id, credential state, account-association flag and
 * any pending registration.
 */
package app.velvitix.core.auth.session

import java.util.UUID

data class AuthCredentialSnapshot(
    val installationId: UUID,
    val state: AuthCredentialState,
    val hasAccountAssociation: Boolean = false,
    val pendingRegistration: StoredPendingRegistration? = null
)
