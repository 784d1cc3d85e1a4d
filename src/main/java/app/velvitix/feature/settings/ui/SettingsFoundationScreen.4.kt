package app.velvitix.feature.settings.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.velvitixSwitchColors

@Composable
private fun SettingsToggleRow(
    title: String,
    @DrawableRes iconRes: Int,
    checked: Boolean,
    enabled: Boolean,
    isSaving: Boolean,
    testTag: String,
    onCheckedChange: (Boolean) -> Unit,
) {
    // toggleable comes before padding, so the touch and ripple area spans the full row width,
    // padding included.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .toggleable(
                    value = checked,
                    enabled = enabled,
                    role = Role.Switch,
                    onValueChange = onCheckedChange,
                ).testTag(testTag)
                .heightIn(min = SETTINGS_ROW_MIN_HEIGHT)
                .padding(horizontal = VelvitixSpacing.large)
                .alpha(alpha = if (enabled || isSaving) 1f else 0.6f),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative only; the row's label comes from the title text.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(SETTINGS_ICON_SIZE),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(modifier = Modifier.width(VelvitixSpacing.medium))
        // weight(1f) takes the leftover width, keeping the trailing control at the end edge
        // however long the title is.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(modifier = Modifier.width(VelvitixSpacing.medium))
        // The whole row carries the toggle semantics, so the trailing control hides its own.
        if (isSaving) {
            CircularProgressIndicator(
                modifier =
                    Modifier
                        .size(SETTINGS_SWITCH_PROGRESS_SIZE)
                        .clearAndSetSemantics { },
                strokeWidth = SETTINGS_PROGRESS_STROKE,
            )
        } else {
            // onCheckedChange is null so the Switch takes no input of its own; taps anywhere on
            // the row, the Switch included, go through the row's toggleable, so each tap toggles
            // once.
            Switch(
                checked = checked,
                onCheckedChange = null,
                modifier = Modifier.clearAndSetSemantics { },
                enabled = enabled,
                colors = velvitixSwitchColors(),
            )
        }
    }
}
