package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.Locale
import java.util.UUID

private val SCREEN_MAX_WIDTH = 760.dp
/**
 * Minutes in a day, 24 × 60 = 1440, so valid values run from 0 through 1439.
 */
private val MINUTE_OF_DAY_RANGE = 0 until 1440

@Composable
fun ScheduleDayOverrideScreen(
    state: ScheduleDayOverrideEditorUiState,
    locale: Locale,
    is24Hour: Boolean,
    onClose: () -> Unit,
    onRetryLoad: () -> Unit,
    onModeChange: (ScheduleDayOverrideMode) -> Unit,
    onIntervalStartChange: (UUID, Int) -> Unit,
    onIntervalEndChange: (UUID, Int) -> Unit,
    onRequestMakeEndEditable: (UUID) -> Unit,
    onAddInterval: () -> Unit,
    onDeleteInterval: (UUID) -> Unit,
    onSave: () -> Unit,
    onConfirmConflicts: () -> Unit,
    onDismissConflicts: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Interval whose time is being picked, and whether its end (rather than its start) is picked.
    var editingIntervalIdText by rememberSaveable {
        // Held as text so it is kept through recreation; null means no time picker is open.
        mutableStateOf<String?>(null)
    }
    var editingEndMinute by rememberSaveable { mutableStateOf(false) }
    val readyState = state as? ScheduleDayOverrideEditorUiState.Ready

    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("schedule-day-override-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Only the top and side insets are padded here; the bottom inset is not applied.
        Column(
            modifier = Modifier
                .widthIn(max = SCREEN_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top),
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ScheduleDayOverrideTopBar(
                canSave = readyState?.canSave == true,
                isSaving = readyState?.isSaving == true,
                canClose = readyState?.isSaving != true && readyState?.isSaved != true,
                onClose = onClose,
                onSave = onSave,
            )
            when (state) {
                ScheduleDayOverrideEditorUiState.Loading -> ScheduleDayOverrideLoading()
                ScheduleDayOverrideEditorUiState.Error -> ScheduleDayOverrideError(onRetryLoad)
                is ScheduleDayOverrideEditorUiState.Ready -> ScheduleDayOverrideForm(
                    state = state,
                    locale = locale,
                    is24Hour = is24Hour,
                    onModeChange = onModeChange,
                    onIntervalEditToggle = { intervalId: UUID, isEnd: Boolean ->
                        editingIntervalIdText = intervalId.toString()
                        editingEndMinute = isEnd
                    },
                    onRequestMakeEndEditable = onRequestMakeEndEditable,
                    onAddInterval = onAddInterval,
                    onDeleteInterval = onDeleteInterval,
                )
            }
        }
    }

    // Looked up again on each recomposition, so the picker shows only while the current Ready
    // draft still yields an interval for this id.
    val editingInterval = readyState?.draft?.intervals?.intervalOrNull(editingIntervalIdText)
    val editingMinute = editingInterval?.let {
        if (editingEndMinute) it.endMinute else it.startMinute
    }
    // A minute outside 0..1439 opens no picker. For example, an end of 1440 leaves the dialog
    // hidden while the id stays set.
    if (editingInterval != null && editingMinute != null && editingMinute in MINUTE_OF_DAY_RANGE) {
        ScheduleDayOverrideTimePickerDialog(
            minuteOfDay = editingMinute,
            isEndMinute = editingEndMinute,
            is24Hour = is24Hour,
            onConfirm = { selected: Int ->
                if (editingEndMinute) {
                    onIntervalEndChange(editingInterval.clientId, selected)
                } else {
                    onIntervalStartChange(editingInterval.clientId, selected)
                }
                editingIntervalIdText = null
            },
            onDismiss = { editingIntervalIdText = null },
        )
    }

    // The dialog stays up as long as the state lists conflicts. Closing it depends on a state
    // update that empties the list.
    if (readyState != null && readyState.conflictDescriptions.isNotEmpty()) {
        ScheduleDayOverrideConflictDialog(
            conflicts = readyState.conflictDescriptions,
            onConfirm = onConfirmConflicts,
            onDismiss = onDismissConflicts,
        )
    }
}
