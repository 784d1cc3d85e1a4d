/*
 * Declares the suspend calls behind auth: the email check, registration in three steps (register,
 * confirm a code, complete with setup token and password), code resend, password change and reset,
 * and login, refresh and logout of sessions. register and completeRegistration take an idempotency
 * key. @Throws names a typed AuthTransportException for Java callers on some calls.
 */
package app.velvitix.core.auth.transport

import java.util.UUID

interface AuthTransport {
    suspend fun checkEmailIsRegistered(email: String): Boolean
    suspend fun register(email: String, idempotencyKey: UUID): AuthRegistration
    suspend fun confirmRegistration(pendingId: UUID, code: String): AuthRegistrationSetup
    @Throws(AuthTransportException.InvalidRequest::class)
    suspend fun completeRegistration(setupToken: String, password: String, idempotencyKey: UUID): AuthRegistrationCompletion
    suspend fun resendRegistrationCode(pendingId: UUID)
    suspend fun changePassword(currentPassword: String, newPassword: String, accessToken: String)
    suspend fun requestPasswordReset(email: String)

    @Throws(AuthTransportException.InvalidRequest::class)
    suspend fun login(request: AuthLoginRequest): AuthSessionResponse
    @Throws(AuthTransportException.InvalidRequest::class)
    suspend fun refresh(refreshToken: String): AuthSessionResponse
    @Throws(AuthTransportException.InvalidBearerToken::class)
    suspend fun logout(accessToken: String)
}
