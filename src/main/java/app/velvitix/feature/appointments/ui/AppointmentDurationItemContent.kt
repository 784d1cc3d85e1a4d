/*
 * Draws one row of the duration picker. The item at the given index is read as a minute count,
 * compared with the selected duration, and shown as a radio button next to its formatted title.
 * The whole row carries the selectable click and the radio role, so a tap anywhere on it calls
 * onSelect with that minute count.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.presentation.appointment.AppointmentDurationText

// One selectable radio row per duration (in minutes) in the duration picker list.
internal class AppointmentDurationItemContent(
    private val items: List<Any>,
    private val selectedDurationMinutes: Int,
    private val onSelect: (Int) -> Unit,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the list holds anything other than Int.
        val option = items[index] as Int
        val isSelected = option == selectedDurationMinutes
        // Keyed on onSelect and option, so the click lambda stays the same object across
        // recompositions until either of them changes.
        val onClick = remember(onSelect, option) { { onSelect(option) } }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(
                    selected = isSelected,
                    onClick = onClick,
                    role = Role.RadioButton,
                )
                .padding(horizontal = VelvitixSpacing.large),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A null onClick leaves click handling to the row's selectable modifier, so the row
            // has only one handler.
            RadioButton(selected = isSelected, onClick = null)
            Text(
                text = AppointmentDurationText.title(option),
                modifier = Modifier.padding(VelvitixSpacing.medium),
            )
        }
    }
}
