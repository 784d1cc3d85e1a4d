package app.velvitix.core.designsystem

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The primary (filled) action button. It fills its container width, keeps a
 * minimum height of [VelvitixPrimaryButtonDefaults.MIN_HEIGHT], and centers a
 * single-line label (an optional icon followed by the title) whose text
 * shrinks to fit.
 */
@Composable
fun VelvitixPrimaryButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: VelvitixSymbol? = null,
    enabled: Boolean = true,
    iconTestTag: String? = null,
) {
    // Zero content padding leaves Button's own insets off; heightIn still keeps the minimum
    // height, and a taller label grows it.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = CircleShape,
        contentPadding = PaddingValues(0.dp),
        // The disabled state is shown by dimming the whole button, not by
        // switching to the Material disabled colors.
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = VelvitixPrimaryButtonDefaults.MIN_HEIGHT)
            .then(if (enabled) Modifier else Modifier.alpha(VelvitixPrimaryButtonDefaults.DISABLED_ALPHA)),
        colors = ButtonDefaults.buttonColors(
            disabledContainerColor = MaterialTheme.colorScheme.primary,
            disabledContentColor = MaterialTheme.colorScheme.onPrimary,
        ),
    ) {
        PrimaryButtonLabel(title, icon, iconTestTag)
    }
}

/**
 * RowScope because Button lays its content out in a Row, so icon, gap and title sit side by side.
 */
@Composable
private fun RowScope.PrimaryButtonLabel(
    title: String,
    icon: VelvitixSymbol?,
    iconTestTag: String?,
) {
    // With no icon the spacer is skipped too, so the title is centered without a leading gap.
    if (icon != null) {
        // The title already labels the button, so the icon has no content description;
        // requiredSize keeps it at icon.box even when the row is tight.
        Icon(
            painter = painterResource(id = icon.drawable),
            contentDescription = null,
            // optional test tag on the icon
            modifier = Modifier
                .requiredSize(icon.box)
                .then(if (iconTestTag != null) Modifier.testTag(iconTestTag) else Modifier),
        )
        Spacer(Modifier.width(VelvitixSpacing.small))
    }
    // Read once so the auto-size range and the style share the same typography.
    val titleLarge = MaterialTheme.typography.titleLarge
    // One line only: a title that still doesn't fit after shrinking is cut with an ellipsis.
    Text(
        text = title,
        autoSize = titleLarge.shrinkTo(VelvitixPrimaryButtonDefaults.TITLE_MIN_SCALE),
        style = titleLarge,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
