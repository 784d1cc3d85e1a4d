package app.velvitix.feature.account.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class LockedDestinationDisposeEffect(
    private val activity: Activity?,
    private val presenter: AccountAccessPresenter,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition; a null activity always abandons the session.
     */
    override fun dispose() {
        // A configuration change recreates the surface, so the session is kept.
        if (activity == null || !activity.isChangingConfigurations) {
            presenter.onSurfaceAbandoned()
        }
    }
}
