/*
 * Renders the package editor from a sealed UI state. A top bar with close and save is always
 * shown; below it sits either a centered status message (loading, not found, archived, load
 * failure with retry) or, for the Ready state, a scrolling form. These functions hold no editable
 * values themselves: each edit goes out through a callback, and the next state passed in decides
 * what is drawn. The Ready state's validation value picks which field shows an inline error and
 * also adds a summary card. Its datePickerField decides whether a date picker dialog is drawn over
 * everything.
 */
package app.velvitix.feature.packages.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormActionRow
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormFieldRow
import app.velvitix.core.designsystem.VelvitixFormRow
import app.velvitix.core.designsystem.VelvitixFormRowDivider
import app.velvitix.core.designsystem.VelvitixFormSection
import app.velvitix.core.designsystem.VelvitixFormValueRow
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.VelvitixToolbarSaveButton
import app.velvitix.core.designsystem.VelvitixUnitsStepper
import app.velvitix.core.domain.DomainValueLimits
import app.velvitix.core.presentation.money.RubleAmountFormatter

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Entry composable; every parameter after state is a callback, so the caller owns all changes. The
 * top bar reads Ready-only flags through a nullable cast, so it works in every state.
 * onOpenClientPicker is optional; when it is null the client row is never clickable.
 */
@Composable
fun ClientPackageEditorScreen(
    state: ClientPackageEditorUiState,
    locale: Locale,
    onClose: () -> Unit,
    onRetryLoad: () -> Unit,
    onTitleChange: (String) -> Unit,
    onPriceChange: (String) -> Unit,
    onDecreaseUnits: () -> Unit,
    onIncreaseUnits: () -> Unit,
    onSetDateEnabled: (ClientPackageEditorDateField, Boolean) -> Unit,
    onOpenDate: (ClientPackageEditorDateField) -> Unit,
    onSelectDate: (LocalDate) -> Unit,
    onDismissDate: () -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenClientPicker: (() -> Unit)? = null,
) {
    // Null for every non-Ready state. Lets the top bar and the dialog below read Ready fields
    // without repeating the when branch.
    val readyState = state as? ClientPackageEditorUiState.Ready
    // Top-center alignment keeps the width-capped column centered on wide screens while the
    // background still fills the whole window.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("package-editor-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Only the horizontal and top safe-drawing insets are applied here. The form applies
        // navigation-bar and IME padding itself, so the scrolling list handles the bottom. The
        // message states get no bottom inset.
        Column(
            modifier = Modifier
                .widthIn(max = EDITOR_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(
                        WindowInsetsSides.Horizontal + WindowInsetsSides.Top,
                    ),
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The `== true` comparisons turn a null readyState into false, so save is disabled and
            // not busy in every non-Ready state.
            ClientPackageEditorTopBar(
                canSave = readyState?.canSave == true,
                isSaving = readyState?.isSaving == true,
                onClose = onClose,
                onSave = onSave,
            )
            // The when is exhaustive over the state type. Inactive and Loading share one spinner
            // message, and only Failed offers a retry action.
            when (state) {
                ClientPackageEditorUiState.Inactive,
                is ClientPackageEditorUiState.Loading,
                -> ClientPackageEditorMessage(
                    message = stringResource(R.string.package_editor_loading),
                    showProgress = true,
                )

                is ClientPackageEditorUiState.NotFound -> ClientPackageEditorMessage(
                    message = stringResource(R.string.package_editor_not_found),
                )

                is ClientPackageEditorUiState.Archived -> ClientPackageEditorMessage(
                    message = stringResource(R.string.package_editor_archived),
                )

                is ClientPackageEditorUiState.Failed -> ClientPackageEditorMessage(
                    message = stringResource(R.string.package_editor_load_failed),
                    action = stringResource(R.string.package_editor_retry),
                    onAction = onRetryLoad,
                )

                is ClientPackageEditorUiState.Ready -> {
                    // The form is composed only for Ready, so it can read the draft and validation
                    // fields directly.
                    ClientPackageEditorForm(
                        ready = state,
                        locale = locale,
                        onTitleChange = onTitleChange,
                        onPriceChange = onPriceChange,
                        onDecreaseUnits = onDecreaseUnits,
                        onIncreaseUnits = onIncreaseUnits,
                        onSetDateEnabled = onSetDateEnabled,
                        onOpenDate = onOpenDate,
                        onOpenClientPicker = onOpenClientPicker,
                    )
                }
            }
        }
    }

    // The dialog is composed after the Box, outside the width-capped column. It appears only when
    // the state is Ready and names a field to pick.
    val datePickerField = readyState?.datePickerField
    if (readyState != null && datePickerField != null) {
        // The dialog title uses the same label as the field's row. When the draft has no date for
        // that field yet, the picker opens on readyState.today.
        ClientPackageEditorDatePickerDialog(
            title = packageDateLabel(datePickerField),
            selectedDate = readyState.draft.date(datePickerField) ?: readyState.today,
            onDismiss = onDismissDate,
            onSelect = onSelectDate,
        )
    }
}

/**
 * Close, a centered title and save in one row at least TOP_BAR_HEIGHT tall.
 */
@Composable
private fun ClientPackageEditorTopBar(
    canSave: Boolean,
    isSaving: Boolean,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Close is disabled while a save is in progress, so the screen cannot be dismissed
        // mid-save from this button.
        VelvitixToolbarIconButton(
            R.drawable.ic_close,
            stringResource(R.string.package_editor_cancel_action),
            onClose,
            enabled = !isSaving,
        )
        // The weight makes the title take all the space between the two buttons. The heading
        // semantics mark it as a heading for accessibility navigation, and long titles wrap to two
        // lines, then ellipsize.
        Text(
            text = stringResource(R.string.package_editor_title),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = VelvitixSpacing.small)
                .testTag("package-editor-title")
                .semantics { heading() },
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.titleLarge,
        )
        // The string is resolved here because the semantics block below is not a composable scope
        // and cannot call stringResource.
        val saveDescription = stringResource(R.string.package_editor_create_action)
        // The built-in description is null and the semantics modifier supplies one instead.
        // enabled follows canSave, and busy reflects isSaving.
        VelvitixToolbarSaveButton(
            R.drawable.ic_check,
            contentDescription = null,
            enabled = canSave,
            busy = isSaving,
            onClick = onSave,
            modifier = Modifier
                .testTag("package-editor-save")
                .semantics { contentDescription = saveDescription },
        )
    }
}

/**
 * Builds the Ready form as a lazy list with these sections in order: the package fields, a price
 * footer, the three optional dates, and, when needed, a validation card and a saving indicator.
 */
@Composable
private fun ClientPackageEditorForm(
    ready: ClientPackageEditorUiState.Ready,
    locale: Locale,
    onTitleChange: (String) -> Unit,
    onPriceChange: (String) -> Unit,
    onDecreaseUnits: () -> Unit,
    onIncreaseUnits: () -> Unit,
    onSetDateEnabled: (ClientPackageEditorDateField, Boolean) -> Unit,
    onOpenDate: (ClientPackageEditorDateField) -> Unit,
    onOpenClientPicker: (() -> Unit)?,
) {
    // Both formatters are remembered per locale, so they are rebuilt only when the locale changes,
    // not on every keystroke.
    val amountFormatter = remember(locale) { RubleAmountFormatter(locale) }
    val dateFormatter = remember(locale) {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
    }
    // Resolved once. The same text serves as the inline error of the matching field and as the
    // body of the summary card.
    val validationMessage = ready.validation?.let { packageEditorValidationMessage(it) }
    // When a per-unit price is known, the priced footer shows it in compact form. When it is null,
    // the unpriced footer is shown instead.
    val priceFooter = ready.pricePerUnitMinor?.let { perUnit ->
        stringResource(R.string.package_editor_footer_priced, amountFormatter.compact(perUnit))
    } ?: stringResource(R.string.package_editor_footer_unpriced)

    // Navigation-bar and IME padding on the list let the last items scroll above the keyboard. The
    // larger bottom content padding adds room after the final item.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("package-editor-form")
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
            VelvitixFormSection(title = stringResource(R.string.package_editor_package_section))
        }
        item {
            VelvitixFormCard {
                // takeIf passes the picker callback only when the package is general and input is
                // accepted; otherwise onClick is null. Without a client, the row shows the
                // choose-client prompt as its value.
                VelvitixFormValueRow(
                    label = stringResource(R.string.package_editor_client_label),
                    value = ready.client?.name ?: stringResource(R.string.package_editor_choose_client),
                    modifier = Modifier.testTag("package-editor-client"),
                    onClick = onOpenClientPicker.takeIf { ready.isGeneral && ready.acceptsInput },
                )
            }
        }
        item {
            VelvitixFormCard {
                // The title field shows the message inline only for TITLE_REQUIRED. Other
                // validation values leave it without an error.
                VelvitixFormFieldRow(
                    label = stringResource(R.string.package_editor_name_label),
                    value = ready.draft.title,
                    onValueChange = onTitleChange,
                    placeholder = stringResource(R.string.package_editor_name_hint),
                    enabled = ready.acceptsInput,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    error = validationMessage.takeIf { ready.validation == ClientPackageEditorValidation.TITLE_REQUIRED },
                    modifier = Modifier.testTag("package-title-field"),
                )
                VelvitixFormRowDivider()
                // The stepper's bounds come from the domain limits inside PackageEditorUnitsRow,
                // not from the state.
                PackageEditorUnitsRow(
                    units = ready.draft.totalUnits,
                    enabled = ready.acceptsInput,
                    onDecrease = onDecreaseUnits,
                    onIncrease = onIncreaseUnits,
                )
                VelvitixFormRowDivider()
                // The raw price text is shown exactly as typed, with a decimal keyboard. The
                // inline error appears only for INVALID_PRICE.
                VelvitixFormFieldRow(
                    label = stringResource(R.string.package_editor_price_label),
                    value = ready.draft.priceText,
                    onValueChange = onPriceChange,
                    placeholder = stringResource(R.string.package_editor_price_hint),
                    enabled = ready.acceptsInput,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    error = validationMessage.takeIf { ready.validation == ClientPackageEditorValidation.INVALID_PRICE },
                    modifier = Modifier.testTag("package-price-field"),
                )
            }
        }
        // The footer is padded to line up with the card contents instead of the card edges.
        item {
            Text(
                text = priceFooter,
                modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        item {
            VelvitixFormSection(title = stringResource(R.string.package_editor_dates_section))
        }
        // Three fixed rows in the order purchase, start, expiry. Each row swaps between an add
        // action and a set value depending on whether its draft date is null.
        item {
            VelvitixFormCard {
                PackageEditorOptionalDateRow(
                    field = ClientPackageEditorDateField.PURCHASED_AT,
                    date = ready.draft.purchasedAt,
                    formatter = dateFormatter,
                    enabled = ready.acceptsInput,
                    onSetDateEnabled = onSetDateEnabled,
                    onOpenDate = onOpenDate,
                )
                VelvitixFormRowDivider()
                PackageEditorOptionalDateRow(
                    field = ClientPackageEditorDateField.STARTS_AT,
                    date = ready.draft.startsAt,
                    formatter = dateFormatter,
                    enabled = ready.acceptsInput,
                    onSetDateEnabled = onSetDateEnabled,
                    onOpenDate = onOpenDate,
                )
                VelvitixFormRowDivider()
                PackageEditorOptionalDateRow(
                    field = ClientPackageEditorDateField.EXPIRES_AT,
                    date = ready.draft.expiresAt,
                    formatter = dateFormatter,
                    enabled = ready.acceptsInput,
                    onSetDateEnabled = onSetDateEnabled,
                    onOpenDate = onOpenDate,
                )
            }
        }
        // The card shows for any validation value. It is the only place INVALID_DATE_RANGE,
        // CREATE_FAILED and SAVE_FAILED appear, since no field shows those inline.
        if (validationMessage != null) {
            item {
                // A local copy of the smart-cast, non-null message for the semantics lambda to
                // capture.
                val errorDescription = validationMessage
                VelvitixFormCard(
                    modifier = Modifier
                        .testTag("package-editor-validation")
                        .semantics {
                            // A polite live region makes accessibility services announce the card
                            // when it appears or changes, without cutting off current speech.
                            liveRegion = LiveRegionMode.Polite
                            // Marks the card's semantics as an error carrying the message text.
                            error(errorDescription)
                        },
                ) {
                    Text(
                        text = validationMessage,
                        modifier = Modifier.padding(VelvitixSpacing.large),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // While saving, a spinner message is appended as the last item, below all fields.
        if (ready.isSaving) {
            item {
                ClientPackageEditorMessage(
                    message = stringResource(R.string.package_editor_loading),
                    showProgress = true,
                )
            }
        }
    }
}

/**
 * A centered status block: an optional spinner, the message, and a button only when action text is
 * given. onAction defaults to a no-op, so callers without an action need not pass one.
 */
@Composable
private fun ClientPackageEditorMessage(
    message: String,
    showProgress: Boolean = false,
    action: String? = null,
    onAction: () -> Unit = {},
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(VelvitixSpacing.xxLarge),
        verticalArrangement = Arrangement.spacedBy(
            VelvitixSpacing.large,
            Alignment.CenterVertically,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The spinner is drawn above the text.
        if (showProgress) CircularProgressIndicator()
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        if (action != null) {
            Button(onClick = onAction) { Text(action) }
        }
    }
}

/**
 * A labeled stepper for the package's unit count.
 */
@Composable
private fun PackageEditorUnitsRow(
    units: Int,
    enabled: Boolean,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
) {
    VelvitixFormRow(label = stringResource(R.string.package_editor_units_label)) {
        // units is both the plural quantity and the format argument. For example, 5 picks the
        // resource's form for 5 and inserts "5". The result is given to the stepper as its value
        // description.
        val unitsLabel = pluralStringResource(R.plurals.package_editor_units_value, units, units)
        // Each button is disabled at its bound. At MIN_PACKAGE_UNITS decrease is off; at
        // MAX_PACKAGE_UNITS increase is off. Both are off when input is not accepted.
        VelvitixUnitsStepper(
            value = units,
            valueDescription = unitsLabel,
            decreaseLabel = stringResource(R.string.package_editor_units_decrease),
            increaseLabel = stringResource(R.string.package_editor_units_increase),
            canDecrease = enabled && units > DomainValueLimits.MIN_PACKAGE_UNITS,
            canIncrease = enabled && units < DomainValueLimits.MAX_PACKAGE_UNITS,
            onDecrease = onDecrease,
            onIncrease = onIncrease,
            testTagPrefix = "package-units",
        )
    }
}

/**
 * One optional date row. A null date shows an add action that calls onSetDateEnabled(field, true).
 * A set date shows the formatted value: tapping it calls onOpenDate, and a trailing clear button
 * calls onSetDateEnabled(field, false).
 */
@Composable
private fun PackageEditorOptionalDateRow(
    field: ClientPackageEditorDateField,
    date: LocalDate?,
    formatter: DateTimeFormatter,
    enabled: Boolean,
    onSetDateEnabled: (ClientPackageEditorDateField, Boolean) -> Unit,
    onOpenDate: (ClientPackageEditorDateField) -> Unit,
) {
    val label = packageDateLabel(field)
    // Every test tag is built from this prefix plus a suffix. For STARTS_AT this gives
    // package-starts-date-add, -button or -clear.
    val tag = field.testTagPrefix()
    if (date == null) {
        VelvitixFormActionRow(
            label = packageAddDateLabel(field),
            modifier = Modifier.testTag("$tag-add"),
            enabled = enabled,
            compact = true,
            onClick = { onSetDateEnabled(field, true) },
        )
    } else {
        VelvitixFormValueRow(
            label = label,
            value = formatter.format(date),
            modifier = Modifier.testTag("$tag-button"),
            enabled = enabled,
            onClick = { onOpenDate(field) },
        ) {
            // The button is sized to MIN_TOUCH_TARGET (48dp) while its icon is CLEAR_ICON_SIZE
            // (20dp), so the touch target stays large around a small glyph.
            IconButton(
                onClick = { onSetDateEnabled(field, false) },
                modifier = Modifier
                    .size(MIN_TOUCH_TARGET)
                    .testTag("$tag-clear"),
                enabled = enabled,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_close),
                    contentDescription = stringResource(
                        R.string.package_editor_clear_date,
                        label.lowercase(Locale.ROOT),
                    ),
                    modifier = Modifier.size(CLEAR_ICON_SIZE),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * The heading label for each date field, used both by the row and by the date picker dialog title.
 */
@Composable
private fun packageDateLabel(field: ClientPackageEditorDateField): String = when (field) {
    ClientPackageEditorDateField.PURCHASED_AT ->
        stringResource(R.string.package_editor_purchase_date_label)
    ClientPackageEditorDateField.STARTS_AT ->
        stringResource(R.string.package_editor_start_date_label)
    ClientPackageEditorDateField.EXPIRES_AT ->
        stringResource(R.string.package_editor_expiry_date_label)
}

/**
 * The text of the add action shown while a date field is empty.
 */
@Composable
private fun packageAddDateLabel(field: ClientPackageEditorDateField): String = when (field) {
    ClientPackageEditorDateField.PURCHASED_AT ->
        stringResource(R.string.package_editor_add_purchase_date)
    ClientPackageEditorDateField.STARTS_AT ->
        stringResource(R.string.package_editor_add_start_date)
    ClientPackageEditorDateField.EXPIRES_AT ->
        stringResource(R.string.package_editor_add_expiry_date)
}

/**
 * Maps each validation value to its message. The when is exhaustive, so a new validation value
 * will not compile until it has a string here.
 */
@Composable
private fun packageEditorValidationMessage(validation: ClientPackageEditorValidation): String = when (
    validation
) {
    ClientPackageEditorValidation.TITLE_REQUIRED ->
        stringResource(R.string.package_editor_title_required)
    ClientPackageEditorValidation.INVALID_PRICE ->
        stringResource(R.string.package_editor_invalid_price)
    ClientPackageEditorValidation.INVALID_DATE_RANGE ->
        stringResource(R.string.package_editor_invalid_dates)
    ClientPackageEditorValidation.CREATE_FAILED ->
        stringResource(R.string.package_editor_create_failed)
    ClientPackageEditorValidation.SAVE_FAILED ->
        stringResource(R.string.package_editor_save_failed)
}

/**
 * Test-tag prefixes, one per date field. The row appends -add, -button or -clear to them.
 */
private fun ClientPackageEditorDateField.testTagPrefix(): String = when (this) {
    ClientPackageEditorDateField.PURCHASED_AT -> "package-purchased-date"
    ClientPackageEditorDateField.STARTS_AT -> "package-starts-date"
    ClientPackageEditorDateField.EXPIRES_AT -> "package-expires-date"
}


/**
 * The form column never grows wider than this, even on large screens.
 */
private val EDITOR_MAX_WIDTH = 720.dp
/**
 * The minimum height of the top bar row.
 */
private val TOP_BAR_HEIGHT = 56.dp
/**
 * The size given to the clear-date button so its touch area stays at 48dp.
 */
private val MIN_TOUCH_TARGET = 48.dp
/**
 * The size of the close glyph drawn inside the 48dp clear button.
 */
private val CLEAR_ICON_SIZE = 20.dp
