/*
 * Exposes observable gate state plus actions to revalidate or reset an unreadable session.
 */
package app.velvitix.feature.account.ui

import kotlinx.coroutines.flow.StateFlow

interface AccountGatePresenter {
    val gateState: StateFlow<AccountGateState>
    fun revalidate()
    fun resetUnreadableSession()
}
