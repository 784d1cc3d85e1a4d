package app.velvitix.feature.selfupdate.ui

import android.content.Intent

import app.velvitix.feature.selfupdate.SelfUpdateUiState

import kotlinx.coroutines.flow.StateFlow

/** Exposes [SelfUpdateUiState] as a [StateFlow] together with the updater actions. */
interface SelfUpdatePresenter {
    /** The current updater UI state. */
    val selfUpdateState: StateFlow<SelfUpdateUiState>

    /** Checks for updates now. */
    fun checkForUpdates()

    /** Starts downloading the pending update. */
    fun startUpdate()

    /** Cancels an in-flight download. */
    fun cancelDownload()

    /** Dismisses the current update prompt. */
    fun dismissUpdate()

    /** Continues after the user was asked for the install permission. */
    fun continueAfterInstallPermissionRequest()

    /** Launches the install confirmation through [startActivity]. */
    fun launchInstallConfirmation(startActivity: (Intent) -> Boolean)
}
