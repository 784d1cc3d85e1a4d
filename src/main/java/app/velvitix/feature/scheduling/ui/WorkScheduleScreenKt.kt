package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import app.velvitix.core.designsystem.VelvitixFormSectionLabel
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.feature.scheduling.R
import java.util.Locale
import java.util.UUID

// Editor form: effective date header, explanation, a heading and day editor per
// weekday in sort order, then the validation or operation error message.
@Composable
private fun WorkScheduleEditorForm(
    state: WorkScheduleEditorUiState.Ready,
    locale: Locale,
    is24Hour: Boolean,
    onOpenEffectiveDate: () -> Unit,
    onDayEnabledChange: (ScheduleWeekday, Boolean) -> Unit,
    onOpenTime: (ScheduleWeekday, UUID, Boolean) -> Unit,
    onRequestMakeEndEditable: (ScheduleWeekday, UUID) -> Unit,
    onAddInterval: (ScheduleWeekday) -> Unit,
    onDeleteInterval: (ScheduleWeekday, UUID) -> Unit,
) {
    // Re-sorts only when the days list changes. Display order follows sortIndex, not the order of
    // days in the draft.
    val orderedDays = remember(state.draft.days) { state.draft.days.sortedBy { it.weekday.sortIndex } }
    val validationText = workScheduleValidationText(state.validation, locale)
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("work-schedule-editor-form")
            .navigationBarsPadding(),
        contentPadding = PaddingValues(
            start = VelvitixSpacing.large,
            top = VelvitixSpacing.large,
            end = VelvitixSpacing.large,
            bottom = VelvitixSpacing.jumbo,
        ),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        item("effective-date") {
            // Editing is disabled while saving, the same as in the day editors, so the draft
            // cannot change mid-save.
            WorkScheduleEffectiveDateSection(
                date = state.draft.effectiveFrom,
                locale = locale,
                allowsEditing = state.allowsEffectiveDateEditing,
                enabled = !state.isSaving,
                onOpen = onOpenEffectiveDate,
            )
        }
        item("editor-explanation") {
            VelvitixInfoCard(
                title = stringResource(R.string.work_schedule_editor_explanation_title),
                message = stringResource(R.string.work_schedule_editor_explanation),
            )
        }
        orderedDays.forEach { draft ->
            item("${draft.weekday.rawValue}-heading") {
                VelvitixFormSectionLabel(
                    text = scheduleWeekdayTitle(draft.weekday),
                    modifier = Modifier.padding(top = VelvitixSpacing.medium),
                )
            }
            // LazyColumn keys must be unique, so each weekday may appear at most once in the
            // draft. The heading key adds a "-heading" suffix so it never collides with the editor
            // key.
            item(draft.weekday.rawValue) {
                WorkScheduleDayEditor(
                    draft = draft,
                    locale = locale,
                    is24Hour = is24Hour,
                    enabled = !state.isSaving,
                    onDayEnabledChange = { enabled -> onDayEnabledChange(draft.weekday, enabled) },
                    onOpenTime = { intervalId, isStart -> onOpenTime(draft.weekday, intervalId, isStart) },
                    onRequestMakeEndEditable = { intervalId -> onRequestMakeEndEditable(draft.weekday, intervalId) },
                    onAddInterval = { onAddInterval(draft.weekday) },
                    onDeleteInterval = { intervalId -> onDeleteInterval(draft.weekday, intervalId) },
                )
            }
        }
        // The message item exists only when there is text to show, so no empty row takes space.
        if (validationText != null || state.operationErrorMessage != null) {
            item("validation") {
                // An operation error takes precedence over validation text. The guard above means
                // validationText is non-null whenever no operation error exists, so orEmpty never
                // yields an empty message here.
                val message = state.operationErrorMessage ?: validationText.orEmpty()
                val isOperationError = state.operationErrorMessage != null
                Text(
                    text = message,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(VelvitixSpacing.large)
                        .testTag("work-schedule-editor-validation")
                        .semantics {
                            // Polite announces changed messages without interrupting current
                            // speech. The item appears and disappears as errors come and go.
                            liveRegion = LiveRegionMode.Polite
                            // Only operation errors are exposed as error semantics. Validation
                            // text is announced but not flagged as an error.
                            if (isOperationError) error(message)
                        },
                    color = if (isOperationError) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
