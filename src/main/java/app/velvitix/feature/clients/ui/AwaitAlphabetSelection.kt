/*
 * Turns a press-and-drag on the alphabet strip into letter selections. The vertical pointer
 * position is mapped to an index in titles, and onSelect fires whenever that index changes. The
 * gesture ends on release or when an event has no changes.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitAlphabetSelection(
    titles: List<String>,
    onSelect: (String) -> Unit,
) {
    var selectedIndex = -1
    fun selectAt(y: Float) {
        // Scales y to a share of the strip height. For example, y = 150 with height 300 and 4
        // titles gives 0.5 * 4 = 2, so titles[2]. Positions above or below the strip are clamped
        // to the first or last title. titles must not be empty, because coerceIn rejects the range
        // 0..-1.
        val index = ((y / size.height) * titles.size).toInt().coerceIn(0, titles.lastIndex)
        // Dragging within the same letter's band does not call onSelect again.
        if (index != selectedIndex) {
            selectedIndex = index
            onSelect(titles[index])
        }
    }

    // requireUnconsumed = false lets a press that another handler already consumed still start a
    // selection.
    val down = awaitFirstDown(requireUnconsumed = false)
    selectAt(down.position.y)
    down.consume()

    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull() ?: break
        if (!change.pressed) break
        selectAt(change.position.y)
        change.consume()
    }
}
