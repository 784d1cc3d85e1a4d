/*
 * Connects a self-update presenter to Android activities from Compose. One composable builds
 * remembered callbacks that forward button actions to the presenter and start either the
 * unknown-sources settings screen or a website. Whether that settings screen returns or cannot be
 * opened, control goes back to the presenter through continueAfterInstallPermissionRequest. A
 * second composable watches the presenter's state while the lifecycle is started and hands each
 * new install confirmation to launchInstallConfirmation, along with a starter that reports success
 * as a Boolean. A final mapping turns each failure kind into a string resource.
 */
package app.velvitix.feature.selfupdate.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import app.velvitix.R
import app.velvitix.feature.selfupdate.SelfUpdateFailure
import app.velvitix.feature.selfupdate.SelfUpdatePhase
import app.velvitix.feature.selfupdate.platform.SelfUpdateIntents

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Registers self-update activity results and exposes plain callbacks for pure presentation UI.
 */
@Composable
fun rememberSelfUpdateCallbacks(presenter: SelfUpdatePresenter): SelfUpdateCallbacks {
    val context = LocalContext.current
    // The launcher must be registered during composition, before any callback can launch it; its
    // lambda runs when the settings activity returns.
    val launchInstaller =
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) {
            // The result code is ignored; the presenter resumes the flow whatever the settings screen returned.
            presenter.continueAfterInstallPermissionRequest()
        }

    // Keying on presenter, context and launcher rebuilds the callbacks only when one of them
    // changes, so the UI gets the same lambdas across recompositions.
    return remember(presenter, context, launchInstaller) {
        SelfUpdateCallbacks(
            onCheck = presenter::checkForUpdates,
            onUpdate = presenter::startUpdate,
            onLater = presenter::dismissUpdate,
            onCancel = presenter::cancelDownload,
            onAllowInstall = {
                launchUnknownSourcesSettings(
                    launcher = launchInstaller,
                    context = context,
                    presenter = presenter,
                )
            },
            onOpenWebsite = {
                try {
                    context.startActivity(SelfUpdateIntents.website())
                } catch (_: ActivityNotFoundException) {
                    // No activity can open the website; nothing else to do.
                }
            },
        )
    }
}

/**
 * Both outcomes end in continueAfterInstallPermissionRequest, either from the launcher's result
 * lambda or from the catch block below, so the presenter resumes whether or not the screen opens.
 */
private fun launchUnknownSourcesSettings(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    presenter: SelfUpdatePresenter,
) {
    try {
        launcher.launch(SelfUpdateIntents.manageUnknownAppSources(context.packageName))
    } catch (_: ActivityNotFoundException) {
        // Without a settings screen for this package, the update flow continues directly.
        presenter.continueAfterInstallPermissionRequest()
    }
}

/**
 * While the lifecycle is at least started, hands each newly awaited install confirmation
 * from the presenter's state to Android.
 */
@Composable
fun SelfUpdateInstallConfirmationEffect(presenter: SelfUpdatePresenter) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(presenter, lifecycleOwner) {
        // Collection is cancelled when the lifecycle drops below STARTED and restarts on return,
        // and each restart begins with a fresh distinctUntilChanged that keeps no memory of
        // confirmations handled before the stop.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Every phase other than AwaitingInstallConfirmation maps to null, so states mapping
            // to null, A, A, null, B emit null, A, null, B, and only A and B reach
            // launchInstallConfirmation.
            presenter.selfUpdateState
                .map { state ->
                    (state.phase as? SelfUpdatePhase.AwaitingInstallConfirmation)?.confirmation
                }
                .distinctUntilChanged()
                .collect { confirmation ->
                    confirmation ?: return@collect
                    // The starter returns true once the activity starts and false when no activity
                    // resolves or the start throws SecurityException, leaving the presenter to act
                    // on the outcome.
                    presenter.launchInstallConfirmation { intent ->
                        try {
                            context.startActivity(intent)
                            true
                        } catch (_: ActivityNotFoundException) {
                            false
                        } catch (_: SecurityException) {
                            false
                        }
                    }
                }
        }
    }
}

/**
 * The when has no else branch, so it must cover every SelfUpdateFailure value, and a new value
 * needs a string resource here before the code compiles.
 */
public fun selfUpdateFailureMessageRes(failure: SelfUpdateFailure): Int = when (failure) {
    SelfUpdateFailure.CHECK -> R.string.self_update_failure_check
    SelfUpdateFailure.DOWNLOAD -> R.string.self_update_failure_download
    SelfUpdateFailure.VERIFICATION -> R.string.self_update_failure_verification
    SelfUpdateFailure.INSTALL_PERMISSION -> R.string.self_update_failure_install_permission
    SelfUpdateFailure.INSTALL -> R.string.self_update_failure_install
}
