package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.VelvitixToolbarSaveButton

@Composable
private fun ScheduleDayOverrideTopBar(
  canSave: Boolean,
  isSaving: Boolean,
  canClose: Boolean,
  onClose: () -> Unit,
  onSave: () -> Unit,
) {
  // Resolved here because stringResource is composable and cannot be called inside the semantics
  // lambda below.
  val saveLabel =
    stringResource(
      if (isSaving) R.string.schedule_day_override_saving else R.string.schedule_day_override_save_action,
    )
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .heightIn(min = TOP_BAR_HEIGHT)
        .padding(horizontal = VelvitixSpacing.xSmall),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Close is gated by canClose, independently of canSave.
    VelvitixToolbarIconButton(
      iconRes = R.drawable.ic_close,
      contentDescription = stringResource(R.string.schedule_day_override_cancel_action),
      onClick = onClose,
      enabled = canClose,
    )
    // weight(1f) gives the title all space between the two buttons, keeping them at the row edges;
    // a long title wraps to two lines, then ellipsizes.
    Text(
      text = stringResource(R.string.schedule_day_override_title),
      modifier =
        Modifier
          .weight(1f)
          .padding(horizontal = VelvitixSpacing.small)
          .testTag("schedule-day-override-title")
          .semantics { heading() },
      textAlign = TextAlign.Center,
      overflow = TextOverflow.Ellipsis,
      maxLines = 2,
      style = MaterialTheme.typography.titleLarge,
    )
    // The button's own description is null so screen readers announce only saveLabel, which
    // switches to the saving text while isSaving is true.
    VelvitixToolbarSaveButton(
      iconRes = R.drawable.ic_check,
      contentDescription = null,
      onClick = onSave,
      enabled = canSave,
      isLoading = isSaving,
      isActive = false,
      modifier =
        Modifier
          .testTag("schedule-day-override-save")
          .semantics { contentDescription = saveLabel },
    )
  }
}

@Composable
private fun ScheduleDayOverrideLoading() {
  // Read outside the semantics lambda for the same reason as saveLabel.
  val loadingLabel = stringResource(R.string.schedule_day_override_loading)
  // The spinner is centred in the area above the navigation bar, not the full screen.
  Box(
    modifier =
      Modifier
        .fillMaxSize()
        .testTag("schedule-day-override-loading")
        .navigationBarsPadding(),
    contentAlignment = Alignment.Center,
  ) {
    CircularProgressIndicator(
      modifier = Modifier.semantics { contentDescription = loadingLabel },
    )
  }
}

private fun readString(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun readBoolean(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun writeBoolean(
  state: androidx.compose.runtime.MutableState<Boolean>,
  value: Boolean,
) {
  state.value = value
}

// Clears the pending selection, then forwards the picked value for the draft
// to one of two callbacks depending on the flag.
private fun onIntervalValuePicked(
  whenFlagSet: (String, Int) -> Unit,
  draft: ScheduleIntervalDraft,
  otherwise: (String, Int) -> Unit,
  selection: MutableState<String>,
  flag: MutableState<Boolean>,
  value: Int,
) {
  writeString(selection, null)
  if (readBoolean(flag)) {
    whenFlagSet(draft.id, value)
  } else {
    otherwise(draft.id, value)
  }
}

/**
 * Minimum height only, so the row can grow when the title wraps to two lines instead of clipping
 * it.
 */
private val TOP_BAR_HEIGHT = 56.dp
