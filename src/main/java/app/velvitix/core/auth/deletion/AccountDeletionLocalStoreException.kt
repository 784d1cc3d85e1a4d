package app.velvitix.core.auth.deletion

/** Failure raised by a local account-deletion cleanup implementation. */
class AccountDeletionLocalStoreException(
    message: String,
    cause: Throwable? = null,
) : Exception("AccountDeletionLocalStore: $message", cause)
