/*
 * Renders the client editor as a scrolling lazy list of four keyed items: a card with name, phone,
 * birthday and source rows plus an optional save-failure message, then a section for important
 * info and one for the note. The form holds no draft of its own: each value is read from the Ready
 * state and each edit leaves through a callback, so typed text appears only after the caller feeds
 * an updated state back in. The source and birthday rows each switch between an "add" action row
 * and their filled form, driven by state.isSourceVisible and by whether state.draft.birthday is
 * null. The whole form is enabled or disabled together through state.inputEnabled.
 */
package app.velvitix.feature.clients.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormActionRow
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormNoteField
import app.velvitix.core.designsystem.VelvitixFormRowDefaults
import app.velvitix.core.designsystem.VelvitixFormRowDivider
import app.velvitix.core.designsystem.VelvitixFormSection
import app.velvitix.core.designsystem.VelvitixFormTextField
import app.velvitix.core.designsystem.VelvitixFormValueRow
import app.velvitix.core.designsystem.VelvitixSpacing

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Side length given to both clear icon buttons through Modifier.size, so the source and birthday
 * clear actions get the same square touch area.
 */
private val MIN_TOUCH_TARGET = 48.dp

/**
 * Форма редактора клиента: основные поля всегда на виду, а поле источника открывается
 * явным действием.
 */
@Composable
fun ClientEditorForm(
    state: ClientEditorUiState.Ready,
    locale: java.util.Locale,
    onNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onImportantInfoChange: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onSourceChange: (String) -> Unit,
    onRevealSource: () -> Unit,
    onClearSource: () -> Unit,
    onOpenBirthday: () -> Unit,
    onClearBirthday: () -> Unit,
) {
    // Remembered so the same requester survives recomposition; it is attached to the source text
    // field only while that field is composed, which is why the effect below checks visibility
    // before requesting focus.
    val sourceFocusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Keyed on both values, so the effect restarts when the field appears or when the request id
    // changes, and a new id re-focuses a field that is already visible. The id check skips
    // requests of zero or less: an editor opened with the source already visible and id 0 takes no
    // focus, while a later state with id 1 does. The effect runs after composition, so by then the
    // focusRequester modifier is already attached to the field.
    LaunchedEffect(state.sourceFocusRequestId, state.isSourceVisible) {
        if (state.isSourceVisible && state.sourceFocusRequestId > 0) {
            sourceFocusRequester.requestFocus()
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("client-editor-form")
            // Без этого отступа системная клавиатура перекрывает активное поле.
            .imePadding(),
        contentPadding = PaddingValues(
            horizontal = VelvitixSpacing.large,
            vertical = VelvitixSpacing.large,
        ),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.large),
    ) {
        // Stable item keys tie each item's saved state and scroll position to its content rather
        // than to its index in the list.
        item(key = "primary-fields") {
            Column {
                VelvitixFormCard {
                    // Name input capitalises each word and uses the Next IME action; the phone
                    // field below uses the phone keyboard with Done.
                    ClientEditorFieldRow(
                        value = state.draft.name,
                        onValueChange = onNameChange,
                        labelRes = R.string.client_editor_name_label,
                        testTag = "client-editor-name",
                        enabled = state.inputEnabled,
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Words,
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Next,
                        ),
                    )
                    VelvitixFormRowDivider()
                    ClientEditorFieldRow(
                        value = state.draft.phone,
                        onValueChange = onPhoneChange,
                        labelRes = R.string.client_editor_phone_label,
                        testTag = "client-editor-phone",
                        enabled = state.inputEnabled,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Phone,
                            imeAction = ImeAction.Done,
                        ),
                    )
                    VelvitixFormRowDivider()
                    // Birthday has no text field; it is edited through onOpenBirthday, and the row
                    // only reflects state.draft.birthday.
                    BirthdayRow(
                        birthday = state.draft.birthday,
                        locale = locale,
                        enabled = state.inputEnabled,
                        onOpen = onOpenBirthday,
                        onClear = onClearBirthday,
                    )
                    VelvitixFormRowDivider()
                    // Chooses between the editable source field and an action row that asks the
                    // caller to reveal it.
                    if (state.isSourceVisible) {
                        // The focus requester goes in fieldModifier, not the row modifier, so
                        // focus lands on the text field itself.
                        ClientEditorFieldRow(
                            value = state.draft.source,
                            onValueChange = onSourceChange,
                            labelRes = R.string.client_editor_source_label,
                            testTag = "client-editor-source",
                            enabled = state.inputEnabled,
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Sentences,
                                keyboardType = KeyboardType.Text,
                                imeAction = ImeAction.Done,
                            ),
                            placeholderRes = R.string.client_editor_source_hint,
                            fieldModifier = Modifier.focusRequester(sourceFocusRequester),
                            trailing = {
                                IconButton(
                                    onClick = {
                                        focusManager.clearFocus(force = true)
                                        onClearSource()
                                    },
                                    modifier = Modifier.size(MIN_TOUCH_TARGET),
                                    enabled = state.inputEnabled,
                                ) {
                                    // Tinted with onSurfaceVariant; the content description is
                                    // what accessibility services announce for this icon-only
                                    // button.
                                    Icon(
                                        painter = painterResource(R.drawable.ic_close),
                                        contentDescription = stringResource(
                                            R.string.client_editor_clear_source,
                                        ),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            },
                        )
                    } else {
                        // Tapping only calls onRevealSource; the text field appears once the
                        // caller's state sets isSourceVisible to true.
                        AddSourceRow(
                            enabled = state.inputEnabled,
                            onClick = onRevealSource,
                        )
                    }
                }

                // Sits in the same item as the card, directly under it, so the message scrolls
                // together with the fields it refers to.
                if (state.hasSaveFailure) {
                    // Ошибка объявляется через собственный live-region.
                    val failureText = stringResource(R.string.client_editor_save_failure)
                    // Horizontal padding matches the start padding of the field rows, so the
                    // message lines up with the field text.
                    Text(
                        text = failureText,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = VelvitixSpacing.large,
                                top = VelvitixSpacing.small,
                                end = VelvitixSpacing.large,
                            )
                            .semantics(mergeDescendants = false) {
                                // Assertive mode has the message announced as soon as it appears,
                                // interrupting current speech; mergeDescendants = false keeps it
                                // as its own node.
                                liveRegion = LiveRegionMode.Assertive
                            },
                    )
                }
            }
        }

        // The section title string is reused as the field label; the field grows from 2 to 5
        // visible lines and sets no IME action.
        item(key = "important-fields") {
            EditorSection(titleRes = R.string.client_editor_important_title) {
                VelvitixFormNoteField(
                    value = state.draft.importantInfo,
                    onValueChange = onImportantInfoChange,
                    label = stringResource(R.string.client_editor_important_title),
                    modifier = Modifier.testTag("client-editor-important"),
                    placeholder = stringResource(R.string.client_editor_important_hint),
                    enabled = state.inputEnabled,
                    minLines = 2,
                    maxLines = 5,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        keyboardType = KeyboardType.Text,
                    ),
                )
            }
        }

        // Same layout as the important-info section, but it shows 3 to 8 lines because notes are
        // expected to be longer.
        item(key = "note-fields") {
            EditorSection(titleRes = R.string.client_editor_note_title) {
                VelvitixFormNoteField(
                    value = state.draft.note,
                    onValueChange = onNoteChange,
                    label = stringResource(R.string.client_editor_note_title),
                    modifier = Modifier.testTag("client-editor-note"),
                    placeholder = stringResource(R.string.client_editor_note_hint),
                    enabled = state.inputEnabled,
                    minLines = 3,
                    maxLines = 8,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        keyboardType = KeyboardType.Text,
                    ),
                )
            }
        }
    }
}

/**
 * Resolves the title resource and passes the content lambda unchanged to VelvitixFormSection, so
 * callers work with resource ids instead of strings.
 */
@Composable
private fun EditorSection(
    @StringRes titleRes: Int,
    content: @Composable ColumnScope.() -> Unit,
) {
    VelvitixFormSection(
        title = stringResource(titleRes),
        content = content,
    )
}

/**
 * Wraps one text field in a full-width row of at least the design system's minimum row height. The
 * modifier parameter styles the row, while fieldModifier is chained first onto the field, before
 * weight and testTag. With a trailing slot the end padding shrinks to xSmall, so the trailing
 * button's touch area ends close to the card edge instead of being pushed inward by the large
 * padding.
 */
@Composable
private fun ClientEditorFieldRow(
    value: String,
    onValueChange: (String) -> Unit,
    @StringRes labelRes: Int,
    testTag: String,
    enabled: Boolean,
    keyboardOptions: KeyboardOptions,
    modifier: Modifier = Modifier,
    @StringRes placeholderRes: Int? = null,
    fieldModifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    val label = stringResource(labelRes)
    // With no placeholder resource the label text doubles as the placeholder: name and phone show
    // their labels, while source shows its own hint.
    val placeholder = placeholderRes?.let { stringResource(it) } ?: label

    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = VelvitixFormRowDefaults.minHeight)
            .padding(
                start = VelvitixSpacing.large,
                end = if (trailing == null) VelvitixSpacing.large else VelvitixSpacing.xSmall,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the field take all width left after the trailing content, so a trailing
        // button keeps its full size.
        VelvitixFormTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            label = label,
            modifier = fieldModifier
                .weight(1f)
                .testTag(testTag),
            enabled = enabled,
            keyboardOptions = keyboardOptions,
        )
        // Without a trailing slot nothing is drawn here and the field fills the row.
        trailing?.invoke()
    }
}

/**
 * Shows an add action when no birthday is set; otherwise it shows the formatted date, and tapping
 * it opens the picker again next to a clear button. Both branches use the same test tag, so tests
 * find the row in either state.
 */
@Composable
private fun BirthdayRow(
    birthday: LocalDate?,
    locale: java.util.Locale,
    enabled: Boolean,
    onOpen: () -> Unit,
    onClear: () -> Unit,
) {
    if (birthday == null) {
        VelvitixFormActionRow(
            label = stringResource(R.string.client_editor_add_birthday),
            onClick = onOpen,
            enabled = enabled,
            leadingContent = true,
            modifier = Modifier.testTag("client-editor-birthday"),
        )
    } else {
        // Keyed on date and locale, so the formatter is built and the date formatted only when one
        // of them changes; the text follows the locale's MEDIUM date style.
        val formatted = remember(birthday, locale) {
            birthday.format(
                DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale),
            )
        }
        // onOpen serves as the row click, so tapping an existing date edits it instead of leaving
        // it read-only.
        VelvitixFormValueRow(
            label = stringResource(R.string.client_editor_birthday_label),
            value = formatted,
            onClick = onOpen,
            enabled = enabled,
            modifier = Modifier.testTag("client-editor-birthday"),
            trailing = {
                IconButton(
                    onClick = onClear,
                    modifier = Modifier.size(MIN_TOUCH_TARGET),
                    enabled = enabled,
                ) {
                    // Uses the same close icon and tint as the source clear button, with its own
                    // description so the two are announced differently.
                    Icon(
                        painter = painterResource(R.drawable.ic_close),
                        contentDescription = stringResource(R.string.client_editor_clear_birthday),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
        )
    }
}

/**
 * Action row shown while the source field is hidden; its test tag differs from the source field's,
 * so tests can tell which state is shown.
 */
@Composable
private fun AddSourceRow(enabled: Boolean, onClick: () -> Unit) {
    VelvitixFormActionRow(
        label = stringResource(R.string.client_editor_add_source),
        onClick = onClick,
        enabled = enabled,
        leadingContent = true,
        modifier = Modifier.testTag("client-editor-add-source"),
    )
}
