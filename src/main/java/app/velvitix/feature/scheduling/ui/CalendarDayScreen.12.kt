package app.velvitix.feature.scheduling.ui

import kotlin.math.abs

// Emphasis of the expansion handle: 1 at the midpoint of the progress, falling to 0 at both ends.
private fun handleEmphasis(progress: Float): Float {
    // Unclamped progress outside 0..1 would give negative emphasis.
    val clamped = progress.coerceIn(0f, 1f)
    // Example: progress 0.25 gives 1 - 0.25 * 2 = 0.5.
    return 1f - abs(clamped - 0.5f) * 2f
}
