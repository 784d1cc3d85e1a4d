/*
 * Runs the contact-import flow by tying a presenter's state to the system contact picker and to
 * the caller's navigation callbacks. The import is activated on entry and deactivated on disposal,
 * unless the activity is being recreated for a configuration change. An AwaitingPicker state
 * launches the picker once per effect id. A Completed state reports the imported count and
 * finishes once per id. Back and dismiss go through the presenter, which decides whether to
 * finish, and ClientContactImportScreen draws everything else.
 */
package app.velvitix.feature.clients.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLocale
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.feature.clients.platform.AndroidClientContactPickerContract
import app.velvitix.feature.clients.platform.ClientContactPickerResult

@Composable
fun ClientContactImportDestination(
    presenter: ClientContactImportPresenter,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
    onImported: (Int) -> Unit = {},
    pickerContract: ActivityResultContract<Unit, ClientContactPickerResult> =
        AndroidClientContactPickerContract,
) {
    // This is null when no Activity is found. The dispose check then sees null, not true, so it
    // always deactivates.
    val activity = LocalContext.current.findActivity()
    DisposableEffect(presenter, activity) {
        presenter.activateClientContactImport()
        onDispose {
            // Keep the import active across configuration changes.
            if (activity?.isChangingConfigurations != true) {
                presenter.deactivateClientContactImport()
            }
        }
    }
    val state by presenter.clientContactImportState.collectAsStateWithLifecycle()
    val pickerLauncher = rememberLauncherForActivityResult(
        contract = pickerContract,
        onResult = presenter::onClientContactPickerResult,
    )

    val pickerEffect = (state as? ClientContactImportUiState.AwaitingPicker)?.effect
    // Keyed by effect id, so the block reruns only when the id changes. The picker launches only
    // if the presenter's consume call returns true for that id.
    LaunchedEffect(pickerEffect?.id) {
        if (pickerEffect == null) return@LaunchedEffect
        if (presenter.consumeClientContactPickerEffect(pickerEffect.id)) {
            // Each of the four caught exception types goes to the same failure callback. Any other
            // exception propagates.
            try {
                pickerLauncher.launch(Unit)
            } catch (e: ActivityNotFoundException) {
                presenter.onClientContactPickerLaunchFailed()
            } catch (e: SecurityException) {
                presenter.onClientContactPickerLaunchFailed()
            } catch (e: IllegalArgumentException) {
                presenter.onClientContactPickerLaunchFailed()
            } catch (e: IllegalStateException) {
                presenter.onClientContactPickerLaunchFailed()
            }
        }
    }

    val completed = state as? ClientContactImportUiState.Completed
    // Keyed by completion id. For example, a count of 0 skips onImported but still calls
    // onFinished, and both happen only when consumption returns true.
    LaunchedEffect(completed?.id) {
        if (completed == null) return@LaunchedEffect
        if (presenter.consumeClientContactImportCompletion(completed.id)) {
            if (completed.importedCount > 0) {
                onImported(completed.importedCount)
            }
            onFinished()
        }
    }

    fun requestDismiss() {
        // onFinished runs only when the presenter accepts the dismissal.
        if (presenter.requestClientContactImportDismiss()) {
            onFinished()
        }
    }
    // Disabled once the state is Completed, so back presses go to outer handlers while the
    // completion effect finishes.
    BackHandler(enabled = state !is ClientContactImportUiState.Completed, onBack = ::requestDismiss)
    val platformLocale = LocalLocale.current.platformLocale

    ClientContactImportScreen(
        state = state,
        locale = platformLocale,
        onDismiss = ::requestDismiss,
        onRetryPicker = presenter::retryClientContactSelection,
        onSetIncluded = presenter::setClientContactIncluded,
        onSelectPhone = presenter::selectClientContactPhone,
        onImport = presenter::importSelectedClients,
        onDismissFailure = presenter::dismissClientContactImportFailure,
        modifier = modifier,
    )
}

/**
 * Follows baseContext links until it reaches an Activity. It returns null if the chain ends at a
 * context that is not a ContextWrapper.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
