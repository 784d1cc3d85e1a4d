/*
 * Suspends while the lazy list animates its scroll until the item at itemIndex is the first
 * visible one.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.foundation.lazy.LazyListState

suspend fun animateScrollToItemAt(
    listState: LazyListState,
    itemIndex: Int,
) {
    listState.animateScrollToItem(itemIndex)
}
