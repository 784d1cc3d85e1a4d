/*
 * Renders the service editor: a top bar with close and save actions, then a body chosen by the
 * ServiceEditorUiState variant, plus a modal bottom sheet for picking a duration. The body is a
 * spinner, a load-failure message with an optional retry, or the editable form. The screen holds
 * no state of its own: every edit, open, select, dismiss, retry and save goes up as a callback,
 * and the fields and picker only show what the next state carries in Ready's draft. The duration
 * sheet exists only while a Ready state has isDurationPickerVisible set. Its toolbar picks a
 * single-row or stacked layout from the font scale and the available width.
 */
package app.velvitix.feature.services.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormFieldRow
import app.velvitix.core.designsystem.VelvitixFormRowDivider
import app.velvitix.core.designsystem.VelvitixFormValueRow
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.VelvitixToolbarSaveButton

/**
 * The editor column is capped at this width and centred by the outer Box, so on wide windows the
 * form does not span the whole screen.
 */
private val EDITOR_MAX_WIDTH = 760.dp
private val TOP_BAR_HEIGHT = 56.dp
/**
 * Font scale at or above which the picker toolbar widens its action slots. Below
 * PICKER_STACKED_WIDTH_THRESHOLD it also stacks the title above the confirm button. For example,
 * fontScale 1.3 keeps the row, and 1.5 on a 400dp wide sheet stacks.
 */
private const val PICKER_STACKED_FONT_SCALE = 1.5f
/**
 * Used here as the minimum height of the confirm button's box in the stacked picker toolbar.
 */
internal val MIN_TOUCH_TARGET = 48.dp
/**
 * Upper bound for the picker sheet's column; the toolbar and divider take their share and the
 * option list gets the rest through weight(1f).
 */
private val PICKER_SHEET_CONTENT_HEIGHT = 320.dp
private val PICKER_TOP_BAR_HEIGHT = 56.dp
/**
 * Width of each side slot in the single-row toolbar. Both the leading spacer and the confirm box
 * use the same value so the title stays centred between them.
 */
private val PICKER_ACTION_SLOT_WIDTH = 104.dp
private val PICKER_LARGE_FONT_ACTION_SLOT_WIDTH = 144.dp
private val PICKER_STACKED_WIDTH_THRESHOLD = 480.dp

/**
 * Stateless entry point: it derives the title mode from any state variant and reads the save flags
 * only from Ready. It then chooses a body per variant and overlays the duration sheet when Ready
 * asks for it.
 */
@Composable
fun ServiceEditorScreen(
    state: ServiceEditorUiState,
    onClose: () -> Unit,
    onRetryLoad: () -> Unit,
    onTitleChange: (String) -> Unit,
    onOpenDurationPicker: () -> Unit,
    onDurationSelected: (Int) -> Unit,
    onDismissDurationPicker: () -> Unit,
    onPriceChange: (String) -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val mode = state.modeOrCreate()
    // Null for every non-Ready state, so canSave and isSaving fall back to false and the save
    // button stays disabled while loading or after a load failure.
    val ready = state as? ServiceEditorUiState.Ready

    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("service-editor-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Only horizontal and top insets are applied here. Bottom insets are left to each body,
        // which adds navigation-bar padding itself (and IME padding in the form's case).
        Column(
            modifier = Modifier
                .widthIn(max = EDITOR_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(
                        WindowInsetsSides.Horizontal + WindowInsetsSides.Top,
                    ),
                ),
        ) {
            ServiceEditorTopBar(
                mode = mode,
                canSave = ready?.canSave == true,
                isSaving = ready?.isSaving == true,
                onClose = onClose,
                onSave = onSave,
            )

            // Exhaustive over the sealed state. Inactive is shown exactly like Loading, so a state
            // that has not yet started loading still gets a spinner.
            when (state) {
                ServiceEditorUiState.Inactive,
                is ServiceEditorUiState.Loading,
                -> ServiceEditorLoadingState()

                is ServiceEditorUiState.LoadFailed -> ServiceEditorLoadFailureState(
                    failure = state.failure,
                    onRetry = onRetryLoad,
                )

                is ServiceEditorUiState.Ready -> ServiceEditorForm(
                    state = state,
                    onTitleChange = onTitleChange,
                    onOpenDurationPicker = onOpenDurationPicker,
                    onPriceChange = onPriceChange,
                )
            }
        }
    }

    // Selection and dismissal only go out through callbacks. The sheet stays in composition until
    // the caller clears isDurationPickerVisible in a new state.
    if (ready?.isDurationPickerVisible == true) {
        ServiceDurationPickerSheet(
            selectedDurationMinutes = ready.draft.defaultDurationMinutes,
            onDurationSelected = onDurationSelected,
            onDismiss = onDismissDurationPicker,
        )
    }
}

/**
 * Close is disabled while a save is in progress. Save is enabled only by canSave and shows its
 * busy state during isSaving; both flags are false outside Ready.
 */
@Composable
private fun ServiceEditorTopBar(
    mode: ServiceEditorMode,
    canSave: Boolean,
    isSaving: Boolean,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics block below.
    val saveLabel = stringResource(R.string.service_editor_save_action)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_close,
            contentDescription = stringResource(R.string.service_editor_cancel_action),
            onClick = onClose,
            enabled = !isSaving,
        )
        // Weighted so the title takes whatever width the two buttons leave, centred and wrapped to
        // at most two lines.
        Text(
            text = stringResource(
                if (mode == ServiceEditorMode.Create) {
                    R.string.service_editor_create_title
                } else {
                    R.string.service_editor_edit_title
                },
            ),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = VelvitixSpacing.small)
                .testTag("service-editor-title")
                .semantics { heading() },
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = MaterialTheme.typography.titleLarge,
        )
        // The icon gets no description. Instead the button modifier carries the save label in
        // semantics, so the accessible name sits on the clickable element.
        VelvitixToolbarSaveButton(
            iconRes = R.drawable.ic_check,
            contentDescription = null,
            onClick = onSave,
            modifier = Modifier
                .testTag("service-editor-save")
                .semantics { contentDescription = saveLabel },
            enabled = canSave,
            busy = isSaving,
        )
    }
}

/**
 * Lays out the title, duration and price rows in one card, with an optional message card below.
 * All inputs are disabled while isSaving is true, so the draft cannot change during a save.
 */
@Composable
private fun ServiceEditorForm(
    state: ServiceEditorUiState.Ready,
    onTitleChange: (String) -> Unit,
    onOpenDurationPicker: () -> Unit,
    onPriceChange: (String) -> Unit,
) {
    // The enum mapping is exhaustive, so adding a validation message value will not compile until
    // it gets a string here.
    val validation = state.validationMessage?.let { message ->
        stringResource(
            when (message) {
                ServiceEditorValidationMessage.INVALID_PRICE -> R.string.service_editor_invalid_price
                ServiceEditorValidationMessage.SAVE_FAILED -> R.string.service_editor_save_failure
            },
        )
    }
    // navigationBarsPadding and imePadding keep the last items reachable above the system bars and
    // the on-screen keyboard. The larger bottom content padding adds extra room after the last
    // card.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("service-editor-form")
            .navigationBarsPadding()
            .imePadding(),
        contentPadding = PaddingValues(
            start = VelvitixSpacing.large,
            top = VelvitixSpacing.large,
            end = VelvitixSpacing.large,
            bottom = VelvitixSpacing.jumbo,
        ),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        item {
            Spacer(modifier = Modifier.height(VelvitixSpacing.xSmall))
        }

        item {
            VelvitixFormCard {
                VelvitixFormFieldRow(
                    label = stringResource(R.string.service_editor_title_label),
                    value = state.draft.title,
                    onValueChange = onTitleChange,
                    placeholder = stringResource(R.string.service_editor_title_hint),
                    enabled = !state.isSaving,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                    ),
                    modifier = Modifier.testTag("service-title-field"),
                )
                VelvitixFormRowDivider()
                ServiceDurationRow(
                    durationMinutes = state.draft.defaultDurationMinutes,
                    enabled = !state.isSaving,
                    onClick = onOpenDurationPicker,
                )
                VelvitixFormRowDivider()
                // The price field uses a decimal keyboard. Its raw text goes straight to
                // onPriceChange, and parsing is left to whoever builds the next state.
                VelvitixFormFieldRow(
                    label = stringResource(R.string.service_editor_price_label),
                    value = state.draft.priceText,
                    onValueChange = onPriceChange,
                    placeholder = stringResource(R.string.service_editor_price_hint),
                    enabled = !state.isSaving,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    error = validation.takeIf {
                        state.validationMessage == ServiceEditorValidationMessage.INVALID_PRICE
                    },
                    modifier = Modifier.testTag("service-price-field"),
                )
            }
        }

        item {
            Spacer(modifier = Modifier.height(VelvitixSpacing.xSmall))
        }

        // Any validation message, INVALID_PRICE included, also gets this card, so an invalid price
        // is reported both inline and here. The polite live region makes screen readers announce
        // the text when it appears.
        if (validation != null) {
            item {
                VelvitixFormCard(
                    modifier = Modifier
                        .testTag("service-editor-validation")
                        .semantics { liveRegion = LiveRegionMode.Polite },
                ) {
                    Text(
                        text = validation,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(VelvitixSpacing.large),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }
}

/**
 * Shows the draft's minutes through a formatted string resource, with the number as the format
 * argument (for example 45). Tapping only calls onClick; opening the picker depends on the
 * caller's next state.
 */
@Composable
private fun ServiceDurationRow(
    durationMinutes: Int,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    VelvitixFormValueRow(
        label = stringResource(R.string.service_editor_duration_label),
        value = stringResource(R.string.service_editor_duration_value, durationMinutes),
        modifier = Modifier.testTag("service-duration-button"),
        enabled = enabled,
        onClick = onClick,
        actionLabel = stringResource(R.string.service_editor_duration_action),
        supportingText = stringResource(R.string.service_editor_duration_hint),
    )
}

/**
 * Bottom sheet listing duration options, with the list pre-scrolled near the current selection and
 * a toolbar whose confirm button only dismisses.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ServiceDurationPickerSheet(
    selectedDurationMinutes: Int,
    onDurationSelected: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Options are rebuilt only when the selection changes. For the start index, a selection at
    // list index 5 gives 3, index 1 gives 0, and a value missing from the list (indexOf returns
    // -1) is coerced to 0. rememberLazyListState uses the initial index only when its state is
    // first created, so a later change of selection does not scroll the list again.
    val options = remember(selectedDurationMinutes) {
        serviceDurationOptions(selectedDurationMinutes)
    }
    // Start scrolled so that a couple of options above the selected one stay visible.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex =
            (options.indexOf(selectedDurationMinutes).coerceAtLeast(0) - 2)
                .coerceAtLeast(0),
    )

    ModalBottomSheet(onDismissRequest = onDismiss) {
        // heightIn caps the column and fillMaxHeight then fills up to that cap, which gives the
        // weighted list a bounded height to scroll within.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = PICKER_SHEET_CONTENT_HEIGHT)
                .fillMaxHeight(),
        ) {
            ServiceDurationPickerToolbar(onDismiss = onDismiss)
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .testTag("service-duration-options"),
                state = listState,
                contentPadding = PaddingValues(vertical = VelvitixSpacing.small),
            ) {
                serviceDurationItems(
                    durations = options,
                    selectedDurationMinutes = selectedDurationMinutes,
                    onDurationSelected = onDurationSelected,
                )
            }
        }
    }
}

/**
 * Chooses between two layouts using the font scale and the maxWidth that BoxWithConstraints
 * supplies. At normal scale, or at a large scale on a width of 480dp or more, it draws one row: a
 * blank slot, the centred title, then the confirm slot. At a large scale on a narrower sheet it
 * stacks the full-width title above a right-aligned confirm button. For example, fontScale 1.5 at
 * 600dp gives a row with 144dp slots, and at 400dp gives the stacked form with a 144dp button.
 */
@Composable
fun ServiceDurationPickerToolbar(onDismiss: () -> Unit) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = PICKER_TOP_BAR_HEIGHT),
    ) {
        val largeFont =
            LocalDensity.current.fontScale >= PICKER_STACKED_FONT_SCALE
        val actionSlotWidth = if (largeFont) {
            PICKER_LARGE_FONT_ACTION_SLOT_WIDTH
        } else {
            PICKER_ACTION_SLOT_WIDTH
        }

        if (largeFont && maxWidth < PICKER_STACKED_WIDTH_THRESHOLD) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = VelvitixSpacing.large,
                        vertical = VelvitixSpacing.xSmall,
                    ),
            ) {
                ServiceDurationPickerTitle(
                    modifier = Modifier.fillMaxWidth(),
                )
                // The box keeps the confirm button at least MIN_TOUCH_TARGET tall and pushes it to
                // the end edge under the title.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = MIN_TOUCH_TARGET),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    ServiceDurationPickerConfirm(
                        onDismiss = onDismiss,
                        modifier = Modifier.width(actionSlotWidth),
                    )
                }
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = VelvitixSpacing.large),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This empty slot mirrors the confirm box's width on the other side, so the
                // weighted title is centred across the whole sheet rather than in the leftover
                // space.
                Spacer(modifier = Modifier.width(actionSlotWidth))
                ServiceDurationPickerTitle(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = VelvitixSpacing.small),
                )
                Box(
                    modifier = Modifier.width(actionSlotWidth),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    ServiceDurationPickerConfirm(
                        onDismiss = onDismiss,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * Reuses the duration field's label as the sheet heading, centred and limited to two lines.
 */
@Composable
private fun ServiceDurationPickerTitle(modifier: Modifier = Modifier) {
    Text(
        text = stringResource(R.string.service_editor_duration_label),
        modifier = modifier
            .testTag("service-duration-picker-title")
            .semantics { heading() },
        textAlign = TextAlign.Center,
        maxLines = 2,
        style = MaterialTheme.typography.titleLarge,
    )
}

/**
 * Passes no duration and only reports a dismissal. Its narrow horizontal padding lets the label
 * use most of the fixed slot width it is given.
 */
@Composable
private fun ServiceDurationPickerConfirm(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TextButton(
        onClick = onDismiss,
        modifier = modifier.testTag("service-duration-picker-confirm"),
        contentPadding = PaddingValues(horizontal = VelvitixSpacing.xSmall),
    ) {
        Text(
            text = stringResource(R.string.service_editor_duration_confirm),
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun ServiceEditorLoadingState() {
    // Resolved outside the semantics block because stringResource cannot be called inside it.
    val loadingContentDescription = stringResource(R.string.service_editor_loading)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("service-editor-loading")
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.semantics {
                contentDescription = loadingContentDescription
            },
        )
    }
}

/**
 * Maps each load failure to a title and a message. Only INVALID_STORED_DATA and DATABASE_READ
 * offer retry, so NOT_FOUND and ARCHIVED_SERVICE show text without a button.
 */
@Composable
private fun ServiceEditorLoadFailureState(
    failure: ServiceEditorLoadFailure,
    onRetry: () -> Unit,
) {
    val retryable = failure == ServiceEditorLoadFailure.INVALID_STORED_DATA ||
        failure == ServiceEditorLoadFailure.DATABASE_READ
    // Both mappings are exhaustive whens, so a new failure value must be given strings here before
    // the code compiles. The two retryable failures share one title and one message.
    val title = when (failure) {
        ServiceEditorLoadFailure.NOT_FOUND -> R.string.service_editor_not_found_title
        ServiceEditorLoadFailure.ARCHIVED_SERVICE ->
            R.string.service_editor_archived_title
        ServiceEditorLoadFailure.INVALID_STORED_DATA,
        ServiceEditorLoadFailure.DATABASE_READ -> R.string.service_editor_load_failure_title
    }
    val message = when (failure) {
        ServiceEditorLoadFailure.NOT_FOUND -> R.string.service_editor_not_found_message
        ServiceEditorLoadFailure.ARCHIVED_SERVICE ->
            R.string.service_editor_archived_message
        ServiceEditorLoadFailure.INVALID_STORED_DATA,
        ServiceEditorLoadFailure.DATABASE_READ -> R.string.service_editor_load_failure_message
    }

    // A one-item LazyColumn centres the content when it fits and lets it scroll when large fonts
    // make it taller than the screen.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("service-editor-load-error")
            .navigationBarsPadding(),
        contentPadding = PaddingValues(VelvitixSpacing.jumbo),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item {
            Column(
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(title),
                    modifier = Modifier.semantics { heading() },
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = stringResource(message),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (retryable) {
                    Button(
                        onClick = onRetry,
                        modifier = Modifier.padding(top = VelvitixSpacing.small),
                    ) {
                        Text(text = stringResource(R.string.retry_action))
                    }
                }
            }
        }
    }
}

/**
 * Inactive carries no mode and is shown as Create. Every other variant reports the mode it was
 * built with.
 */
private fun ServiceEditorUiState.modeOrCreate(): ServiceEditorMode =
    when (this) {
        ServiceEditorUiState.Inactive -> ServiceEditorMode.Create
        is ServiceEditorUiState.Loading -> mode
        is ServiceEditorUiState.LoadFailed -> mode
        is ServiceEditorUiState.Ready -> mode
    }
