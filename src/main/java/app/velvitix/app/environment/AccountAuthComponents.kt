/*
 * Groups the auth session manager and the account deletion executor into one holder, so both can
 * be supplied together.
 */
package app.velvitix.app.environment

import app.velvitix.core.auth.deletion.AccountDeletionExecutor
import app.velvitix.core.auth.session.AuthSessionManager

class AccountAuthComponents(
    val sessionManager: AuthSessionManager,
    val deletionExecutor: AccountDeletionExecutor,
)
