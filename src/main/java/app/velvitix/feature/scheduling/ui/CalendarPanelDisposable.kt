/*
 * Compose disposable-effect result that calls the panel's onPanelDisposed when the effect is
 * disposed.
 */
package app.velvitix.feature.scheduling.ui

import androidx.compose.runtime.DisposableEffectResult

internal class CalendarPanelDisposable(
    private val panel: CalendarPanelInteraction,
) : DisposableEffectResult {
    override fun dispose() {
        panel.onPanelDisposed()
    }
}
