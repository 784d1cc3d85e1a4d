/*
 * Top-level composable lambdas for the calendar block editor: section headers and a footer typed
 * as lazy list items, the delete dialog's title and message, and button labels typed for row-based
 * button content. Each value is initialized once, so every use gets the same lambda instance. All
 * text comes from string resources, so wording follows the device locale.
 */
package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormSectionLabel
import app.velvitix.core.designsystem.VelvitixSpacing

/**
 * Has no top padding, unlike the when and note section labels.
 */
internal val eventSectionLabel: @Composable LazyItemScope.() -> Unit = { VelvitixFormSectionLabel(text = stringResource(R.string.calendar_block_event_section)) }

/**
 * Medium top padding separates this header from the item before it.
 */
internal val whenSectionLabel: @Composable LazyItemScope.() -> Unit = { VelvitixFormSectionLabel(text = stringResource(R.string.calendar_block_when_section), modifier = Modifier.padding(top = VelvitixSpacing.medium)) }

/**
 * Large horizontal padding plus the muted onSurfaceVariant color and bodySmall style make this
 * read as helper text rather than a section header.
 */
internal val allDayFooter: @Composable LazyItemScope.() -> Unit = { Text(text = stringResource(R.string.calendar_block_all_day_footer), modifier = Modifier.padding(horizontal = VelvitixSpacing.large), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }

internal val noteSectionLabel: @Composable LazyItemScope.() -> Unit = { VelvitixFormSectionLabel(text = stringResource(R.string.calendar_block_note_section), modifier = Modifier.padding(top = VelvitixSpacing.medium)) }

// Dialog title, marked as a heading for accessibility services
internal val deleteDialogTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.calendar_block_delete_title), modifier = Modifier.semantics { heading() }) }

/**
 * Plain text with no heading semantics, unlike the title.
 */
internal val deleteDialogMessage: @Composable () -> Unit = { Text(text = stringResource(R.string.calendar_block_delete_message)) }

/**
 * The error color marks the confirm action as destructive.
 */
internal val deleteConfirmButtonText: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.calendar_block_delete_confirm), color = MaterialTheme.colorScheme.error)
}

/**
 * Uses the same cancel string resource as both picker cancel labels.
 */
internal val deleteCancelButtonText: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.calendar_block_cancel_action))
}

internal val pickerConfirmButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.calendar_block_picker_confirm)) }

internal val pickerCancelButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.calendar_block_cancel_action)) }

/**
 * Same content as pickerConfirmButtonText, kept as a separate lambda value.
 */
internal val secondPickerConfirmButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.calendar_block_picker_confirm)) }

internal val secondPickerCancelButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.calendar_block_cancel_action)) }
