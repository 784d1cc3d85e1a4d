/*
 * Reports a local auth lifecycle failure as one of thirteen kinds, with no cause attached; the
 * message is built from the kind name alone, for example "AuthSessionManager: SIGNED_OUT".
 */
package app.velvitix.core.auth.session

/** Non-secret local lifecycle reason. */
class AuthSessionManagerException(
    val kind: Kind,
) : Exception("AuthSessionManager: ${kind.name}") {
    enum class Kind {
        REGISTRATION_ATTEMPT_NOT_FOUND,
        REGISTRATION_NOT_SUBMITTED,
        REGISTRATION_NOT_CONFIRMED,
        REGISTRATION_UNAVAILABLE_FOR_BOUND_INSTALLATION,
        SESSION_TRANSITION_IN_PROGRESS,
        ALREADY_AUTHENTICATED,
        SIGNED_OUT,
        REQUIRES_LOGIN,
        BINDING_MISMATCH,
        INVALID_REGISTRATION_RESPONSE,
        INVALID_SESSION_RESPONSE,
        GENERATION_OVERFLOW,
        OPERATION_SUPERSEDED,
    }
}
