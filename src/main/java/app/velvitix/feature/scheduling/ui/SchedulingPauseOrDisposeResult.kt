package app.velvitix.feature.scheduling.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Pausing or disposing leaves the presenter and any started ticking untouched here.
 */
internal class SchedulingPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    // Nothing needs to be released on pause or dispose.
    override fun runPauseOrOnDisposeEffect() {
    }
}
