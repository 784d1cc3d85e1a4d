/*
 * Renders the backup feature as one stateless Compose screen. A BackupScreenState snapshot drives
 * all of it, and a set of callbacks carries every user action upward, so nothing changes locally.
 * The import screen value chooses between two bodies. The main body offers save, share,
 * choose-file and reopen-restore actions. The review body lists the backup's contents, asks for an
 * acknowledgement and offers the destructive restore. Small private builders (section frames,
 * cards, action rows, summary rows and progress rows) make up both bodies, a countdown
 * confirmation dialog is drawn on top whenever the import state carries one, and public tag
 * constants name nodes for UI tests.
 */
package app.velvitix.feature.backup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixTheme
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.feature.backup.data.BackupImportSummary

/**
 * Each callback only forwards an event and the caller owns the state. Toggling the
 * acknowledgement, for example, changes nothing on screen until a new state comes back with
 * isReplacementAcknowledged flipped.
 */
@Composable
fun BackupScreen(
    state: BackupScreenState,
    onBack: () -> Unit,
    onSaveCopy: () -> Unit,
    onShareCopy: () -> Unit,
    onChooseBackupFile: () -> Unit,
    onOpenPreparedRestore: () -> Unit,
    onToggleReplacementAcknowledgement: () -> Unit,
    onDismissReplacementConfirmation: () -> Unit,
    onConfirmReplacementAcknowledgement: () -> Unit,
    onRestoreBackup: () -> Unit,
    modifier: Modifier = Modifier
) {
    // REVIEW is the only import screen value that switches to restore mode; every other value
    // shows the main body. This one flag chooses the title, the pane title and the body below.
    val restoreMode = state.importState.screen == BackupImportScreen.REVIEW
    val title = stringResource(
        if (restoreMode) R.string.backup_restore_title else R.string.backup_title
    )

    // The Box fills the whole window and paints the background, so the colour also covers the area
    // under system bars that the inner column pads away.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag(BACKUP_SCREEN_TAG)
            .then(
                if (restoreMode) {
                    // The pane title is set only in restore mode, which marks the review body as
                    // its own pane for accessibility services. The main body leaves the node
                    // without a pane title.
                    Modifier.semantics { paneTitle = title }
                } else {
                    Modifier
                }
            )
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter
    ) {
        // widthIn caps the column before fillMaxWidth, so fillMaxWidth can only grow up to the
        // cap. On a 360dp window the column is 360dp wide; on a 1200dp window it is 840dp, and the
        // Box's TopCenter alignment centres it. Safe-drawing insets are applied inside this
        // column, so content stays clear of system bars and cutouts.
        Column(
            modifier = Modifier
                .widthIn(max = BACKUP_MAX_WIDTH)
                .fillMaxWidth()
                .fillMaxHeight()
                .windowInsetsPadding(WindowInsets.safeDrawing)
        ) {
            // The back button is hidden while the import state blocks back and actions. The title
            // keeps its place because the top bar fills the button's slot with a spacer.
            BackupTopBar(
                title = title,
                showBack = state.importState.blocksBackAndActions.not(),
                onBack = onBack
            )

            // Only one body is composed at a time. The review body receives only the
            // acknowledgement and restore callbacks, so the main actions cannot fire from it.
            if (restoreMode) {
                BackupRestoreContent(
                    state = state,
                    onToggleReplacementAcknowledgement = onToggleReplacementAcknowledgement,
                    onRestoreBackup = onRestoreBackup
                )
            } else {
                BackupMainContent(
                    state = state,
                    onSaveCopy = onSaveCopy,
                    onShareCopy = onShareCopy,
                    onChooseBackupFile = onChooseBackupFile,
                    onOpenPreparedRestore = onOpenPreparedRestore
                )
            }
        }
    }

    // The dialog sits outside the Box and appears whenever confirmationDialog is non-null, over
    // either body. It stays on screen until the caller clears that field, since dismiss and
    // confirm only report events.
    state.importState.confirmationDialog?.let { dialog ->
        BackupRestoreCountdownDialog(
            dialog = dialog,
            onDismiss = onDismissReplacementConfirmation,
            onConfirm = onConfirmReplacementAcknowledgement
        )
    }
}

/**
 * Builds a three-slot row: a leading back button or a placeholder, a centred title taking the
 * remaining width, and a trailing spacer.
 */
@Composable
private fun BackupTopBar(
    title: String,
    showBack: Boolean,
    onBack: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showBack) {
            VelvitixToolbarIconButton(
                iconRes = R.drawable.ic_back,
                contentDescription = stringResource(R.string.navigation_back_action),
                onClick = onBack
            )
        } else {
            // The placeholder keeps the title from shifting toward the start edge when the back
            // button is hidden.
            Spacer(modifier = Modifier.size(MIN_TOUCH_TARGET))
        }

        // weight(1f) gives the title the width between the two side slots. The trailing spacer
        // matches the placeholder size, so when the placeholder is shown the centre-aligned text
        // sits in the middle of the row. Long titles wrap to at most two lines.
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = VelvitixSpacing.small)
                .testTag(BACKUP_TITLE_TAG)
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            maxLines = 2
        )

        Spacer(modifier = Modifier.size(MIN_TOUCH_TARGET))
    }
}

/**
 * Lists the export card, the import card, an optional reopen-restore card, the issue list and a
 * progress row as separate lazy items, in that order. All four action rows read the same
 * state.blocksMainActions, so that one flag turns every main action off together.
 */
@Composable
private fun BackupMainContent(
    state: BackupScreenState,
    onSaveCopy: () -> Unit,
    onShareCopy: () -> Unit,
    onChooseBackupFile: () -> Unit,
    onOpenPreparedRestore: () -> Unit
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag(BACKUP_CONTENT_TAG),
        contentPadding = backupContentPadding,
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.large)
    ) {
        // The export card holds two rows in one surface, with the shared export footer below the
        // card rather than inside it.
        item {
            BackupSectionFooterLayout(
                footer = stringResource(R.string.backup_export_footer),
                content = {
                    BackupActionCard {
                            BackupActionRow(
                                title = stringResource(R.string.backup_save_copy_action),
                                iconRes = R.drawable.ic_backup_export,
                                enabled = state.blocksMainActions.not(),
                                testTag = BACKUP_SAVE_COPY_TAG,
                                onClick = onSaveCopy
                            )
                            // The divider starts at ACTION_DIVIDER_INSET instead of the card edge,
                            // separating the two export rows without spanning the full card width.
                            HorizontalDivider(
                                modifier = Modifier.padding(start = ACTION_DIVIDER_INSET),
                                color = MaterialTheme.colorScheme.outlineVariant
                            )
                            BackupActionRow(
                                title = stringResource(R.string.backup_share_copy_action),
                                iconRes = R.drawable.ic_share,
                                enabled = state.blocksMainActions.not(),
                                testTag = BACKUP_SHARE_COPY_TAG,
                                onClick = onShareCopy
                            )
                    }
                }
            )
        }

        // Choosing a file only calls onChooseBackupFile; any preflight progress or issues that
        // follow come back through importState.
        item {
            BackupSectionFooterLayout(
                footer = stringResource(R.string.backup_import_footer),
                content = {
                    BackupActionCard {
                            BackupActionRow(
                                title = stringResource(R.string.backup_select_file_action),
                                iconRes = R.drawable.ic_backup_import,
                                enabled = state.blocksMainActions.not(),
                                testTag = BACKUP_SELECT_FILE_TAG,
                                onClick = onChooseBackupFile
                            )
                    }
                }
            )
        }

        // The reopen card appears only when a restore is already prepared. It leads back to the
        // review body through onOpenPreparedRestore without choosing the file again.
        if (state.importState.hasPreparedRestore) {
            item {
                BackupSectionFooterLayout(
                    footer = stringResource(R.string.backup_open_restore_footer),
                    content = {
                        BackupActionCard {
                            BackupActionRow(
                                title = stringResource(R.string.backup_open_restore_action),
                                iconRes = R.drawable.ic_restore,
                                enabled = state.blocksMainActions.not(),
                                testTag = BACKUP_OPEN_RESTORE_TAG,
                                onClick = onOpenPreparedRestore
                            )
                        }
                    }
                )
            }
        }

        // additionalIssueCount only toggles a footer note, and the count itself is never shown.
        // With one listed issue and additionalIssueCount 2, as in the preview, one issue appears
        // followed by the limit footer.
        if (state.importState.issues.isNotEmpty()) {
            item {
                BackupIssuesSection(
                    issues = state.importState.issues,
                    hasAdditionalIssues = state.importState.additionalIssueCount > 0
                )
            }
        }

        // The row shows while the screen is busy or while the file is preflighted, and the message
        // prefers the preflight text. Phase PREFLIGHTING shows the checking message whether busy
        // or not. Busy in any other phase shows the exporting message. The infix or is the
        // non-short-circuit Boolean form, so both sides are read.
        if (state.isBusy or state.importState.phase.equals(BackupImportPhase.PREFLIGHTING)) {
            item {
                BackupProgressRow(
                    message = stringResource(
                        if (state.importState.phase.equals(BackupImportPhase.PREFLIGHTING)) {
                            R.string.backup_checking_file
                        } else {
                            R.string.backup_exporting
                        }
                    ),
                    testTag = BACKUP_PROGRESS_TAG
                )
            }
        }
    }
}

/**
 * Builds the review body from importState. When a summary exists it shows the summary, the
 * acknowledgement and the restore action; otherwise it shows a spinner card. A restoring progress
 * row is appended during the restore phases.
 */
@Composable
private fun BackupRestoreContent(
    state: BackupScreenState,
    onToggleReplacementAcknowledgement: () -> Unit,
    onRestoreBackup: () -> Unit
) {
    // Read once so the item lambdas below capture the same import state snapshot.
    val importState = state.importState

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag(BACKUP_CONTENT_TAG),
        contentPadding = backupContentPadding,
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.large)
    ) {
        // let returns the result of the last item call, which is Unit and never null. The elvis
        // branch therefore runs only when summary itself is null.
        importState.summary?.let { summary ->
            item {
                // formattedBackupDate arrives already formatted in the state; this screen does no
                // date formatting of its own.
                BackupRestoreSummarySection(
                    summary = summary,
                    formattedBackupDate = state.formattedBackupDate
                )
            }

            item {
                // The acknowledgement can change only in phase READY and while not busy. It is
                // frozen once any other phase begins or while other work runs.
                BackupReplacementConfirmationSection(
                    isAcknowledged = importState.isReplacementAcknowledged,
                    enabled = importState.phase.equals(BackupImportPhase.READY)
                        .and(state.isBusy.not()),
                    onToggle = onToggleReplacementAcknowledgement
                )
            }

            item {
                BackupSectionFooterLayout(
                    footer = stringResource(R.string.backup_restore_replace_footer),
                    content = {
                        BackupActionCard {
                            // Enablement comes from importState.canRestore combined with the busy
                            // flag. This screen does not read isReplacementAcknowledged here, so
                            // any tie between the checkbox and the button lies in how canRestore
                            // is set. The error colour marks the action as destructive.
                            BackupActionRow(
                                title = stringResource(R.string.backup_restore_replace_action),
                                iconRes = R.drawable.ic_restore,
                                enabled = importState.canRestore
                                    .and(state.isBusy.not()),
                                testTag = BACKUP_RESTORE_ACTION_TAG,
                                onClick = onRestoreBackup,
                                enabledContentColor = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                )
            }
        } ?: item {
            // Summary not ready yet: show a busy indicator in place of the review sections
            BackupActionCard {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(VelvitixSpacing.large),
                    contentAlignment = Alignment.Center
                ) {
                    // The polite live region asks screen readers to report changes on this node
                    // without interrupting current speech.
                    CircularProgressIndicator(
                        modifier = Modifier.semantics {
                            liveRegion = LiveRegionMode.Polite
                        }
                    )
                }
            }
        }

        // Both RESTORING and ROOT_RESET_PENDING show the same restoring row, so the two phases
        // look identical to the user. The row follows the summary items, or the spinner card when
        // no summary exists.
        if (
            importState.phase.equals(BackupImportPhase.RESTORING)
                .or(importState.phase.equals(BackupImportPhase.ROOT_RESET_PENDING))
        ) {
            item {
                BackupProgressRow(
                    message = stringResource(R.string.backup_restoring),
                    testTag = BACKUP_RESTORE_PROGRESS_TAG
                )
            }
        }
    }
}

/**
 * Shows a fixed sequence of labelled counts from the summary, one row each with a divider between
 * neighbours. Scheduling is shown as configured or unconfigured text rather than a number.
 */
@Composable
private fun BackupRestoreSummarySection(
    summary: BackupImportSummary,
    formattedBackupDate: String?
) {
    val title = stringResource(R.string.backup_restore_inside_title)
    // Warnings are joined with single spaces into one footer. No warnings give an empty string,
    // which ifBlank below turns into null, so no footer is drawn. Two warnings "A." and "B." give
    // "A. B.".
    val footer = summary.warnings.joinToString(separator = " ")

    BackupSectionLayout(
        title = title,
        footer = footer.ifBlank { null },
        testTag = BACKUP_RESTORE_SUMMARY_TAG,
        content = {
            BackupSummaryRow(
                label = stringResource(R.string.backup_restore_date_label),
                value = formattedBackupDate ?: stringResource(
                    R.string.backup_restore_missing_date
                )
            )
            BackupSummaryDivider()
            BackupSummaryRow(
                label = stringResource(R.string.backup_restore_clients_label),
                value = summary.clientCount.toString()
            )
            BackupSummaryDivider()
            BackupSummaryRow(
                label = stringResource(R.string.backup_restore_appointments_label),
                value = summary.appointmentCount.toString()
            )
            BackupSummaryDivider()
            BackupSummaryRow(
                label = stringResource(R.string.backup_restore_packages_label),
                value = summary.clientPackageCount.toString()
            )
            BackupSummaryDivider()
            BackupSummaryRow(
                label = stringResource(R.string.backup_restore_package_usages_label),
                value = summary.packageUsageCount.toString()
            )
            BackupSummaryDivider()
            BackupSummaryRow(
                label = stringResource(R.string.backup_restore_ledger_label),
                value = summary.clientLedgerEntryCount.toString()
            )
            BackupSummaryDivider()
            BackupSummaryRow(
                label = stringResource(R.string.backup_restore_expenses_label),
                value = summary.expenseCount.toString()
            )
            BackupSummaryDivider()
            BackupSummaryRow(
                label = stringResource(R.string.backup_restore_services_label),
                value = summary.serviceCount.toString()
            )
            BackupSummaryDivider()
            BackupSummaryRow(
                label = stringResource(R.string.backup_restore_service_lines_label),
                value = summary.appointmentServiceLineCount.toString()
            )
            BackupSummaryDivider()
            BackupSummaryRow(
                label = stringResource(R.string.backup_restore_events_label),
                value = summary.calendarBlockCount.toString()
            )
            BackupSummaryDivider()
            BackupSummaryRow(
                label = stringResource(R.string.backup_restore_schedule_label),
                value = stringResource(
                    if (summary.schedulingConfigured) {
                        R.string.backup_restore_schedule_configured
                    } else {
                        R.string.backup_restore_schedule_unconfigured
                    }
                )
            )
            BackupSummaryDivider()
            BackupSummaryRow(
                label = stringResource(R.string.backup_restore_schedule_versions_label),
                value = summary.workScheduleVersionCount.toString()
            )
            BackupSummaryDivider()
            BackupSummaryRow(
                label = stringResource(R.string.backup_restore_day_overrides_label),
                value = summary.scheduleDayOverrideCount.toString()
            )
        }
    )
}

/**
 * Draws the acknowledgement as one toggleable row at least MIN_TOUCH_TARGET tall, so the whole row
 * is the touch target, not just the box.
 */
@Composable
private fun BackupReplacementConfirmationSection(
    isAcknowledged: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit
) {
    // The footer is always shown here, unlike the summary and issue sections whose footers can be
    // null.
    BackupSectionLayout(
        title = stringResource(R.string.backup_restore_confirmation_title),
        footer = stringResource(R.string.backup_restore_confirmation_footer),
        content = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = MIN_TOUCH_TARGET)
                    .toggleable(
                        value = isAcknowledged,
                        enabled = enabled,
                        role = Role.Checkbox,
                        onValueChange = { onToggle() }
                    )
                    .testTag(BACKUP_REPLACEMENT_TOGGLE_TAG)
                    .semantics(mergeDescendants = true) {}
                    .padding(
                        start = VelvitixSpacing.small,
                        top = VelvitixSpacing.small,
                        end = VelvitixSpacing.large,
                        bottom = VelvitixSpacing.small
                    ),
                horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onCheckedChange is null and the checkbox's semantics are cleared, so the row's
                // toggleable is the only clickable and accessible node. That node reports the
                // checkbox role with the merged text of both labels. The toggle lambda ignores the
                // new value and just calls onToggle, so the box changes only when isAcknowledged
                // comes back changed.
                Checkbox(
                    checked = isAcknowledged,
                    onCheckedChange = null,
                    modifier = Modifier.clearAndSetSemantics {},
                    enabled = enabled
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)
                ) {
                    // The acknowledgement text is the primary label and the hint below is
                    // secondary, styled smaller and in the variant colour.
                    Text(
                        text = stringResource(
                            R.string.backup_restore_replacement_acknowledgement
                        ),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Text(
                        text = stringResource(R.string.backup_restore_replacement_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )
}

/**
 * Lists each issue as a location title above its message, with a divider before every issue except
 * the first. Three issues give two dividers.
 */
@Composable
private fun BackupIssuesSection(
    issues: List<BackupImportIssueUiState>,
    hasAdditionalIssues: Boolean
) {
    BackupSectionLayout(
        title = stringResource(R.string.backup_file_issues_title),
        footer = if (hasAdditionalIssues) stringResource(R.string.backup_file_issues_limit)
        else null,
        testTag = BACKUP_ISSUES_SECTION_TAG,
        content = {
            issues.forEachIndexed { index, issue ->
                if (index > 0) BackupSummaryDivider()
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(VelvitixSpacing.large),
                    verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)
                ) {
                    Text(
                        text = issue.locationTitle,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = issue.userMessage,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )
}

/**
 * Shared section frame: a heading label, the content wrapped in a card, and an optional footer.
 * The test tag is applied to the column only when one is given, and a null footer draws nothing.
 */
@Composable
private fun BackupSectionLayout(
    title: String,
    footer: String?,
    testTag: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)
    ) {
        Text(
            text = title,
            modifier = Modifier
                .padding(horizontal = VelvitixSpacing.large)
                .semantics { heading() },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
        BackupActionCard(content = content)
        if (footer != null) {
            BackupFooter(text = footer)
        }
    }
}

/**
 * Unlike BackupSectionLayout it has no heading and does not wrap content in a card, so callers
 * supply their own BackupActionCard. The footer here is required.
 */
@Composable
private fun BackupSectionFooterLayout(
    footer: String,
    content: @Composable () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)
    ) {
        content()
        BackupFooter(text = footer)
    }
}

@Composable
private fun BackupFooter(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * A rounded surface with a plain column inside, so callers can stack rows and dividers. It is
 * internal, so code outside this file in the same module can use it.
 */
@Composable
internal fun BackupActionCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface
    ) {
        Column {
            content()
        }
    }
}

/**
 * Label and value each take half the row through equal weights, with the value aligned to the end.
 * Merged semantics let screen readers read label and value as one item. Top alignment keeps the
 * pair lined up when either side wraps.
 */
@Composable
private fun BackupSummaryRow(
    label: String,
    value: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
            .padding(
                horizontal = VelvitixSpacing.large,
                vertical = VelvitixSpacing.medium
            ),
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

@Composable
private fun BackupSummaryDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = VelvitixSpacing.large),
        color = MaterialTheme.colorScheme.outlineVariant
    )
}

/**
 * Icon and text colours are picked here from enabled. Disabled rows use onSurface at
 * DISABLED_CONTENT_ALPHA. Enabled rows use enabledContentColor, which defaults to primary and is
 * error for the restore action.
 */
@Composable
private fun BackupActionRow(
    title: String,
    iconRes: Int,
    enabled: Boolean,
    testTag: String,
    onClick: () -> Unit,
    enabledContentColor: Color = MaterialTheme.colorScheme.primary
) {
    val contentColor: Color = if (enabled) {
        enabledContentColor
    } else {
        MaterialTheme.colorScheme.onSurface
            .copy(alpha = DISABLED_CONTENT_ALPHA)
    }

    // clickable comes before padding in the chain, so the padded area counts as part of the touch
    // target. The enabled flag both blocks clicks and exposes the disabled state, with role
    // Button, to accessibility.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = ACTION_ROW_MIN_HEIGHT)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .testTag(testTag)
            .padding(horizontal = VelvitixSpacing.large),
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the title text already labels the row.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(ACTION_ICON_SIZE),
            tint = contentColor
        )
        Text(
            text = title,
            color = contentColor,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

/**
 * Progress card used for the export, preflight and restore messages. The row merges indicator and
 * text into one polite live region, so the message is announced when it appears or changes.
 */
@Composable
internal fun BackupProgressRow(
    message: String,
    testTag: String
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = ACTION_ROW_MIN_HEIGHT)
                .testTag(testTag)
                .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }
                .padding(horizontal = VelvitixSpacing.large),
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(PROGRESS_SIZE),
                strokeWidth = PROGRESS_STROKE_WIDTH
            )
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

/**
 * The single destructive action stays disabled until dialog.canConfirm, and its label shows the
 * countdown until then. With secondsRemaining 3 and canConfirm false, the button is disabled and
 * the countdown string receives 3 as its format argument. Once canConfirm is true, the label
 * becomes the confirm text and the button enables.
 */
@Composable
private fun BackupRestoreCountdownDialog(
    dialog: BackupImportConfirmationDialog,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    VelvitixConfirmationDialog(
        title = stringResource(R.string.backup_restore_dialog_title),
        message = stringResource(R.string.backup_restore_dialog_message),
        modifier = Modifier.testTag(BACKUP_CONFIRMATION_DIALOG_TAG),
        actions = listOf(
            VelvitixConfirmationDialogAction(
                title = if (dialog.canConfirm) {
                    stringResource(R.string.backup_restore_dialog_confirm_action)
                } else {
                    stringResource(
                        R.string.backup_restore_dialog_countdown_action,
                        dialog.secondsRemaining
                    )
                },
                style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                enabled = dialog.canConfirm,
                testTag = BACKUP_CONFIRMATION_DIALOG_ACTION_TAG,
                onClick = onConfirm
            )
        ),
        onDismiss = onDismiss
    )
}

/**
 * The preview passes isBusy true and one issue with additionalIssueCount 2, leaving every other
 * import field at its default, with no-op callbacks.
 */
@Preview(showBackground = true, widthDp = 360, heightDp = 640)
@Composable
private fun BackupScreenPreview() {
    VelvitixTheme {
        BackupScreen(
            state = BackupScreenState(
                importState = BackupImportUiState(
                    issues = listOf(
                        BackupImportIssueUiState(
                            id = 0,
                            locationTitle = "Line 42: Appointment",
                            userMessage = "This backup references a client from another table."
                        )
                    ),
                    additionalIssueCount = 2
                ),
                isBusy = true
            ),
            onBack = {},
            onSaveCopy = {},
            onShareCopy = {},
            onChooseBackupFile = {},
            onOpenPreparedRestore = {},
            onToggleReplacementAcknowledgement = {},
            onDismissReplacementConfirmation = {},
            onConfirmReplacementAcknowledgement = {},
            onRestoreBackup = {}
        )
    }
}

/**
 * Alpha applied to onSurface for disabled action row icons and text in BackupActionRow.
 */
private const val DISABLED_CONTENT_ALPHA = 0.38f

/**
 * Shared by both lazy bodies. The bottom uses jumbo spacing while the other three sides use large.
 */
private val backupContentPadding = PaddingValues(
    start = VelvitixSpacing.large,
    top = VelvitixSpacing.large,
    end = VelvitixSpacing.large,
    bottom = VelvitixSpacing.jumbo
)
/**
 * Upper bound on the content column width; wider windows leave background on both sides.
 */
private val BACKUP_MAX_WIDTH = 840.dp

private val TOP_BAR_HEIGHT = 56.dp

/**
 * Size of the back-button placeholder and the trailing top-bar spacer, and the minimum height of
 * the acknowledgement row.
 */
private val MIN_TOUCH_TARGET = 48.dp
private val ACTION_ROW_MIN_HEIGHT = 56.dp
private val ACTION_ICON_SIZE = 24.dp
private val ACTION_DIVIDER_INSET = 52.dp
private val PROGRESS_SIZE = 20.dp
private val PROGRESS_STROKE_WIDTH = 2.dp

/**
 * Tags are public so tests can find these nodes. BACKUP_CONTENT_TAG is shared by both lazy bodies,
 * so it alone does not tell which body is shown.
 */
const val BACKUP_SCREEN_TAG = "backup-screen"
const val BACKUP_TITLE_TAG = "backup-title"
const val BACKUP_CONTENT_TAG = "backup-content"
const val BACKUP_SAVE_COPY_TAG = "backup-save-copy"
const val BACKUP_SHARE_COPY_TAG = "backup-share-copy"
const val BACKUP_SELECT_FILE_TAG = "backup-select-file"
const val BACKUP_OPEN_RESTORE_TAG = "backup-open-restore"
const val BACKUP_PROGRESS_TAG = "backup-progress"
const val BACKUP_ISSUES_SECTION_TAG = "backup-issues-section"
const val BACKUP_RESTORE_SUMMARY_TAG = "backup-restore-summary"
const val BACKUP_REPLACEMENT_TOGGLE_TAG = "backup-replacement-toggle"
const val BACKUP_RESTORE_ACTION_TAG = "backup-restore-action"
const val BACKUP_RESTORE_PROGRESS_TAG = "backup-restore-progress"
const val BACKUP_CONFIRMATION_DIALOG_TAG = "backup-confirmation-dialog"
const val BACKUP_CONFIRMATION_DIALOG_ACTION_TAG = "backup-confirmation-dialog-action"
