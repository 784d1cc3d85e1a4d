/*
 * Animates the pager forward, using the step's enum ordinal as page index.
 */
package app.velvitix.feature.userguide.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun PagerState.scrollToNextStep(next: UserGuideStep) {
    animateScrollToPage(next.ordinal)
}
