package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.velvitix.R
import kotlin.math.roundToInt

private val CALENDAR_HANDLE_HEIGHT = 30.dp

/**
 * The touch target is wider than the 44dp indicator so the handle is easier to hit.
 */
private val CALENDAR_HANDLE_HIT_WIDTH = 86.dp

private val CALENDAR_HANDLE_INDICATOR_WIDTH = 44.dp

private val CALENDAR_HANDLE_INDICATOR_HEIGHT = 4.dp

private val CALENDAR_HANDLE_INDICATOR_GROWTH = 4.dp

@Composable
private fun CalendarExpansionHandle(
    expanded: Boolean,
    progress: () -> Float,
    onToggle: () -> Unit,
    onDragStart: () -> Unit,
    onDrag: (deltaY: Float) -> Unit,
    onDragEnd: (velocityY: Float) -> Unit,
) {
    val expandCollapseLabel = stringResource(
        if (expanded) R.string.calendar_collapse_month else R.string.calendar_expand_month,
    )

    val indicatorColor = MaterialTheme.colorScheme.onSurfaceVariant

    val coordsState = remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Root y of the previous drag event, used to turn positions into per-event deltas.
    var lastRootY by remember { mutableFloatStateOf(0f) }

    // pointerInput(Unit) never restarts, so the callbacks are read through updated state to avoid
    // calling stale lambdas from the first composition.
    val currentOnDragStart = rememberUpdatedState(onDragStart)

    val currentOnDrag = rememberUpdatedState(onDrag)

    val currentOnDragEnd = rememberUpdatedState(onDragEnd)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(CALENDAR_HANDLE_HEIGHT),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .width(CALENDAR_HANDLE_HIT_WIDTH)
                .fillMaxHeight()
                .onGloballyPositioned { coordsState.value = it }
                .clickable(role = Role.Button, onClick = onToggle)
                .pointerInput(Unit) {
                    // One tracker serves every drag in this gesture scope and is reset at each
                    // drag start.
                    val velocityTracker = VelocityTracker()

                    // Vertical position in root coordinates, falling back to the local one before layout.
                    fun rootY(offset: Offset): Float =
                        coordsState.value?.localToRoot(offset)?.y ?: offset.y

                    // Deltas are taken in root coordinates so that the handle moving with the
                    // calendar during the drag does not distort them; consuming each change keeps
                    // parent scrolling from handling it too.
                    detectVerticalDragGestures(
                        onDragStart = { offset ->
                            velocityTracker.resetTracking()
                            lastRootY = rootY(offset)
                            currentOnDragStart.value.invoke()
                        },
                        onVerticalDrag = { change, _ ->
                            change.consume()
                            val current = rootY(change.position)
                            velocityTracker.addPosition(
                                change.uptimeMillis,
                                Offset(x = 0f, y = current),
                            )
                            currentOnDrag.value.invoke(current - lastRootY)
                            lastRootY = current
                        },
                        onDragEnd = { currentOnDragEnd.value.invoke(velocityTracker.calculateVelocity().y) },
                        onDragCancel = { currentOnDragEnd.value.invoke(0f) },
                    )
                }
                .semantics { contentDescription = expandCollapseLabel }
                .testTag("calendar-expansion-handle"),
            contentAlignment = Alignment.Center,
        ) {
            // progress() is read only in the layout and draw phases, so changing progress re-lays
            // out and redraws without recomposing.
            Box(
                modifier = Modifier
                    .layout { measurable, constraints ->
                        val emphasis = handleEmphasis(progress())

                        val extraPx = (
                            CALENDAR_HANDLE_INDICATOR_GROWTH.toPx() * emphasis
                            ).roundToInt()

                        // Both parts are whole pixels, so the width stays an integer; at emphasis
                        // 1 it is 44dp + 4dp = 48dp.
                        val targetWidth = CALENDAR_HANDLE_INDICATOR_WIDTH.roundToPx() + extraPx

                        val placeable = measurable.measure(
                            constraints.copy(minWidth = targetWidth, maxWidth = targetWidth),
                        )

                        layout(placeable.width, placeable.height) { placeable.place(0, 0) }
                    }
                    .height(CALENDAR_HANDLE_INDICATOR_HEIGHT)
                    .drawBehind {
                        val emphasis = handleEmphasis(progress())

                        // Alpha runs from 0.32 at emphasis 0 to 0.40 at emphasis 1.
                        val color = indicatorColor.copy(alpha = 0.32f + 0.08f * emphasis)

                        // Half the height makes fully round ends; a 4dp bar gets a 2dp radius.
                        val pillRadius = size.height / 2f

                        drawRoundRect(
                            color = color,
                            cornerRadius = CornerRadius(pillRadius, pillRadius),
                        )
                    },
            )
        }
    }
}
