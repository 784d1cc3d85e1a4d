/*
 * Jumps an expansion animation straight to a given progress, stopping any running animation
 * instead of animating.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapExpansionProgress(
    expansionProgress: Animatable<Float, AnimationVector1D>,
    value: Float,
) {
    expansionProgress.snapTo(value)
}
