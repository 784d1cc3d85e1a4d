/*
 * Draws an integer stepper as one pill-shaped surface: a decrease button, the current value and an
 * increase button in a row, with a divider between each. The caller owns the value and the
 * canDecrease/canIncrease flags, so bounds are enforced only by what the caller passes in. Clicks
 * go straight to onDecrease and onIncrease, and the caller must supply the new value on the next
 * recomposition. All three test tags come from one prefix, so "qty" gives "qty-decrease",
 * "qty-value" and "qty-increase".
 */
package app.velvitix.core.designsystem

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.velvitix.R

/**
 * Both buttons use this square size, which also sets the pill's height.
 */
private val STEPPER_TOUCH_TARGET = 48.dp
/**
 * A fixed width keeps the pill the same size when the digit count changes, for example from 9 to
 * 10.
 */
private val STEPPER_VALUE_WIDTH = 52.dp

/**
 * Численный степпер: единая pill-обводка, вертикальные разделители,
 * кнопки −/+ размером [STEPPER_TOUCH_TARGET] и значение шириной [STEPPER_VALUE_WIDTH].
 *
 * @param testTagPrefix префикс testTag для кнопок и значения («-decrease», «-value», «-increase»).
 * @param valueDescription stateDescription значения.
 * @param canDecrease / [canIncrease] — доступность кнопок −/+.
 * @param decreaseLabel / [increaseLabel] — контентное описание кнопок.
 */
@Composable
fun VelvitixUnitsStepper(
    value: Int,
    valueDescription: String,
    decreaseLabel: String,
    increaseLabel: String,
    canDecrease: Boolean,
    canIncrease: Boolean,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
    testTagPrefix: String,
    modifier: Modifier = Modifier,
) {
    // A 50 percent corner shape gives fully round ends; at 48dp high, the corner radius is 24dp.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surfaceContainerHighest,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When canDecrease is false, the button ignores clicks and onDecrease is never called.
            IconButton(
                onClick = onDecrease,
                enabled = canDecrease,
                modifier = Modifier
                    .size(STEPPER_TOUCH_TARGET)
                    .testTag("$testTagPrefix-decrease"),
            ) {
                // The minus is a text glyph, not an icon, so its accessibility label is set
                // through semantics on the Text.
                Text(
                    text = "−",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.semantics { contentDescription = decreaseLabel },
                )
            }
            // Вертикальный разделитель внутри общей обводки.
            VelvitixFormPillDivider()
            // The value is shown with toString, so negative values appear with a minus sign;
            // screen readers announce valueDescription through stateDescription.
            Text(
                text = value.toString(),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .width(STEPPER_VALUE_WIDTH)
                    .testTag("$testTagPrefix-value")
                    .semantics { stateDescription = valueDescription },
            )
            VelvitixFormPillDivider()
            IconButton(
                onClick = onIncrease,
                enabled = canIncrease,
                modifier = Modifier
                    .size(STEPPER_TOUCH_TARGET)
                    .testTag("$testTagPrefix-increase"),
            ) {
                // The plus uses the ic_add drawable, and increaseLabel is its content description.
                Icon(
                    painter = painterResource(R.drawable.ic_add),
                    contentDescription = increaseLabel,
                )
            }
        }
    }
}
