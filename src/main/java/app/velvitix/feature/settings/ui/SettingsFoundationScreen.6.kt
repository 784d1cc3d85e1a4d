package app.velvitix.feature.settings.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.preferences.AppThemeMode

// Minimum height of a theme option row.
private val MIN_TOUCH_TARGET = 48.dp

/**
 * Shows one radio row per AppThemeMode. Picking a row only calls onThemeSelected and leaves
 * closing the dialog to the caller. When persistenceAvailable is false, every row and radio is
 * disabled, so the current mode stays shown but cannot be changed.
 */
@Composable
internal fun SettingsThemeDialog(
    currentMode: AppThemeMode,
    persistenceAvailable: Boolean,
    onThemeSelected: (AppThemeMode) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = modifier.testTag("settings-theme-dialog"),
        title = {
            Text(text = stringResource(R.string.settings_appearance_title))
        },
        text = {
            Column(
                modifier = Modifier.testTag("settings-theme-options").selectableGroup(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Rows follow the declaration order of AppThemeMode.entries. Each test tag is
                // built from rawValue, so rawValue must differ between modes for the tags to stay
                // unique.
                AppThemeMode.entries.forEach { option ->
                    val selected = option == currentMode
                    // Selection is on the whole row, so the full width and at least 48dp of height
                    // is the click target. onClick fires even for the already selected mode.
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = selected,
                                    enabled = persistenceAvailable,
                                    role = Role.RadioButton,
                                    onClick = { onThemeSelected(option) },
                                ).testTag("settings-theme-option-${option.rawValue}")
                                .heightIn(min = MIN_TOUCH_TARGET)
                                .padding(horizontal = VelvitixSpacing.small),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The row carries the selection semantics for the option.
                        RadioButton(
                            selected = selected,
                            onClick = null,
                            enabled = persistenceAvailable,
                            modifier = Modifier.clearAndSetSemantics {},
                        )
                        Spacer(Modifier.width(VelvitixSpacing.medium))
                        Text(themeModeTitle(option))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // The only button just dismisses, because a theme is applied when its row is
                // clicked.
                Text(stringResource(R.string.common_cancel))
            }
        },
    )
}

/**
 * Asks before a feature is turned off, offering a single destructive action. Confirming calls
 * onConfirm; onDismiss only closes.
 */
@Composable
private fun SettingsDisableConfirmationDialog(
    confirmation: SettingsDisableConfirmation,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This when is used as a value, so every SettingsDisableConfirmation variant needs a branch
    // returning a title and message pair.
    val (title, message) =
        when (confirmation) {
            is SettingsDisableConfirmation.RegularAppointments ->
                stringResource(R.string.settings_disable_regular_appointments_title) to
                    run {
                        // The plural resource is picked by the count and then formatted with the
                        // same count as quantity.
                        val occurrenceCount =
                            stringResource(
                                upcomingSeriesAppointmentsCountString(confirmation.upcomingCount),
                                confirmation.upcomingCount,
                            )
                        val seriesCount =
                            if (confirmation.seriesCount == 1) {
                                stringResource(R.string.settings_upcoming_single_series)
                            } else {
                                stringResource(
                                    upcomingSeriesCountString(confirmation.seriesCount),
                                    confirmation.seriesCount,
                                )
                            }
                        // The message takes both already formatted phrases: occurrences first,
                        // then series.
                        stringResource(R.string.settings_disable_regular_appointments_message, occurrenceCount, seriesCount)
                    }

            is SettingsDisableConfirmation.ClientPackages ->
                stringResource(R.string.settings_disable_packages_title) to
                    run {
                        val count =
                            stringResource(
                                activePackagesCountString(confirmation.activeCount),
                                confirmation.activeCount,
                            )
                        stringResource(R.string.settings_disable_packages_message, count)
                    }

            is SettingsDisableConfirmation.Expenses ->
                stringResource(R.string.settings_disable_expenses_title) to
                    run {
                        val count =
                            stringResource(
                                activeExpensesCountString(confirmation.activeCount),
                                confirmation.activeCount,
                            )
                        stringResource(R.string.settings_disable_expenses_message, count)
                    }
        }
    VelvitixConfirmationDialog(
        title = title,
        message = message,
        actions =
            listOf(
                VelvitixConfirmationDialogAction(
                    text = stringResource(R.string.settings_disable_action),
                    onClick = onConfirm,
                    style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                    testTag = "settings-disable-confirm-action",
                ),
            ),
        onDismiss = onDismiss,
        modifier = Modifier.testTag("settings-disable-confirmation"),
    )
}
