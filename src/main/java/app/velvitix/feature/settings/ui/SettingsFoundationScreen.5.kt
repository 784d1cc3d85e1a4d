package app.velvitix.feature.settings.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.preferences.AppThemeMode

/**
 * Rows keep this height even when their text is shorter.
 */
private val SETTINGS_ROW_MIN_HEIGHT = 68.dp
private val SETTINGS_ICON_SIZE = 24.dp
private val SETTINGS_SWITCH_PROGRESS_SIZE = 22.dp
private val SETTINGS_PROGRESS_STROKE = 2.dp

@Composable
private fun SettingsThemeRow(
    selectedMode: AppThemeMode,
    enabled: Boolean,
    isSaving: Boolean,
    onClick: () -> Unit,
) {
    // One title feeds both the row's state description and the trailing text, so what is spoken
    // always matches what is shown.
    val title = themeModeTitle(selectedMode)
    // The modifier order matters. Clickable sits before padding, so the padded area is part of the
    // touch target. Alpha stays at 1 while saving, even though the row is disabled, so the spinner
    // is not dimmed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .testTag("settings-theme-picker")
            .heightIn(min = SETTINGS_ROW_MIN_HEIGHT)
            .padding(horizontal = VelvitixSpacing.large)
            .alpha(if (enabled || isSaving) 1f else 0.6f)
            .semantics(mergeDescendants = false) { stateDescription = title },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative because the text beside it labels the row.
        Icon(
            painter = painterResource(R.drawable.ic_theme),
            contentDescription = null,
            modifier = Modifier.size(SETTINGS_ICON_SIZE),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(VelvitixSpacing.medium))
        // The weight takes the leftover width, which pushes the spinner or current mode to the
        // trailing edge.
        Text(
            text = stringResource(R.string.settings_theme_action),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.width(VelvitixSpacing.medium))
        // The row already announces the current mode, so the trailing content stays out of semantics.
        if (isSaving) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(SETTINGS_SWITCH_PROGRESS_SIZE)
                    .clearAndSetSemantics {},
                strokeWidth = SETTINGS_PROGRESS_STROKE,
            )
        } else {
            Text(
                text = title,
                modifier = Modifier.clearAndSetSemantics {},
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.End,
            )
        }
    }
}

@Composable
private fun SettingsThemeDialog(
    selectedMode: AppThemeMode,
    enabled: Boolean,
    onSelect: (AppThemeMode) -> Unit,
    onDismiss: () -> Unit,
) {
    // Picking a mode only calls onSelect and never closes the dialog itself. Only the close
    // button, back or an outside tap reach onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_theme_dialog_title)) },
        text = {
            Column(
                modifier = Modifier.selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            ) {
                // There is one row per enum entry, in declaration order. Each tag embeds the
                // mode's string form, so renaming an entry changes its tag.
                AppThemeMode.entries.forEach { mode ->
                    val label = themeModeTitle(mode)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = mode == selectedMode,
                                enabled = enabled,
                                onClick = { onSelect(mode) },
                                role = Role.RadioButton,
                            )
                            .semantics(mergeDescendants = false) { stateDescription = label }
                            .testTag("settings-theme-mode-$mode"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With onClick null, the row's selectable handles every tap and the radio
                        // is not a second focus or click target.
                        RadioButton(
                            selected = mode == selectedMode,
                            onClick = null,
                            enabled = enabled,
                        )
                        Spacer(Modifier.width(VelvitixSpacing.medium))
                        Text(
                            text = label,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        },
        // A selection applies immediately, so there is nothing to confirm.
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_close))
            }
        },
        modifier = Modifier.testTag("settings-theme-dialog"),
    )
}
