package app.velvitix.core.auth.transport

import java.util.UUID

/** Pending registration; the id is redacted from toString. */
data class AuthRegistration(val pendingId: UUID) {
    /**
     * Replaces the generated toString, which would print pendingId.
     */
    override fun toString(): String = "AuthRegistration(pendingId=<redacted>)"
}
