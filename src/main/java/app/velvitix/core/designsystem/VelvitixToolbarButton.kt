/*
 * Draws three circular Material 3 toolbar buttons: one with a text label, one with an icon, and a
 * save button. All three use the shared size, elevation and shape constants below. The text and
 * icon buttons pick their content color through toolbarContentColor, which dims it when the button
 * is disabled. The save button works out its own background and content colors from prominent,
 * enabled and busy. While busy, it shows a progress spinner in place of its icon.
 */
package app.velvitix.core.designsystem

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * This 44dp value is the minimum touch size. It is the minimum height of the text button and the
 * minimum width and height of the icon and save buttons.
 */
private val TOOLBAR_BUTTON_SIZE = 44.dp
private val TOOLBAR_BUTTON_ICON_SIZE = 22.dp
private val TOOLBAR_BUTTON_LABEL_PADDING = 16.dp
private val TOOLBAR_BUTTON_SHADOW_ELEVATION = 2.dp
private val TOOLBAR_BUTTON_PROGRESS_SIZE = 20.dp
private val TOOLBAR_BUTTON_PROGRESS_STROKE = 2.dp

@Composable
fun VelvitixToolbarTextButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Surface takes care of the click and of the disabled state. The semantics block only adds the
    // Button role; the accessible label comes from the Text.
    Surface(
        onClick = onClick,
        modifier = modifier.semantics { role = Role.Button },
        enabled = enabled,
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        contentColor = toolbarContentColor(enabled, MaterialTheme.colorScheme.onSurface),
        shadowElevation = TOOLBAR_BUTTON_SHADOW_ELEVATION
    ) {
        // Only the height has a minimum here, so the width follows the title plus 16dp of padding
        // on each side. Short titles still form at least a 44dp-tall pill.
        Box(
            modifier = Modifier
                .heightIn(min = TOOLBAR_BUTTON_SIZE)
                .padding(horizontal = TOOLBAR_BUTTON_LABEL_PADDING),
            contentAlignment = Alignment.Center
        ) {
            Text(text = title, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
fun VelvitixToolbarIconButton(
    @DrawableRes iconRes: Int,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = MaterialTheme.colorScheme.onSurface
) {
    Surface(
        onClick = onClick,
        modifier = modifier.semantics { role = Role.Button },
        enabled = enabled,
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        contentColor = toolbarContentColor(enabled, tint),
        shadowElevation = TOOLBAR_BUTTON_SHADOW_ELEVATION
    ) {
        // With sizeIn, the 22dp icon sits centered in a circle at least 44dp across. The circle
        // can still grow if the caller's modifier asks for more.
        Box(
            modifier = Modifier.sizeIn(
                minWidth = TOOLBAR_BUTTON_SIZE,
                minHeight = TOOLBAR_BUTTON_SIZE
            ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = contentDescription,
                modifier = Modifier.size(TOOLBAR_BUTTON_ICON_SIZE)
            )
        }
    }
}

@Composable
fun VelvitixToolbarSaveButton(
    @DrawableRes iconRes: Int,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    prominent: Boolean = true
) {
    val colors = MaterialTheme.colorScheme
    // Busy counts like enabled for coloring. For example, prominent=true, enabled=false and
    // busy=true gives primary with onPrimary. prominent=false with enabled=true gives onSurface on
    // surfaceContainerLow. prominent=true with enabled and busy both false gives onSurfaceVariant
    // on surfaceContainerLow.
    val emphasized = prominent && (enabled || busy)
    val contentColor = when {
        emphasized -> colors.onPrimary
        enabled || busy -> colors.onSurface
        else -> colors.onSurfaceVariant
    }

    Surface(
        onClick = onClick,
        modifier = modifier.semantics {
            role = Role.Button
            // The label goes on the Surface because the Icon below gets a null description. This
            // way the button keeps its label while the spinner replaces the icon. A null
            // description adds no label.
            if (contentDescription != null) this.contentDescription = contentDescription
        },
        enabled = enabled,
        shape = CircleShape,
        color = if (emphasized) colors.primary else colors.surfaceContainerLow,
        contentColor = contentColor,
        shadowElevation = TOOLBAR_BUTTON_SHADOW_ELEVATION
    ) {
        Box(
            modifier = Modifier.sizeIn(
                minWidth = TOOLBAR_BUTTON_SIZE,
                minHeight = TOOLBAR_BUTTON_SIZE
            ),
            contentAlignment = Alignment.Center
        ) {
            // The busy flag does not change Surface's enabled argument. Clicks while busy
            // therefore depend only on what the caller passes as enabled.
            if (busy) {
                // The spinner reuses the contentColor chosen above, so it contrasts with whichever
                // background is shown.
                CircularProgressIndicator(
                    modifier = Modifier.size(TOOLBAR_BUTTON_PROGRESS_SIZE),
                    color = contentColor,
                    strokeWidth = TOOLBAR_BUTTON_PROGRESS_STROKE
                )
            } else {
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(TOOLBAR_BUTTON_ICON_SIZE)
                )
            }
        }
    }
}

// Disabled buttons fall back to the muted variant color.
@Composable
@ReadOnlyComposable
private fun toolbarContentColor(enabled: Boolean, color: Color): Color =
    if (enabled) color else MaterialTheme.colorScheme.onSurfaceVariant
