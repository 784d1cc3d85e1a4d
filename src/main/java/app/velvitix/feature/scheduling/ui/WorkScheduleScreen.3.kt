package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.VelvitixToolbarSaveButton
import app.velvitix.core.domain.scheduling.ScheduleDate

private val TOP_BAR_HEIGHT: Dp = 56.dp
private val MIN_TOUCH_TARGET: Dp = 48.dp

/** Top bar of the work schedule screen with a back action and an optional add action. */
@Composable
private fun WorkScheduleTopBar(
    showAdd: Boolean,
    onBack: () -> Unit,
    onAddVersion: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VelvitixToolbarIconButton(
            R.drawable.ic_back,
            stringResource(R.string.work_schedule_back_action),
            onBack,
        )
        Text(
            text = stringResource(R.string.work_schedule_title),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = VelvitixSpacing.small)
                .testTag("work-schedule-title")
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (showAdd) {
            VelvitixToolbarIconButton(
                R.drawable.ic_add,
                stringResource(R.string.work_schedule_new_action),
                onAddVersion,
                modifier = Modifier.testTag("work-schedule-toolbar-add"),
            )
        } else {
            // When add is hidden, this touch-target-sized slot keeps the row's end occupied, so
            // the weighted title keeps a stable width and its centred text does not shift.
            Spacer(Modifier.size(MIN_TOUCH_TARGET))
        }
    }
}

/** Editor top bar with a close action and a save action that reports saving progress. */
@Composable
private fun WorkScheduleEditorTopBar(
    canSave: Boolean,
    isSaving: Boolean,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    val saveText =
        stringResource(
            if (isSaving) {
                R.string.work_schedule_editor_saving
            } else {
                R.string.work_schedule_editor_save_action
            },
        )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VelvitixToolbarIconButton(
            R.drawable.ic_close,
            stringResource(R.string.work_schedule_editor_cancel_action),
            onClose,
            enabled = !isSaving,
        )
        Text(
            text = stringResource(R.string.work_schedule_title),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = VelvitixSpacing.small)
                .testTag("work-schedule-editor-title")
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        VelvitixToolbarSaveButton(
            R.drawable.ic_check,
            null,
            onSave,
            Modifier
                .testTag("work-schedule-editor-save")
                .semantics { contentDescription = saveText },
            canSave,
            isSaving,
            false,
        )
    }
}

private fun MutableState<Boolean>.isOpen(): Boolean = value

private fun MutableState<Boolean>.setOpen(open: Boolean) {
    value = open
}

private fun MutableState<String?>.currentText(): String? = value

private fun MutableState<String?>.currentTime(): String? = value

private fun MutableState<Boolean>.currentConfirmation(): Boolean = value

private fun MutableState<Boolean>.setConfirmation(confirmed: Boolean) {
    value = confirmed
}

/** Closes the date picker and applies the selected date. */
private fun onDateSelected(
    onSelect: (ScheduleDate) -> Unit,
    dialogOpen: MutableState<Boolean>,
    selected: ScheduleDate,
) {
    // The dialog is closed before the callback runs, so it is already dismissed even if the
    // callback throws.
    dialogOpen.setOpen(false)
    onSelect(selected)
}

/**
 * Clears the pending editor text and time, then passes the picked time to the create
 * callback when [isNew] is set, or to the update callback otherwise.
 */
private fun onTimePicked(
    onCreate: (Weekday, IntervalKind, Int) -> Unit,
    target: WorkScheduleTimePickerTarget,
    onUpdate: (Weekday, IntervalKind, Int) -> Unit,
    editorText: MutableState<String?>,
    editorTime: MutableState<String?>,
    isNew: MutableState<Boolean>,
    selected: Int,
) {
    // Pending text and time are cleared before either callback runs, so the callbacks never see
    // the old editor values.
    setEditorText(editorText, null)
    setEditorTime(editorTime, null)
    // The flag is only read here, not reset, so it still holds its value for the next pick.
    if (isNew.currentConfirmation()) {
        onCreate(target.weekday, target.interval.id, selected)
    } else {
        onUpdate(target.weekday, target.interval.id, selected)
    }
}
