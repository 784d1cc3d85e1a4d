package app.velvitix.feature.settings.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.preferences.AppThemeMode

private val SETTINGS_ICON_SIZE = 22.dp
private val SETTINGS_ROW_MIN_HEIGHT = 52.dp
/**
 * This fixed inset doesn't follow VelvitixSpacing, so changing the row padding won't move the
 * divider.
 */
private val SETTINGS_ROW_DIVIDER_INSET = 50.dp

@Composable
private fun SettingsActionRow(
    title: String,
    @DrawableRes iconRes: Int,
    testTag: String,
    isNavigation: Boolean = true,
    onClick: () -> Unit
) {
    // The minimum height keeps the touch target at least 52dp even when the title is a single
    // short line. The test tag sits on the same node as the click handler, so tests click the
    // whole row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(testTag)
            .heightIn(min = SETTINGS_ROW_MIN_HEIGHT)
            .padding(horizontal = VelvitixSpacing.large),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative, so the title text is what labels the clickable row for
        // accessibility.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(SETTINGS_ICON_SIZE),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(VelvitixSpacing.medium))
        // Weight 1f gives the title all the width left over, which pushes the chevron to the end
        // edge.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = if (isNavigation) {
                MaterialTheme.colorScheme.onSurface
            } else {
                // Rows that don't navigate use the primary colour, so they read as actions.
                MaterialTheme.colorScheme.primary
            }
        )
        // Navigation rows end with a chevron
        if (isNavigation) {
            Spacer(Modifier.width(VelvitixSpacing.medium))
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
private fun SettingsRowDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = SETTINGS_ROW_DIVIDER_INSET),
        color = MaterialTheme.colorScheme.outlineVariant
    )
}

/**
 * This must be composable because stringResource reads resources from the composition.
 */
@Composable
private fun themeModeTitle(mode: AppThemeMode): String {
    return when (mode) {
        AppThemeMode.SYSTEM -> stringResource(R.string.settings_theme_system)
        AppThemeMode.LIGHT -> stringResource(R.string.settings_theme_light)
        AppThemeMode.DARK -> stringResource(R.string.settings_theme_dark)
    }
}

/**
 * This returns only the resource ID, and the caller still has to format the string with the count.
 * It isn't composable, so it can be called outside composition.
 */
@StringRes
private fun upcomingSeriesAppointmentsCountString(count: Int): Int {
    // The when is exhaustive, so a new RussianPluralForm value won't compile until each of these
    // mappings handles it.
    return when (russianPluralForm(count)) {
        RussianPluralForm.ONE -> R.string.settings_upcoming_series_appointments_count_one
        RussianPluralForm.FEW -> R.string.settings_upcoming_series_appointments_count_few
        RussianPluralForm.MANY -> R.string.settings_upcoming_series_appointments_count_many
    }
}

@StringRes
private fun upcomingSeriesCountString(count: Int): Int {
    return when (russianPluralForm(count)) {
        RussianPluralForm.ONE -> R.string.settings_upcoming_series_count_one
        RussianPluralForm.FEW -> R.string.settings_upcoming_series_count_few
        RussianPluralForm.MANY -> R.string.settings_upcoming_series_count_many
    }
}

@StringRes
private fun activePackagesCountString(count: Int): Int {
    return when (russianPluralForm(count)) {
        RussianPluralForm.ONE -> R.string.settings_active_packages_count_one
        RussianPluralForm.FEW -> R.string.settings_active_packages_count_few
        RussianPluralForm.MANY -> R.string.settings_active_packages_count_many
    }
}

@StringRes
private fun activeExpensesCountString(count: Int): Int {
    return when (russianPluralForm(count)) {
        RussianPluralForm.ONE -> R.string.settings_active_expenses_count_one
        RussianPluralForm.FEW -> R.string.settings_active_expenses_count_few
        RussianPluralForm.MANY -> R.string.settings_active_expenses_count_many
    }
}
