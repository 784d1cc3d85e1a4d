/*
 * Bridges the access state's one-off toast to the app-wide toast host from LocalVelvitixToast. The
 * relay reads the current toast, resolves its text, shows it in a mapped style, then calls
 * consumeToast with its id. AccountFeedbackStyle maps one-to-one onto VelvitixToastStyle.
 */
package app.velvitix.feature.account.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.velvitix.core.designsystem.VelvitixToastStyle
import app.velvitix.core.designsystem.LocalVelvitixToast

/** Relay: observa el aviso efímero del estado y lo muestra con el presentador global de toasts. */
@Composable
fun AccountToastRelay(presenter: AccountAccessPresenter) {
    val toast = presenter.accessState.collectAsStateWithLifecycle().value.toast
    val appToast = LocalVelvitixToast.current
    val message = if (toast != null) accountMessageText(toast.message) else null
    // The effect is keyed on the toast id. A new toast restarts it, while a recomposition with the
    // same id does not show the toast again.
    LaunchedEffect(toast?.id) {
        val current = toast ?: return@LaunchedEffect
        val text = message ?: return@LaunchedEffect
        appToast.show(text, current.style.toToastStyle())
        presenter.consumeToast(current.id)
    }
}

internal fun AccountFeedbackStyle.toToastStyle(): VelvitixToastStyle = when (this) {
    AccountFeedbackStyle.SUCCESS -> VelvitixToastStyle.SUCCESS
    AccountFeedbackStyle.WARNING -> VelvitixToastStyle.WARNING
    AccountFeedbackStyle.ERROR -> VelvitixToastStyle.FAILURE
}
