package app.velvitix.feature.clients.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import app.velvitix.core.designsystem.VelvitixFormRowLine
import app.velvitix.core.designsystem.VelvitixSpacing

private val CLIENT_DETAIL_ROW_PADDING = PaddingValues(VelvitixSpacing.large, VelvitixSpacing.medium)

/**
 * primaryMaxLines defaults to Int.MAX_VALUE, so the primary value wraps without limit unless
 * capped.
 */
@Composable
fun ClientDetailRichValueRow(
    label: String,
    primaryValue: String,
    secondaryValue: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    onClick: (() -> Unit)? = null,
    primaryColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    primaryMaxLines: Int = Int.MAX_VALUE,
    primaryShrinksToFit: Boolean = false
) {
    // With no onClick the row gets no clickable modifier, so it exposes no button role and enabled
    // has no effect. Since enabled defaults to false, a caller must pass true for onClick to fire.
    val clickableModifier = if (onClick != null) {
        Modifier.clickable(
            enabled = enabled,
            role = Role.Button,
            onClick = onClick
        )
    } else Modifier
    // Clickable goes after fillMaxWidth and before padding, so the press area and ripple span the
    // full row width, padding included.
    val rowModifier = modifier
        .fillMaxWidth()
        .then(clickableModifier)
        .padding(CLIENT_DETAIL_ROW_PADDING)
    val fontScale = LocalDensity.current.fontScale
    // At large font scales the label and values are stacked vertically instead of side by side.
    if (fontScale >= 1.5f) {
        Column(
            modifier = rowModifier,
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
            horizontalAlignment = Alignment.Start
        ) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            ClientDetailPrimaryValue(primaryValue, primaryColor, primaryMaxLines, primaryShrinksToFit, TextAlign.Start)
            Text(
                text = secondaryValue,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Return here so the side-by-side layout below is not also emitted.
        return
    }

    VelvitixFormRowLine(
        label = {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge
            )
        },
        content = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                // Values align End to sit against the row's trailing edge; the stacked layout uses
                // Start instead.
                ClientDetailPrimaryValue(primaryValue, primaryColor, primaryMaxLines, primaryShrinksToFit, TextAlign.End)
                Text(
                    text = secondaryValue,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        modifier = rowModifier,
        valueWeight = 0.50f
    )
}
