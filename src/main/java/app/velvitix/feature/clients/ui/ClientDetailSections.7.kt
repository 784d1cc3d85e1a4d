package app.velvitix.feature.clients.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.velvitixStatusColors

/**
 * Shared by the value rows and action rows so their content lines up inside one card.
 */
private val CLIENT_DETAIL_ROW_PADDING = PaddingValues(
    horizontal = VelvitixSpacing.large,
    vertical = VelvitixSpacing.medium,
)
private val ACTION_ICON_SIZE = 20.dp
@Composable
private fun ClientDetailPrimaryValue(
        value: String,
        color: Color,
        maxLines: Int,
        shrinksToFit: Boolean,
        textAlign: TextAlign,
        ) {
    val baseline = MaterialTheme.typography.bodyLarge
    // Lets the text shrink down to 85% of the body size before it gets ellipsized.
    val autoSize =
            if (shrinksToFit) {
                // Sizes step between 85% and 100% of bodyLarge; a 16sp body gives 13.6sp at the
                // smallest, and it never grows past the body size.
                TextAutoSize.StepBased(
                        minFontSize = baseline.fontSize * 0.85f,
                        maxFontSize = baseline.fontSize,
                )
        } else {
                // Without auto-size the text keeps the bodyLarge size and is cut off after
                // maxLines with an ellipsis.
                null
        }

    Text(
            text = value,
            style = baseline,
            color = color,
            autoSize = autoSize,
            textAlign = textAlign,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun ClientDetailMultilineValue(
        label: String,
        value: String,
        emphasized: Boolean = false,
        isPlaceholder: Boolean = false,
        ) {
    Column(
            modifier = Modifier
                    .fillMaxWidth()
                    .padding(CLIENT_DETAIL_ROW_PADDING),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            horizontalAlignment = Alignment.Start,
    ) {
        Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
                text = value,
                style = MaterialTheme.typography.bodyLarge,
                color =
                        if (isPlaceholder) {
                            // A placeholder uses the same muted color as the label, so it does not
                            // read as a real value.
                            MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                            MaterialTheme.colorScheme.onSurface
                    },
                fontWeight = if (emphasized) FontWeight.Medium else FontWeight.Normal,
        )
    }
}

@Composable
private fun ClientDetailActionRow(
        label: String,
        iconRes: Int,
        enabled: Boolean,
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        ) {
    val infoRole = MaterialTheme.velvitixStatusColors.info
    // Icon and label share this tint, so a disabled row dims both to 45% opacity while taps are
    // ignored.
    val contentColor = infoRole.onContainer.copy(alpha = if (enabled) 1f else 0.45f)

    // Padding comes after clickable, so the padded area is part of the touch target and the ripple
    // fills the whole row.
    Row(
            modifier = modifier
                    .fillMaxWidth()
                    .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                    .padding(CLIENT_DETAIL_ROW_PADDING),
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(ACTION_ICON_SIZE),
                tint = contentColor,
        )
        Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
                color = contentColor,
                fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
fun ClientDetailCard(
        modifier: Modifier = Modifier,
        content: @Composable ColumnScope.() -> Unit,
        ) {
    Surface(
            modifier = modifier
                    .fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
    ) {
        // Children are stacked with no spacing, and each row supplies its own padding.
        Column {
            content()
        }
    }
}
