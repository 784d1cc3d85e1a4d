package app.velvitix.core.auth.session

import java.util.UUID

/** Non-secret handle for a registration attempt. */
data class AuthRegistrationAttempt(
    internal val idempotencyKey: UUID,
)
