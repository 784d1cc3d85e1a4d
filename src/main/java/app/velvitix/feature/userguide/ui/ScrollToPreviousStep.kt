/*
 * Animates the pager back to a step, treating its ordinal as page number.
 */
package app.velvitix.feature.userguide.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun PagerState.scrollToPreviousStep(previous: UserGuideStep) {
    animateScrollToPage(previous.ordinal)
}
