package app.velvitix.feature.account.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

/**
 * Tells the presenter when the surface goes away; a null activity always counts as abandonment.
 */
class AccountPasswordChangeDisposable(
    private val activity: Activity?,
    private val presenter: AccountPasswordChangePresenter,
) : DisposableEffectResult {
    override fun dispose() {
        // A configuration change recreates the surface, so it is not abandoned.
        if (activity?.isChangingConfigurations == true) return
        presenter.onSurfaceAbandoned()
    }
}
