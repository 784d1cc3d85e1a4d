/*
 * Draws one package option in a lazy list as a full-width radio row, with the title text taken
 * from AppointmentEditorFormatter.packageTitle. The whole row carries the selection semantics and
 * click. The radio button only shows the state, so both show the same selected value derived from
 * selectedPackageId.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.feature.appointments.domain.AppointmentPackageOption

import java.util.UUID

/** One selectable row of the package picker list, followed by an inset divider. */
@Composable
internal fun LazyItemScope.AppointmentPackagePickerItem(
    items: List<AppointmentPackageOption>,
    index: Int,
    selectedPackageId: UUID?,
    onSelect: (AppointmentPackageOption) -> Unit,
    formatter: AppointmentEditorFormatter,
) {
    // index must be a valid position in items, or this lookup throws.
    val option = items[index]
    // Keyed on onSelect and option, so the click lambda keeps the same identity across
    // recompositions until either one changes.
    val onClick = remember(onSelect, option) { { onSelect(option) } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("appointment-package-option-${option.packageId}")
            .selectable(
                selected = option.packageId == selectedPackageId,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(
                horizontal = VelvitixSpacing.large,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = option.packageId == selectedPackageId,
            onClick = null,
        )
        Text(
            text = formatter.packageTitle(option),
            modifier = Modifier.padding(VelvitixSpacing.medium),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
    // The divider is drawn after every item, including the last one.
    HorizontalDivider(
        modifier = Modifier.padding(start = 64.dp),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}
