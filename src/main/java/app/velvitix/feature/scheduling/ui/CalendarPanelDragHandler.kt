/*
 * Turns horizontal drags into calendar page moves. A drag is followed only if
 * panel.beginPageDrag() accepts it; its deltas are then fed to the panel and a velocity tracker.
 * On release, the decayed fling target selects the previous page, the next page or the current
 * one. After settling, the direction goes to onMoveMonth when expanded and to onMoveWeek
 * otherwise.
 */
package app.velvitix.feature.scheduling.ui

import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.calculateTargetValue
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.math.abs
import kotlin.math.max

internal class CalendarPanelDragHandler(
    private val panel: CalendarPanelInteraction,
    private val decay: DecayAnimationSpec<Float>,
    private val swipeThreshold: Float,
    private val currentState: State<CalendarDayUiState.Ready>,
    private val expanded: Boolean,
    private val onMoveMonth: (Int) -> Unit,
    private val onMoveWeek: (Int) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The tracker and flag belong to this pointer-input coroutine; the tracker is reset at
        // each drag start.
        val velocityTracker = VelocityTracker()
        var dragging = false
        detectHorizontalDragGestures(
            onDragStart = {
                velocityTracker.resetTracking()
                dragging = panel.beginPageDrag()
            },
            onDragEnd = {
                if (dragging) {
                    dragging = false
                    val offset = panel.pageOffset
                    val targetOffset = decay.calculateTargetValue(
                        initialValue = offset,
                        initialVelocity = velocityTracker.calculateVelocity().x,
                    )
                    // Settle towards whichever of the current and the fling target offset is farther out.
                    val settleOffset = if (abs(targetOffset) > abs(offset)) targetOffset else offset
                    // For example, with a threshold of 100, an offset of -30 and a fling target of
                    // -250 give 1, while -30 and -80 give 0, which snaps back. A negative offset
                    // moves forward.
                    val direction = when {
                        max(abs(offset), abs(targetOffset)) <= swipeThreshold -> 0
                        settleOffset < 0f -> 1
                        else -> -1
                    }
                    // The callback receives the direction even when it is 0.
                    panel.settlePage(direction, currentState.value.projection) {
                        if (expanded) {
                            onMoveMonth(direction)
                        } else {
                            onMoveWeek(direction)
                        }
                    }
                }
            },
            onDragCancel = {
                if (dragging) {
                    // A cancelled drag settles back to the current page and calls no move.
                    panel.settlePage(0, currentState.value.projection) {}
                }
                dragging = false
            },
        ) { change, dragAmount ->
            if (dragging) {
                // Events are consumed only while this handler owns the drag, so drags that
                // beginPageDrag refused stay unconsumed.
                change.consume()
                velocityTracker.addPosition(
                    timeMillis = change.uptimeMillis,
                    position = change.position,
                )
                panel.dragPage(dragAmount)
            }
        }
    }
}
