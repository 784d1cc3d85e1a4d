/*
 * Positions a popup menu over its anchor as a Compose PopupPositionProvider, solving each axis
 * separately. Two edge-aligned candidates are tried first inside the safe insets and then inside
 * the bare window. If neither fits, the anchor's start edge is clamped into the safe area. Every
 * calculation reports the anchor bounds and the chosen popup rectangle through the callback before
 * the offset is returned.
 */
package app.velvitix.core.designsystem

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

class VelvitixMenuPositionProvider(
    private val insets: MenuSafeInsets,
    private val anchorWindowSize: IntSize,
    private val onPositionCalculated: (IntRect, IntRect) -> Unit,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // A positive anchorWindowSize height overrides the window size Compose passes in; a zero
        // height, as in IntSize.Zero, falls back to it.
        val containerSize = if (anchorWindowSize.height > 0) anchorWindowSize else windowSize
        val x = horizontalPosition(
            anchorBounds = anchorBounds,
            windowSize = containerSize,
            layoutDirection = layoutDirection,
            popupContentSize = popupContentSize,
        )
        val y = verticalPosition(
            anchorBounds = anchorBounds,
            windowSize = containerSize,
            popupContentSize = popupContentSize,
        )
        val position = IntOffset(x, y)
        onPositionCalculated(
            anchorBounds,
            IntRect(position, popupContentSize),
        )
        return position
    }

    private fun horizontalPosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): Int {
        // In LTR the popup first aligns its left edge with the anchor's left edge, then aligns
        // right edges; RTL tries them in reverse. Example: anchor 900..1000, width 300, window
        // 1080, no insets: 900 ends at 1200 and fails, so 700 is chosen.
        val candidates = if (layoutDirection == LayoutDirection.Ltr) {
            listOf(anchorBounds.left, anchorBounds.right - popupContentSize.width)
        } else {
            listOf(anchorBounds.right - popupContentSize.width, anchorBounds.left)
        }

        return firstFitting(
            candidates = candidates,
            size = popupContentSize.width,
            windowSize = windowSize.width,
            safeStart = insets.left,
            safeEnd = insets.right,
        ) ?: clampToSafeArea(
            anchorStart = anchorBounds.left,
            menuSize = popupContentSize.width,
            windowSize = windowSize.width,
            safeStart = insets.left,
            safeEnd = insets.right,
        )
    }

    private fun verticalPosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        popupContentSize: IntSize,
    ): Int {
        // The popup either starts at the anchor's top or ends at its bottom, so it overlaps the
        // anchor rather than opening below it.
        val candidates = listOf(
            anchorBounds.top,
            anchorBounds.bottom - popupContentSize.height,
        )

        return firstFitting(
            candidates = candidates,
            size = popupContentSize.height,
            windowSize = windowSize.height,
            safeStart = insets.top,
            safeEnd = insets.bottom,
        ) ?: clampToSafeArea(
            anchorStart = anchorBounds.top,
            menuSize = popupContentSize.height,
            windowSize = windowSize.height,
            safeStart = insets.top,
            safeEnd = insets.bottom,
        )
    }

    private fun firstFitting(
        candidates: List<Int>,
        size: Int,
        windowSize: Int,
        safeStart: Int,
        safeEnd: Int,
    ): Int? {
        // The first pass keeps the popup fully inside the insets, and the second accepts any
        // candidate that fits the raw window; null sends the caller to clamping.
        candidates.firstOrNull { candidate ->
            candidate >= safeStart && candidate + size <= windowSize - safeEnd
        }?.let { return it }

        return candidates.firstOrNull { candidate ->
            candidate >= 0 && candidate + size <= windowSize
        }
    }

    private fun clampToSafeArea(
        anchorStart: Int,
        menuSize: Int,
        windowSize: Int,
        safeStart: Int,
        safeEnd: Int,
    ): Int {
        // Example: window 1000, safeStart 20, safeEnd 50, menu 300 give maxStart 650, so an anchor
        // start of 800 becomes 650; a menu wider than the safe span is pinned to safeStart.
        val maxStart = windowSize - safeEnd - menuSize
        if (maxStart < safeStart) return safeStart
        return anchorStart.coerceIn(safeStart, maxStart)
    }
}
