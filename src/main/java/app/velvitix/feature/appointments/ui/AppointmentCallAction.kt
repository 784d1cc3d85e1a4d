/*
 * Turns a phone-target callback into a call launch and, when the launcher reports the call cannot
 * be placed, shows a long, dismissible snackbar in the given scope. Because the class is a
 * function type, an instance can be passed wherever a (ClientPhoneTarget) -> Unit callback is
 * expected, and invoke does the same as dial.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import app.velvitix.feature.clients.domain.ClientPhoneTarget
import app.velvitix.feature.clients.platform.ClientCommunicationAction
import app.velvitix.feature.clients.platform.ClientCommunicationLaunchResult
import app.velvitix.feature.clients.platform.ClientCommunicationLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AppointmentCallAction(
    private val launcher: ClientCommunicationLauncher,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val callFailureMessage: String,
) : (ClientPhoneTarget) -> Unit {
    override fun invoke(target: ClientPhoneTarget) {
        dial(target)
    }

    fun dial(target: ClientPhoneTarget) {
        when (launcher.launch(ClientCommunicationAction.CALL, target.value)) {
            ClientCommunicationLaunchResult.LAUNCHED -> Unit
            // Any snackbar already on screen is dismissed first, so the failure message appears at
            // once instead of waiting in the queue behind it.
            ClientCommunicationLaunchResult.UNAVAILABLE -> scope.launch {
                snackbarHostState.currentSnackbarData?.dismiss()
                snackbarHostState.showSnackbar(
                    message = callFailureMessage,
                    withDismissAction = true,
                    duration = SnackbarDuration.Long,
                )
            }
        }
    }
}
