/*
 * Draws a single-choice row of equal-width segments with a rounded pill that slides behind the
 * chosen one. The composable resolves the selected index and animates a float position toward it.
 * A custom measure policy then sizes every segment from shared pixel edges and moves the pill
 * between two neighbouring edges by the fractional part of that float. Children are found by
 * layout id: the pill by PILL_ID and each segment by its integer index. A click only reports the
 * option through onSelect, so the highlight moves only when the caller passes a new selected
 * value.
 */
package app.velvitix.core.designsystem

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Сегментированный пикер: поршень скользит (Animatable) между сегментами, каждый сегмент делит
 * ширину поровну, надписи по центру. Длинная надпись усекается многоточием, а не распирает
 * сегмент. При disabled — приглушенный лейбл и отсутствие кликов.
 */
@Composable
fun <T> VelvitixSegmentedControl(
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    label: @Composable (T) -> String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    optionTestTag: ((T) -> String)? = null
) {
    // An empty list throws IllegalArgumentException before anything composes, so the measure code
    // can rely on count being at least 1 when it divides by it and takes count - 1.
    require(options.isNotEmpty()) { "Сегмент-пикер без сегментов не имеет смысла." }
    // A value missing from options makes indexOf return -1, which is clamped to 0, so the first
    // segment is highlighted; with duplicate values the first match wins.
    val selectedIndex = options.indexOf(selected).coerceAtLeast(0)

    // Позиция поршня в индексах сегментов, анимируется при смене выбора.
    val slide = remember { Animatable(selectedIndex.toFloat()) }
    // Keyed on the index, so each new selection cancels the running animation and starts from the
    // pill's current spot; a quick second tap redirects it mid-slide. On first composition the
    // target equals the start value, so nothing moves.
    LaunchedEffect(selectedIndex) {
        slide.animateTo(
            selectedIndex.toFloat(),
            tween(durationMillis = PILL_SLIDE_DURATION_MILLIS, easing = FastOutSlowInEasing)
        )
    }

    val labelColor =
        if (enabled) { MaterialTheme.colorScheme.onSurface } else { MaterialTheme.colorScheme.onSurface.copy(alpha = DISABLED_LABEL_ALPHA) }
    val pillColor = MaterialTheme.velvitixControlColors.selectedSegment

    // Custom Layout: поршень считает ширину/положение от фактической ширины трека (segmentEdge).
    // Сегменты — ряд Box поровну от maxWidth; поршень — отдельная вершина той же ширины, что и
    // сегмент, по индексу из анимируемой slide.
    val measurePolicy = remember(options, slide) {
        // Rebuilt only when options or slide change. slide.value is read inside the placement
        // block, so animation frames re-place children without remeasuring them.
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                /** Точная левая граница сегмента номер `index` из `total` в треке шириной `width`.
                 *  Деление float-арифметикой с округлением одинаково для всех сегментов →
                 *  сами сегменты и поршень выровнены пиксель-в-пиксель. */
                fun segmentEdge(width: Int, total: Int, index: Int): Int =
                    (width.toFloat() * index / total).roundToInt()

                val count = options.size
                // first throws if a child with the expected id is absent; the content block below
                // supplies PILL_ID plus ids 0 until count, matching this lookup.
                val pillMeasurable = measurables.first { it.layoutId == PILL_ID }
                val segmentMeasurables = (0 until count).map { position ->
                    measurables.first { it.layoutId == position }
                }
                // With unbounded width, the track is as wide as count copies of the widest
                // segment. For example, a widest intrinsic width of 70 px with 3 options gives 210
                // px; that width includes the label padding.
                val totalWidth = if (constraints.hasBoundedWidth) {
                    constraints.maxWidth
                } else {
                    segmentMeasurables.maxOf { it.maxIntrinsicWidth(Constraints.Infinity) } * count
                }
                // Каждый сегмент — рамка фиксированной ширины ровно в сегментную долю `totalWidth`:
                // длинная строка не распирает трек и не раздвигает сегменты — усечение работает.
                // Границы выведены из segmentEdge (те же, по которым ниже позиционируется поршень).
                val segmentPlaceables = segmentMeasurables.mapIndexed { position, measurable ->
                    val segmentWidth = segmentEdge(totalWidth, count, position + 1) - segmentEdge(totalWidth, count, position)
                    // With width 100 and 3 segments the edges are 0, 33, 67 and 100, giving widths
                    // 33, 34 and 33. Fixed width forces long labels to ellipsize, while height may
                    // range from 0 to the incoming maximum.
                    measurable.measure(Constraints(segmentWidth, segmentWidth, 0, constraints.maxHeight))
                }
                // Taller of the minimum height and the tallest segment, then clamped into the
                // parent's height bounds, so a small maxHeight can cut it below the tallest label.
                val trackHeight = maxOf(
                    TRACK_MIN_HEIGHT.roundToPx(),
                    segmentPlaceables.maxOf { it.height }
                ).coerceIn(constraints.minHeight, constraints.maxHeight)
                val inset = PILL_INSET.roundToPx()
                // Ширина поршня — ширина первого сегмента минус отступ по краям.
                // Segment widths differ by at most one pixel, so the first one sizes the pill.
                val pillWidth = segmentEdge(totalWidth, count, 1) - segmentEdge(totalWidth, count, 0)
                // Shrunk by the inset on every side and clamped at 0, because Constraints.fixed
                // rejects negative sizes on very small tracks. A 33 px segment with a 4 px inset
                // yields a 25 px pill.
                val pillPlaceable = pillMeasurable.measure(
                    Constraints.fixed((pillWidth - inset * 2).coerceAtLeast(0), (trackHeight - inset * 2).coerceAtLeast(0))
                )
                return layout(totalWidth, trackHeight) {
                    val position = slide.value
                    val last = count - 1
                    // Truncation picks the segment the pill is leaving. With edges 0, 33, 67, 100
                    // and slide 1.4, the index is 1 and next is 2, so x = 33 + 34 × 0.4 = 46.6,
                    // which rounds to 47, plus the inset. At the last index, next equals it and
                    // the pill rests on that edge.
                    val positionIndex = position.toInt().coerceIn(0, last)
                    val nextIndex = (positionIndex + 1).coerceAtMost(last)
                    val pillX = (
                        segmentEdge(totalWidth, count, positionIndex) +
                            (segmentEdge(totalWidth, count, nextIndex) - segmentEdge(totalWidth, count, positionIndex)) * (position - positionIndex)
                        ).roundToInt() + inset
                    // Placed before the segments, so it is drawn beneath the labels; placeRelative
                    // mirrors x in right-to-left layouts.
                    pillPlaceable.placeRelative(pillX, inset)
                    // Segments share the pill's edges and are vertically centred in the track.
                    segmentPlaceables.forEachIndexed { index, placeable ->
                        placeable.placeRelative(
                            segmentEdge(totalWidth, count, index),
                            (trackHeight - placeable.height) / 2
                        )
                    }
                }
            }
        }
    }

    // selectableGroup lets accessibility services treat the segments as one set of choices.
    Layout(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surfaceContainerHigh, TRACK_SHAPE)
            .selectableGroup(),
        content = {
            Box(
                modifier = Modifier
                    .layoutId(PILL_ID)
                    .background(pillColor, PILL_SHAPE)
            )
            options.forEachIndexed { index, option ->
                val isSelected = index == selectedIndex
                // Padding comes after selectable, so the touch target covers the whole segment
                // while only the label is inset. No indication means no ripple, and enabled =
                // false drops clicks.
                Box(
                    modifier = Modifier
                        .layoutId(index)
                        .selectable(
                            selected = isSelected,
                            interactionSource = null,
                            indication = null,
                            enabled = enabled,
                            role = Role.Tab,
                            onClick = { onSelect(option) }
                        )
                        .then(
                            if (optionTestTag != null) Modifier.testTag(optionTestTag(option))
                            else Modifier
                        )
                        .padding(horizontal = LABEL_HORIZONTAL_PADDING, vertical = LABEL_VERTICAL_PADDING),
                    contentAlignment = Alignment.Center
                ) {
                    // Kept to one line with an ellipsis; the selected segment's label is drawn in
                    // medium weight.
                    Text(
                        text = label(option),
                        color = labelColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontWeight = if (isSelected) { FontWeight.Medium } else { FontWeight.Normal }
                        )
                    )
                }
            }
        },
        measurePolicy = measurePolicy
    )
}

/**
 * A 50 percent corner radius fully rounds the ends of both track and pill.
 */
private val TRACK_SHAPE = RoundedCornerShape(50)
private val PILL_SHAPE = RoundedCornerShape(50)
private val TRACK_MIN_HEIGHT = 32.dp
private val PILL_INSET = 2.dp
private val LABEL_HORIZONTAL_PADDING = 6.dp
private val LABEL_VERTICAL_PADDING = 4.dp
private const val DISABLED_LABEL_ALPHA = 0.38f

private const val PILL_SLIDE_DURATION_MILLIS = 250

/**
 * A string id, so it can never equal the Int ids given to segments.
 */
private const val PILL_ID = "pill"
