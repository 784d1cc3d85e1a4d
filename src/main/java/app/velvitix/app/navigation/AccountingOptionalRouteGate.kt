/*
 * Runs onActivate in an effect each time activationKey changes and shows pending content until
 * that finishes. Afterwards it shows the editor when access is ALLOWED or an owned session blocks
 * dismissal. DISMISS access asks to dismiss, or pops at once if there is no owned session.
 */
package app.velvitix.app.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@Composable
internal fun AccountingOptionalRouteGate(
    routeAccess: AccountingOptionalRouteAccess,
    activationKey: Any?,
    onActivate: () -> Unit,
    ownsSession: () -> Boolean,
    blocksRouteDismiss: () -> Boolean,
    dismissAttemptKey: Any?,
    onRequestDismiss: () -> Boolean,
    onPop: () -> Unit,
    pendingContent: @Composable (requestDismiss: () -> Unit) -> Unit,
    editorContent: @Composable (finishEditor: () -> Unit) -> Unit,
) {
    // Both flags are keyed on activationKey, so a new key resets them and brings back pending
    // content.
    var activationCompleted by remember(activationKey) { mutableStateOf(false) }
    var popRequested by remember(activationKey) { mutableStateOf(false) }
    val currentOnActivate by rememberUpdatedState(onActivate)

    // onPop fires at most once per key, even when back presses, dismiss effects and the editor
    // finishing all ask to pop.
    fun popOnce() {
        if (!popRequested) {
            popRequested = true
            onPop()
        }
    }

    LaunchedEffect(activationKey) {
        currentOnActivate()
        activationCompleted = true
    }

    val hasActiveSession = activationCompleted && ownsSession()
    val blocksDismiss = activationCompleted && blocksRouteDismiss()
    // For example, DISMISS access with an owned session that blocks dismissal still shows the
    // editor.
    val allowsSmartDismiss = hasActiveSession && blocksDismiss
    val dismissAllowed = routeAccess == AccountingOptionalRouteAccess.ALLOWED ||
        allowsSmartDismiss

    fun requestDismissAndPop() {
        if (!activationCompleted) return
        if (!hasActiveSession || onRequestDismiss()) popOnce()
    }

    if (
        activationCompleted &&
        routeAccess == AccountingOptionalRouteAccess.DISMISS
    ) {
        if (hasActiveSession) {
            // Keyed on dismissAttemptKey, so each new key value retries the request.
            LaunchedEffect(dismissAttemptKey) {
                if (onRequestDismiss()) popOnce()
            }
        } else {
            LaunchedEffect(Unit) {
                popOnce()
            }
        }
    }

    if (activationCompleted && dismissAllowed) {
        editorContent(::popOnce)
    } else {
        pendingContent(::requestDismissAndPop)
    }

    BackHandler(onBack = ::requestDismissAndPop)
}
