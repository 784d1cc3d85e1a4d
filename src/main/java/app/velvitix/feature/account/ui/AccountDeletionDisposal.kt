package app.velvitix.feature.account.ui

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

internal class AccountDeletionDisposal(
    private val activity: Activity?,
    private val presenter: AccountDeletionPresenter,
) : DisposableEffectResult {
    override fun dispose() {
        if (activity?.isChangingConfigurations == true) {
            // Configuration change: the Activity is about to be re-created,
            // so the surface is not abandoned.
            return
        }
        // Any other disposal, including one with a null Activity, counts as abandoning the
        // surface.
        presenter.onSurfaceAbandoned()
    }
}
