/*
 * Shows an appointment's start time, end time and a rounded duration label stacked in one column
 * of fixed width. The width is worked out once per combination of texts, styles, measurer and
 * density by measuring each label on a single line in the style it is drawn with. The column takes
 * the widest label plus slack, but never less than the minimum width.
 */
package app.velvitix.core.presentation.appointment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

/**
 * Lower bound for the column width, used when every label is short: a widest label of 40 dp gives
 * 40 + 12 = 52 dp, so 58 dp is used instead.
 */
private val TIME_COLUMN_MIN_WIDTH = 58.dp
/**
 * Extra room added to the widest measured label before it is compared with the minimum.
 */
private val TIME_COLUMN_WIDTH_SLACK = 12.dp

@Composable
fun AppointmentRowTimeColumn(
    startTime: String,
    endTime: String,
    duration: String,
    modifier: Modifier = Modifier,
    featured: Boolean = false,
) {
    // Featured rows draw the start time in the larger headline style, and the measured width grows
    // with it.
    val primaryStyle = if (featured) {
        MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.SemiBold)
    } else {
        MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold)
    }
    val secondaryStyle = MaterialTheme.typography.labelMedium.copy(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 16.sp,
    )
    val durationStyle = MaterialTheme.typography.labelSmall
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Ширина колонки — по самой широкой однострочной подписи плюс запас, но не меньше минимальной.
    val columnWidth = remember(startTime, endTime, duration, primaryStyle, secondaryStyle, durationStyle, measurer, density) {
        // Widths are in pixels, and each label is measured with the same style and single-line
        // settings as its Text below, so the result matches what is drawn.
        val measured = max(
            measurer.measure(AnnotatedString(startTime), primaryStyle, softWrap = false, maxLines = 1).size.width,
            max(
                measurer.measure(AnnotatedString(endTime), secondaryStyle, softWrap = false, maxLines = 1).size.width,
                measurer.measure(AnnotatedString(duration), durationStyle, softWrap = false, maxLines = 1).size.width,
            ),
        )
        // Both constants are rounded to whole pixels so the sum stays in pixels before it is
        // turned back into dp; at density 2, a 100 px label gives max(116, 100 + 24) = 124 px,
        // which is 62 dp.
        with(density) {
            max(TIME_COLUMN_MIN_WIDTH.roundToPx(), measured + TIME_COLUMN_WIDTH_SLACK.roundToPx()).toDp()
        }
    }

    // requiredWidth keeps exactly the computed width even when the parent offers a narrower or
    // wider space.
    Column(
        modifier = modifier.requiredWidth(columnWidth),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // softWrap false and maxLines 1 keep the drawn text on the single line that was measured.
        Text(
            text = startTime,
            style = primaryStyle,
            modifier = Modifier.fillMaxWidth(),
            softWrap = false,
            maxLines = 1,
        )
        Text(
            text = endTime,
            style = secondaryStyle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth(),
            softWrap = false,
            maxLines = 1,
        )
        // The pill's 5 dp horizontal inner padding is not part of the measured duration width.
        Surface(
            modifier = Modifier.padding(top = 5.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.10f),
            shape = CircleShape,
        ) {
            Text(
                text = duration,
                style = durationStyle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
