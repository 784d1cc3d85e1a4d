/*
 * A measure policy with three slots (leading, title, trailing), each using only its first
 * measurable. Trailing is measured first. Leading gets what width is left after trailing and one
 * gap. The title then either fills the strip between them or, when its minimum intrinsic width
 * does not fit, moves to its own row.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import app.velvitix.core.designsystem.VelvitixSpacing
import kotlin.math.max
import kotlin.ranges.coerceAtLeast

// Places the title between the leading and trailing content, or below them when it does not fit.
private object AppointmentSheetHeaderLayout : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        // These indices follow the order of the content lambdas given to the layout. Each slot
        // needs at least one child, or first() throws.
        val leading = measurables[0]
        val title = measurables[1]
        val trailing = measurables[2]
        val gap = VelvitixSpacing.medium.roundToPx()
        val maxWidth = constraints.maxWidth
        // Trailing may take the full width. Leading is clamped to zero instead of a negative width
        // when nothing is left.
        val trailingPlaceable = trailing.first().measure(constraints = Constraints(maxWidth = maxWidth))
        val leadingPlaceable = leading.first().measure(
            constraints = Constraints(maxWidth = (maxWidth - trailingPlaceable.width - gap).coerceAtLeast(0)),
        )
        val sideWidth = leadingPlaceable.width + trailingPlaceable.width
        // The two gaps separate the title from both sides. Example: maxWidth 360, leading 48,
        // trailing 48 and gap 16 leave 232 px for the title.
        val availableTitleWidth = maxWidth - sideWidth - gap * 2
        // Comparing against the minimum intrinsic width keeps a title inline as long as it can be
        // laid out in the strip.
        val stacked = availableTitleWidth < title.first().minIntrinsicWidth(constraints.maxHeight)
        val titlePlaceable = title.first().measure(
            constraints = if (stacked) {
                Constraints(maxWidth = maxWidth)
            } else {
                // When inline, the title gets this exact width. This cannot be negative here,
                // because stacking was not chosen.
                Constraints(minWidth = availableTitleWidth, maxWidth = availableTitleWidth)
            },
        )
        val sideHeight = max(leadingPlaceable.height, trailingPlaceable.height)
        val width = maxWidth
        val height = if (stacked) {
            sideHeight + gap + titlePlaceable.height
        } else {
            max(sideHeight, titlePlaceable.height)
        }
        // When stacked, the side controls are centered within their own row instead of the whole
        // height.
        val controlsHeight = if (stacked) sideHeight else height
        return layout(width, height) {
            leadingPlaceable.placeRelative(
                x = 0,
                y = (controlsHeight - leadingPlaceable.height) / 2,
            )
            trailingPlaceable.placeRelative(
                x = width - trailingPlaceable.width,
                y = (controlsHeight - trailingPlaceable.height) / 2,
            )
            if (stacked) {
                // The stacked title is centered horizontally one gap below the controls.
                titlePlaceable.placeRelative(
                    x = (width - titlePlaceable.width) / 2,
                    y = sideHeight + gap,
                )
            } else {
                titlePlaceable.placeRelative(
                    x = leadingPlaceable.width + gap,
                    y = (height - titlePlaceable.height) / 2,
                )
            }
        }
    }
}
