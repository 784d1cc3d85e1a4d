/*
 * Vault failure tagged with a Kind; the message defaults to the kind's name and is prefixed, so
 * STORAGE_FAILURE with no message reads "AuthCredentialVault: STORAGE_FAILURE".
 */
package app.velvitix.core.auth.session

class AuthCredentialVaultException(
    val kind: Kind,
    message: String = kind.name,
    cause: Throwable? = null
) : Exception("AuthCredentialVault: $message", cause) {
    enum class Kind {
        STORAGE_FAILURE,
        CORRUPT_CREDENTIAL_STATE,
        CREDENTIAL_ENCODING_FAILED,
        INSTALLATION_DEVICE_MISMATCH,
        ACTIVE_SESSION_BINDING_MISMATCH,
        ACTIVE_SESSION_REQUIRED,
        SESSION_REVISION_MISMATCH,
        ACCOUNT_DELETION_BINDING_MISMATCH,
        NON_MONOTONIC_GENERATION,
        GENERATION_COLLISION
    }
}
